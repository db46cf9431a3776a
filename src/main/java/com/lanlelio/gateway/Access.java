/*
 * Issues Gateway-signed access tickets, syncs USB servers with the lease state, and manages the
 * lifecycle of Windows user keys and sessions, all on shared database transactions from Db.
 * Tickets are built by ticket() from a lease, its device and a cutoff from graceUntil(), and are
 * checked offline with verifyTicket(). A PC first gets a single-use challenge from
 * userChallenge(), then signs it to enroll a key (userEnroll, later approveUserKey by an admin) or
 * to open a session (userSession). Sessions carry leases: ending a session or revoking its key
 * ends its live leases in the same transaction through endSessionTx. serverSync lets a server
 * report what is really attached, extends or promotes matching leases, and gets back the live
 * leases and recent terminations.
 */
package com.lanlelio.gateway;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Identidad de usuario de Windows, tickets y sincronización de servidores.
 *
 * Ticket v1:
 *   B64U(ticket_json) + "." + B64U(firma(Gateway, "VCTR1-TICKET\n" + payloadB64U))
 * firmado con la clave privada del Gateway y verificable con su clave pública.
 */
public final class Access {
	/** Duración de una sesión de usuario. */
	public static final Duration USER_SESSION = Duration.ofHours(8);
	/** How long a user challenge stays valid. */
	public static final Duration CHALLENGE_TTL = Duration.ofMinutes(5);
	/** Ventana de "terminaciones recientes" que se informa al servidor. */
	public static final Duration ENDED_WINDOW = Duration.ofMinutes(10);
	/** SID típico de Windows: dominio (…-1-5-21-…) o local (S-1-5-X). */
	static final Pattern SID = Pattern.compile("S-1-5-21(-[0-9]{1,10}){3,4}|S-1-5-[0-9]{1,4}(-[0-9]{1,10}){0,6}");

	/**
	 * Shared service that supplies the clock, the signing key pair, the gateway fingerprint and
	 * out-of-transaction auditing.
	 */
	final Service svc;
	final Db db;
	/**
	 * Pending challenges keyed by the challenge string, kept only in this object's memory; entries
	 * leave when consumed, when purged after expiry, or when the whole map is cleared at the size
	 * cap.
	 */
	private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();

	record Challenge(String agentId, Instant expires) {}

	public Access(Service svc) {
		this.svc = svc;
		this.db = svc.db;
	}

	private Instant now() { return svc.now(); }

	/**
	 * URL-safe Base64 without '=' padding, so the result can sit in a ticket next to the '.'
	 * separator.
	 */
	static String b64u(byte[] b) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	// --- Ticket -------------------------------------------------------------

	public static byte[] ticketMessage(String payloadB64u) {
		// The signed bytes are a fixed tag, a newline and the Base64url payload text itself, so
		// the signer and verifyTicket sign and check exactly the same string and never re-encode
		// the JSON.
		return ("VCTR1-TICKET\n" + payloadB64u).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Builds a ticket for a lease: looks up the PC, the server and the optional user, puts them
	 * with the device data into a JSON payload, and signs it with the Gateway private key; the
	 * result is payload + "." + signature.
	 */
	String ticket(Db.Tx tx, Map<String, Object> lease, Map<String, Object> device,
			Instant graceUntil) throws SQLException {
		var pc = tx.one("SELECT id, code, fingerprint, public_key FROM windows_agent WHERE id = ?",
				lease.get("agent_id"));
		var srv = tx.one("SELECT id, code, fingerprint FROM usb_server WHERE id = ?",
				device.get("server_id"));
		// Stays null for a PC-only lease (no user_id), and the payload then carries "user": null.
		Map<String, Object> user = null;
		if (lease.get("user_id") != null) {
			var u = tx.one("SELECT id, code FROM app_user WHERE id = ?", lease.get("user_id"));
			user = Json.map("id", u.get("id"), "code", u.get("code"),
					"method", lease.get("auth_method"), "session", lease.get("user_session"));
		}
		// 16 random bytes become the jti, so two tickets for the same lease and epoch still
		// differ.
		byte[] jti = new byte[16];
		Crypto.RNG.nextBytes(jti);
		// exp is the graceUntil cutoff passed in, not the lease expiry; server is null when the
		// device's server row is missing.
		var p = Json.map(
				"v", 1L, "typ", "vectoris-ticket", "jti", b64u(jti),
				"lease", lease.get("id"), "epoch", ((Number) lease.get("epoch")).longValue(),
				"mode", lease.get("mode"),
				"iat", now().getEpochSecond(), "exp", graceUntil.getEpochSecond(),
				"pc", Json.map("id", pc.get("id"), "code", pc.get("code"),
						"fp", pc.get("fingerprint"), "key", pc.get("public_key")),
				"user", user,
				"server", srv == null ? null
						: Json.map("id", srv.get("id"), "code", srv.get("code"), "fp", srv.get("fingerprint")),
				"device", Json.map("id", device.get("id"), "code", device.get("code"),
						"vid", device.get("vendor_id"), "pid", device.get("product_id"),
						"serial", device.get("serial"), "path", device.get("physical_path"),
						"identity", device.get("identity_mode"), "busid", device.get("current_busid")));
		String payload = b64u(Json.write(p).getBytes(StandardCharsets.UTF_8));
		return payload + "." + b64u(Crypto.sign(svc.key.getPrivate(), ticketMessage(payload)));
	}

	/** Verificación del ticket; null si está mal formado o la firma no es válida. */
	public static Map<String, Object> verifyTicket(String ticket, PublicKey gateway) {
		// Splits at the first dot; a missing dot (-1) or an empty payload (dot at 0) is rejected
		// before any decoding.
		int dot = ticket == null ? -1 : ticket.indexOf('.');
		if (dot <= 0) return null;
		String payload = ticket.substring(0, dot);
		try {
			// Only the signature is checked here; the claims, including exp and epoch, are
			// returned as-is for the caller to judge.
			byte[] sig = java.util.Base64.getUrlDecoder().decode(ticket.substring(dot + 1));
			if (!Crypto.verify(gateway, ticketMessage(payload), sig)) return null;
			return Json.parseObject(new String(
					java.util.Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	// --- Grace del ticket ---------------------------------------------------

	/**
	 * Corte de grace para el ticket: el menor de expires_at+grace, max_until,
	 * grant.valid_to y el vencimiento de servicio del cliente.
	 */
	static Instant graceUntil(Db.Tx tx, Map<String, Object> lease) throws SQLException {
		// Starts from expires_at plus Engine.GRACE, so the lease must have expires_at; each cap
		// below can only lower this value.
		Instant grace = Engine.at(lease.get("expires_at")).plus(Engine.GRACE);
		var g = tx.one("SELECT valid_to FROM access_grant WHERE id = ?", lease.get("grant_id"));
		Instant serviceTo = Engine.customerValidTo(tx, (String) lease.get("agent_id"));
		// Null caps are skipped. Example: if expires_at+GRACE is 10:15, max_until 10:05, the grant
		// ends at 11:00 and the customer service date is null, the result is 10:05.
		for (Instant cap : new Instant[]{Engine.at(lease.get("max_until")),
				g == null ? null : Engine.at(g.get("valid_to")), serviceTo}) {
			if (cap != null && cap.isBefore(grace)) grace = cap;
		}
		return grace;
	}

	// --- VPN Agent server (sincronización) --------------------------------

	/**
	 * Sincronización del servidor: modo legacy/enforce vigente, leases con su
	 * grace operativo, terminaciones recientes y reportes de rechazo — todo en
	 * un solo commit.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> serverSync(Service.Principal p, Map<String, Object> body, String remote) {
		// Only an ACTIVE server principal may sync; both checks run before any database work.
		if (p.kind() != Service.Kind.SERVER) {
			throw new Service.ApiError(403, "forbidden", "sólo los servidores sincronizan sesiones");
		}
		if (!p.status().equals("ACTIVE")) {
			throw new Service.ApiError(403, "not_active", "servidor " + p.status());
		}
		// mode is optional; when given it must be LEGACY or ENFORCE, and when absent the stored
		// mode stays unchanged through the COALESCE below.
		String mode = Json.str(body, "mode", 16);
		if (mode != null && !Set.of("LEGACY", "ENFORCE").contains(mode)) {
			throw new Service.ApiError(400, "bad_request", "mode: LEGACY o ENFORCE");
		}
		// The isolation object is stored as JSON text clipped to 2000 characters and is also
		// copied into the mode-change audit.
		String isolation = Service.clip(Json.write(Json.obj(body, "isolation")), 2000);
		List<Object> sessions = Json.list(body, "sessions");
		List<Object> rejections = Json.list(body, "rejections");
		// Size limits are checked before the transaction opens: at most 256 sessions and 200
		// rejections, otherwise the whole sync is refused.
		if (sessions.size() > 256 || rejections.size() > 200) {
			throw new Service.ApiError(400, "bad_request", "demasiados elementos");
		}

		return db.write(tx -> {
			Instant n = now();
			var prev = tx.one("SELECT access_mode FROM usb_server WHERE id = ?", p.id());
			// A sync without mode keeps the stored one.
			tx.update("UPDATE usb_server SET access_mode = COALESCE(?, access_mode), isolation_json = ?,"
					+ " last_sync = ? WHERE id = ?", mode, isolation, n.toString(), p.id());
			// An audit entry is written only when a mode is sent and differs from the previous
			// one; a first mode shows "—" as the old value.
			if (mode != null && !mode.equals(prev.get("access_mode"))) {
				Service.audit(tx, n, "SERVER", p.code(), "ACCESS_MODE", p.code(), "OK",
						(prev.get("access_mode") == null ? "—" : prev.get("access_mode")) + " → " + mode
								+ " · " + isolation);
			}
			// 1) Estado real de las sesiones que vio el helper.
			Set<String> reportedDevices = new HashSet<>();
			// Non-object entries are skipped; so are devices missing from this server, so a server
			// cannot touch another server's devices.
			for (Object o : sessions) {
				if (!(o instanceof Map<?, ?> m)) continue;
				String leaseId = str(m.get("lease"));
				String deviceId = str(m.get("device"));
				String pcFp = str(m.get("pc"));
				var d = deviceId == null ? null
						: tx.one("SELECT * FROM usb_device WHERE id = ? AND server_id = ?", deviceId, p.id());
				if (d == null) continue; // dispositivo que no es de este servidor
				// Every device of this server that appears in the report is recorded, even when
				// its lease cannot be extended, so the sweep below leaves it alone.
				reportedDevices.add(deviceId);
				// The reported lease id (possibly null) is stored as what the helper actually has
				// attached, whether or not that lease is valid.
				tx.update("UPDATE usb_device SET session_lease = ?, session_seen_at = ? WHERE id = ?",
						leaseId, n.toString(), deviceId);
				var l = leaseId == null ? null : tx.one(
						"SELECT l.*, a.fingerprint AS pc_fp, a.code AS pc_code FROM device_lease l "
								+ "JOIN windows_agent a ON a.id = l.agent_id WHERE l.id = ?", leaseId);
				// Sólo un lease vivo exactamente de ESTE dispositivo y de la PC
				// que de verdad está conectada puede extenderse o promoverse:
				// una sesión del helper jamás revive el lease de otra PC,
				// aunque envíe un id de lease válido pero ajeno.
				if (l == null || !Engine.LIVE.contains(l.get("status"))
						|| !deviceId.equals(l.get("device_id"))
						|| !String.valueOf(l.get("pc_fp")).equals(pcFp)) continue;
				// New expiry is now plus Engine.LEASE, capped at max_until. Example: n+LEASE =
				// 12:10 and max_until = 12:05 gives 12:05; if expires_at is already 12:08 the
				// lease is left unchanged.
				Instant exp = n.plus(Engine.LEASE);
				Instant max = Engine.at(l.get("max_until"));
				if (max != null && max.isBefore(exp)) exp = max;
				// Sólo se extiende: nunca se acorta un lease ya renovado.
				if (Engine.at(l.get("expires_at")).isBefore(exp)) {
					tx.update("UPDATE device_lease SET expires_at = ?, renewed_at = ? WHERE id = ?",
							Engine.ts(exp), Engine.ts(n), leaseId);
				}
				// A GRANTED lease seen attached by its own PC is promoted to ACTIVE, which is
				// audited once with the PC code and epoch.
				if ("GRANTED".equals(l.get("status"))) {
					tx.update("UPDATE device_lease SET status = 'ACTIVE' WHERE id = ?", leaseId);
					Service.audit(tx, n, "SERVER", p.code(), "LEASE_ACTIVE", Engine.label(d), "OK",
							"sesión USB/IP establecida por " + l.get("pc_code")
									+ " · época " + l.get("epoch"));
				}
			}
			// Lo que el helper ya no tiene conectado deja de aparecer "en uso".
			for (var d : tx.query("SELECT id FROM usb_device WHERE server_id = ? AND session_lease IS NOT NULL",
					p.id())) {
				// Devices of this server that had a session but were absent from this report get
				// session_lease cleared, so an empty report clears them all.
				if (!reportedDevices.contains(d.get("id"))) {
					tx.update("UPDATE usb_device SET session_lease = NULL WHERE id = ?", d.get("id"));
				}
			}
			// 2) Rechazos de ticket (auditoría). Acotado.
			int k = 0;
			for (Object o : rejections) {
				// k only counts object entries, so at most 50 rejections are audited; the rest are
				// dropped silently.
				if (!(o instanceof Map<?, ?> m) || k++ >= 50) continue;
				// Lease id is clipped to 64 characters and the description to 300, so
				// server-supplied text cannot grow audit rows without bound.
				Service.audit(tx, n, "SERVER", p.code(), "TICKET_REJECT",
						Service.clip(str(m.get("lease")), 64), "REJECTED",
						Service.clip(str(m.get("code")) + " desde " + str(m.get("from"))
								+ (m.get("message") == null ? "" : ": " + m.get("message")), 300));
			}
			// 3) Respuesta: leases vivos y terminaciones recientes.
			List<Object> leases = new java.util.ArrayList<>();
			// Response list of every GRANTED or ACTIVE lease on this server's devices, each with
			// its graceUntil cutoff in epoch seconds, which reflects the extensions made above in
			// this same transaction.
			for (var l : tx.query("SELECT l.*, a.fingerprint AS pc_fp FROM device_lease l "
					+ "JOIN usb_device d ON d.id = l.device_id JOIN windows_agent a ON a.id = l.agent_id "
					+ "WHERE d.server_id = ? AND l.status IN ('GRANTED', 'ACTIVE')", p.id())) {
				leases.add(Json.map("lease", l.get("id"), "epoch", l.get("epoch"),
						"device", l.get("device_id"), "pc", l.get("pc_fp"),
						"graceUntil", graceUntil(tx, l).getEpochSecond(),
						"status", l.get("status")));
			}
			List<Object> ended = new java.util.ArrayList<>();
			// The cutoff is formatted with Engine.ts so it can be compared as text with stored
			// ended_at values.
			String since = Engine.ts(n.minus(ENDED_WINDOW));
			for (var l : tx.query("SELECT l.id, l.status, l.ended_reason, l.ended_at FROM device_lease l "
					+ "JOIN usb_device d ON d.id = l.device_id WHERE d.server_id = ? "
					+ "AND l.status NOT IN ('GRANTED', 'ACTIVE') AND l.ended_at IS NOT NULL", p.id())) {
				// Only ended leases whose ended_at is at or after now minus ENDED_WINDOW are
				// reported.
				if (((String) l.get("ended_at")).compareTo(since) >= 0) {
					ended.add(Json.map("lease", l.get("id"), "status", l.get("status"),
							"reason", l.get("ended_reason")));
				}
			}
			// serverTime lets the server compare graceUntil values with the Gateway clock instead
			// of its own.
			return Json.map("serverTime", n.getEpochSecond(), "leases", leases, "ended", ended);
		});
	}

	// --- Enrolamiento de clave de usuario (admin) -------------------------

	public Service.NewCode createUserEnrollCode(String userId, String agentId, String admin) {
		String secret = Crypto.randomCode(12);
		// Display form is three groups of four secret characters followed by the gateway
		// fingerprint prefix, so a PC can tell which Gateway a code belongs to.
		String display = secret.substring(0, 4) + "-" + secret.substring(4, 8) + "-"
				+ secret.substring(8, 12) + "-" + svc.fingerprintPrefix();
		Instant exp = now().plus(Service.CODE_TTL);
		db.write(tx -> {
			var u = tx.one("SELECT code, status FROM app_user WHERE id = ? AND deleted_at IS NULL", userId);
			if (u == null) throw new Service.ApiError(404, "not_found", "usuario inexistente");
			String pc = null;
			// A blank or null agentId means the code works on any PC; a given one must name a PC
			// that is not REVOKED.
			if (agentId != null && !agentId.isBlank()) {
				var a = tx.one("SELECT code FROM windows_agent WHERE id = ? AND status <> 'REVOKED'", agentId);
				if (a == null) throw new Service.ApiError(404, "not_found", "PC inexistente o revocada");
				pc = (String) a.get("code");
			}
			tx.update("INSERT INTO user_enroll_code (id, code_hash, user_id, agent_id, expires_at, "
							+ "created_by, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
					UUID.randomUUID().toString(), codeHash(secret), userId,
					(agentId != null && !agentId.isBlank()) ? agentId : null,
					Engine.ts(exp), admin, Engine.ts(now()));
			Service.audit(tx, now(), "ADMIN", admin, "USER_KEY_CODE", (String) u.get("code"), "OK",
					"vence " + exp + (pc == null ? " · cualquier PC" : " · sólo " + pc));
			return null;
		});
		// The returned expiry is the one stored, computed before the transaction opened.
		return new Service.NewCode(display, exp, null);
	}

	static String codeHash(String secret) {
		// Hashes the 12-character secret with a fixed tag, so userEnroll can look the code up by
		// hash without storing it.
		return Crypto.sha256Hex("vectoris-user-enroll:" + secret);
	}

	// --- Desafíos y pruebas (anti-replay) ---------------------------------

	public Map<String, Object> userChallenge(Service.Principal pc) {
		requireActivePc(pc);
		Instant n = now();
		// Expired challenges are purged on each request, so the map mostly holds only live ones.
		challenges.entrySet().removeIf(e -> e.getValue().expires().isBefore(n));
		// Beyond 10,000 entries every pending challenge is dropped, including other PCs' valid
		// ones, which then fail in takeChallenge.
		if (challenges.size() > 10_000) challenges.clear(); // tope duro anti-DoS de memoria
		// The value from Crypto.randomB64(32) is rewritten to the URL-safe alphabet without
		// padding before use as the key and in the response.
		String c = Crypto.randomB64(32).replace('+', '-').replace('/', '_').replace("=", "");
		challenges.put(c, new Challenge(pc.id(), n.plus(CHALLENGE_TTL)));
		return Json.map("challenge", c, "expires", n.plus(CHALLENGE_TTL).getEpochSecond());
	}

	/** Consume el desafío: vale una sola vez, vigente y sólo para la PC que lo pidió. */
	private void takeChallenge(Service.Principal pc, String c) {
		// remove() consumes the challenge before it is checked, so a wrong-PC or expired attempt
		// also uses it up and it cannot be retried.
		Challenge ch = c == null ? null : challenges.remove(c);
		if (ch == null || !ch.agentId().equals(pc.id()) || ch.expires().isBefore(now())) {
			throw new Service.ApiError(400, "bad_challenge",
					"desafío inexistente, usado, vencido o de otra PC");
		}
	}

	public static byte[] userEnrollMessage(String challenge, String normCode,
			String gatewayFp, String pcId, String sid) {
		// Newline-joined fields bind the proof to this challenge, enrollment code, Gateway, PC and
		// Windows SID; the client must sign exactly these bytes.
		return ("VCTR1-UENROLL\n" + challenge + "\n" + normCode + "\n"
				+ gatewayFp + "\n" + pcId + "\n" + sid).getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] userLoginMessage(String challenge, String pcId, String sid,
			String winSession) {
		// Binds a login signature to the challenge, PC, SID and Windows session number, so it
		// cannot be reused for another session.
		return ("VCTR1-ULOGIN\n" + challenge + "\n" + pcId + "\n" + sid + "\n" + winSession)
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Enrolls a user key: consumes the challenge, validates SID, code shape, key and proof of
	 * possession, then in one transaction checks the code and stores the key as PENDING.
	 */
	public Map<String, Object> userEnroll(Service.Principal pc, Map<String, Object> body) {
		requireActivePc(pc);
		String challenge = Json.str(body, "challenge", 100);
		String code = Crypto.normalizeCode(Json.str(body, "code", 64));
		String sid = Json.str(body, "sid", 200);
		String account = Service.clip(Json.str(body, "account", 200), 120);
		// The challenge is taken before any other check, so any later failure still uses it up.
		takeChallenge(pc, challenge);
		if (sid == null || !SID.matcher(sid).matches()) {
			throw reject(pc, "USER_KEY_ENROLL", "sid inválido");
		}
		// After normalization the code must be 18 characters: the first 12 are the secret hashed
		// for the lookup, the rest must equal this Gateway's fingerprint prefix.
		if (code.length() != 18 || !code.substring(12).equals(svc.fingerprintPrefix())) {
			throw reject(pc, "USER_KEY_ENROLL", "código con formato inválido o de otro Gateway");
		}
		PublicKey uk;
		try {
			// A missing or malformed key is mapped to bad_key; these failures throw plain errors
			// and are not audited through reject().
			uk = Crypto.publicKeyB64(Json.str(body, "publicKey", 400));
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new Service.ApiError(400, "bad_key", "clave de usuario inválida (P-256 SPKI)");
		}
		byte[] proof;
		try { proof = Base64.getDecoder().decode(String.valueOf(Json.str(body, "proof", 200))); }
		catch (IllegalArgumentException e) { throw new Service.ApiError(400, "bad_proof", "prueba inválida"); }
		// The proof must be a signature by the submitted key over userEnrollMessage, which shows
		// the PC holds the private key and was given this code.
		if (!Crypto.verify(uk, userEnrollMessage(challenge, code, svc.fingerprint, pc.id(), sid), proof)) {
			throw reject(pc, "USER_KEY_ENROLL", "la prueba de posesión de la clave de usuario no es válida");
		}
		String fp = Crypto.fingerprint(uk);
		// The body returns a reason string instead of throwing, so the caller can audit it through
		// reject() after db.write finishes.
		Object r = db.write(tx -> {
			Instant n = now();
			var row = tx.one("SELECT * FROM user_enroll_code WHERE code_hash = ?",
					codeHash(code.substring(0, 12)));
			// Checks run in order: unknown code, already used, expired, bound to another PC; the
			// first that applies is the reason.
			String why = row == null ? "código inexistente"
					: row.get("used_at") != null ? "el código ya fue usado"
					: Engine.at(row.get("expires_at")).isBefore(n) ? "el código venció"
					: row.get("agent_id") != null && !pc.id().equals(row.get("agent_id"))
							? "el código es para otra PC" : null;
			if (why != null) return why;
			var u = tx.one("SELECT id, code, status FROM app_user WHERE id = ? AND deleted_at IS NULL",
					row.get("user_id"));
			if (u == null || !"ENABLED".equals(u.get("status"))) return "usuario inexistente o deshabilitado";
			// A key fingerprint can be enrolled only once across all users.
			if (tx.one("SELECT id FROM user_key WHERE fingerprint = ?", fp) != null) {
				return "esa clave ya está enrolada";
			}
			// Re-enrolar el mismo sid en esta PC: la clave anterior se revoca.
			for (var old : tx.query("SELECT id FROM user_key WHERE user_id = ? AND agent_id = ? "
					+ "AND windows_sid = ? AND status <> 'REVOKED'", u.get("id"), pc.id(), sid)) {
				revokeKeyTx(tx, (String) old.get("id"), "reenrolamiento", "SYSTEM");
			}
			String id = UUID.randomUUID().toString();
			tx.update("INSERT INTO user_key (id, user_id, agent_id, public_key, fingerprint, windows_sid, "
							+ "account, status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, 'PENDING', ?)",
					id, u.get("id"), pc.id(), Crypto.spkiB64(uk), fp, sid, account, Engine.ts(n));
			// The code is marked used by the new key id in the same transaction, so it cannot
			// enroll a second key.
			tx.update("UPDATE user_enroll_code SET used_at = ?, used_by = ? WHERE id = ?",
					Engine.ts(n), id, row.get("id"));
			Service.audit(tx, n, "PC", pc.code(), "USER_KEY_ENROLL", (String) u.get("code"), "PENDING",
					"huella " + fp + " · cuenta " + account + " · " + sid);
			return Json.map("keyId", id, "fingerprint", fp, "userCode", u.get("code"),
					"status", "PENDING",
					"message", "Pendiente: el administrador debe confirmar la huella " + fp);
		});
		// A reason string from the transaction becomes an audited 403; otherwise the result is the
		// response map.
		if (r instanceof String why) throw reject(pc, "USER_KEY_ENROLL", why);
		@SuppressWarnings("unchecked")
		Map<String, Object> ok = (Map<String, Object>) r;
		return ok;
	}

	/**
	 * Audits a PC rejection in its own write and returns the error for the caller to throw.
	 */
	private Service.ApiError reject(Service.Principal pc, String action, String why) {
		svc.audit("PC", pc.code(), action, pc.code(), "REJECTED", why);
		return new Service.ApiError(403, "rejected", why);
	}

	/**
	 * Aprobación admin con los primeros 8 caracteres de la huella.
	 * Huella mal replicada: JAMÁS se aprueba; queda para auditoría.
	 */
	public void approveUserKey(String keyId, String typedFingerprint, String admin) {
		// Returns the user code on mismatch, null on success; the mismatch audit is written after
		// the transaction.
		String mismatch = db.write(tx -> {
			var k = tx.one("SELECT k.*, u.code AS user_code FROM user_key k "
					+ "JOIN app_user u ON u.id = k.user_id WHERE k.id = ?", keyId);
			if (k == null) throw new Service.ApiError(404, "not_found", "clave inexistente");
			if (!"PENDING".equals(k.get("status"))) {
				throw new Service.ApiError(409, "bad_state", "sólo se aprueba una clave pendiente");
			}
			// Expected value is the first 8 fingerprint characters without dashes. Example:
			// "AB12-CD34-EF56" gives "AB12CD34".
			String expected = ((String) k.get("fingerprint")).replace("-", "").substring(0, 8);
			String typed = Crypto.normalizeCode(typedFingerprint);
			// Input shorter than 8 after normalization is a mismatch; only the first 8 characters
			// are compared, in constant time.
			if (typed.length() < 8 || !Crypto.constantTimeEquals(typed.substring(0, 8), expected)) {
				return (String) k.get("user_code");
			}
			tx.update("UPDATE user_key SET status = 'ACTIVE', approved_at = ?, approved_by = ? WHERE id = ?",
					Engine.ts(now()), admin, keyId);
			Service.audit(tx, now(), "ADMIN", admin, "USER_KEY_APPROVE", (String) k.get("user_code"),
					"OK", "huella " + k.get("fingerprint"));
			return null;
		});
		if (mismatch != null) {
			svc.audit("ADMIN", admin, "USER_KEY_APPROVE", mismatch, "REJECTED", "la huella ingresada no coincide");
			throw new Service.ApiError(400, "fingerprint_mismatch",
					"La huella ingresada no coincide con la que muestra Windows. No se aprobó.");
		}
	}

	public int revokeUserKey(String keyId, String admin) {
		// Revokes a key and returns how many live leases were ended with it.
		return db.write(tx -> revokeKeyTx(tx, keyId, "clave revocada por el administrador", admin));
	}

	/**
	 * Marks the key REVOKED whatever its status, ends each open session of it with revoke=true so
	 * their leases become REVOKED, and audits once with the lease count; a missing key throws 404.
	 */
	private int revokeKeyTx(Db.Tx tx, String keyId, String reason, String by) throws SQLException {
		var k = tx.one("SELECT k.*, u.code AS user_code FROM user_key k "
				+ "JOIN app_user u ON u.id = k.user_id WHERE k.id = ?", keyId);
		if (k == null) throw new Service.ApiError(404, "not_found", "clave inexistente");
		tx.update("UPDATE user_key SET status = 'REVOKED', revoked_at = ? WHERE id = ?",
				Engine.ts(now()), keyId);
		int leases = 0;
		for (var s : tx.query("SELECT id FROM user_session WHERE key_id = ? AND ended_at IS NULL", keyId)) {
			leases += endSessionTx(tx, (String) s.get("id"), reason, by, true);
		}
		// by "SYSTEM" is audited as actor SYSTEM/gateway; any other value as ADMIN with that name.
		Service.audit(tx, now(), by.equals("SYSTEM") ? "SYSTEM" : "ADMIN",
				by.equals("SYSTEM") ? "gateway" : by,
				"USER_KEY_REVOKE", (String) k.get("user_code"), "OK",
				reason + " · huella " + k.get("fingerprint")
						+ (leases > 0 ? " · " + leases + " lease(s) revocado(s)" : ""));
		return leases;
	}

	/**
	 * Login de usuario de Windows ante el Gateway. Una sesión nueva reemplaza a
	 * la anterior de la misma clave y la misma sesión de Windows (sus leases se
	 * liberan en el mismo commit).
	 */
	public Map<String, Object> userSession(Service.Principal pc, Map<String, Object> body) {
		requireActivePc(pc);
		String challenge = Json.str(body, "challenge", 100);
		String fp = Json.str(body, "keyFingerprint", 60);
		String sid = Json.str(body, "sid", 200);
		String win = Json.str(body, "winSession", 20);
		takeChallenge(pc, challenge);
		// The Windows session must be 1 to 10 digits; it is part of the signed message and keys
		// the replacement of older sessions.
		if (win == null || !win.matches("[0-9]{1,10}")) {
			throw new Service.ApiError(400, "bad_request", "winSession inválido");
		}
		byte[] sig;
		try { sig = Base64.getDecoder().decode(String.valueOf(Json.str(body, "sig", 200))); }
		catch (IllegalArgumentException e) { throw new Service.ApiError(400, "bad_request", "firma inválida"); }
		Object r = db.write(tx -> {
			Instant n = now();
			var k = fp == null ? null : tx.one(
					"SELECT k.*, u.code AS user_code, u.status AS user_status, u.deleted_at "
							+ "FROM user_key k JOIN app_user u ON u.id = k.user_id WHERE k.fingerprint = ?", fp);
			// Checks in order: key known, key ACTIVE, same PC, same Windows SID, user enabled and
			// not deleted, then signature; the cheaper lookups go before the signature check.
			if (k == null) return "clave de usuario desconocida";
			if (!"ACTIVE".equals(k.get("status"))) {
				return "clave de usuario " + k.get("status") + " (" + k.get("user_code") + ")";
			}
			if (!pc.id().equals(k.get("agent_id"))) {
				return "la clave de " + k.get("user_code") + " es de otra PC";
			}
			if (!String.valueOf(k.get("windows_sid")).equals(sid)) {
				return "la clave de " + k.get("user_code") + " es de otra cuenta de Windows";
			}
			if (k.get("deleted_at") != null || !"ENABLED".equals(k.get("user_status"))) {
				return "usuario " + k.get("user_code") + " deshabilitado";
			}
			if (!Crypto.verify(Crypto.publicKeyB64((String) k.get("public_key")),
					userLoginMessage(challenge, pc.id(), sid, win), sig)) {
				return "firma de usuario inválida";
			}
			// Se cierra la sesión anterior de esta clave en ESTA sesión de
			// Windows antes de abrir la nueva.
			for (var old : tx.query("SELECT id FROM user_session "
					+ "WHERE key_id = ? AND win_session = ? AND ended_at IS NULL", k.get("id"), win)) {
				endSessionTx(tx, (String) old.get("id"), "reemplazada por un inicio de sesión nuevo",
						"SYSTEM", false);
			}
			String id = UUID.randomUUID().toString();
			// The session lasts USER_SESSION (8 hours) from now, and userContext refuses it after
			// that.
			Instant exp = n.plus(USER_SESSION);
			tx.update("INSERT INTO user_session (id, user_id, key_id, agent_id, windows_sid, win_session, "
							+ "created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					id, k.get("user_id"), k.get("id"), pc.id(), sid, win, Engine.ts(n), Engine.ts(exp));
			tx.update("UPDATE user_key SET last_login = ? WHERE id = ?", Engine.ts(n), k.get("id"));
			Service.audit(tx, n, "PC", pc.code(), "USER_LOGIN", (String) k.get("user_code"), "OK",
					"sesión de Windows " + win + " · " + sid);
			return Json.map("session", id, "userCode", k.get("user_code"), "expires", exp.getEpochSecond());
		});
		if (r instanceof String why) throw reject(pc, "USER_LOGIN", why);
		@SuppressWarnings("unchecked")
		Map<String, Object> ok = (Map<String, Object>) r;
		return ok;
	}

	/**
	 * Cierre de sesión de usuario informado por la PC; los leases de esa sesión
	 * se liberan en el mismo commit.
	 */
	public Map<String, Object> userLogout(Service.Principal pc, Map<String, Object> body) {
		requireActivePc(pc);
		String id = Json.str(body, "session", 64);
		return db.write(tx -> {
			// The session must belong to the calling PC; a session of another PC is reported as
			// not found.
			var s = id == null ? null
					: tx.one("SELECT * FROM user_session WHERE id = ? AND agent_id = ?", id, pc.id());
			if (s == null) throw new Service.ApiError(404, "not_found", "sesión inexistente");
			// Logging out an already ended session succeeds without changes, so repeated logouts
			// are harmless.
			if (s.get("ended_at") == null) {
				endSessionTx(tx, id, "cierre de sesión de Windows", pc.code(), false);
			}
			return Json.map("ended", true);
		});
	}

	/**
	 * Cierra la sesión y, en la MISMA transacción, termina cada lease vivo que
	 * nació de ella (REVOKED o RELEASED). Devuelve cuántos leases terminó.
	 */
	private int endSessionTx(Db.Tx tx, String sessionId, String reason, String by, boolean revoke)
			throws SQLException {
		Instant n = now();
		// The ended_at IS NULL guard keeps the first end time and reason when a session is ended
		// twice.
		tx.update("UPDATE user_session SET ended_at = ?, ended_reason = ? WHERE id = ? AND ended_at IS NULL",
				Engine.ts(n), reason, sessionId);
		int k = 0;
		for (var l : tx.query("SELECT * FROM device_lease WHERE user_session = ? "
				+ "AND status IN ('GRANTED', 'ACTIVE')", sessionId)) {
			// Actor text: "SYSTEM" stays, a value starting with "PC-" is used as is, anything else
			// becomes "ADMIN " plus the name. Example: "admin1" gives "ADMIN admin1".
			Engine.endLease(tx, l, revoke ? "REVOKED" : "RELEASED", reason,
					by.equals("SYSTEM") ? "SYSTEM" : by.startsWith("PC-") ? by : "ADMIN " + by, n);
			k++;
		}
		return k;
	}

	// --- Contexto de identidad al pedir un lease --------------------------

	/**
	 * Sesión de usuario de un pedido de lease (null si no se manda ninguna).
	 * Válida SÓLO si existe, es de ESTA PC, no terminó, su clave sigue ACTIVE
	 * y no venció — si no, el pedido se rechaza (403) y no cae
	 * silenciosamente a sólo-PC.
	 */
	public Engine.UserContext userContext(Service.Principal pc, String sessionId) {
		// No session id means a PC-only request and returns null, not an error.
		if (sessionId == null) return null;
		var s = db.read(tx -> tx.one(
				"SELECT s.*, k.status AS key_status FROM user_session s "
						+ "JOIN user_key k ON k.id = s.key_id WHERE s.id = ?", sessionId));
		// Rejects a missing session, one from another PC, an ended one, one whose key is not
		// ACTIVE, or one whose expiry is not after now.
		if (s == null || !pc.id().equals(s.get("agent_id")) || s.get("ended_at") != null
				|| !"ACTIVE".equals(s.get("key_status"))
				|| !Engine.at(s.get("expires_at")).isAfter(now())) {
			svc.audit("PC", pc.code(), "LEASE_REQUEST", "sesión de usuario", "REJECTED",
					"sesión de usuario inválida, vencida o de otra PC");
			throw new Service.ApiError(403, "user_session_invalid",
					"sesión de usuario inválida o vencida: volver a iniciar sesión en Vectoris");
		}
		// The context records the user, the method LOCAL_DEVICE_KEY and the session id that ties
		// the new lease to this session.
		return new Engine.UserContext((String) s.get("user_id"), "LOCAL_DEVICE_KEY", false, sessionId);
	}

	/** Razón legible por la que la sesión de usuario ya no vale (o null si vale). */
	static String sessionProblem(Db.Tx tx, String sessionId, Instant n) throws SQLException {
		// Same checks as userContext inside the caller's transaction, minus the PC check,
		// returning a readable reason instead of throwing.
		var s = tx.one("SELECT s.ended_at, s.expires_at, k.status FROM user_session s "
				+ "JOIN user_key k ON k.id = s.key_id WHERE s.id = ?", sessionId);
		if (s == null) return "la sesión de usuario no existe";
		if (s.get("ended_at") != null) return "la sesión de usuario terminó";
		if (!"ACTIVE".equals(s.get("status"))) return "la clave del usuario fue revocada";
		if (!Engine.at(s.get("expires_at")).isAfter(n)) return "la sesión de usuario venció";
		return null;
	}

	// --- Helpers -----------------------------------------------------------

	private static void requireActivePc(Service.Principal pc) {
		// Shared guard for PC endpoints: the caller must be a PC principal whose status is ACTIVE.
		if (pc.kind() != Service.Kind.PC) {
			throw new Service.ApiError(403, "forbidden", "sólo PCs");
		}
		if (!pc.status().equals("ACTIVE")) {
			throw new Service.ApiError(403, "not_active", "PC " + pc.status());
		}
	}

	/**
	 * Turns JSON values into strings without failing on null, which stays null.
	 */
	private static String str(Object o) { return o == null ? null : o.toString(); }
}
