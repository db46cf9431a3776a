/*
 * Runs the gateway's business operations on top of Db: enrolling PCs and servers, approving them,
 * tracking their heartbeats, managing server client addresses, classifying USB devices, managing
 * users and identities, and handling console admin accounts. Enrollment needs calls in order:
 * createEnrollmentCode issues a one-time code, hello() hands out a single-use challenge kept in
 * memory, enroll() consumes both and leaves the device PENDING, and approve() moves it to ACTIVE.
 * Administrative changes run inside db.write and usually write their audit_event row on the same
 * Tx through the static audit. Rejections that must still be audited are returned from the lambda
 * instead of thrown, then audited in a separate write. Errors reach callers as ApiError, which
 * carries an HTTP status, an error code and an optional form field.
 */
package com.lanlelio.gateway;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Operaciones del Gateway sobre equipos, usuarios, grupos, dispositivos y administradores. */
public final class Service {

    /**
     * Read once when the class loads, from the package's Implementation-Version; it falls back to
     * "dev" when the package has no version, and is sent to clients in hello().
     */
    public static final String VERSION = versionOf();
    /**
     * Heartbeat period sent to clients in hello() and in every heartbeat reply; the 90-second
     * online window in online() and deviceStatus() spans three of these periods.
     */
    public static final int HEARTBEAT_SECONDS = 30;
    /**
     * Lifetime of an enrollment code from the moment it is issued; enroll rejects a code whose
     * stored expires_at is before now.
     */
    public static final Duration CODE_TTL = Duration.ofMinutes(30);
    /**
     * How long a hello() challenge is kept before purgeChallenges drops it.
     */
    public static final Duration CHALLENGE_TTL = Duration.ofMinutes(5);
    /** Un código de enrolamiento se muestra como XXXX-XXXX-XXXX-HHHHHH: secreto más prefijo de la huella. */
    public static final int CODE_SECRET_CHARS = 12;
    /**
     * enroll splits the 18-character normalized code at CODE_SECRET_CHARS and compares the tail
     * with fingerprintPrefix(), which always returns six characters, so this value must stay 6 for
     * any code to match.
     */
    public static final int CODE_FP_CHARS = 6;

    /** PC y servidor comparten el mecanismo; sólo cambian la tabla, el prefijo y los dígitos del código. */
    public enum Kind {
        /**
         * Each constant gives the device table used in this class's SQL, the admin code prefix,
         * and the zero-padding width nextCode uses: PC gives PC-001 and SERVER gives SRV-01.
         */
        PC("windows_agent", "PC-", 3),
        SERVER("usb_server", "SRV-", 2);

        /**
         * Concatenated directly into SQL strings; it only ever comes from these two constants,
         * never from request data.
         */
        final String table;
        final String prefix;
        final int digits;

        Kind(String table, String prefix, int digits) {
            this.table = table;
            this.prefix = prefix;
            this.digits = digits;
        }
    }

    /**
     * Caller resolved by principal(): kind selects the table, status is the stored value at the
     * time of lookup, and key is the decoded stored public key.
     */
    public record Principal(Kind kind, String id, String code, String status, PublicKey key) {}

    /** Error de la API con código HTTP y código de error legible. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Status to answer with: 400 for validation, 403 for a refused enrollment or login action,
         * 404 for a missing row, 409 for a state conflict or duplicate.
         */
        public final int http;
        public final String code;
        /** Campo del formulario que originó el error (para la UI), o null. */
        public final String field;

        /**
         * Error not tied to a form input (field stays null).
         */
        public ApiError(int http, String code, String message) {
            this(http, code, message, null);
        }

        public ApiError(int http, String code, String message, String field) {
            super(message);
            this.http = http;
            this.code = code;
            this.field = field;
        }

        /** Copia con el campo que originó el error, para que la UI lo marque. */
        public ApiError withField(String f) {
            // Keeps status, code and message and only swaps the field; the original instance is
            // left unchanged.
            return new ApiError(http, code, getMessage(), f);
        }
    }

    /** Error de validación de un campo (la UI lo marca junto al input). */
    static ApiError invalid(String field, String message) {
        // Shortcut for the 400 bad_request that saveTypeTx, classifyTx and setEndpointPriority
        // throw to mark one input.
        return new ApiError(400, "bad_request", message, field);
    }

    /**
     * Every read and write in this class goes through db.read or db.write with a Tx callback.
     */
    final Db db;
    /** URL de migración que se informa en el heartbeat, o null. */
    volatile String migrateUrl;
    /**
     * Gateway key pair; only the public half is used here, published in hello() and hashed into
     * fingerprint.
     */
    final KeyPair key;
    /**
     * Computed once in the constructor; the full value is bound into each enrollment proof, and
     * its first six non-dash characters are printed in each enrollment code.
     */
    final String fingerprint;
    /**
     * Single time source for all timestamps, expiries and online checks in this class.
     */
    final Supplier<Instant> clock;
    /** challenge → vencimiento. */
    private final Map<String, Instant> challenges = new ConcurrentHashMap<>();

    /**
     * The key pair must be present, because the constructor immediately derives fingerprint from
     * key.getPublic().
     */
    public Service(Db db, KeyPair key, Supplier<Instant> clock) {
        this.db = db;
        this.key = key;
        this.fingerprint = Crypto.fingerprint(key.getPublic());
        this.clock = clock;
    }

    /**
     * Each call asks the clock again, so two now() calls in the same method can differ slightly.
     */
    public Instant now() {
        return clock.get();
    }

    /** Prefijo de la huella impreso en el código de enrolamiento (6 caracteres). */
    public String fingerprintPrefix() {
        // Example: a fingerprint written AB12-CD34-EF56 yields AB12CD. The fingerprint needs at
        // least six non-dash characters, or substring throws.
        return fingerprint.replace("-", "").substring(0, 6);
    }

    static String versionOf() {
        String v = Service.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }

    // ---------------------------------------------------------------- auditoría

    /** INSERT de auditoría usable dentro de otra transacción (misma conexión). */
    static void audit(Db.Tx tx, Instant ts, String actorKind, String actor, String action, String object, String result,
                      String detail) throws SQLException {
        // Writes one audit row on the caller's Tx, so it shares that transaction with the change
        // it describes. Only detail is clipped here, to 2000 characters; callers clip the other
        // fields where needed.
        tx.update("INSERT INTO audit_event (ts, actor_kind, actor, action, object, result, detail) VALUES (?, ?, ?, ?, ?, ?, ?)",
                ts.toString(), actorKind, actor, action, object, result, detail == null ? null : clip(detail, 2000));
    }

    /**
     * Opens its own write; used for events audited outside or after another transaction, such as
     * refused enrollments, fingerprint mismatches in approve and address probes.
     */
    public void audit(String actorKind, String actor, String action, String object, String result, String detail) {
        db.write(tx -> {
            audit(tx, now(), actorKind, actor, action, object, result, detail);
            return null;
        });
    }

    /**
     * Copies at most n characters and replaces control characters below 0x20, except newline, with
     * '?'; null stays null. Example: clip("a\tb\rc", 3) yields "a?b".
     */
    static String clip(String s, int n) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (b.length() >= n) {
                break;
            }
            b.append(c < 0x20 && c != '\n' ? '?' : c);
        }
        return b.toString();
    }

    // ------------------------------------------------------------ códigos que emite Web Admin

    /** Resultado de emitir un código: se entrega UNA sola vez a la UI. */
    public record NewCode(String code, Instant expires, String id) {}

    /**
     * El código no se persiste: sólo su hash. {@code preboundId} no nulo = reenrolamiento de un equipo
     * existente.
     */
    public NewCode createEnrollmentCode(Kind kind, String label, String preboundId, String admin) {
        // Only this part is random; the trailing fingerprint block lets enroll recognise which
        // gateway a code belongs to before touching the database.
        String secret = Crypto.randomCode(CODE_SECRET_CHARS);
        // Display form: secret characters 0–3, 4–7 and 8–11 plus the six-character fingerprint
        // prefix, separated by dashes. enroll works on the 18-character normalized form without
        // the dashes.
        String display = secret.substring(0, 4) + "-" + secret.substring(4, 8) + "-" + secret.substring(8, 12)
                + "-" + fingerprintPrefix();
        // Expiry is fixed before the transaction and is both stored and returned to the UI.
        Instant exp = now().plus(CODE_TTL);
        String codeId = UUID.randomUUID().toString();
        db.write(tx -> {
            // For re-enrollment the target must already exist in the table of the given kind;
            // enroll checks again when the code is consumed.
            if (preboundId != null && tx.one("SELECT id FROM " + kind.table + " WHERE id = ?", preboundId) == null) {
                throw new ApiError(404, "not_found", "equipo inexistente");
            }
            // Stores only codeHash of the secret, so the displayed code cannot be recovered later;
            // used_at and revoked_at start empty, which enroll's checks rely on.
            tx.update("INSERT INTO enrollment_code (id, kind, code_hash, label, prebound_id, expires_at, "
                            + "created_by, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    codeId, kind.name(), codeHash(kind, secret), clip(label, 100), preboundId, exp.toString(), admin,
                    now().toString());
            audit(tx, now(), "ADMIN", admin, "ENROLL_CODE_CREATE",
                    kind.name() + (preboundId != null ? " reenrolar " + preboundId : ""), "OK",
                    "vence " + exp + (label == null ? "" : "; " + clip(label, 100)));
            return null;
        });
        // The plain code exists only in this return value.
        return new NewCode(display, exp, codeId);
    }

    /** Hash del secreto del código; el tipo de equipo se verifica contra la fila guardada. */
    static String codeHash(Kind kind, String secret) {
        // kind is not part of the hashed input: the same secret hashes the same for PC and SERVER,
        // so the lookup in enroll finds the row by secret alone.
        return Crypto.sha256Hex("vectoris-enroll:" + secret);
    }

    // ----------------------------------------------------------------------- enrolamiento

    /** Paso 1: el Gateway entrega su clave pública, la huella y un desafío. */
    public Map<String, Object> hello() {
        // Expired challenges are dropped before a new one is added, so abandoned handshakes do not
        // accumulate.
        purgeChallenges();
        // The client must send this exact value back in enroll and sign it inside
        // enrollProofMessage.
        String challenge = Crypto.randomB64(32);
        // Stored with its expiry; enroll removes it on its first use, whatever the outcome.
        challenges.put(challenge, now().plus(CHALLENGE_TTL));
        // fingerprint here is the same value enroll binds into the proof message, and its prefix
        // is the tail of every code this gateway issues.
        return Json.map(
                "gateway", "Vectoris Gateway",
                "version", VERSION,
                "publicKey", Crypto.spkiB64(key.getPublic()),
                "fingerprint", fingerprint,
                "time", now().getEpochSecond(),
                "challenge", challenge,
                "challengeExpires", now().plus(CHALLENGE_TTL).getEpochSecond(),
                "heartbeatSeconds", HEARTBEAT_SECONDS);
    }

    private void purgeChallenges() {
        Instant n = now();
        // Removes entries whose expiry is strictly before now; an entry that expires exactly now
        // survives this pass.
        challenges.entrySet().removeIf(e -> e.getValue().isBefore(n));
        // Hard cap: if more than 10,000 unexpired challenges remain, all are discarded. Any client
        // holding one then gets bad_challenge in enroll and must call hello() again.
        if (challenges.size() > 10_000) {
            challenges.clear();
        }
    }

    /** Bytes firmados en el enrolamiento. Amarran desafío, código y gateway (anti replay y anti mezcla). */
    public static byte[] enrollProofMessage(String challenge, String normalizedCode, String gatewayFingerprint) {
        // Newline-joined text under a fixed VCTR1-ENROLL tag. enroll rebuilds it from the received
        // challenge, the normalized code and this gateway's full fingerprint, so a signature made
        // for another challenge, code or gateway does not verify.
        return ("VCTR1-ENROLL\n" + challenge + "\n" + normalizedCode + "\n" + gatewayFingerprint)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Paso 2: enrolamiento con código, desafío y prueba de posesión de la clave. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> enroll(Map<String, Object> req, String remote) {
        Kind kind;
        try {
            // Any failure of Kind.valueOf, including null or a lower-case name, becomes a 400;
            // only the exact names PC and SERVER pass.
            kind = Kind.valueOf(Json.str(req, "kind", 10));
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad_request", "kind debe ser PC o SERVER");
        }
        String challenge = Json.str(req, "challenge", 100);
        String code = Crypto.normalizeCode(Json.str(req, "code", 64));
        String pub = Json.str(req, "publicKey", 400);
        String proof = Json.str(req, "proof", 200);
        Map<String, Object> info = Json.obj(req, "info");

        // ConcurrentHashMap.remove hands back the value to one caller only, so the challenge is
        // consumed before every other check. Two concurrent requests cannot share it, and even a
        // later failure forces a new hello().
        if (challenge == null || challenges.remove(challenge) == null) {
            throw new ApiError(400, "bad_challenge", "desafío inexistente, usado o vencido: volver a empezar");
        }
        PublicKey pk;
        try {
            // A parse error is reported with its own message as bad_key; the 400 errors before
            // this point are not audited.
            pk = Crypto.publicKeyB64(pub);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "bad_key", e.getMessage());
        }
        byte[] sig;
        try {
            // A null proof is decoded as an empty string, giving an empty byte array that goes on
            // to Crypto.verify; only malformed base64 is refused here.
            sig = Base64.getDecoder().decode(proof == null ? "" : proof);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "bad_proof", "prueba de posesión inválida");
        }
        // El código va con guiones en lo que se escribe: lo normalizado es secreto+huella.
        if (code.length() != CODE_SECRET_CHARS + CODE_FP_CHARS) {
            // From here on, refusals go through fail(), which audits them under the NETWORK actor
            // with the remote address before throwing 403.
            return fail(kind, remote, "bad_code", "código de enrolamiento con formato inválido");
        }
        // Example: the normalized ABCDEFGHJKLMAB12CD splits into secret ABCDEFGHJKLM and
        // fingerprint part AB12CD.
        String secret = code.substring(0, CODE_SECRET_CHARS);
        String fpPart = code.substring(CODE_SECRET_CHARS);
        if (!fpPart.equals(fingerprintPrefix())) {
            // Un código anotado de otro Gateway NO debe quemarse ni mover estado: se rechaza acá.
            return fail(kind, remote, "wrong_gateway", "el código no corresponde a este Gateway (huella distinta)");
        }
        // The proof is checked against the key sent in the request before the database is read, so
        // a code is only consumed by a sender holding the matching private key.
        if (!Crypto.verify(pk, enrollProofMessage(challenge, code, fingerprint), sig)) {
            return fail(kind, remote, "bad_proof", "la prueba de posesión de la clave no es válida");
        }
        // Fingerprint of the new key; it is used for the key_in_use check, the audit, and the
        // 8-character comparison in approve().
        String fp = Crypto.fingerprint(pk);
        // Client-reported info is clipped to fixed lengths; a missing field stays null because
        // clip passes null through.
        String host = clip(Json.str(info, "hostname", 200), 100);
        String os = clip(Json.str(info, "os", 200), 150);
        String version = clip(Json.str(info, "version", 100), 60);
        String storage = clip(Json.str(info, "keyStorage", 40), 20);

        // For code and key refusals the lambda returns an ApiError instead of throwing, so the
        // write finishes normally and the refusal is audited afterwards in a separate write.
        Object result = db.write(tx -> {
            Map<String, Object> row = tx.one("SELECT * FROM enrollment_code WHERE code_hash = ?",
                    codeHash(kind, secret));
            // Reasons are tested in order and the first one wins: missing, wrong kind, used,
            // revoked, expired. A code that is both used and expired reports "ya fue usado".
            String why = row == null ? "código inexistente"
                    : !kind.name().equals(row.get("kind")) ? "el código es para otro tipo de equipo"
                    : row.get("used_at") != null ? "el código ya fue usado"
                    : row.get("revoked_at") != null ? "el código fue anulado"
                    : Instant.parse((String) row.get("expires_at")).isBefore(now()) ? "el código venció" : null;
            if (why != null) {
                return new ApiError(403, "bad_code", why);
            }
            // A fingerprint held by any PC or server row, whatever its status (including REVOKED),
            // blocks enrollment with 409.
            if (tx.one("SELECT id FROM windows_agent WHERE fingerprint = ? UNION SELECT id FROM usb_server WHERE fingerprint = ?", fp, fp) != null) {
                return new ApiError(409, "key_in_use", "esa clave ya está enrolada (" + fp + ")");
            }
            String id;
            String adminCode;
            // A prebound_id on the code means the existing device gets a new key instead of a new
            // row being created.
            String prebound = (String) row.get("prebound_id");
            if (prebound != null) {
                // Reenrolamiento: el mismo equipo (se conserva el código), clave nueva, en estado PENDING.
                Map<String, Object> existing = tx.one("SELECT * FROM " + kind.table + " WHERE id = ?", prebound);
                if (existing == null) {
                    throw new ApiError(404, "not_found", "el equipo a reenrolar ya no existe");
                }
                // The old key's fingerprint is kept in retired_key before the row is overwritten.
                tx.update("INSERT INTO retired_key (owner_kind, owner_id, fingerprint, retired_at, reason) "
                        + "VALUES (?, ?, ?, ?, ?)", kind.name(), prebound, existing.get("fingerprint"), now().toString(),
                        "reenrolamiento");
                // Replaces the key and puts the device back to PENDING: approval is cleared, and
                // instance_counter and instance_id are reset, so heartbeat clone detection starts
                // over for the new key.
                tx.update("UPDATE " + kind.table + " SET public_key = ?, fingerprint = ?, key_storage = ?, "
                                + "status = 'PENDING', hostname = ?, os = ?, version = ?, approved_at = NULL, approved_by = NULL, "
                                + "instance_counter = 0, instance_id = NULL, last_address = ? WHERE id = ?",
                        Crypto.spkiB64(pk), fp, storage, host, os, version, remote, prebound);
                id = prebound;
                // The admin code stays the same across re-enrollment.
                adminCode = (String) existing.get("code");
            } else {
                id = UUID.randomUUID().toString();
                // New devices get the next sequential admin code, computed inside this same
                // transaction.
                adminCode = nextCode(tx, kind);
                tx.update("INSERT INTO " + kind.table + " (id, code, public_key, fingerprint, key_storage, "
                                + "status, hostname, os, version, created_at, last_address) "
                                + "VALUES (?, ?, ?, ?, ?, 'PENDING', ?, ?, ?, ?, ?)",
                        id, adminCode, Crypto.spkiB64(pk), fp, storage, host, os, version, now().toString(), remote);
            }
            // Marks the code used so a second enroll with it fails; used_by records the device id.
            tx.update("UPDATE enrollment_code SET used_at = ?, used_by = ? WHERE id = ?", now().toString(), id,
                    row.get("id"));
            // Audited with the device as actor, action REENROLL or ENROLL and result PENDING.
            audit(tx, now(), kind.name(), adminCode, prebound != null ? "REENROLL" : "ENROLL", adminCode, "PENDING",
                    "huella " + fp + "; " + (host == null ? "" : host) + "; desde " + remote);
            return Json.map("id", id, "code", adminCode, "status", "PENDING", "fingerprint", fp,
                    "message", "Pendiente de aprobación: el administrador debe confirmar la huella " + fp);
        });
        // Refusals returned by the transaction are audited under NETWORK with the remote address,
        // then thrown to the caller.
        if (result instanceof ApiError rejected) {
            audit("NETWORK", remote, "ENROLL", kind.name(), "REJECTED", rejected.getMessage());
            throw rejected;
        }
        return (Map<String, Object>) result;
    }

    /**
     * Audits, then throws a 403 with the given code; it never returns normally, and the Map return
     * type only lets enroll write return fail(...).
     */
    private Map<String, Object> fail(Kind kind, String remote, String code, String msg) {
        audit("NETWORK", remote, "ENROLL", kind.name(), "REJECTED", msg);
        throw new ApiError(403, code, msg);
    }

    /** Siguiente código PC-001 / SRV-01 dentro de la transacción. */
    static String nextCode(Db.Tx tx, Kind kind) throws SQLException {
        // Example for PC: rows PC-001, PC-007 and PC-X1 give max 7 (PC-X1 does not parse), so the
        // result is PC-008; with no rows the result is PC-001. Past the padding width the number
        // simply grows, e.g. PC-1000.
        int max = 0;
        for (Map<String, Object> r : tx.query("SELECT code FROM " + kind.table + " WHERE code LIKE ?", kind.prefix + "%")) {
            try {
                max = Math.max(max, Integer.parseInt(((String) r.get("code")).substring(kind.prefix.length())));
            } catch (NumberFormatException ignored) {
                // código manual fuera del patrón: no cuenta para la secuencia
            }
        }
        return kind.prefix + String.format(Locale.ROOT, "%0" + kind.digits + "d", max + 1);
    }

    // ------------------------------------------------------------------ aprobación / bloqueo

    /** El administrador aprueba confirmando la huella; un error de tipeo NO aprueba. */
    public void approve(Kind kind, String id, String typedFingerprint, String admin) {
        // On a fingerprint mismatch the lambda returns the device code instead of throwing, so the
        // write completes and the refusal is audited in its own write afterwards.
        String mismatch = db.write(tx -> {
            Map<String, Object> r = tx.one("SELECT * FROM " + kind.table + " WHERE id = ?", id);
            if (r == null) {
                throw new ApiError(404, "not_found", "equipo inexistente");
            }
            String st = (String) r.get("status");
            // ACTIVE, REVOKED and any other status are refused; a SUSPECT_CLONE set by heartbeat
            // is cleared through this same approval.
            if (!st.equals("PENDING") && !st.equals("SUSPECT_CLONE")) {
                throw new ApiError(409, "bad_state", "sólo se aprueba un equipo pendiente o sospechado de clon");
            }
            // Only the first 8 fingerprint characters without dashes are compared: for
            // AB12-CD34-EF56 the expected value is AB12CD34. The typed text, after
            // Crypto.normalizeCode, must begin with them; anything after the eighth character is
            // ignored.
            String expected = ((String) r.get("fingerprint")).replace("-", "").substring(0, 8);
            String typed = Crypto.normalizeCode(typedFingerprint);
            if (typed.length() < 8 || !Crypto.constantTimeEquals(typed.substring(0, 8), expected)) {
                return (String) r.get("code");
            }
            // Approval sets ACTIVE and records who approved and when; re-enrollment clears both
            // again.
            tx.update("UPDATE " + kind.table + " SET status = 'ACTIVE', approved_at = ?, approved_by = ? WHERE id = ?",
                    now().toString(), admin, id);
            audit(tx, now(), "ADMIN", admin, st.equals("PENDING") ? "APPROVE" : "CLONE_RESOLVE", (String) r.get("code"),
                    "OK", "huella " + r.get("fingerprint"));
            return null;
        });
        if (mismatch != null) {
            audit("ADMIN", admin, "APPROVE", mismatch, "REJECTED", "la huella ingresada no coincide");
            throw new ApiError(400, "fingerprint_mismatch",
                    "La huella ingresada no coincide con la del equipo. No se aprobó.");
        }
    }

    // --------------------------------------------------------------- dirección para clientes

    /** Dirección para clientes configurada a mano (única), o null. */
    static Endpoints.Address clientAddress(Db.Tx tx, String serverId) throws SQLException {
        // Only an enabled PUBLIC row with source ADMIN counts; if several exist, the
        // alphabetically first host is returned. setClientAddress keeps at most one such row.
        Map<String, Object> r = tx.one("SELECT host, port FROM server_endpoint WHERE server_id = ? AND kind = 'PUBLIC' "
                + "AND source = 'ADMIN' AND enabled = 1 ORDER BY host LIMIT 1", serverId);
        return r == null ? null : new Endpoints.Address((String) r.get("host"), ((Number) r.get("port")).intValue());
    }

    /** Prioridad de acceso del servidor: AUTO salvo fila REMOTE_FIRST. */
    static String endpointPriority(Db.Tx tx, String serverId) throws SQLException {
        // No row means AUTO, because setEndpointPriority deletes the row for AUTO and stores only
        // REMOTE_FIRST.
        Map<String, Object> r = tx.one("SELECT endpoint_priority FROM server_client_policy WHERE server_id = ?", serverId);
        return r == null ? "AUTO" : (String) r.get("endpoint_priority");
    }

    private void setEndpointPriority(Db.Tx tx, String serverId, String serverCode, String priority,
                                     String admin) throws SQLException {
        // Null or blank means AUTO; other input is stripped and upper-cased, so " remote_first "
        // becomes REMOTE_FIRST.
        String p = priority == null || priority.isBlank() ? "AUTO"
                : priority.strip().toUpperCase(Locale.ROOT);
        if (!p.equals("AUTO") && !p.equals("REMOTE_FIRST")) {
            throw invalid("priority", "Prioridad inválida: AUTO o REMOTE_FIRST.");
        }
        String before = endpointPriority(tx, serverId);
        // An unchanged priority writes nothing and leaves no audit row.
        if (before.equals(p)) return;
        if (p.equals("AUTO")) {
            tx.update("DELETE FROM server_client_policy WHERE server_id = ?", serverId);
        } else {
            // SQLite INSERT OR REPLACE: a row conflicting on a unique key is replaced instead of
            // raising an error.
            tx.update("INSERT OR REPLACE INTO server_client_policy (server_id, endpoint_priority, "
                    + "updated_at, updated_by) VALUES (?, ?, ?, ?)", serverId, p, now().toString(), admin);
        }
        // Detail reads like "AUTO → REMOTE_FIRST".
        audit(tx, now(), "ADMIN", admin, "SERVER_ADDRESS_PRIORITY", serverCode, "OK", before + " → " + p);
    }

    /** Última prueba técnica de esa dirección: {ts, result, detail} o null. */
    static String[] lastAddressTest(Db.Tx tx, String serverCode, Endpoints.Address a) throws SQLException {
        if (a == null) {
            return null;
        }
        // Looks only at the most recent SERVER_ADDRESS_TEST audit row for this server code.
        Map<String, Object> r = tx.one("SELECT ts, result, detail FROM audit_event WHERE action = "
                + "'SERVER_ADDRESS_TEST' AND object = ? ORDER BY id DESC LIMIT 1", serverCode);
        // That test counts only if its detail starts with this address's text followed by " · ",
        // which is the format testClientAddress writes. A newer test of a different address hides
        // older results for this one, and null is returned.
        if (r == null || r.get("detail") == null || !((String) r.get("detail")).startsWith(a.text() + " · ")) {
            return null;
        }
        // Cuts off the address prefix: with address text T and detail "T · msg", substring from
        // T.length() + 3 leaves "msg"; the three characters are the space, middle dot and space.
        return new String[] {(String) r.get("ts"), (String) r.get("result"),
                ((String) r.get("detail")).substring(a.text().length() + 3)};
    }

    /**
     * Shared guard for the address methods: a missing server gives 404, REVOKED gives 409, and any
     * other status is accepted.
     */
    private Map<String, Object> serverForAddress(Db.Tx tx, String serverId) throws SQLException {
        Map<String, Object> r = tx.one("SELECT code, status FROM usb_server WHERE id = ?", serverId);
        if (r == null) {
            throw new ApiError(404, "not_found", "servidor inexistente");
        }
        if ("REVOKED".equals(r.get("status"))) {
            throw new ApiError(409, "bad_state", "el servidor está revocado");
        }
        return r;
    }

    /** Fija la dirección para clientes del servidor (una por servidor) y la audita; la prioridad,
     *  si viene informada, se aplica en la misma transacción. */
    public Endpoints.Address setClientAddress(String serverId, String mode, String host, String port,
                                              String admin) {
        // A null priority leaves the current priority untouched.
        return setClientAddress(serverId, mode, host, port, null, admin);
    }

    public Endpoints.Address setClientAddress(String serverId, String mode, String host, String port,
                                              String priority, String admin) {
        // Parsed and checked by Endpoints.parse before the transaction opens.
        Endpoints.Address a = Endpoints.parse(mode, host, port);
        return db.write(tx -> {
            Map<String, Object> r = serverForAddress(tx, serverId);
            // Priority is handled first in the same write, so an invalid priority throws before
            // the address rows are modified.
            if (priority != null) {
                setEndpointPriority(tx, serverId, (String) r.get("code"), priority, admin);
            }
            // The old address is read before the delete so the audit can show both values.
            Endpoints.Address before = clientAddress(tx, serverId);
            // Delete then insert keeps a single ADMIN PUBLIC row; rows the server REPORTED are not
            // touched.
            tx.update("DELETE FROM server_endpoint WHERE server_id = ? AND kind = 'PUBLIC' AND source = 'ADMIN'",
                    serverId);
            tx.update("INSERT INTO server_endpoint (server_id, kind, host, port, source, enabled, last_reported) "
                    + "VALUES (?, 'PUBLIC', ?, ?, 'ADMIN', 1, NULL)", serverId, a.host(), a.port());
            // Detail example: "antes A · ahora B (DNS, remoto)", built from the a.dns() and
            // a.lan() flags.
            audit(tx, now(), "ADMIN", admin, "SERVER_ADDRESS_SET", (String) r.get("code"), "OK",
                    (before == null ? "" : "antes " + before.text() + " · ") + "ahora " + a.text() + " ("
                    + (a.dns() ? "DNS" : "IP") + ", " + (a.lan() ? "LAN" : "remoto") + ")");
            return a;
        });
    }

    /** Quita la dirección para clientes (quedan las direcciones reportadas por el servidor). */
    public void clearClientAddress(String serverId, String admin) {
        db.write(tx -> {
            Map<String, Object> r = serverForAddress(tx, serverId);
            Endpoints.Address before = clientAddress(tx, serverId);
            // Nothing to clear: no write and no audit.
            if (before == null) {
                return null;
            }
            tx.update("DELETE FROM server_endpoint WHERE server_id = ? AND kind = 'PUBLIC' AND source = 'ADMIN'",
                    serverId);
            audit(tx, now(), "ADMIN", admin, "SERVER_ADDRESS_CLEAR", (String) r.get("code"), "OK",
                    "quitada " + before.text());
            return null;
        });
    }

    /** Prueba técnica de la dirección para clientes desde este Gateway; auditada, no cambia estado. */
    public Endpoints.Probe testClientAddress(String serverId, String admin) {
        // Server code and address are read in a short read transaction; the network probe then
        // runs outside any transaction.
        Object[] cur = db.read(tx -> {
            Map<String, Object> r = serverForAddress(tx, serverId);
            return new Object[] {r.get("code"), clientAddress(tx, serverId)};
        });
        Endpoints.Address a = (Endpoints.Address) cur[1];
        if (a == null) {
            throw new ApiError(409, "no_address", "Primero guardar una dirección para clientes.");
        }
        // A failed probe is not an exception: its result comes back either way and is returned to
        // the caller.
        Endpoints.Probe p = Endpoints.probe(a, 5000);
        // Writes the "address · probe text" detail that lastAddressTest later parses to show the
        // last result next to the address.
        audit("ADMIN", admin, "SERVER_ADDRESS_TEST", (String) cur[0], p.ok() ? "OK" : "FAILED",
                a.text() + " · " + p.text());
        return p;
    }

    /** Revocación definitiva: revoca los leases del equipo y anula sus códigos de reenrolamiento pendientes. */
    public void revoke(Kind kind, String id, String admin, String reason) {
        db.write(tx -> {
            Map<String, Object> r = tx.one("SELECT code, status FROM " + kind.table + " WHERE id = ?", id);
            if (r == null) {
                throw new ApiError(404, "not_found", "equipo inexistente");
            }
            // Applies in any current status, including REVOKED already. A re-enrollment code
            // issued afterwards can still bring the device back to PENDING through enroll.
            tx.update("UPDATE " + kind.table + " SET status = 'REVOKED' WHERE id = ?", id);
            // Un código emitido para reenrolar ya no vale: el equipo está revocado.
            tx.update("UPDATE enrollment_code SET revoked_at = ? WHERE prebound_id = ? AND used_at IS NULL "
                    + "AND revoked_at IS NULL", now().toString(), id);
            // PC leases are matched by agent_id; for a server, the leases on any of its usb_device
            // rows are matched. The fragment is bound to id, and the returned count goes into the
            // audit detail.
            int leases = Engine.revokeLeases(tx, now(),
                    kind == Kind.PC ? "agent_id = ?" : "device_id IN (SELECT id FROM usb_device WHERE server_id = ?)",
                    new Object[] {id}, (kind == Kind.PC ? "PC " : "servidor ") + r.get("code") + " revocado", admin);
            audit(tx, now(), "ADMIN", admin, "REVOKE", (String) r.get("code"), "OK",
                    clip(reason, 200) + (leases > 0 ? " · " + leases + " lease(s) revocado(s)" : ""));
            return null;
        });
    }

    // ------------------------------------------------------ autenticación de solicitudes firmadas

    public static byte[] requestMessage(String method, String path, long ts, String nonce, String bodySha256Hex) {
        // Canonical request bytes: tag, method, path, timestamp, nonce and body SHA-256 hex joined
        // by newlines, so changing any one of them changes the bytes.
        return ("VCTR1-REQ\n" + method + "\n" + path + "\n" + ts + "\n" + nonce + "\n" + bodySha256Hex)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Response counterpart, binding the HTTP status and body hash to the request's nonce.
     */
    public static byte[] responseMessage(int status, String nonce, String bodySha256Hex) {
        return ("VCTR1-RES\n" + status + "\n" + nonce + "\n" + bodySha256Hex).getBytes(StandardCharsets.UTF_8);
    }

    /** Resuelve el id de cliente a su equipo. null si no existe. */
    public Principal principal(String id) {
        // Only 36-character ids made of hex digits and dashes are looked up; anything else returns
        // null without a query.
        if (id == null || !Pattern.matches("[0-9a-fA-F-]{36}", id)) {
            return null;
        }
        return db.read(tx -> {
            // Tables are searched in enum order, PC first; the first table holding the id wins.
            for (Kind k : Kind.values()) {
                Map<String, Object> r = tx.one("SELECT id, code, status, public_key FROM " + k.table + " WHERE id = ?", id);
                if (r != null) {
                    return new Principal(k, id, (String) r.get("code"), (String) r.get("status"),
                            Crypto.publicKeyB64((String) r.get("public_key")));
                }
            }
            return null;
        });
    }

    // ----------------------------------------------------------------------------- heartbeat

    /**
     * Latido del equipo. Se registra en cualquier estado; un contador que retrocede o una instancia distinta
     * con el mismo contador pasa a SUSPECT_CLONE y revoca sus leases.
     */
    public Map<String, Object> heartbeat(Principal p, Map<String, Object> hb, String remote) {
        // 0, which is also the value used when the field is missing, turns off the clone checks
        // below.
        long counter = Json.num(hb, "instanceCounter", 0L);
        String instance = clip(Json.str(hb, "instanceId", 64), 64);
        Map<String, Object> keep = new LinkedHashMap<>();
        // Only these keys of the heartbeat are kept in info_json, in this order; anything else the
        // client sends is dropped.
        for (String k : List.of("version", "hostname", "os", "addresses", "endpoints", "usbipd",
                "firewall", "devicesRegistered", "keyStorage", "agentMode", "capabilities", "accessMode", "isolation",
                "devices")) {
            if (hb.containsKey(k)) {
                keep.put(k, hb.get(k));
            }
        }
        // The serialized JSON is clipped to 8000 characters.
        String infoJson = clip(Json.write(keep), 8000);
        return db.write(tx -> {
            Map<String, Object> r = tx.one("SELECT * FROM " + p.kind().table + " WHERE id = ?", p.id());
            String status = (String) r.get("status");
            long prevCounter = ((Number) r.get("instance_counter")).longValue();
            String prevInstance = (String) r.get("instance_id");
            // Clone checks apply only to ACTIVE or PENDING devices that report a positive counter.
            if ((status.equals("ACTIVE") || status.equals("PENDING")) && counter > 0L) {
                boolean backwards = counter < prevCounter;
                // Example with stored counter 42 and instance A: counter 41 is backwards; 42 from
                // instance B is a twin; 42 from A or 43 from B is accepted. A null instance on
                // either side is never a twin.
                boolean twin = counter == prevCounter && prevInstance != null && instance != null
                        && !prevInstance.equals(instance);
                if (backwards || twin) {
                    status = "SUSPECT_CLONE";
                    // The status changes in this same transaction; leases are revoked under actor
                    // SYSTEM and the event is audited as BLOCKED.
                    tx.update("UPDATE " + p.kind().table + " SET status = 'SUSPECT_CLONE' WHERE id = ?", p.id());
                    audit(tx, now(), p.kind().name(), p.code(), "CLONE_SUSPECTED", p.code(), "BLOCKED",
                            "contador " + counter + " (antes " + prevCounter + "), instancia " + instance + " (antes "
                            + prevInstance + "), desde " + remote);
                    Engine.revokeLeases(tx, now(),
                            p.kind() == Kind.PC ? "agent_id = ?"
                            : "device_id IN (SELECT id FROM usb_device WHERE server_id = ?)", new Object[] {p.id()},
                            "sospecha de clon de " + p.code(), "SYSTEM");
                }
            }
            // Counter and instance advance only when the device is not a suspect and the counter
            // did not go back, so a suspect keeps the last good values for later comparisons.
            if (!status.equals("SUSPECT_CLONE") && counter >= prevCounter) {
                tx.update("UPDATE " + p.kind().table + " SET instance_counter = ?, instance_id = ? WHERE id = ?",
                        counter, instance, p.id());
            }
            // Presence data is updated in every status; COALESCE keeps the stored version,
            // hostname and os when the heartbeat omits them.
            tx.update("UPDATE " + p.kind().table + " SET last_seen = ?, last_address = ?, info_json = ?, "
                            + "version = COALESCE(?, version), hostname = COALESCE(?, hostname), os = COALESCE(?, os) WHERE id = ?",
                    now().toString(), remote, infoJson, clip(Json.str(hb, "version", 100), 60),
                    clip(Json.str(hb, "hostname", 200), 100), clip(Json.str(hb, "os", 200), 150), p.id());
            // Reported LAN endpoints are stored only for ACTIVE servers, using the status as it
            // may have just changed above.
            if (p.kind() == Kind.SERVER && status.equals("ACTIVE")) {
                saveEndpoints(tx, p.id(), Json.list(hb, "endpoints"));
            }
            // The reply's status already includes a clone detection made in this same call.
            Map<String, Object> reply = Json.map("status", status, "code", r.get("code"), "serverTime",
                    now().getEpochSecond(), "heartbeatSeconds", HEARTBEAT_SECONDS);
            if (p.kind() == Kind.PC) {
                // PCs with no stored mode are told LEGACY.
                reply.put("agentMode", r.get("agent_mode") == null ? "LEGACY" : r.get("agent_mode"));
            }
            // The volatile field is read once, so the reply uses a single value even if it is
            // changed concurrently.
            String migrate = migrateUrl;
            if (migrate != null) {
                reply.put("migrateUrl", migrate);
            }
            return reply;
        });
    }

    /** Reemplaza las direcciones LAN reportadas por el servidor (hasta 16, sólo literales privados). */
    private void saveEndpoints(Db.Tx tx, String serverId, List<Object> eps) throws SQLException {
        // All REPORTED rows are removed first, so a heartbeat with an empty list clears them;
        // ADMIN rows are kept.
        tx.update("DELETE FROM server_endpoint WHERE server_id = ? AND source = 'REPORTED'", serverId);
        int n = 0;
        for (Object o : eps) {
            // Entries that are not maps are skipped, and at most 16 valid entries are inserted.
            if (o instanceof Map<?, ?> m && n < 16) {
                Object h = m.get("host");
                Object pt = m.get("port");
                // host must be a String and port a Long within 1..65535; a port that arrives as
                // another numeric type is skipped.
                if (h instanceof String host && pt instanceof Long port
                        && (port >= 1L && port <= 65535L && isPrivateLiteral(host))) {
                    tx.update("INSERT OR IGNORE INTO server_endpoint (server_id, kind, host, port, source, enabled, "
                            + "last_reported) VALUES (?, 'LAN', ?, ?, 'REPORTED', 1, ?)",
                            serverId, host, port, now().toString());
                    // n counts accepted entries, including ones that INSERT OR IGNORE drops as
                    // duplicates.
                    n++;
                }
            }
        }
    }

    /** Literal IP (nunca un nombre a resolver) de red privada: IPv4 site-local o IPv6 fc00::/7. */
    static boolean isPrivateLiteral(String host) {
        // The character-set filter admits only strings shaped like IPv4 (7–15 digits and dots) or
        // IPv6 (2–39 hex digits and colons, at least one colon, so no name is resolved) before
        // InetAddress parses them.
        if (!Pattern.matches("[0-9.]{7,15}|(?=[0-9a-fA-F]*:)[0-9a-fA-F:]{2,39}", host)) {
            return false;
        }
        try {
            // For an IP literal, getByName parses the text without any name lookup.
            InetAddress a = InetAddress.getByName(host);
            return a.isSiteLocalAddress() || a.getAddress().length == 16 && (a.getAddress()[0] & 0xfe) == 0xfc;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Inventario de dispositivos informado por un servidor ACTIVE. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> inventory(Principal p, Map<String, Object> body, String remote) {
        // Only SERVER principals whose status was ACTIVE when the principal was resolved may
        // report.
        if (p.kind() != Kind.SERVER) {
            throw new ApiError(403, "forbidden", "sólo los servidores informan inventario");
        }
        if (!p.status().equals("ACTIVE")) {
            throw new ApiError(403, "not_active", "servidor " + p.status());
        }
        List<Object> devices = Json.list(body, "devices");
        // More than 256 entries is refused outright.
        if (devices.size() > 256) {
            throw new ApiError(400, "bad_request", "demasiados dispositivos");
        }
        List<Inventory.Reported> reported = new ArrayList<>();
        // Every entry is parsed before the transaction, so one malformed device refuses the whole
        // report and nothing is applied.
        for (Object o : devices) {
            if (!(o instanceof Map<?, ?> raw)) {
                throw new ApiError(400, "bad_request", "dispositivo inválido");
            }
            try {
                reported.add(Inventory.Reported.from((Map<String, Object>) raw));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "bad_request", "dispositivo inválido: " + e.getMessage());
            }
        }
        return db.write(tx -> {
            // Inventory.apply gets the server id, the parsed devices, the time and a 90-second
            // duration; each change text it returns becomes its own INVENTORY audit row under the
            // server's code.
            List<String> changes = Inventory.apply(tx, p.id(), reported, now(), Duration.ofSeconds(90));
            for (String c : changes) {
                audit(tx, now(), "SERVER", p.code(), "INVENTORY", p.code(), "OK", c);
            }
            return Json.map("accepted", reported.size(), "changes", changes.size());
        });
    }

    // ----------------------------------------------------------------------------- usuarios
    // Una identidad de Active Directory (SID o UPN) apunta a un usuario.

    static final Pattern USER_CODE = Pattern.compile("USR-[0-9]{3,6}");

    /**
     * The name is checked before the transaction; a blank code means an auto-numbered one.
     */
    public String createUser(String code, String name, String notes, String admin) {
        String n = cleanName(name, "nombre");
        return db.write(tx -> {
            // A given code is trimmed and upper-cased: " usr-042 " becomes USR-042, while "usr-42"
            // becomes USR-42 and fails the three-digit minimum.
            String c = code == null || code.isBlank() ? nextUserCode(tx) : code.trim().toUpperCase(Locale.ROOT);
            if (!USER_CODE.matcher(c).matches()) {
                throw new ApiError(400, "bad_request", "código de usuario: USR-001 … USR-999999");
            }
            // The duplicate check covers all rows, including logically deleted users.
            if (tx.one("SELECT id FROM app_user WHERE code = ?", c) != null) {
                throw new ApiError(409, "duplicate", "ya existe el código " + c);
            }
            String id = UUID.randomUUID().toString();
            tx.update("INSERT INTO app_user (id, code, name, status, notes, created_at) VALUES (?, ?, ?, 'ENABLED', ?, ?)",
                    id, c, n, clip(notes, 500), now().toString());
            audit(tx, now(), "ADMIN", admin, "USER_CREATE", c, "OK", n);
            return id;
        });
    }

    /**
     * Reads the part after "USR-" of every user code, deleted or not, and returns max + 1 padded
     * to three digits: USR-009 and USR-120 give USR-121; no users gives USR-001. Codes that cannot
     * be parsed, being too short or non-numeric, are ignored.
     */
    static String nextUserCode(Db.Tx tx) throws SQLException {
        int max = 0;
        for (Map<String, Object> r : tx.query("SELECT code FROM app_user")) {
            try {
                max = Math.max(max, Integer.parseInt(((String) r.get("code")).substring(4)));
            } catch (RuntimeException ignored) {
                // código manual fuera del patrón
            }
        }
        return String.format(Locale.ROOT, "USR-%03d", max + 1);
    }

    public void updateUser(String id, String name, String notes, String status, String admin) {
        String n = cleanName(name, "nombre");
        // Only ENABLED or DISABLED is accepted.
        if (!Set.of("ENABLED", "DISABLED").contains(status)) {
            throw new ApiError(400, "bad_request", "estado inválido");
        }
        db.write(tx -> {
            // Logically deleted users are treated as missing.
            Map<String, Object> r = tx.one("SELECT code FROM app_user WHERE id = ? AND deleted_at IS NULL", id);
            if (r == null) {
                throw new ApiError(404, "not_found", "usuario inexistente");
            }
            tx.update("UPDATE app_user SET name = ?, notes = ?, status = ? WHERE id = ?", n, clip(notes, 500), status, id);
            // Disabling revokes the user's leases and ends open sessions in the same write;
            // enabling restores neither.
            int leases = status.equals("DISABLED") ? Engine.revokeLeases(tx, now(), "user_id = ?", new Object[] {id},
                    "usuario " + r.get("code") + " deshabilitado", admin) : 0;
            if (status.equals("DISABLED")) {
                tx.update("UPDATE user_session SET ended_at = ?, ended_reason = 'usuario deshabilitado' "
                        + "WHERE user_id = ? AND ended_at IS NULL", now().toString(), id);
            }
            audit(tx, now(), "ADMIN", admin, "USER_UPDATE", (String) r.get("code"), "OK",
                    n + " · " + status + (leases > 0 ? " · " + leases + " lease(s) revocado(s)" : ""));
            return null;
        });
    }

    /** Baja lógica: se conserva la fila; se revocan identidades, leases, sesiones y claves del usuario. */
    public void deleteUser(String id, String admin) {
        db.write(tx -> {
            Map<String, Object> r = tx.one("SELECT code FROM app_user WHERE id = ? AND deleted_at IS NULL", id);
            if (r == null) {
                throw new ApiError(404, "not_found", "usuario inexistente");
            }
            // Soft delete: the row keeps its code and becomes DISABLED with deleted_at set, so
            // updateUser, addIdentity and a second deleteUser then answer 404.
            tx.update("UPDATE app_user SET deleted_at = ?, status = 'DISABLED' WHERE id = ?", now().toString(), id);
            tx.update("UPDATE user_identity SET status = 'REVOKED' WHERE user_id = ?", id);
            Engine.revokeLeases(tx, now(), "user_id = ?", new Object[] {id}, "usuario " + r.get("code") + " dado de baja",
                    admin);
            tx.update("UPDATE user_session SET ended_at = ?, ended_reason = 'usuario dado de baja' "
                    + "WHERE user_id = ? AND ended_at IS NULL", now().toString(), id);
            // Keys that are already REVOKED keep their original revoked_at.
            tx.update("UPDATE user_key SET status = 'REVOKED', revoked_at = ? WHERE user_id = ? AND status <> 'REVOKED'",
                    now().toString(), id);
            audit(tx, now(), "ADMIN", admin, "USER_DELETE", (String) r.get("code"), "OK", "baja lógica");
            return null;
        });
    }

    /**
     * S-1-5-21 followed by three or four dash-separated numbers of 1 to 10 digits, e.g.
     * S-1-5-21-111-222-333-1001.
     */
    static final Pattern SID = Pattern.compile("S-1-5-21(-[0-9]{1,10}){3,4}");
    /**
     * A local part of 1–64 and a domain of 1–190 characters from a restricted set, joined by a
     * single @.
     */
    static final Pattern UPN = Pattern.compile("[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9.-]{1,190}");

    /** Asocia una identidad de Active Directory (SID o UPN) a un usuario. */
    public void addIdentity(String userId, String provider, String subject, String admin) {
        // A null subject becomes empty and then fails both patterns.
        String s = subject == null ? "" : subject.trim();
        // The provider must be exactly AD_KERBEROS.
        if (!"AD_KERBEROS".equals(provider)) {
            throw new ApiError(400, "bad_request", "en G1 sólo se asocian identidades de Active Directory "
                    + "(SID o UPN)");
        }
        if (!SID.matcher(s).matches() && !UPN.matcher(s).matches()) {
            throw new ApiError(400, "bad_request", "identidad: SID (S-1-5-21-…) o UPN (usuario@dominio)");
        }
        db.write(tx -> {
            Map<String, Object> r = tx.one("SELECT code FROM app_user WHERE id = ? AND deleted_at IS NULL", userId);
            if (r == null) {
                throw new ApiError(404, "not_found", "usuario inexistente");
            }
            try {
                tx.update("INSERT INTO user_identity (id, user_id, provider, subject, agent_id, status, created_at) "
                        + "VALUES (?, ?, ?, ?, NULL, 'ACTIVE', ?)", UUID.randomUUID().toString(), userId, provider, s,
                        now().toString());
            } catch (SQLException e) {
                // A uniqueness violation is recognised by "UNIQUE" in the driver's message and
                // becomes 409; other SQL errors propagate unchanged.
                if (e.getMessage() != null && e.getMessage().contains("UNIQUE")) {
                    throw new ApiError(409, "duplicate", "esa identidad ya está asociada");
                }
                throw e;
            }
            audit(tx, now(), "ADMIN", admin, "IDENTITY_ADD", (String) r.get("code"), "OK", provider + " " + s);
            return null;
        });
    }

    public void revokeIdentity(String identityId, String admin) {
        db.write(tx -> {
            // The join to app_user only supplies the code for the audit; an identity whose user
            // row is missing reads as not found.
            Map<String, Object> r = tx.one("SELECT i.subject, u.code FROM user_identity i "
                    + "JOIN app_user u ON u.id = i.user_id WHERE i.id = ?", identityId);
            if (r == null) {
                throw new ApiError(404, "not_found", "identidad inexistente");
            }
            // Revoking an identity that is already revoked succeeds and is audited again.
            tx.update("UPDATE user_identity SET status = 'REVOKED' WHERE id = ?", identityId);
            audit(tx, now(), "ADMIN", admin, "IDENTITY_REVOKE", (String) r.get("code"), "OK", (String) r.get("subject"));
            return null;
        });
    }

    // ---------------------------------------------------------------- grupos y dispositivos

    static final Pattern TYPE_CODE = Pattern.compile("[A-Z]{2,6}");
    static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

    /** Crea (id == null) o actualiza un grupo de dongles. El color es obligatorio (#RRGGBB). */
    public String saveType(String id, String code, String name, String color, String description,
                           boolean interchangeable, Integer maxMinutes, String status, String admin) {
        // Public entry point that runs saveTypeTx in its own write.
        return db.write(tx -> saveTypeTx(tx, id, code, name, color, description, interchangeable, maxMinutes, status,
                admin));
    }

    /**
     * Takes a Tx so the same checks and writes can run inside a caller's transaction. Checks run
     * in order: name, existence, code, color, duration, status, duplicate; the first failure is
     * thrown with its form field.
     */
    String saveTypeTx(Db.Tx tx, String id, String code, String name, String color, String description,
                      boolean interchangeable, Integer maxMinutes, String status, String admin) throws SQLException {
        String n = cleanField(name, "name", "Nombre");
        Map<String, Object> current = id == null ? null
                : tx.one("SELECT code FROM dongle_type WHERE id = ?", id);
        if (id != null && current == null) {
            throw new ApiError(404, "not_found", "grupo inexistente");
        }
        // Example: " Kíng 2 " normalizes to KING2, which fails TYPE_CODE because of the digit and
        // is reported with the trimmed raw text.
        String raw = code == null ? "" : code;
        String c = normalizeTypeCode(raw);
        if (c.isEmpty()) {
            // Edición: un campo vaciado conserva el código actual. Alta: se sugiere uno a partir del nombre.
            c = current != null ? (String) current.get("code") : suggestTypeCode(tx, n);
        }
        if (!TYPE_CODE.matcher(c).matches()) {
            throw invalid("code", "Código del grupo «" + raw.trim() + "»: de 2 a 6 letras, sin números "
                    + "ni símbolos (p. ej. KING); o dejalo vacío para generarlo desde el nombre");
        }
        if (color == null || !COLOR.matcher(color).matches()) {
            throw invalid("color", "Color: elegí un color de la paleta (formato #RRGGBB)");
        }
        // Null means no limit; otherwise 1 to 525600 minutes.
        if (maxMinutes != null && (maxMinutes < 1 || maxMinutes > 525600)) {
            throw invalid("max", "Duración máxima: entre 1 y 525600 minutos, o vacío para sin límite");
        }
        if (!Set.of("ENABLED", "DISABLED").contains(status)) {
            throw invalid("status", "Estado inválido");
        }
        Map<String, Object> dup = tx.one("SELECT id FROM dongle_type WHERE code = ?", c);
        // On create id is null, so any existing row with the code is a duplicate; on update the
        // row's own code does not count.
        if (dup != null && !dup.get("id").equals(id)) {
            throw new ApiError(409, "duplicate", "El grupo " + c + " ya existe: elegí otro código o "
                    + "dejalo vacío para generarlo", "code");
        }
        if (id == null) {
            String nid = UUID.randomUUID().toString();
            // New groups always start with allow_remote 0, and the update below does not change
            // it; colors are stored in lower case.
            tx.update("INSERT INTO dongle_type (id, code, name, color, description, interchangeable, "
                            + "max_lease_minutes, allow_remote, status, created_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?)", nid, c, n, color.toLowerCase(Locale.ROOT),
                    clip(description, 500), interchangeable, maxMinutes, status, now().toString());
            audit(tx, now(), "ADMIN", admin, "TYPE_CREATE", c, "OK",
                    n + " " + color + (interchangeable ? " · equivalentes" : " · no equivalentes"));
            return nid;
        }
        tx.update("UPDATE dongle_type SET code = ?, name = ?, color = ?, description = ?, interchangeable = ?, "
                        + "max_lease_minutes = ?, status = ? WHERE id = ?", c, n, color.toLowerCase(Locale.ROOT),
                clip(description, 500), interchangeable, maxMinutes, status, id);
        audit(tx, now(), "ADMIN", admin, "TYPE_UPDATE", c, "OK", n + " " + color + " " + status);
        return id;
    }

    /** Normaliza un código tecleado: sin acentos ni espacios, en mayúsculas; quedan letras, números y símbolos. */
    static String normalizeTypeCode(String raw) {
        // Example: " Llave Ñ " becomes LLAVEN; digits and symbols survive so that the pattern
        // check can refuse them.
        return stripAccents(raw == null ? "" : raw).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Sugiere un código libre y válido a partir del nombre (sólo alta). Candidatos en orden: hasta cuatro
     * letras de la primera palabra; dos letras de cada una de las primeras tres palabras; las iniciales
     * (hasta seis); hasta seis letras de la primera palabra; luego BASE+A…Z y BASE+AA…ZZ hasta hallar uno libre.
     */
    static String suggestTypeCode(Db.Tx tx, String name) throws SQLException {
        // The name is reduced to upper-case A–Z words: "Llave Única Sentinel" gives LLAVE, UNICA,
        // SENTINEL. A name with no letters gives one empty word.
        String[] words = stripAccents(name).toUpperCase(Locale.ROOT).replaceAll("[^A-Z]+", " ").trim().split(" ");
        List<String> cands = new ArrayList<>();
        String w0 = words.length > 0 ? words[0] : "";
        if (w0.length() >= 2) {
            // For the example: LLAV (up to four letters of the first word).
            cands.add(w0.substring(0, Math.min(4, w0.length())));
        }
        if (words.length >= 2) {
            StringBuilder two = new StringBuilder();
            for (int i = 0; i < Math.min(3, words.length); i++) {
                two.append(words[i], 0, Math.min(2, words[i].length()));
            }
            // For the example: LL + UN + SE = LLUNSE.
            cands.add(two.toString());
            StringBuilder ini = new StringBuilder();
            for (String w : words) {
                if (!w.isEmpty() && ini.length() < 6) {
                    ini.append(w.charAt(0));
                }
            }
            // For the example: the initials LUS.
            cands.add(ini.toString());
        }
        if (w0.length() >= 5) {
            // For the example, LLAVE is added because the first word has five letters.
            cands.add(w0.substring(0, Math.min(6, w0.length())));
        }
        // The base is the first candidate's first four letters, or GR when there is no candidate
        // or it is shorter than two letters; for the example it is LLAV.
        String base = cands.isEmpty() ? "GR" : cands.get(0).substring(0, Math.min(4, cands.get(0).length()));
        if (base.length() < 2) {
            base = "GR";
        }
        // Single-letter suffixes: for base LLAV this adds LLAVA…LLAVZ.
        for (char c = 'A'; c <= 'Z'; c++) {
            cands.add(base + c);
        }
        // Two-letter suffixes: up to 676 more, e.g. LLAVAA…LLAVZZ; with base GR these are
        // GRAA…GRZZ.
        for (char c1 = 'A'; c1 <= 'Z'; c1++) {
            for (char c2 = 'A'; c2 <= 'Z'; c2++) {
                cands.add(base.substring(0, Math.min(4, base.length())) + c1 + c2);
            }
        }
        // Each candidate is checked against TYPE_CODE before the lookup; the first one not already
        // used wins.
        for (String c : cands) {
            if (!TYPE_CODE.matcher(c).matches()) {
                continue;
            }
            if (tx.one("SELECT id FROM dongle_type WHERE code = ?", c) == null) {
                return c;
            }
        }
        // Reached only when every candidate, roughly 700 of them, is already taken.
        throw invalid("code", "No se pudo generar un código libre: indicá uno (2 a 6 letras)");
    }

    static String stripAccents(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed: é becomes e, ñ becomes n.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * Strict form: 2–6 letters, a dash, then 3–4 digits (KING-001, KING-1234).
     */
    static final Pattern DEVICE_CODE = Pattern.compile("[A-Z]{2,6}-[0-9]{3,4}");
    /**
     * Loose form accepted from typing: the dash is optional and 1–4 digits are allowed; group 1 is
     * the letters and group 2 the number.
     */
    static final Pattern DEVICE_CODE_LOOSE = Pattern.compile("([A-Z]{2,6})-?([0-9]{1,4})");

    /**
     * Clasifica un dispositivo descubierto: código interno (si queda vacío se sugiere según el grupo:
     * <<grupo>>-001…), nombre y grupo. La identidad del dispositivo queda grabada en la auditoría.
     */
    public void classify(String deviceId, String code, String name, String typeId, String admin) {
        db.write(tx -> classifyTx(tx, deviceId, code, name, typeId, admin));
    }

    /**
     * Refusal order: missing device, protected, ambiguous, bad group, bad code, wrong prefix,
     * duplicate, group change while in use; the update runs only after all of them pass.
     */
    String classifyTx(Db.Tx tx, String deviceId, String code, String name, String typeId, String admin)
            throws SQLException {
        Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", deviceId);
        if (d == null) {
            throw new ApiError(404, "not_found", "dispositivo inexistente");
        }
        if (((Number) d.get("protected")).intValue() == 1) {
            throw new ApiError(409, "protected", "dispositivo protegido del sistema del servidor: "
                    + "no se clasifica ni se autoriza");
        }
        if (((String) d.get("flags")).contains("AMBIGUOUS")) {
            throw new ApiError(409, "ambiguous", "identidad ambigua: no se clasifica ni se autoriza");
        }
        // A blank, unknown or DISABLED group is refused as a form error on the type field.
        Map<String, Object> t = typeId == null || typeId.isBlank() ? null
                : tx.one("SELECT code, status FROM dongle_type WHERE id = ?", typeId);
        if (t == null || !"ENABLED".equals(t.get("status"))) {
            throw invalid("type", "Grupo: elegí un grupo existente y habilitado");
        }
        String tc = (String) t.get("code");
        String raw = code == null ? "" : code.trim();
        // With group KING: "king 7" gives KING-007, "12" gives KING-012, and "rock-5" gives
        // ROCK-005, which then fails the prefix check.
        String c = normalizeDeviceCode(raw, tc);
        if (c.isEmpty()) {
            // Vacío: se conserva el código actual si ya es de este grupo, o se sugiere el siguiente (tc-001..).
            c = d.get("code") != null && ((String) d.get("code")).startsWith(tc + "-")
                    ? (String) d.get("code") : nextDeviceCode(tx, tc);
        }
        // El código debe pertenecer al grupo elegido.
        if (!DEVICE_CODE.matcher(c).matches()) {
            // Strict pattern check after normalization; the message shows what the operator typed.
            throw invalid("code",
                    "Código interno «" + raw + "»: debe ser el código del grupo, un guion y un número "
                    + "(p. ej. " + tc + "-001); o dejalo vacío para generarlo");
        }
        if (!c.startsWith(tc + "-")) {
            throw invalid("code", "Código interno «" + c + "»: debe empezar con " + tc
                    + "- porque el grupo elegido es " + tc);
        }
        // The duplicate check excludes this device, so saving it again with the same code is
        // allowed.
        Map<String, Object> dup = tx.one("SELECT id FROM usb_device WHERE code = ? AND id <> ?", c, deviceId);
        if (dup != null) {
            throw new ApiError(409, "duplicate", "El dispositivo " + c + " ya existe: usá otro "
                    + "número o dejalo vacío", "code");
        }
        // No se cambia de grupo con leases vigentes ni permisos habilitados sobre el dispositivo.
        if (d.get("type_id") != null && !d.get("type_id").equals(typeId)) {
            // Checked only when the device already had a different group; a first classification
            // never reaches these checks.
            if (tx.count("SELECT COUNT(*) FROM device_lease WHERE device_id = ? AND status IN ('GRANTED', 'ACTIVE')",
                    deviceId) > 0) {
                throw new ApiError(409, "in_use", "tiene una conexión asignada vigente: liberarla antes "
                        + "de cambiar el grupo", "type");
            }
            if (tx.count("SELECT COUNT(*) FROM access_grant WHERE device_id = ? AND status = 'ENABLED'",
                    deviceId) > 0) {
                throw new ApiError(409, "in_use", "tiene permisos para «este dispositivo» habilitados: "
                        + "deshabilitarlos antes de cambiar el grupo", "type");
            }
        }
        // A blank name is stored as null; otherwise it follows cleanName's 1–100 character rule.
        String nm = name == null || name.isBlank() ? null : cleanField(name, "name", "Nombre");
        tx.update("UPDATE usb_device SET code = ?, name = ?, type_id = ? WHERE id = ?", c, nm, typeId, deviceId);
        audit(tx, now(), "ADMIN", admin, "DEVICE_CLASSIFY", c, "OK",
                tc + " · " + d.get("vendor_id") + ":" + d.get("product_id") + " serie " + d.get("serial")
                + " · " + d.get("physical_path"));
        return c;
    }

    /**
     * Código interno de dispositivo: <<grupo>>-<<número>>. Alisa lo tecleado por el operador: acentos fuera,
     * mayúsculas, guiones Unicode y '_' unificados, sin espacios; un número solo toma el código del grupo;
     * el número se completa a tres dígitos ("king 1" -> KING-001). Sin partes reconocibles, devuelve lo
     * normalizado para que el mensaje lo muestre.
     */
    static String normalizeDeviceCode(String raw, String typeCode) {
        // Unicode hyphens U+2010–U+2015, the minus sign U+2212 and underscore all become '-', and
        // then all whitespace is removed.
        String s = stripAccents(raw == null ? "" : raw).toUpperCase(Locale.ROOT)
                .replaceAll("[\\u2010-\\u2015\\u2212_]", "-")
                .replaceAll("\\s+", "");
        if (s.isEmpty()) {
            return "";
        }
        // A bare number of 1–4 digits gets the group code put in front.
        if (s.matches("[0-9]{1,4}")) {
            s = typeCode + "-" + s;
        }
        Matcher m = DEVICE_CODE_LOOSE.matcher(s);
        if (!m.matches()) {
            // Input that does not parse comes back normalized but unpadded, e.g. "KING" or
            // "KING-12345", for the caller's error message.
            return s;
        }
        String num = m.group(2);
        // Numbers shorter than three digits are left-padded, so 7 becomes 007 and 12 becomes 012;
        // four digits are left as they are.
        return m.group(1) + "-" + (num.length() < 3 ? "0".repeat(3 - num.length()) + num : num);
    }

    /** Sugerencia de código interno: el mayor número del grupo más uno (<<grupo>>-001…). */
    static String nextDeviceCode(Db.Tx tx, String typeCode) throws SQLException {
        // Only codes that fully match DEVICE_CODE count: KING-001 and KING-0042 give max 42, so
        // the result is KING-043.
        int max = 0;
        for (Map<String, Object> r : tx.query("SELECT code FROM usb_device WHERE code LIKE ?", typeCode + "-%")) {
            Matcher m = DEVICE_CODE.matcher((String) r.get("code"));
            if (m.matches()) {
                max = Math.max(max, Integer.parseInt(((String) r.get("code")).substring(typeCode.length() + 1)));
            }
        }
        // 9999 is the largest number DEVICE_CODE allows, so nothing can be suggested beyond it.
        if (max >= 9999) {
            throw invalid("code", "El grupo " + typeCode + " no tiene números libres");
        }
        return typeCode + "-" + String.format(Locale.ROOT, "%03d", max + 1);
    }

    /** Habilita/deshabilita un dispositivo. Deshabilitar con lease vigente se rechaza. */
    public void setDeviceDisabled(String deviceId, boolean disabled, String admin) {
        db.write(tx -> {
            Map<String, Object> d = tx.one("SELECT code, vendor_id, product_id FROM usb_device WHERE id = ?", deviceId);
            if (d == null) {
                throw new ApiError(404, "not_found", "dispositivo inexistente");
            }
            // Enabling is always allowed; disabling is blocked by any GRANTED or ACTIVE lease.
            if (disabled && tx.count("SELECT COUNT(*) FROM device_lease WHERE device_id = ? "
                    + "AND status IN ('GRANTED', 'ACTIVE')", deviceId) > 0) {
                throw new ApiError(409, "in_use", "tiene un lease vigente: liberarlo o revocarlo primero "
                        + "(Asignaciones) para no cortar un dongle en uso sin confirmación");
            }
            tx.update("UPDATE usb_device SET admin_disabled = ? WHERE id = ?", disabled, deviceId);
            // Unclassified devices are audited by vendor:product.
            audit(tx, now(), "ADMIN", admin, disabled ? "DEVICE_DISABLE" : "DEVICE_ENABLE",
                    d.get("code") != null ? (String) d.get("code") : d.get("vendor_id") + ":" + d.get("product_id"),
                    "OK", null);
            return null;
        });
    }

    /** Estado calculado de un dispositivo para la UI. */
    public static String deviceStatus(Map<String, Object> d, Map<String, Object> server, Instant now) {
        // Same as the four-argument form with leased false.
        return deviceStatus(d, server, now, false);
    }

    /**
     * PROTECTED y AMBIGUOUS tienen prioridad; {@code leased} = el dispositivo tiene un lease vigente
     * (LEASED). Sin presencia o con el servidor fuera de línea, OFFLINE.
     */
    public static String deviceStatus(Map<String, Object> d, Map<String, Object> server, Instant now,
                                      boolean leased) {
        // Checks run in a fixed priority: PROTECTED, AMBIGUOUS, LEASED, OFFLINE, DISABLED,
        // UNCLASSIFIED, IN_USE, then AVAILABLE. A leased device therefore shows LEASED even when
        // its server is offline.
        if (((Number) d.get("protected")).intValue() == 1) {
            return "PROTECTED";
        }
        if (((String) d.get("flags")).contains("AMBIGUOUS")) {
            return "AMBIGUOUS";
        }
        if (leased) {
            return "LEASED";
        }
        // The server counts as online only if it is ACTIVE and was last seen less than 90 seconds
        // before now; a null server row means offline.
        boolean serverOnline = server != null && "ACTIVE".equals(server.get("status"))
                && server.get("last_seen") != null && Instant.parse((String) server.get("last_seen")).isAfter(now.minusSeconds(90));
        if (((Number) d.get("present")).intValue() == 0 || !serverOnline) {
            return "OFFLINE";
        }
        if (((Number) d.get("admin_disabled")).intValue() == 1) {
            return "DISABLED";
        }
        if (d.get("type_id") == null) {
            return "UNCLASSIFIED";
        }
        if (((Number) d.get("in_use")).intValue() == 1) {
            return "IN_USE";
        }
        return "AVAILABLE";
    }

    /** En línea: último latido hace menos de 90 segundos. */
    public static boolean online(Map<String, Object> row, Instant now) {
        // Strictly after now minus 90 s, so a row last seen exactly 90 s ago is offline; unlike
        // deviceStatus, this does not look at status.
        return row.get("last_seen") != null
                && Instant.parse((String) row.get("last_seen")).isAfter(now.minusSeconds(90));
    }

    /** Cambia el modo de agente (LEGACY/MANAGED). Se informa a la PC en la respuesta del heartbeat. */
    public void setAgentMode(String agentId, String mode, String admin) {
        if (!Set.of("LEGACY", "MANAGED").contains(mode)) {
            throw new ApiError(400, "bad_request", "modo: LEGACY o MANAGED");
        }
        db.write(tx -> {
            Map<String, Object> a = tx.one("SELECT code, agent_mode, status FROM windows_agent WHERE id = ?",
                    agentId);
            if (a == null) {
                throw new ApiError(404, "not_found", "PC inexistente");
            }
            // If the stored mode is already the requested one, there is no write and no audit. A
            // new mode reaches the PC in its next heartbeat reply.
            if (mode.equals(a.get("agent_mode"))) {
                return null;
            }
            tx.update("UPDATE windows_agent SET agent_mode = ? WHERE id = ?", mode, agentId);
            audit(tx, now(), "ADMIN", admin, "AGENT_MODE", (String) a.get("code"), "OK",
                    a.get("agent_mode") + " → " + mode);
            return null;
        });
    }

    // ----------------------------------------------------------- consola administrativa

    public record AdminSession(String id, String login) {}

    /** Login de la consola: 5 fallos seguidos bloquean la cuenta 5 min. */
    public AdminSession login(String login, char[] password, String remote) {
        // Every outcome is audited inside this write. Each refusal returns null, so the caller
        // cannot tell an unknown account, a lock and a wrong password apart.
        return db.write(tx -> {
            Map<String, Object> a = tx.one("SELECT * FROM admin_account WHERE login = ?", login == null ? "" : login);
            if (a == null) {
                // Tiempo constante aproximado: verificar igual contra un hash descartable.
                Crypto.checkPassword(password,
                        "pbkdf2-sha256$600000$AAAAAAAAAAAAAAAAAAAAAA==$AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
                audit(tx, now(), "CONSOLE", remote, "LOGIN", clip(login, 60), "REJECTED", "usuario inexistente");
                return null;
            }
            // The lock is checked before the password, so attempts during a lock neither verify
            // the password nor add failures.
            if (a.get("locked_until") != null && Instant.parse((String) a.get("locked_until")).isAfter(now())) {
                audit(tx, now(), "CONSOLE", remote, "LOGIN", login, "REJECTED", "cuenta bloqueada temporalmente");
                return null;
            }
            // An account that is not ENABLED fails like a wrong password and also counts toward
            // the lock.
            boolean ok = "ENABLED".equals(a.get("status"))
                    && Crypto.checkPassword(password, (String) a.get("password_hash"));
            if (!ok) {
                // Example: failed_logins 4 plus this failure gives 5, so locked_until becomes now
                // + 5 min and the counter resets to 0; the next lock needs five new failures.
                int f = ((Number) a.get("failed_logins")).intValue() + 1;
                String lock = f >= 5 ? now().plus(Duration.ofMinutes(5)).toString() : null;
                tx.update("UPDATE admin_account SET failed_logins = ?, locked_until = ? WHERE id = ?",
                        f >= 5 ? 0 : f, lock, a.get("id"));
                audit(tx, now(), "CONSOLE", remote, "LOGIN", login, "REJECTED",
                        lock != null ? "contraseña incorrecta; bloqueada 5 min" : "contraseña incorrecta");
                return null;
            }
            // Success clears both the counter and any expired lock.
            tx.update("UPDATE admin_account SET failed_logins = 0, locked_until = NULL WHERE id = ?", a.get("id"));
            audit(tx, now(), "ADMIN", login, "LOGIN", login, "OK", "desde " + remote);
            return new AdminSession((String) a.get("id"), login);
        });
    }

    /**
     * Starts with a lower-case letter, followed by 2–31 lower-case letters, digits, dots,
     * underscores or dashes, for 3 to 32 characters in total.
     */
    public static final Pattern LOGIN = Pattern.compile("[a-z][a-z0-9._-]{2,31}");

    /** Alta de administrador con política de contraseña. */
    public void createAdmin(String login, char[] password, String by) {
        if (login == null || !LOGIN.matcher(login).matches()) {
            throw new ApiError(400, "bad_request", "usuario: 3 a 32 caracteres en minúsculas, dígitos, punto, guion");
        }
        // The policy is checked before any database access.
        checkPasswordPolicy(password);
        db.write(tx -> {
            if (tx.one("SELECT id FROM admin_account WHERE login = ?", login) != null) {
                throw new ApiError(409, "duplicate", "ya existe " + login);
            }
            // Only the Crypto.hashPassword output is stored.
            tx.update("INSERT INTO admin_account (id, login, password_hash, created_at) VALUES (?, ?, ?, ?)",
                    UUID.randomUUID().toString(), login, Crypto.hashPassword(password), now().toString());
            audit(tx, now(), "ADMIN", by, "ADMIN_CREATE", login, "OK", null);
            return null;
        });
    }

    /** Cambio de contraseña (uno mismo, con la actual). */
    public void changePassword(String login, char[] current, char[] next) {
        // The new password is checked before the current one is verified.
        checkPasswordPolicy(next);
        boolean changed = db.write(tx -> {
            Map<String, Object> a = tx.one("SELECT id, password_hash FROM admin_account WHERE login = ?", login);
            // An unknown login and a wrong current password look the same to the caller; the
            // refusal is audited in a separate write below.
            if (a == null || !Crypto.checkPassword(current, (String) a.get("password_hash"))) {
                return false;
            }
            tx.update("UPDATE admin_account SET password_hash = ? WHERE id = ?", Crypto.hashPassword(next), a.get("id"));
            audit(tx, now(), "ADMIN", login, "PASSWORD_CHANGE", login, "OK", null);
            return true;
        });
        if (!changed) {
            audit("ADMIN", login, "PASSWORD_CHANGE", login, "REJECTED", "contraseña actual incorrecta");
            throw new ApiError(403, "forbidden", "la contraseña actual no es correcta");
        }
    }

    /** Contraseña: de 12 a 200 caracteres. */
    public static void checkPasswordPolicy(char[] p) {
        // Only length is checked, counted in chars: 12 to 200 inclusive.
        if (p == null || p.length < 12) {
            throw new ApiError(400, "weak_password", "la contraseña debe tener al menos 12 caracteres");
        }
        if (p.length > 200) {
            throw new ApiError(400, "weak_password", "contraseña demasiado larga");
        }
    }

    // ----------------------------------------------------------------------------- helpers

    static String cleanField(String s, String field, String label) {
        // Same rules as cleanName, with label used in the message; a failure is rethrown carrying
        // field so the UI can mark the input.
        try {
            return cleanName(s, label);
        } catch (ApiError e) {
            throw e.withField(field);
        }
    }

    static String cleanName(String s, String field) {
        String t = s == null ? "" : s.trim();
        // Length is measured after trimming, so whitespace-only input counts as empty.
        if (t.isEmpty() || t.length() > 100) {
            throw new ApiError(400, "bad_request", field + ": 1 a 100 caracteres");
        }
        for (char c : t.toCharArray()) {
            // isISOControl covers U+0000–U+001F and U+007F–U+009F, which includes tab and newline.
            if (Character.isISOControl(c)) {
                throw new ApiError(400, "bad_request", field + ": sin caracteres de control");
            }
        }
        return t;
    }

    /** Ids de una lista de filas {id}. */
    static Set<String> ids(List<Map<String, Object>> rows) {
        // Duplicate ids collapse into one; the set has no particular order.
        Set<String> s = new HashSet<>();
        for (Map<String, Object> r : rows) {
            s.add((String) r.get("id"));
        }
        return s;
    }
}
