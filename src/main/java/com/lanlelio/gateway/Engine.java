/*
 * Decides whether a PC, optionally with a user, may use a USB dongle, and manages the time-limited
 * leases that record each assignment, all stored in SQL tables reached through `db`.
 * Administrators create, edit and switch access grants, which say who gets what target, with what
 * reservation and validity. PC requests go through `acquire` (write transaction, creates a lease)
 * or `simulate` (read transaction, no lease). Both run `evaluate`, which checks the PC, its
 * customer, the user and the target, filters and ranks the matching grants and picks a free
 * device. Leases must then be renewed with `renew` before `expires_at`, which re-checks every
 * rule, and they end through `release`, `adminEnd`, grant changes or the `sweep`/`tick` expiry
 * pass. `recover` runs at startup: it sets `runId`, without which `tick` only sweeps, and expires
 * or extends leases left over from the previous run. Apart from the database, the only shared
 * state is `runId` and the in-memory `recentDenials` map.
 */
package com.lanlelio.gateway;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Motor de autorización y leases. Cada decisión vive en UNA sola transacción.
 */
public final class Engine {

    // Leases: 3 min de validez, renovación cada 60 s, 4 h de gracia tras caer
    // el Gateway, y una ventana de renovación de 5 min para las PCs al volver.
    public static final Duration LEASE = Duration.ofMinutes(3);
    /**
     * Sent to clients as `renewSeconds` in `leaseView`. With the three-minute `LEASE`, a lease
     * renewed at t=0 expires at t=180 s, so the renewals due at 60 s and 120 s both still fall
     * inside it.
     */
    public static final int RENEW_SECONDS = 60;
    /**
     * Used only by `recover`. A live lease whose `expires_at` plus four hours has already passed
     * at startup is expired instead of being given a renewal window.
     */
    public static final Duration GRACE = Duration.ofHours(4);
    /**
     * In `recover`, a surviving lease that would expire within five minutes of startup is pushed
     * to now + 5 min, capped by its `max_until`, so its PC has time to renew.
     */
    public static final Duration RECOVERY = Duration.ofMinutes(5);
    /**
     * `recover` audits a restart when the last heartbeat is more than four of these periods old
     * (60 s), even if no lease changed.
     */
    public static final Duration TICK = Duration.ofSeconds(15);

    /** Estados de lease que mantienen el dongle asignado. */
    static final Set<String> LIVE = Set.of("GRANTED", "ACTIVE");

    /**
     * The same statuses as `LIVE`, written as an SQL list literal. The queries in this class spell
     * the list inline, so any change to the live statuses has to be made in `LIVE`, here and in
     * those queries together.
     */
    static final String LIVE_SQL = "('GRANTED', 'ACTIVE')";

    /**
     * Fixed-width UTC text with milliseconds and a literal Z. `at()` reads it back with
     * `Instant.parse`. Because the width is fixed (for four-digit years), text order equals time
     * order, which the `ORDER BY granted_at` / `started_at` queries depend on.
     */
    static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC);

    /**
     * Source of the clock, the database and the type/classification helpers used by
     * `authorizeDevice`.
     */
    final Service svc;
    final Db db;
    /**
     * Builds the lease tickets and grace instants that `leaseView` returns.
     */
    final Access access;
    /** Acepta identidades de usuario simuladas en pedidos reales (no en simulaciones). */
    final boolean allowSimulatedUsers;
    /** ID de esta corrida del servidor; nula hasta recover() (sin ella tick no marca latido). */
    private volatile String runId;

    /**
     * Both `db` and `access` are derived from `svc`, so every operation uses the same database as
     * the service that owns this engine.
     */
    public Engine(Service svc, boolean allowSimulatedUsers) {
        this.svc = svc;
        this.db = svc.db;
        this.access = new Access(svc);
        this.allowSimulatedUsers = allowSimulatedUsers;
    }

    /** Identidad humana presentada por la PC. */
    public record UserContext(String userId, String method, boolean simulated, String session) {
        /**
         * No session is set. `grant` stores `SIMULATED_USER` as the lease's `auth_method`, and
         * `leaseView` reports `simulatedUser` by comparing against that same text.
         */
        public static UserContext simulated(String userId) {
            return new UserContext(userId, "SIMULATED_USER", true, null);
        }
    }

    /**
     * `agentId` identifies the requesting PC. `user` is null for a request made by the PC alone.
     */
    public record Requester(String agentId, UserContext user) {
    }

    /** Qué se pide: el permiso exacto, el dispositivo FÍSICO exacto o el tipo. */
    public record Target(String grant, String device, String type) {
        /**
         * Each factory fills exactly one field. `evaluate` rejects any `Target` with zero or more
         * than one non-null field as a 400 error.
         */
        public static Target ofGrant(String g) {
            return new Target(g, null, null);
        }

        public static Target ofDevice(String d) {
            return new Target(null, d, null);
        }

        public static Target ofType(String t) {
            return new Target(null, null, t);
        }

        /**
         * Used in denial messages and as part of the denial deduplication key. The grant takes
         * precedence over the device, and the device over the type.
         */
        String describe() {
            return grant != null ? "permiso " + grant : device != null ? "dongle " + device : "tipo " + type;
        }
    }

    /** Un dispositivo evaluado para un permiso (para la simulación transparente). */
    public record Candidate(String deviceId, String code, String server, String status, String reason) {
    }

    /** Resultado de una solicitud de lease (y de su simulación). */
    public record Decision(boolean granted, String code, String message, Map<String, Object> lease,
            String grantCode, List<Candidate> candidates) {
        /**
         * A denial never carries a lease view. `candidates` still lists every device evaluated, so
         * a simulation can show why each one was refused.
         */
        static Decision deny(String code, String message, String grantCode, List<Candidate> c) {
            return new Decision(false, code, message, null, grantCode, c);
        }
    }

    /**
     * Maps a denial key (PC|user|target|code) to the last time it was audited. It lives in memory
     * per `Engine`, is touched from concurrent requests, and is not kept across restarts.
     */
    private final Map<String, Instant> recentDenials = new ConcurrentHashMap<>();

    /**
     * Null-safe, so optional instants such as `valid_to` or `max_until` are written as SQL NULL.
     */
    static String ts(Instant i) {
        return i == null ? null : TS.format(i);
    }

    /**
     * Expects the `TS` text stored by this class. A null column yields null, which `inWindow` and
     * the expiry checks read as an open end.
     */
    static Instant at(Object o) {
        return o == null ? null : Instant.parse((String) o);
    }

    /**
     * Each public operation reads the clock once into a local `n` and passes it down, so all
     * checks in one decision see the same instant.
     */
    private Instant now() {
        return svc.now();
    }

    // ---- GRANTS: creación qué + para quién + cómo + cuándo ----

    public record GrantSpec(String subjectKind, String userId, String agentId, String targetKind, String deviceId,
            String typeId, String reservation, boolean keepConnected, int priority, Instant validFrom, Instant validTo,
            List<String> scope, String notes) {
    }

    /**
     * Subjects an administrator may choose. `CUSTOMER` is not included; it is reachable only
     * through the four-argument `createGrantTx` with a customer id.
     */
    static final Set<String> SUBJECTS = Set.of("PC_ONLY", "USER_ONLY", "USER_AND_PC");

    /**
     * `EXCLUSIVE` hides the device from every other subject, while `PREFERRED` only makes it a
     * last choice for other subjects' TYPE grants (see `assess`). Both exist only for FIXED
     * grants.
     */
    static final Set<String> RESERVATIONS = Set.of("EXCLUSIVE", "PREFERRED", "NONE");

    /**
     * Runs the whole validation and insert in one write transaction and returns the new grant's
     * id, not its PRM code.
     */
    public String createGrant(GrantSpec s, String admin) {
        return db.write(tx -> createGrantTx(tx, s, admin));
    }

    /**
     * Crea un permiso dentro de una transacción existente (reutilizado por
     * «Autorizar USB», que crea grupo, clasificación y permiso de una sola pasada).
     */
    String createGrantTx(Db.Tx tx, GrantSpec s, String admin) throws SQLException {
        // Passing a null customer limits the subject to the three values in `SUBJECTS`.
        return createGrantTx(tx, s, null, admin);
    }

    /**
     * @param customerId si no es nulo, crea el permiso de un cliente (sujeto
     *                   CUSTOMER); un segundo permiso del cliente para el mismo
     *                   destino lo rechaza la restricción UNIQUE de la base.
     */
    String createGrantTx(Db.Tx tx, GrantSpec s, String customerId, String admin) throws SQLException {
        // The customer flag and the subject must agree. With a customer id the subject must be
        // `CUSTOMER`; without one it must be in `SUBJECTS`. For example, `subjectKind` =
        // `CUSTOMER` with a null customer id gives false != true, so it is rejected.
        boolean customer = customerId != null;
        if (customer != "CUSTOMER".equals(s.subjectKind())
                || !customer && !SUBJECTS.contains(s.subjectKind()))
            throw Service.invalid("policy", "Quién: elegí una computadora, una persona, o una persona en una computadora");

        // The target kind is validated before any database access, so a malformed request fails
        // without reading rows.
        if (!Set.of("DEVICE", "TYPE").contains(s.targetKind()))
            throw Service.invalid("mode", "Qué: elegí «este dispositivo» o «cualquiera del grupo»");
        // A null or blank reservation counts as `NONE`, which is also the only value allowed for
        // TYPE targets further down.
        String reservation = s.reservation() == null || s.reservation().isBlank() ? "NONE"
                : s.reservation();
        if (!RESERVATIONS.contains(reservation))
            throw Service.invalid("reservation", "Reserva inválida");
        // `USER_AND_PC` needs both a PC and a user, and `CUSTOMER` needs neither, so for customer
        // grants both ids stay null.
        boolean needsPc = s.subjectKind().equals("PC_ONLY") || s.subjectKind().equals("USER_AND_PC");
        boolean needsUser = s.subjectKind().equals("USER_ONLY") || s.subjectKind().equals("USER_AND_PC");
        // Ids that the subject does not use are discarded, so a form that sends a stray PC id with
        // `USER_ONLY` still stores `agent_id` as NULL.
        String agentId = needsPc ? blankToNull(s.agentId()) : null;
        String userId = needsUser ? blankToNull(s.userId()) : null;
        if (needsPc && agentId == null)
            throw Service.invalid("pc", "Computadora: " + s.subjectKind() + " exige elegir la PC");
        if (needsUser && userId == null)
            throw Service.invalid("user", "Persona: " + s.subjectKind() + " exige elegir el usuario");

        // Only one of `device_id` and `type_id` is ever stored, chosen by the target kind. The
        // duplicate and reservation checks below rely on that.
        boolean fixed = s.targetKind().equals("DEVICE");
        String deviceId = fixed ? blankToNull(s.deviceId()) : null;
        String typeId = fixed ? null : blankToNull(s.typeId());
        if (fixed && deviceId == null)
            throw Service.invalid("device", "Dispositivo: «este dispositivo» (FIXED) exige elegir el dongle");
        if (!fixed && typeId == null)
            throw Service.invalid("type",
                    "Grupo: «cualquiera del grupo» (ANY_AVAILABLE) exige elegir el grupo");
        // Reservations are tied to one physical dongle, so a TYPE grant must have `NONE`.
        if (!fixed && !reservation.equals("NONE"))
            throw Service.invalid("reservation",
                    "Reserva: sólo existe para «este dispositivo» (FIXED)");
        // A PC scope only narrows `USER_ONLY` grants (see `match`). For every other subject the
        // supplied list is ignored and no scope rows are written.
        List<String> scope = s.subjectKind().equals("USER_ONLY") && s.scope() != null ? s.scope() : List.of();
        checkValidity(s.validFrom(), s.validTo());
        // The range matches the sorting in `evaluate` (lower goes first) and the cap of 999 in
        // `rank`.
        if (s.priority() < 1 || s.priority() > 1000)
            throw Service.invalid("priority", "Prioridad: entre 1 y 1000 (menor = primero)");

        Instant n = now();
        // `machineCode` and `userCode` also validate existence: they throw 404 for an unknown id,
        // and `machineCode` refuses a revoked PC.
        String agentCode = agentId == null ? null : machineCode(tx, agentId);
        String userCode = userId == null ? null : userCode(tx, userId);
        String customerCode = null;
        if (customer) {
            Map<String, Object> c = tx.one("SELECT code, status FROM customer WHERE id = ?", customerId);
            if (c == null)
                throw notFound("cliente inexistente");
            if ("ENDED".equals(c.get("status")))
                throw conflict("customer_ended", c.get("code") + " está dado de baja");
            customerCode = (String) c.get("code");
        }
        String targetLabel;
        if (fixed) {
            // The joined type columns are not read in this method; only the device row's own flags
            // and `type_id` decide the checks below.
            Map<String, Object> d = tx.one("""
                            SELECT d.*, t.code AS type_code, t.status AS type_status
                            FROM usb_device d LEFT JOIN dongle_type t ON t.id = d.type_id
                            WHERE d.id = ?""", deviceId);
            if (d == null)
                throw notFound("dongle inexistente").withField("device");
            // `num` treats a NULL flag as 0, so only a stored 1 blocks the device.
            if (num(d, "protected") == 1)
                throw conflict("protected", "dispositivo protegido del sistema del servidor: nunca se asigna")
                        .withField("device");
            if (((String) d.get("flags")).contains("AMBIGUOUS"))
                throw conflict("ambiguous", "identidad ambigua: nunca se asigna");
            // A FIXED grant needs a classified device, because TYPE requests and the type-change
            // check in `revalidate` work through `type_id`.
            if (d.get("type_id") == null)
                throw conflict("unclassified",
                        "primero clasificar el dongle (grupo y código), o usar «Autorizar USB»").withField("device");
            targetLabel = "FIXED " + d.get("code");
            // Applies four rules to every enabled grant already on this dongle, in order. The same
            // subject gives duplicate. Someone else's `EXCLUSIVE` blocks all new grants. A new
            // `EXCLUSIVE` is blocked by any other grant. Two non-`NONE` reservations cannot
            // coexist. For example, existing `PREFERRED` plus new `NONE` is accepted, but existing
            // `PREFERRED` plus new `PREFERRED` is a conflict.
            for (Map<String, Object> g : tx.query("""
                    SELECT * FROM access_grant WHERE device_id = ? AND status = 'ENABLED'""", deviceId)) {
                // `customer_id` is part of the subject, so a customer grant and a PC grant with
                // the same null user are different subjects.
                boolean sameSubject = s.subjectKind().equals(g.get("subject_kind"))
                        && eq(agentId, g.get("agent_id")) && eq(userId, g.get("user_id"))
                        && eq(customerId, g.get("customer_id"));
                if (sameSubject)
                    throw conflict("duplicate", "ya existe " + g.get("code") + " para el mismo sujeto y dongle");
                if ("EXCLUSIVE".equals(g.get("reservation")))
                    throw conflict("reserved", d.get("code") + " está reservado en exclusiva por " + g.get("code") +
                            ": no admite permisos de otros sujetos");
                if (reservation.equals("EXCLUSIVE"))
                    throw conflict("reserved", "no se puede reservar en exclusiva: " + g.get("code")
                            + " ya da " + d.get("code") + " a otro sujeto (deshabilitarlo primero)");
                if (!"NONE".equals(g.get("reservation")) && !reservation.equals("NONE"))
                    throw conflict("reserved", d.get("code") + " ya tiene una reserva (" + g.get("code") + ")");
            }
        } else {
            Map<String, Object> t = tx.one("SELECT * FROM dongle_type WHERE id = ?", typeId);
            if (t == null)
                throw notFound("tipo inexistente");
            // A disabled group cannot receive new grants. Existing grants on it fail later in
            // `assess` as `TYPE_DISABLED`.
            if (!"ENABLED".equals(t.get("status")))
                throw Service.invalid("type", "Grupo: " + t.get("code") + " está deshabilitado");
            if (num(t, "interchangeable") != 1)
                throw Service.invalid("type", "Grupo: " + t.get("code")
                        + " no es intercambiable (sus dispositivos no son equivalentes): " + "sólo admite «este dispositivo» (FIXED)");
            targetLabel = "ANY_AVAILABLE " + t.get("code");
            // For TYPE targets only duplicates are checked, because reservations cannot exist on
            // them.
            for (Map<String, Object> g : tx.query("""
                    SELECT code, subject_kind, agent_id, user_id, customer_id
                    FROM access_grant WHERE type_id = ? AND status = 'ENABLED'""", typeId))
                if (s.subjectKind().equals(g.get("subject_kind")) && eq(agentId, g.get("agent_id"))
                        && eq(userId, g.get("user_id")) && eq(customerId, g.get("customer_id")))
                    throw conflict("duplicate", "ya existe " + g.get("code") + " para el mismo sujeto y tipo");
        }
        // Each scoped PC is checked with `machineCode`, so an unknown or revoked PC aborts the
        // whole creation before anything is inserted.
        for (String a : scope)
            machineCode(tx, a); // toda PC del alcance debe existir

        String id = UUID.randomUUID().toString();
        // The code is computed inside the same transaction as the insert, from the highest
        // existing suffix.
        String code = nextGrantCode(tx);
        try {
            tx.update("""
                            INSERT INTO access_grant
                              (id, code, subject_kind, user_id, agent_id, target_kind, device_id, type_id,
                               reservation, keep_connected, priority, valid_from, valid_to, status, notes,
                               created_at, created_by, customer_id)
                            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'ENABLED', ?, ?, ?, ?)""",
                    id, code, s.subjectKind(), userId, agentId, s.targetKind(), deviceId, typeId,
                    reservation, s.keepConnected(), s.priority(), ts(s.validFrom()), ts(s.validTo()),
                    Service.clip(s.notes(), 500), ts(n), admin, customerId);
        } catch (SQLException e) {
            // A database uniqueness violation is recognized by the text `UNIQUE` in its message.
            // For customer grants it means the customer already has that target; otherwise it
            // means a second live reservation on the dongle.
            if (String.valueOf(e.getMessage()).contains("UNIQUE"))
                throw conflict(customer ? "duplicate" : "reserved",
                        customer ? "el cliente ya tiene ese destino autorizado"
                                : "ese dongle ya tiene otra reserva vigente");
            throw e;
        }
        // The set removes repeated PC ids while keeping their order, so each PC gives one scope
        // row.
        for (String a : new LinkedHashSet<>(scope))
            tx.update("INSERT INTO grant_pc_scope (grant_id, agent_id) VALUES (?, ?)", id, a);
        Service.audit(tx, n, "ADMIN", admin, "GRANT_CREATE", code, "OK",
                (customer ? "CUSTOMER " + customerCode : subjectLabel(s.subjectKind(), userCode, agentCode))
                        + " → " + targetLabel + (reservation.equals("NONE") ? "" : " · reserva " + reservation)
                        + (scope.isEmpty() ? "" : " · PCs " + scope.size()));
        // Callers that need the PRM code read it back, as `authorizeDevice` does.
        return id;
    }

    /**
     * Flujo guiado «Autorizar USB»: en una sola transacción crea el grupo si se
     * pidió, clasifica el dispositivo y crea el permiso (o reutiliza uno igual ya
     * habilitado). Los errores de validación salen etiquetados con los campos del
     * asistente web.
     */
    public record AuthorizeSpec(String deviceId, String who, String pcId, String userId, String what,
            boolean newGroup, String typeId, String groupName, String groupCode, String groupColor,
            boolean groupEquivalent, String deviceName, String reservation, int priority,
            Instant validFrom, Instant validTo, boolean keepConnected) {
    }

    /**
     * `createdGrant` is false when an equivalent enabled grant was reused. `sentence` is the text
     * shown to the administrator and also written to the audit.
     */
    public record AuthorizeResult(String grantId, String grantCode, String deviceId, String deviceCode,
            String typeId, String typeCode, boolean fixed, boolean createdGrant, boolean createdGroup,
            boolean classified, String sentence) {
    }

    /**
     * The wizard's `who` and `what` values are translated and checked before the transaction
     * opens, so a bad choice costs no database work.
     */
    public AuthorizeResult authorizeDevice(AuthorizeSpec a, String admin) {
        String subject = switch (a.who() == null ? "" : a.who()) {
            case "pc" -> "PC_ONLY";
            case "user" -> "USER_ONLY";
            case "userpc" -> "USER_AND_PC";
            default -> throw Service.invalid("who", "Elegí quién lo puede usar");
        };
        if (!Set.of("this", "any").contains(a.what() == null ? "" : a.what()))
            throw Service.invalid("what", "Elegí qué se le entrega");
        // `what` is known here to be `this` or `any`, so `fixed` is false only for `any`.
        boolean fixed = a.what().equals("this");
        return db.write(tx -> {
            Instant n = now();
            // The device row decides whether a group must be chosen or created. A device that
            // already has a type keeps it, and any group fields in the request are ignored.
            Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", a.deviceId());
            if (d == null)
                throw notFound("dispositivo inexistente");
            if (num(d, "protected") == 1)
                throw conflict("protected", "Este dispositivo está protegido en el servidor (por ejemplo, el pendrive de arranque): nunca se autoriza");
            if (((String) d.get("flags")).contains("AMBIGUOUS"))
                throw conflict("ambiguous", "La identidad de este dispositivo es ambigua en el servidor: no se puede autorizar");
            boolean createdGroup = false, classified = false;
            String typeId = (String) d.get("type_id");
            // Only an unclassified device goes through group creation or selection and then
            // classification, all in this same transaction, so a later failure leaves no
            // half-created group.
            if (typeId == null) {
                if (a.newGroup()) {
                    try {
                        // A blank color falls back to the default value written here.
                        typeId = svc.saveTypeTx(tx, null, a.groupCode(), a.groupName(),
                                a.groupColor() == null || a.groupColor().isBlank() ? "#1f6feb" : a.groupColor(),
                                null, a.groupEquivalent(), null, "ENABLED", admin);
                        createdGroup = true;
                    } catch (Service.ApiError e) {
                        // Se re-etiqueta al campo del GRUPO en el asistente.
                        throw e.withField(e.field == null ? null : "group" + e.field);
                    }
                } else {
                    typeId = a.typeId() == null || a.typeId().isBlank() ? null : a.typeId();
                    if (typeId == null)
                        throw Service.invalid("typeid", "Grupo: elegí uno existente o creá uno nuevo");
                }
                try {
                    svc.classifyTx(tx, a.deviceId(), null, a.deviceName(), typeId, admin);
                    classified = true;
                } catch (Service.ApiError e) {
                    // Un error de «name» al clasificar corresponde al nombre del dispositivo.
                    throw "name".equals(e.field) ? e.withField("devicename") : e;
                }
            } else if (a.deviceName() != null && !a.deviceName().isBlank()
                    && !a.deviceName().trim().equals(d.get("name"))) {
                svc.classifyTx(tx, a.deviceId(), (String) d.get("code"), a.deviceName(), typeId, admin);
            }
            // Read after any classification, so `t` describes the type the device now has,
            // including a group created just above.
            Map<String, Object> t = tx.one("SELECT code, name, interchangeable FROM dongle_type WHERE id = ?", typeId);
            if (!fixed && num(t, "interchangeable") != 1)
                throw Service.invalid("what", "«Cualquiera del grupo» no está disponible: los dispositivos del grupo "
                        + t.get("code") + " no están marcados como equivalentes entre sí. Elegí «este dispositivo».");
            String pc = subject.equals("USER_ONLY") ? null : blankToNull(a.pcId());
            String user = subject.equals("PC_ONLY") ? null : blankToNull(a.userId());
            // Re-read so the label and audit use the name and code that the device has after
            // classification.
            Map<String, Object> dev = tx.one("SELECT code, name FROM usb_device WHERE id = ?", a.deviceId());
            // The reservation is forced to `NONE` for `any`, so the reuse lookup and
            // `createGrantTx` see the same value.
            String reservation = fixed
                    ? (a.reservation() == null || a.reservation().isBlank() ? "NONE" : a.reservation())
                    : "NONE";
            // ¿mismo efecto? → reutilizar; si no, crear por createGrantTx (reglas completas).
            Map<String, Object> existing = tx.one("""
                    SELECT id, code FROM access_grant
                    WHERE status = 'ENABLED' AND subject_kind = ?
                      AND COALESCE(agent_id, '') = ? AND COALESCE(user_id, '') = ?
                      AND target_kind = ? AND COALESCE(device_id, '') = ? AND COALESCE(type_id, '') = ?""",
                    subject, pc == null ? "" : pc, user == null ? "" : user,
                    fixed ? "DEVICE" : "TYPE", fixed ? a.deviceId() : "", fixed ? "" : typeId);
            String grantId, grantCode;
            boolean created;
            if (existing != null) {
                grantId = (String) existing.get("id");
                grantCode = (String) existing.get("code");
                created = false;
            } else {
                // New grants go through `createGrantTx`, so every rule of the grant form also
                // holds here (protection, duplicates, reservations, validity, priority range).
                grantId = createGrantTx(tx, new GrantSpec(subject, user, pc,
                        fixed ? "DEVICE" : "TYPE", fixed ? a.deviceId() : null, fixed ? null : typeId,
                        reservation, a.keepConnected(), a.priority(), a.validFrom(), a.validTo(), List.of(),
                        "creado con «Autorizar USB»"), admin);
                grantCode = (String) tx.one("SELECT code FROM access_grant WHERE id = ?", grantId).get("code");
                created = true;
            }
            // Written for the administrator, using the PC and user codes. `machineCode` and
            // `userCode` also reject ids that do not exist.
            String whoText = switch (subject) {
                case "PC_ONLY" -> machineCode(tx, pc);
                case "USER_ONLY" -> userCode(tx, user) + " (desde cualquier computadora habilitada)";
                default -> userCode(tx, user) + " desde " + machineCode(tx, pc);
            };
            // When the device has no name, only the code in parentheses is shown; `trim` later
            // removes the trailing space left by the empty-name case.
            String devLabel = (dev.get("name") == null ? "" : dev.get("name") + " ") + "(" + dev.get("code") + ")";
            String sentence = whoText + " puede usar "
                    + (fixed ? devLabel.trim()
                    : "cualquier dispositivo disponible del grupo " + t.get("code") + " · " + t.get("name"))
                    + (created ? "" : " — ya estaba autorizado (" + grantCode + "); para cambiar las"
                    + " condiciones, editá el permiso");
            // A single audit line records the sentence, the grant code and whether a group was
            // created or the device was classified in this step.
            Service.audit(tx, n, "ADMIN", admin, "DEVICE_AUTHORIZE", (String) dev.get("code"), "OK",
                    sentence + " · " + grantCode
                            + (createdGroup ? " · grupo nuevo " + t.get("code") : "")
                            + (classified ? " · clasificado" : ""));
            return new AuthorizeResult(grantId, grantCode, a.deviceId(), (String) dev.get("code"),
                    typeId, (String) t.get("code"), fixed, created, createdGroup, classified, sentence);
        });
    }

    /**
     * Validation that needs no database runs first. Subject, target and status cannot be changed
     * here; status goes through `setGrantStatus`.
     */
    public void updateGrant(String id, String reservation, boolean keepConnected, int priority,
            Instant validFrom, Instant validTo, List<String> scope, String notes, String admin) {
        if (!RESERVATIONS.contains(reservation))
            throw bad("reserva inválida");
        checkValidity(validFrom, validTo);
        if (priority < 1 || priority > 1000)
            throw bad("prioridad entre 1 y 1000");
        db.write(tx -> {
            // A deleted grant counts as absent (404).
            Map<String, Object> g = tx.one("SELECT * FROM access_grant WHERE id = ? AND status <> 'DELETED'", id);
            if (g == null)
                throw notFound("permiso inexistente");
            // Throws for customer grants, so they can only be changed through the customer.
            customerManaged(tx, g);
            if ("TYPE".equals(g.get("target_kind")) && !reservation.equals("NONE"))
                throw bad("las reservas sólo existen para FIXED");
            // Checked only when the grant becomes `EXCLUSIVE`; a grant that is already exclusive
            // keeps its reservation without a new check. Any other enabled grant on the same
            // dongle blocks the change.
            if ("EXCLUSIVE".equals(reservation) && !"EXCLUSIVE".equals(g.get("reservation"))) {
                Map<String, Object> other = tx.one("""
                        SELECT code FROM access_grant
                        WHERE device_id = ? AND status = 'ENABLED' AND id <> ?""", g.get("device_id"), id);
                if (other != null)
                    throw conflict("reserved", "no se puede reservar en exclusiva: " + other.get("code")
                            + " también usa ese dongle");
            }
            // A null scope gives an empty list, and because the scope rows are deleted and
            // re-inserted below, passing null removes any PC restriction from a `USER_ONLY` grant.
            List<String> sc = "USER_ONLY".equals(g.get("subject_kind")) && scope != null ? scope : List.of();
            for (String a : sc)
                machineCode(tx, a);
            // Un choque con la restricción UNIQUE de reservas se informa igual que al crear.
            try {
                // Only the conditions change here; the grant's code, subject and target stay
                // fixed.
                tx.update("""
                                UPDATE access_grant SET reservation = ?, keep_connected = ?, priority = ?,
                                valid_from = ?, valid_to = ?, notes = ?, updated_at = ?, updated_by = ? WHERE id = ?""",
                        reservation, keepConnected, priority, ts(validFrom), ts(validTo),
                        Service.clip(notes, 500), ts(now()), admin, id);
            } catch (SQLException e) {
                if (String.valueOf(e.getMessage()).contains("UNIQUE"))
                    throw conflict("reserved", "ese dongle ya tiene otra reserva vigente");
                throw e;
            }
            // The scope is replaced as a whole rather than merged; the set keeps one row per PC.
            tx.update("DELETE FROM grant_pc_scope WHERE grant_id = ?", id);
            for (String a : new LinkedHashSet<>(sc))
                tx.update("INSERT INTO grant_pc_scope (grant_id, agent_id) VALUES (?, ?)", id, a);
            // `str` prints open validity ends as a dash in the audit text.
            Service.audit(tx, now(), "ADMIN", admin, "GRANT_UPDATE", (String) g.get("code"), "OK",
                    "reserva " + reservation + " · prioridad " + priority + " · vigencia "
                            + str(ts(validFrom)) + " → " + str(ts(validTo)) + (sc.isEmpty() ? "" : " · PCs " + sc.size()));
            return null;
        });
    }

    /**
     * ENABLED / DISABLED / DELETED. Al salir de ENABLED se revocan los leases
     * vigentes del permiso (hay que confirmarlo si los hay).
     */
    public int setGrantStatus(String id, String status, boolean confirmRevoke, String admin) {
        // The status is checked before the transaction opens.
        if (!Set.of("ENABLED", "DISABLED", "DELETED").contains(status))
            throw bad("estado inválido");
        return db.write(tx -> {
            // Because deleted grants are excluded, `DELETED` is final: a deleted grant cannot be
            // enabled again.
            Map<String, Object> g = tx.one("SELECT * FROM access_grant WHERE id = ? AND status <> 'DELETED'", id);
            if (g == null)
                throw notFound("permiso inexistente");
            customerManaged(tx, g);
            int revoked = 0;
            // Any target status other than `ENABLED` revokes live leases, including a repeated
            // `DISABLED`. Live leases need `confirmRevoke`, otherwise a 409 lists how many there
            // are.
            if (!status.equals("ENABLED")) {
                long live = tx.count("SELECT COUNT(*) FROM device_lease WHERE grant_id = ? AND status IN ('GRANTED', 'ACTIVE')", id);
                if (live > 0 && !confirmRevoke)
                    throw conflict("in_use", g.get("code") + " tiene " + live + " lease(s) vigente(s): confirmar para revocarlos");
                // `revokeLeases` turns the plain administrator name into `ADMIN <name>`, so the
                // lease audit lines are attributed to the administrator.
                revoked = revokeLeases(tx, now(), "grant_id = ?", new Object[]{id},
                        "permiso " + g.get("code") + (status.equals("DELETED") ? " eliminado" : " deshabilitado"), admin);
            }
            // The status update runs after the revocations; if it throws, the whole transaction,
            // revocations included, fails as one.
            try {
                tx.update("UPDATE access_grant SET status = ?, updated_at = ?, updated_by = ? WHERE id = ?",
                        status, ts(now()), admin, id);
            } catch (SQLException e) {
                // Reactivar un permiso cuya reserva se ocupó mientras estuvo deshabilitado.
                if (String.valueOf(e.getMessage()).contains("UNIQUE"))
                    throw conflict("reserved", "ese dongle ya tiene otra reserva vigente");
                throw e;
            }
            // The audit event is chosen from the requested status; `default` covers only `DELETED`
            // after the earlier check.
            String event = switch (status) {
                case "ENABLED" -> "GRANT_ENABLE";
                case "DISABLED" -> "GRANT_DISABLE";
                default -> "GRANT_DELETE";
            };
            Service.audit(tx, now(), "ADMIN", admin, event, (String) g.get("code"), "OK",
                    revoked > 0 ? revoked + " lease(s) revocado(s)" : null);
            return revoked;
        });
    }

    /** Los permisos de un cliente (sujeto CUSTOMER) sólo se modifican desde el cliente. */
    static void customerManaged(Db.Tx tx, Map<String, Object> g) throws SQLException {
        if (!"CUSTOMER".equals(g.get("subject_kind"))) return;
        Map<String, Object> c = tx.one("SELECT code, name FROM customer WHERE id = ?", g.get("customer_id"));
        throw conflict("customer_managed", g.get("code") + " pertenece al cliente "
                + (c == null ? "?" : c.get("code") + " · " + c.get("name"))
                + ": se modifica desde el cliente");
    }

    /** PRM-001…: el sufijo numérico más alto existente + 1 (los borrados no se reciclan). */
    static String nextGrantCode(Db.Tx tx) throws SQLException {
        int max = 0;
        for (Map<String, Object> r : tx.query("SELECT code FROM access_grant"))
            try {
                max = Math.max(max, Integer.parseInt(((String) r.get("code")).substring(4)));
            } catch (RuntimeException ignore) {
            }
        return String.format(Locale.ROOT, "PRM-%03d", max + 1);
    }

    /**
     * Either end may be open. Equal instants are rejected, because the window in `inWindow` is
     * half-open and would never match.
     */
    private static void checkValidity(Instant from, Instant to) {
        if (from != null && to != null && !to.isAfter(from))
            throw Service.invalid("to", "Vigencia: «hasta» debe ser posterior a «desde»");
    }

    // ---- PEDIDO Y SIMULACIÓN: misma evaluación; la simulación no crea lease ----

    public Decision acquire(Requester r, Target t) {
        // A real request: denials are audited and a granted lease is inserted, all in one write
        // transaction.
        return db.write(tx -> evaluate(tx, r, t, true));
    }

    /** Simulación transparente de una PC (y opcionalmente de un usuario). */
    public Decision simulate(String agentId, String userId, Target t) {
        // A blank user id simulates a request by the PC alone. A user id becomes a simulated
        // identity, which simulations always accept whatever `allowSimulatedUsers` says.
        Requester r = new Requester(agentId, userId == null || userId.isBlank() ? null : UserContext.simulated(userId));
        return db.read(tx -> evaluate(tx, r, t, false));
    }

    // ---- EVALUACIÓN (compartida; sin lease si commit=false) ----------------------

    private Decision evaluate(Db.Tx tx, Requester r, Target t, boolean commit) throws SQLException {
        Instant n = now();
        List<Candidate> cands = new ArrayList<>();

        // 1. PC conocida y activa.
        Map<String, Object> agent = tx.one("SELECT id, code, status FROM windows_agent WHERE id = ?", r.agentId());
        // An unknown PC has no code, so `denied` audits it under the raw agent id.
        if (agent == null)
            return denied(tx, commit, r, t, null, null, Decision.deny("pc_unknown", "PC desconocida", null, cands));
        String pcCode = (String) agent.get("code");
        if (!"ACTIVE".equals(agent.get("status")))
            return denied(tx, commit, r, t, pcCode, null,
                    Decision.deny("pc_not_active", pcCode + " no está activa (" + agent.get("status") + ")", null, cands));

        // 1b. Control comercial: si la PC pertenece a un cliente no activo, se
        // detiene antes de mirar usuarios o dispositivos.
        String[] block = customerBlock(tx, r.agentId(), n);
        // The customer check comes before user and target lookups, so a suspended customer's PC
        // gets the service message for every request. `block[0]` is the denial code and `block[1]`
        // the message.
        if (block != null)
            return denied(tx, commit, r, t, pcCode, null, Decision.deny(block[0], block[1], null, cands));

        // 2. Identidad humana opcional; las simuladas sólo se aceptan en pedidos
        // reales si allowSimulatedUsers lo permite.
        Map<String, Object> user = null;
        if (r.user() != null) {
            // Simulated identities in real requests are refused unless the engine was built to
            // allow them; simulations skip this check.
            if (r.user().simulated() && commit && !allowSimulatedUsers)
                return denied(tx, commit, r, t, pcCode, null,
                        Decision.deny("user_auth_unavailable", "la autenticación de usuarios llega en G3: " +
                                "no se aceptan identidades de usuario en este Gateway", null, cands));
            // Soft-deleted users are treated as nonexistent.
            user = tx.one("SELECT id, code, status FROM app_user WHERE id = ? AND deleted_at IS NULL",
                    r.user().userId());
            if (user == null || !"ENABLED".equals(user.get("status")))
                return denied(tx, commit, r, t, pcCode, null,
                        Decision.deny("user_not_enabled", "usuario inexistente o deshabilitado", null, cands));
        }
        String usrCode = user == null ? null : (String) user.get("code");

        // 3. objetivo: permiso exacto, o dispositivo físico exacto, o tipo.
        Map<String, Object> wantDevice = null, wantType = null, wantGrant = null;
        // A malformed target throws 400 instead of returning a denial, so it is never audited or
        // deduplicated.
        if (count(t.grant(), t.device(), t.type()) != 1)
            throw bad("indicar exactamente uno: permiso, dongle o tipo");
        if (t.grant() != null) {
            // The code is compared in upper case, so lowercase input matches codes stored in upper
            // case.
            wantGrant = tx.one("SELECT * FROM access_grant WHERE (id = ? OR code = ?) AND status <> 'DELETED'",
                    t.grant(), t.grant().toUpperCase(Locale.ROOT));
            if (wantGrant == null)
                return denied(tx, commit, r, t, pcCode, usrCode, Decision.deny("not_found", "permiso inexistente", null, cands));
        } else if (t.device() != null) {
            wantDevice = tx.one("SELECT * FROM usb_device WHERE id = ? OR code = ?", t.device(),
                    t.device().toUpperCase(Locale.ROOT));
            if (wantDevice == null)
                return denied(tx, commit, r, t, pcCode, usrCode, Decision.deny("not_found", "dongle inexistente", null, cands));
        } else {
            wantType = tx.one("SELECT * FROM dongle_type WHERE id = ? OR code = ?", t.type(),
                    t.type().toUpperCase(Locale.ROOT));
            if (wantType == null)
                return denied(tx, commit, r, t, pcCode, usrCode, Decision.deny("not_found", "tipo inexistente", null, cands));
        }

        // 4. permisos relevantes (prefiltro amplio), luego sujeto aplicable.
        List<Map<String, Object>> relevant;
        // Naming a disabled grant leaves no relevant grants, so the request ends as
        // `pc_not_authorized` or `user_not_authorized` rather than `not_found`.
        if (wantGrant != null)
            relevant = "ENABLED".equals(wantGrant.get("status")) ? List.of(wantGrant) : List.of();
        else if (wantDevice != null)
            relevant = tx.query("""
                    SELECT * FROM access_grant WHERE status = 'ENABLED' AND target_kind = 'DEVICE' AND device_id = ?""",
                    wantDevice.get("id"));
        else
            relevant = tx.query("""
                    SELECT g.* FROM access_grant g LEFT JOIN usb_device d ON d.id = g.device_id
                    WHERE g.status = 'ENABLED' AND ((g.target_kind = 'TYPE' AND g.type_id = ?) OR (g.target_kind = 'DEVICE' AND d.type_id = ?))""",
                    wantType.get("id"), wantType.get("id"));

        // 5. ¿el permiso aplica a esta PC/usuario y está vigente?
        List<Map<String, Object>> mine = new ArrayList<>();
        boolean outOfWindow = false, wrongPc = false, needsUser = false;
        for (Map<String, Object> g : relevant) {
            Match m = match(tx, g, r.agentId(), user == null ? null : (String) user.get("id"));
            if (m == Match.YES) {
                if (inWindow(g, n))
                    mine.add(g);
                else
                    outOfWindow = true;
            } else if (m == Match.WRONG_PC)
                wrongPc = true;
            else if (m == Match.NEEDS_USER)
                needsUser = true;
        }
        // When nothing applies, the denial reason is picked in priority order. For example, a user
        // with one expired grant and one wrong-PC grant gets `outside_validity`.
        if (mine.isEmpty()) {
            Decision d;
            if (outOfWindow)
                d = Decision.deny("outside_validity", "el permiso existe pero no está vigente en este momento", null, cands);
            else if (wrongPc)
                d = Decision.deny("wrong_pc", "el permiso de " + usrCode + " no incluye la PC " + pcCode
                        + " (USER_AND_PC o alcance de PCs)", null, cands);
            else if (needsUser)
                d = Decision.deny("user_required", "el permiso exige un usuario autenticado (USER_ONLY / USER_AND_PC)", null, cands);
            else if (user != null)
                d = Decision.deny("user_not_authorized", usrCode + " en " + pcCode + " no tiene permiso para " + t.describe(), null, cands);
            else
                d = Decision.deny("pc_not_authorized", pcCode + " no tiene permiso para " + t.describe(), null, cands);
            return denied(tx, commit, r, t, pcCode, usrCode, d);
        }

        // 6. ya lo tiene: lease vigente con ESE mismo permiso, titular y sesión.
        for (Map<String, Object> g : mine) {
            Map<String, Object> l = tx.one("""
                    SELECT * FROM device_lease WHERE grant_id = ? AND agent_id = ?
                      AND COALESCE(user_id, '') = ?
                      AND COALESCE(user_session, '') = ? AND status IN ('GRANTED', 'ACTIVE')""",
                    g.get("id"), r.agentId(), user == null ? "" : user.get("id"),
                    r.user() != null && r.user().session() != null ? r.user().session() : "");
            if (l != null && at(l.get("expires_at")).isAfter(n)) {
                // Simulations return only the device label, mode and lease id, because `leaseView`
                // asks `access` for a ticket.
                Map<String, Object> view = commit ? leaseView(tx, l, n)
                        : Json.map("device", label(tx.one("SELECT * FROM usb_device WHERE id = ?", l.get("device_id"))),
                        "mode", l.get("mode"), "leaseId", l.get("id"));
                return new Decision(true, "already_held", "ya tiene asignado este dongle (lease vigente)", view, (String) g.get("code"), cands);
            }
        }
        // También por DISPOSITIVO: un lease vigente del mismo titular y sesión sobre
        // un dongle FIXED pedido cuenta como ya asignado, aunque venga de otro permiso.
        Set<String> fixedDevices = new HashSet<>();
        for (Map<String, Object> g : mine)
            if ("DEVICE".equals(g.get("target_kind")))
                fixedDevices.add((String) g.get("device_id"));
        if (!fixedDevices.isEmpty())
            for (Map<String, Object> l : tx.query("""
                    SELECT * FROM device_lease WHERE agent_id = ?
                      AND COALESCE(user_id, '') = ? AND COALESCE(user_session, '') = ?
                      AND status IN ('GRANTED', 'ACTIVE')""", r.agentId(),
                    user == null ? "" : user.get("id"),
                    r.user() != null && r.user().session() != null ? r.user().session() : "")) {
                if (fixedDevices.contains(l.get("device_id"))
                        && at(l.get("expires_at")).isAfter(n)) {
                    // En un pedido real, el lease pasa al permiso del cliente si corresponde.
                    if (commit) l = adoptCustomerGrant(tx, l, n);
                    Map<String, Object> view = commit ? leaseView(tx, l, n)
                            : Json.map("device", label(tx.one("SELECT * FROM usb_device WHERE id = ?", l.get("device_id"))),
                            "mode", l.get("mode"), "leaseId", l.get("id"));
                    // Reports the grant the lease actually uses, which may differ from the one
                    // that matched the request.
                    Map<String, Object> lg = tx.one("SELECT code FROM access_grant WHERE id = ?", l.get("grant_id"));
                    return new Decision(true, "already_held", "ya tiene asignado este dongle (lease vigente)",
                            view, lg == null ? null : (String) lg.get("code"), cands);
                }
            }

        // 7. orden de permisos: FIXED primero, reserva, prioridad, sujeto más específico, código.
        mine.sort(Comparator
                .comparingInt((Map<String, Object> g) -> "DEVICE".equals(g.get("target_kind")) ? 0 : 1)
                .thenComparingInt(g -> switch ((String) g.get("reservation")) {
                    case "EXCLUSIVE" -> 0;
                    case "PREFERRED" -> 1;
                    default -> 2;
                })
                .thenComparingLong(g -> num(g, "priority"))
                .thenComparingInt(g -> switch ((String) g.get("subject_kind")) {
                    case "USER_AND_PC" -> 0;
                    case "USER_ONLY" -> 1;
                    default -> 2;
                })
                .thenComparing(g -> (String) g.get("code")));
        // Loaded once per evaluation and shared by every `assess` call below, so all candidates
        // are judged against the same view of live leases, servers and types.
        Set<String> leased = liveDevices(tx);
        Map<String, Map<String, Object>> servers = rowsById(tx, "SELECT * FROM usb_server");
        Map<String, Map<String, Object>> types = rowsById(tx, "SELECT * FROM dongle_type");
        // Only the first grant in sorted order that finds no free device sets the denial. Later
        // grants may still succeed, and if they all fail, the first reason is the one reported.
        String firstFailure = null, firstMessage = null, firstGrant = null;
        for (Map<String, Object> g : mine) {
            // Los permisos de cliente por grupo sólo abarcan dongles del catálogo.
            List<Map<String, Object>> devices;
            // Customer TYPE grants only reach devices listed in `dongle_catalog`; other TYPE
            // grants reach every device of the type.
            if ("DEVICE".equals(g.get("target_kind")))
                devices = tx.query("SELECT * FROM usb_device WHERE id = ?", g.get("device_id"));
            else if ("CUSTOMER".equals(g.get("subject_kind")))
                devices = tx.query("SELECT * FROM usb_device WHERE type_id = ? AND id IN (SELECT device_id FROM dongle_catalog)",
                        g.get("type_id"));
            else
                devices = tx.query("SELECT * FROM usb_device WHERE type_id = ?", g.get("type_id"));
            List<Map<String, Object>> free = new ArrayList<>();
            Map<String, String> stById = new HashMap<>();
            Map<String, Integer> why = new HashMap<>();
            // Every device assessed for every grant is added to `cands`, so a device covered by
            // two grants appears twice in a simulation.
            for (Map<String, Object> d : devices) {
                String st = assess(tx, d, servers, types, leased, r.agentId(),
                        user == null ? null : (String) user.get("id"), n, g);
                cands.add(new Candidate((String) d.get("id"), label(d), serverCode(servers, d), st, explain(st)));
                stById.put((String) d.get("id"), st);
                // A device preferred by another subject is still free, but `pick` places it last.
                if (st.equals("AVAILABLE") || st.equals("AVAILABLE_PREFERRED_BY_OTHER"))
                    free.add(d);
                else
                    why.merge(st, 1, Integer::sum);
            }
            // Un «cualquiera» sobre un tipo no intercambiable jamás asigna.
            if ("TYPE".equals(g.get("target_kind"))
                    && num(types.get(g.get("type_id")), "interchangeable") != 1) {
                why.put("TYPE_NOT_INTERCHANGEABLE", 1);
                free.clear();
            }
            if (free.isEmpty()) {
                if (firstFailure == null) {
                    firstGrant = (String) g.get("code");
                    if ("DEVICE".equals(g.get("target_kind"))) {
                        // For a FIXED grant the last candidate added is its single device, so its
                        // status explains the failure.
                        String st = devices.isEmpty() ? "GONE" : cands.get(cands.size() - 1).status();
                        firstFailure = "not_available";
                        // A busy FIXED dongle gets a message about this same PC first, then a
                        // message about another computer, and otherwise the generic status text.
                        String here = devices.isEmpty() ? null : busyHere(tx, devices.get(0), r.agentId(), st);
                        firstMessage = devices.isEmpty()
                                ? "el dongle ya no existe (FIXED: no se sustituye por otro)"
                                : here != null ? here
                                : Set.of("LEASED", "SESSION_ACTIVE", "IN_USE").contains(st)
                                // Ocupado en otra computadora: mensaje para humanos.
                                ? (devices.get(0).get("name") != null ? (String) devices.get(0).get("name") : label(devices.get(0)))
                                + " está en uso en otra computadora. Se puede usar cuando esa"
                                + " computadora lo libere (este permiso es para ese dongle:"
                                + " no se sustituye por otro)."
                                + (st.equals("LEASED") ? "" : " Detalle: " + explain(st) + ".")
                                : label(devices.get(0)) + " no disponible: " + explain(st)
                                + " (FIXED: no se sustituye por otro)";
                    } else {
                        // The TYPE message gives the total device count plus a count by status,
                        // for example 3 dongles with "2 ocupado ..., 1 fuera de línea ...".
                        Map<String, Object> ty = types.get(g.get("type_id"));
                        firstFailure = "no_availability";
                        firstMessage = "sin disponibilidad para " + ty.get("code") + " · " + ty.get("name")
                                + ": " + devices.size() + " dongle(s)"
                                + (why.isEmpty() ? "" : " — " + summarize(why));
                    }
                }
                continue;
            }
            // Entre varios libres decide pick().
            Map<String, Object> chosen = free.size() == 1 ? free.get(0)
                    : pick(tx, free, stById, r.agentId(), user == null ? null : (String) user.get("id"), g);
            // A simulation stops at the first grant with a free device and reports what a real
            // request would get, without touching the device epoch or creating a lease.
            if (!commit)
                return new Decision(true, "would_grant", "se asignaría " + label(chosen) + " por " + g.get("code")
                        + " (simulación: no se creó ningún lease)",
                        Json.map("device", label(chosen), "server", serverCode(servers, chosen),
                                "busid", chosen.get("current_busid"),
                                "mode", "DEVICE".equals(g.get("target_kind")) ? "FIXED" : "ANY_AVAILABLE"),
                        (String) g.get("code"), cands);
            return grant(tx, r, user, g, chosen, types.get(chosen.get("type_id")), pcCode, usrCode, n, cands);
        }
        // Reaching this point means every grant in `mine` found no free device, so the first of
        // them has already set `firstFailure`, `firstMessage` and `firstGrant`.
        return denied(tx, commit, r, t, pcCode, usrCode, Decision.deny(firstFailure, firstMessage, firstGrant, cands));
    }

    /**
     * Un FIXED ocupado por ESTA misma computadora (desconectándose, o en otra
     * sesión de Windows) recibe un mensaje específico; si no, devuelve null.
     */
    private static String busyHere(Db.Tx tx, Map<String, Object> d, String agentId, String st) throws SQLException {
        String name = d.get("name") != null ? (String) d.get("name") : label(d);
        if ("SESSION_ACTIVE".equals(st) && d.get("session_lease") != null) {
            Map<String, Object> sl = tx.one("SELECT agent_id FROM device_lease WHERE id = ?", d.get("session_lease"));
            if (sl != null && agentId.equals(sl.get("agent_id")))
                return name + " todavía se está desconectando en esta computadora. Se puede volver a conectar en unos segundos.";
        }
        if ("LEASED".equals(st)
                && tx.count("SELECT COUNT(*) FROM device_lease WHERE device_id = ? AND agent_id = ? AND status IN ('GRANTED', 'ACTIVE')",
                d.get("id"), agentId) > 0)
            return name + " ya está en uso en esta computadora (en otra sesión de Windows).";
        return null;
    }

    /**
     * `YES` applies; `WRONG_PC` is the right user on the wrong PC; `NEEDS_USER` is the right PC
     * but no user was given; `NO` is a different subject.
     */
    enum Match {YES, WRONG_PC, NEEDS_USER, NO}

    /**
     * The customer check comes first, so on a PC linked to a customer every non-customer grant
     * returns `NO`, and `revalidate` and `assess` ignore those grants as well.
     */
    static Match match(Db.Tx tx, Map<String, Object> g, String agentId, String userId) throws SQLException {
        // Una PC de cliente sigue SOLAMENTE los permisos de su cliente (CUSTOMER);
        // los demás quedan sin efecto sin borrarse.
        if (!"CUSTOMER".equals(g.get("subject_kind")) && customerPc(tx, agentId))
            return Match.NO;
        return switch ((String) g.get("subject_kind")) {
            case "PC_ONLY" -> agentId.equals(g.get("agent_id")) ? Match.YES : Match.NO;
            case "CUSTOMER" -> tx.count(
                    "SELECT COUNT(*) FROM customer_pc WHERE agent_id = ? AND customer_id = ?",
                    agentId, g.get("customer_id")) > 0 ? Match.YES : Match.NO;
            // A `USER_ONLY` grant with no scope rows applies on any PC. With scope rows it applies
            // only on the listed PCs. For example, scope {PC-A} with a request from PC-B gives
            // `WRONG_PC`.
            case "USER_ONLY" -> {
                if (userId == null)
                    yield Match.NEEDS_USER;
                if (!userId.equals(g.get("user_id")))
                    yield Match.NO;
                long scoped = tx.count("SELECT COUNT(*) FROM grant_pc_scope WHERE grant_id = ?", g.get("id"));
                if (scoped == 0)
                    yield Match.YES;
                yield tx.count("SELECT COUNT(*) FROM grant_pc_scope WHERE grant_id = ? AND agent_id = ?",
                        g.get("id"), agentId) > 0 ? Match.YES : Match.WRONG_PC;
            }
            // Without a user, only a request from the grant's own PC yields `NEEDS_USER`, so the
            // denial asks for a login only where the grant could apply.
            default -> { // USER_AND_PC
                if (userId == null)
                    yield agentId.equals(g.get("agent_id")) ? Match.NEEDS_USER : Match.NO;
                if (!userId.equals(g.get("user_id")))
                    yield Match.NO;
                yield agentId.equals(g.get("agent_id")) ? Match.YES : Match.WRONG_PC;
            }
        };
    }

    /**
     * Half-open window [from, to), with NULL ends open. For example, with `valid_to` 12:00, a
     * request at 11:59:59.999 is inside and one at 12:00 is outside.
     */
    static boolean inWindow(Map<String, Object> g, Instant n) {
        Instant from = at(g.get("valid_from")), to = at(g.get("valid_to"));
        return (from == null || !n.isBefore(from)) && (to == null || n.isBefore(to));
    }

    /**
     * Estado de un dispositivo para el motor: el estado de Service más tipo
     * habilitado, sesión USB/IP pendiente y reservas de otros sujetos.
     */
    private String assess(Db.Tx tx, Map<String, Object> d, Map<String, Map<String, Object>> servers,
            Map<String, Map<String, Object>> types, Set<String> leased, String agentId, String userId,
            Instant n, Map<String, Object> viaGrant) throws SQLException {
        String st = Service.deviceStatus(d, servers.get(d.get("server_id")), n, leased.contains(d.get("id")));
        if (!st.equals("AVAILABLE"))
            return st;
        Map<String, Object> ty = types.get(d.get("type_id"));
        if (ty == null || !"ENABLED".equals(ty.get("status")))
            return "TYPE_DISABLED";
        // A session still open on the server makes the device busy even without a live lease,
        // until the disconnection is confirmed.
        if (d.get("session_lease") != null) return "SESSION_ACTIVE";
        for (Map<String, Object> g : tx.query("""
                SELECT * FROM access_grant WHERE device_id = ? AND status = 'ENABLED' AND reservation <> 'NONE'""",
                d.get("id"))) {
            if (inWindow(g, n) && !g.get("id").equals(viaGrant.get("id"))
                    && !withoutEffect(tx, g)) { // la reserva de un permiso sin efecto no cuenta
                boolean theirs = match(tx, g, agentId, userId) == Match.YES;
                if (theirs)
                    continue;
                if ("EXCLUSIVE".equals(g.get("reservation")))
                    return "RESERVED";
                if ("TYPE".equals(viaGrant.get("target_kind")))
                    return "AVAILABLE_PREFERRED_BY_OTHER";
            }
        }
        return "AVAILABLE";
    }

    /**
     * Orden entre libres: sin preferencia ajena primero, luego el servidor del
     * último lease de este titular para el tipo, luego el menos usado, luego el código.
     */
    private static Map<String, Object> pick(Db.Tx tx, List<Map<String, Object>> free, Map<String, String> stById,
            String agentId, String userId, Map<String, Object> g) throws SQLException {
        Map<String, Object> last = tx.one("""
                SELECT l.server_id FROM device_lease l JOIN usb_device d ON d.id = l.device_id
                WHERE l.agent_id = ? AND COALESCE(l.user_id, '') = ? AND d.type_id = ?
                ORDER BY l.granted_at DESC LIMIT 1""", agentId, userId == null ? "" : userId, g.get("type_id"));
        String lastServer = last == null ? null : (String) last.get("server_id");
        Map<String, Long> uses = new HashMap<>();
        for (Map<String, Object> u : tx.query("""
                SELECT device_id, COUNT(*) AS n FROM device_lease
                WHERE device_id IN (SELECT id FROM usb_device WHERE type_id = ?) GROUP BY device_id""", g.get("type_id")))
            uses.put((String) u.get("device_id"), ((Number) u.get("n")).longValue());
        List<Map<String, Object>> sorted = new ArrayList<>(free);
        sorted.sort(Comparator
                .comparingInt((Map<String, Object> d) -> "AVAILABLE".equals(stById.get(d.get("id"))) ? 0 : 1)
                .thenComparingInt(d -> lastServer != null && lastServer.equals(d.get("server_id")) ? 0 : 1)
                .thenComparingLong(d -> uses.getOrDefault((String) d.get("id"), 0L))
                .thenComparing(d -> str(d.get("code"))));
        return sorted.get(0);
    }

    /** Crea el lease con una época nueva del dispositivo y lo audita. */
    private Decision grant(Db.Tx tx, Requester r, Map<String, Object> user, Map<String, Object> g,
            Map<String, Object> d, Map<String, Object> type, String pcCode, String usrCode,
            Instant n, List<Candidate> cands) throws SQLException {
        // Each new lease gets a higher epoch than any earlier lease on the device, and the device
        // stores it right after the insert.
        long epoch = num(d, "lease_epoch") + 1;
        Instant maxUntil = null;
        if (type != null && type.get("max_lease_minutes") != null)
            maxUntil = n.plus(Duration.ofMinutes(num(type, "max_lease_minutes")));
        // `maxUntil` becomes the earliest of the type's maximum duration, the grant's `valid_to`
        // and the customer's `valid_to`. For example, a type with 120 minutes and a grant ending
        // in 30 minutes gives a cap 30 minutes from now.
        Instant validTo = at(g.get("valid_to")); // el lease no sobrevive al permiso
        if (validTo != null && (maxUntil == null || validTo.isBefore(maxUntil)))
            maxUntil = validTo;
        // ni al servicio del cliente de la PC
        Instant serviceTo = customerValidTo(tx, r.agentId());
        if (serviceTo != null && (maxUntil == null || serviceTo.isBefore(maxUntil)))
            maxUntil = serviceTo;

        // The first expiry is three minutes away unless the cap comes sooner. `renew` never
        // extends a lease past `max_until`.
        Instant expires = n.plus(LEASE);
        if (maxUntil != null && maxUntil.isBefore(expires))
            expires = maxUntil;
        String id = UUID.randomUUID().toString();
        String mode = "DEVICE".equals(g.get("target_kind")) ? "FIXED" : "ANY_AVAILABLE";
        // Requests without a user are recorded as `PC_KEY`; otherwise the method given by the
        // client is stored as is.
        String method = r.user() == null ? "PC_KEY" : r.user().method();
        try {
            tx.update("""
                            INSERT INTO device_lease
                              (id, grant_id, device_id, agent_id, user_id, auth_method, user_session, mode,
                               status, epoch, server_id, busid, granted_at, renewed_at, expires_at, max_until)
                            VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'GRANTED', ?, ?, ?, ?, ?, ?, ?)""",
                    id, g.get("id"), d.get("id"), r.agentId(),
                    user == null ? null : user.get("id"), method,
                    r.user() == null ? null : r.user().session(), mode, epoch, d.get("server_id"), d.get("current_busid"),
                    ts(n), ts(n), ts(expires), ts(maxUntil));
        } catch (SQLException e) {
            // Una restricción UNIQUE violada aquí significa que otro pedido ganó la carrera.
            if (String.valueOf(e.getMessage()).contains("UNIQUE"))
                return Decision.deny("conflict", label(d) + " acaba de ser asignado a otro pedido",
                        (String) g.get("code"), cands);
            throw e;
        }
        tx.update("UPDATE usb_device SET lease_epoch = ? WHERE id = ?", epoch, d.get("id"));
        Service.audit(tx, n, "PC", pcCode, "LEASE_GRANT", label(d), "OK",
                subjectLabel((String) g.get("subject_kind"), usrCode, pcCode) + " · " + mode + " por " + g.get("code")
                        + " · época " + epoch + " · vence " + ts(expires)
                        + (r.user() != null && r.user().simulated() ? " · USUARIO SIMULADO" : ""));
        // Read back so `leaseView` sees exactly the stored row.
        Map<String, Object> l = tx.one("SELECT * FROM device_lease WHERE id = ?", id);
        return new Decision(true, "granted", "asignado " + label(d) + " por " + g.get("code"),
                leaseView(tx, l, n), (String) g.get("code"), cands);
    }

    /** Auditoría de rechazo deduplicada: una línea por minuto por PC, usuario, objetivo y motivo. */
    private Decision denied(Db.Tx tx, boolean commit, Requester r, Target t, String pcCode, String usrCode,
            Decision d) throws SQLException {
        if (!commit)
            return d;
        String key = r.agentId() + "|" + (r.user() == null ? "" : r.user().userId()) + "|"
                + t.describe() + "|" + d.code();
        Instant n = now();
        Instant prev = recentDenials.get(key);
        if (prev == null || !n.isBefore(prev.plusSeconds(60))) {
            recentDenials.put(key, n);
            if (recentDenials.size() > 5000)
                recentDenials.clear();
            Service.audit(tx, n, "PC", pcCode == null ? r.agentId() : pcCode, "LEASE_REQUEST", t.describe(),
                    "REJECTED", d.code() + ": " + d.message()
                            + (usrCode == null ? "" : " · usuario " + usrCode)
                            + (r.user() != null && r.user().simulated() ? " (SIMULADO)" : ""));
        }
        return d;
    }

    // ---- RENOVACIÓN ------------------------------------------------------------

    public Decision renew(String agentId, UserContext user, String leaseId) {
        return db.write(tx -> {
            Instant n = now();
            Map<String, Object> l = tx.one("SELECT * FROM device_lease WHERE id = ?", leaseId);
            Map<String, Object> pc = tx.one("SELECT code, status FROM windows_agent WHERE id = ?", agentId);
            String pcCode = pc == null ? agentId : (String) pc.get("code");
            if (l == null || !holder(l, agentId, user)) {
                Service.audit(tx, n, "PC", pcCode, "LEASE_RENEW", leaseId, "REJECTED", "lease inexistente o de otro titular");
                return Decision.deny("not_holder", "lease inexistente o de otro titular", null, List.of());
            }
            Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", l.get("device_id"));
            if (!LIVE.contains(l.get("status")))
                return Decision.deny("ended", "el lease terminó (" + l.get("status") + ": " + str(l.get("ended_reason")) + ")", null, List.of());
            if (!n.isBefore(at(l.get("expires_at")))) {
                end(tx, l, "EXPIRED", "venció sin renovar a tiempo", "SYSTEM", n);
                return Decision.deny("expired", "el lease venció: pedir uno nuevo", null, List.of());
            }
            // Al renovar también se adopta un permiso de cliente que haya aparecido.
            l = adoptCustomerGrant(tx, l, n);
            // Revalidación completa antes de renovar.
            String invalid = revalidate(tx, l, d, n);
            if (invalid != null) {
                end(tx, l, "REVOKED", invalid, "SYSTEM", n);
                return Decision.deny("revoked", "lease revocado al renovar: " + invalid, null, List.of());
            }
            Instant maxUntil = at(l.get("max_until"));
            if (maxUntil != null && !n.isBefore(maxUntil)) {
                end(tx, l, "EXPIRED", "duración máxima alcanzada", "SYSTEM", n);
                return Decision.deny("max_duration", "duración máxima del lease alcanzada", null, List.of());
            }
            // Extends to now + 3 min, capped by `max_until`. For example, with 90 s left before
            // `max_until`, the new expiry is `max_until` itself, and the next renewal ends the
            // lease.
            Instant exp = n.plus(LEASE);
            if (maxUntil != null && maxUntil.isBefore(exp))
                exp = maxUntil;
            tx.update("UPDATE device_lease SET renewed_at = ?, expires_at = ? WHERE id = ?", ts(n), ts(exp), leaseId);
            return new Decision(true, "renewed", "renovado", leaseView(tx, tx.one("SELECT * FROM device_lease WHERE id = ?", leaseId), n),
                    null, List.of());
        });
    }

    /**
     * ¿Es este pedido del titular del lease? Misma PC y mismo usuario; si el lease
     * guarda una sesión, la sesión presentada debe ser igual.
     */
    static boolean holder(Map<String, Object> l, String agentId, UserContext user) {
        if (!agentId.equals(l.get("agent_id"))
                || !eq(user == null ? null : user.userId(), l.get("user_id")))
            return false;
        Object ls = l.get("user_session");
        return ls == null || user != null && ls.equals(user.session());
    }

    /**
     * Returns null when the lease may continue, or the first reason it may not. PC and customer
     * are checked first, then the grant (enabled, in window, still matching this subject), the
     * user and the session, and last the device. The type-change check applies only to TYPE
     * grants, because a FIXED grant names the device itself.
     */
    private static String revalidate(Db.Tx tx, Map<String, Object> l, Map<String, Object> d, Instant n) throws SQLException {
        Map<String, Object> pc = tx.one("SELECT code, status FROM windows_agent WHERE id = ?", l.get("agent_id"));
        if (pc == null || !"ACTIVE".equals(pc.get("status")))
            return "la PC ya no está activa";
        String[] block = customerBlock(tx, (String) l.get("agent_id"), n);
        if (block != null)
            return block[1];
        Map<String, Object> g = tx.one("SELECT * FROM access_grant WHERE id = ?", l.get("grant_id"));
        if (g == null || !"ENABLED".equals(g.get("status")))
            return "el permiso ya no está habilitado";
        if (!inWindow(g, n))
            return "el permiso ya no está vigente";
        if (match(tx, g, (String) l.get("agent_id"), (String) l.get("user_id")) != Match.YES)
            return "el permiso ya no incluye a este sujeto";
        if (l.get("user_id") != null) {
            Map<String, Object> u = tx.one("SELECT status FROM app_user WHERE id = ? AND deleted_at IS NULL", l.get("user_id"));
            if (u == null || !"ENABLED".equals(u.get("status")))
                return "el usuario ya no está habilitado";
        }
        // Con LOCAL_DEVICE_KEY la sesión del lease debe seguir siendo válida.
        if (l.get("user_session") != null && "LOCAL_DEVICE_KEY".equals(l.get("auth_method"))) {
            String why = Access.sessionProblem(tx, (String) l.get("user_session"), n);
            if (why != null)
                return why;
        }
        if (d == null)
            return "el dongle ya no existe";
        if (num(d, "admin_disabled") == 1)
            return "el dongle fue deshabilitado";
        if (num(d, "protected") == 1 || ((String) d.get("flags")).contains("AMBIGUOUS"))
            return "el dongle quedó protegido o ambiguo";
        if ("TYPE".equals(g.get("target_kind")) && !g.get("type_id").equals(d.get("type_id")))
            return "el dongle cambió de tipo";
        return null;
    }

    // ---- LIBERACIÓN (voluntaria) y FIN operativo del administrador ---------------

    /**
     * Liberación voluntaria por el titular; no revalida el permiso. Un lease ya
     * terminado devuelve false; uno ajeno o inexistente, 404.
     */
    public boolean release(String agentId, UserContext user, String leaseId) {
        return db.write(tx -> {
            Instant n = now();
            Map<String, Object> l = tx.one("SELECT * FROM device_lease WHERE id = ?", leaseId);
            Map<String, Object> pc = tx.one("SELECT code FROM windows_agent WHERE id = ?", agentId);
            String pcCode = pc == null ? agentId : (String) pc.get("code");
            if (l == null || !holder(l, agentId, user)) {
                Service.audit(tx, n, "PC", pcCode, "LEASE_RELEASE", leaseId, "REJECTED",
                        "lease inexistente o de otro titular");
                throw new Service.ApiError(404, "not_holder", "lease inexistente o de otro titular");
            }
            if (!LIVE.contains(l.get("status")))
                return false; // ya estaba terminado
            end(tx, l, "RELEASED", "liberado por el titular", pcCode, n);
            return true;
        });
    }

    /** Fin operativo de un lease por el administrador (liberar o revocar); exige confirmar. */
    public void adminEnd(String leaseId, boolean revoke, boolean confirm, String reason, String admin) {
        if (!confirm)
            throw new Service.ApiError(400, "confirm",
                    "Marcar la casilla de confirmación: el dongle puede estar en uso.");
        db.write(tx -> {
            Map<String, Object> l = tx.one("SELECT * FROM device_lease WHERE id = ?", leaseId);
            if (l == null)
                throw notFound("lease inexistente");
            if (!LIVE.contains(l.get("status")))
                throw conflict("ended", "el lease ya terminó (" + l.get("status") + ")");
            // The optional reason is cut to 200 characters and appended to the stored
            // `ended_reason`.
            String why = (revoke ? "revocado" : "liberado") + " por el administrador"
                    + (reason != null && !reason.isBlank() ? ": " + Service.clip(reason, 200) : "");
            // The `ADMIN ` prefix tells `end` to audit the administrator by name rather than a PC.
            end(tx, l, revoke ? "REVOKED" : "RELEASED", why, "ADMIN " + admin, now());
            return null;
        });
    }

    /**
     * Cierra un lease vivo dentro de la transacción y lo audita; el UPDATE sólo
     * toca leases todavía vivos.
     */
    static void endLease(Db.Tx tx, Map<String, Object> l, String status, String reason, String by, Instant n)
            throws SQLException {
        end(tx, l, status, reason, by, n);
    }

    /**
     * The status guard in the UPDATE keeps the first ending of a lease: a lease that is no longer
     * live keeps its status and reason. `by` also picks the audit actor: `ADMIN ana` gives
     * ADMIN/ana, `SYSTEM` gives SYSTEM/gateway, and any other value is treated as a PC code.
     */
    private static void end(Db.Tx tx, Map<String, Object> l, String status, String reason, String by, Instant n) throws SQLException {
        tx.update("""
                        UPDATE device_lease SET status = ?, ended_at = ?, ended_reason = ?, ended_by = ?
                        WHERE id = ? AND status IN ('GRANTED', 'ACTIVE')""",
                status, ts(n), reason, by, l.get("id"));
        Map<String, Object> d = tx.one("SELECT code, vendor_id, product_id FROM usb_device WHERE id = ?", l.get("device_id"));
        Map<String, Object> pc = tx.one("SELECT code FROM windows_agent WHERE id = ?", l.get("agent_id"));
        String actorKind = by.startsWith("ADMIN ") ? "ADMIN" : by.equals("SYSTEM") ? "SYSTEM" : "PC";
        String actor = by.startsWith("ADMIN ") ? by.substring(6) : by.equals("SYSTEM") ? "gateway" : by;
        String event = switch (status) {
            case "RELEASED" -> "LEASE_RELEASE";
            case "EXPIRED" -> "LEASE_EXPIRE";
            default -> "LEASE_REVOKE";
        };
        // The audit names the device label when the device row still exists, otherwise its raw id,
        // and includes the lease's epoch.
        Service.audit(tx, n, actorKind, actor, event, d == null ? (String) l.get("device_id") : label(d), "OK",
                (pc == null ? "" : pc.get("code") + " · ") + reason
                        + " · época " + l.get("epoch"));
    }

    /** Revoca TODOS los leases vivos que cumplen la condición. */
    static int revokeLeases(Db.Tx tx, Instant n, String where, Object[] args, String reason, String by) throws SQLException {
        int k = 0;
        for (Map<String, Object> l : tx.query("SELECT * FROM device_lease WHERE status IN ('GRANTED', 'ACTIVE') AND " + where, args)) {
            end(tx, l, "REVOKED", reason, by.equals("SYSTEM") || by.startsWith("ADMIN ") ? by : "ADMIN " + by, n);
            k++;
        }
        return k;
    }

    /** Barrido: vence por tiempo los leases no renovados. */
    public int sweep() {
        return db.write(tx -> {
            Instant n = now();
            int k = 0;
            for (Map<String, Object> l : tx.query("SELECT * FROM device_lease WHERE status IN ('GRANTED', 'ACTIVE')")) {
                if (n.isBefore(at(l.get("expires_at"))))
                    continue;
                end(tx, l, "EXPIRED", "no se renovó a tiempo", "SYSTEM", n);
                k++;
            }
            return k;
        });
    }

    /**
     * Latido de la corrida actual (lo lee la recuperación del próximo arranque)
     * más el barrido por tiempo.
     */
    public int tick() {
        if (runId != null)
            db.write(tx -> tx.update("UPDATE gateway_run SET last_tick = ? WHERE id = ?",
                    ts(now()), runId));
        return sweep();
    }

    /**
     * `previousLastTick` is null when no earlier run was recorded.
     */
    public record Recovery(Instant previousLastTick, int kept, int extended, int expired) {
    }

    /**
     * Recuperación al arrancar, medida con el último latido registrado: vence los
     * leases que ya habían vencido antes de la detención, los que superaron la
     * gracia o su duración máxima, y da una ventana de renovación de RECOVERY a
     * los que vencerían antes de ella.
     */
    public Recovery recover(String version) {
        return db.write(tx -> {
            Instant n = now();
            Instant lastTick = null;
            for (Map<String, Object> r0 : tx.query("SELECT last_tick FROM gateway_run")) {
                Instant t0 = at(r0.get("last_tick"));
                if (lastTick == null || t0.isAfter(lastTick)) lastTick = t0;
            }
            // Registrar la corrida nueva; se conservan las últimas 20.
            runId = UUID.randomUUID().toString();
            tx.update("INSERT INTO gateway_run (id, version, started_at, last_tick) VALUES (?, ?, ?, ?)",
                    runId, version, ts(n), ts(n));
            tx.update("""
                    DELETE FROM gateway_run WHERE id NOT IN
                      (SELECT id FROM gateway_run ORDER BY started_at DESC LIMIT 20)""");

            // Each live lease falls into the first case that applies. If it expired before the
            // last heartbeat, it is expired. If the grace period since its expiry has passed, it
            // is expired. If `max_until` has passed, it is expired. If it would expire within
            // `RECOVERY`, it is extended. Otherwise it is kept. For example, last heartbeat 10:00,
            // expiry 10:02, restart 10:30: the lease gets a new expiry of 10:35.
            int kept = 0, extended = 0, expired = 0;
            for (Map<String, Object> l : tx.query("SELECT * FROM device_lease WHERE status IN ('GRANTED', 'ACTIVE')")) {
                Instant exp = at(l.get("expires_at"));
                Instant max = at(l.get("max_until"));
                if (lastTick != null && exp.isBefore(lastTick)) {
                    // Ya había vencido antes de que el Gateway se detuviera.
                    end(tx, l, "EXPIRED", "no se renovó a tiempo (antes de la detención del Gateway)", "SYSTEM", n);
                    expired++;
                } else if (!n.isBefore(exp.plus(GRACE))) {
                    end(tx, l, "EXPIRED", "el Gateway estuvo detenido más que la gracia de "
                            + GRACE.toHours() + " h", "SYSTEM", n);
                    expired++;
                } else if (max != null && !n.isBefore(max)) {
                    end(tx, l, "EXPIRED", "duración máxima alcanzada", "SYSTEM", n);
                    expired++;
                } else if (exp.isBefore(n.plus(RECOVERY))) {
                    Instant ne = n.plus(RECOVERY);
                    if (max != null && max.isBefore(ne)) ne = max;
                    tx.update("UPDATE device_lease SET expires_at = ? WHERE id = ?", ts(ne), l.get("id"));
                    extended++;
                } else {
                    kept++;
                }
            }
            // A restart is audited when it changed any lease, or when the previous run's last
            // heartbeat is more than 60 s old.
            if (extended + expired > 0 || lastTick != null && n.isAfter(lastTick.plus(TICK.multipliedBy(4))))
                Service.audit(tx, n, "SYSTEM", "gateway", "LEASE_RECOVER", "gateway", "OK",
                        "detenido desde " + str(ts(lastTick)) + " · leases conservados " + kept
                                + ", con ventana de renovación " + extended + ", vencidos " + expired);
            return new Recovery(lastTick, kept, extended, expired);
        });
    }

    // ---- VISTAS ------------------------------------------------------------------

    /** Vista de un lease con el dispositivo, el servidor, sus endpoints y el ticket. */
    Map<String, Object> leaseView(Db.Tx tx, Map<String, Object> l, Instant n) throws SQLException {
        Map<String, Object> d = tx.one(
                "SELECT d.*, t.code AS type_code, t.name AS type_name, t.color AS type_color " +
                        "FROM usb_device d LEFT JOIN dongle_type t ON t.id = d.type_id WHERE d.id = ?",
                l.get("device_id"));
        Map<String, Object> srv = tx.one("SELECT id, code, access_mode, info_json FROM usb_server WHERE id = ?", d.get("server_id"));
        Map<String, Object> g = tx.one("SELECT code, valid_to FROM access_grant WHERE id = ?", l.get("grant_id"));
        List<Object> eps = new ArrayList<>();
        for (Map<String, Object> e : tx.query("""
                SELECT host, port, kind FROM server_endpoint
                WHERE server_id = ? AND enabled = 1 AND (kind = 'LAN' OR (kind = 'PUBLIC' AND source = 'ADMIN'))
                ORDER BY CASE kind WHEN 'LAN' THEN 0 ELSE 1 END, host""", d.get("server_id")))
            eps.add(Json.map("host", e.get("host"), "port", e.get("port"), "kind", e.get("kind")));
        // The grace instant comes from `Access` and is passed both to the ticket and to the
        // `graceUntil` field.
        Instant grace = Access.graceUntil(tx, l);
        // El servidor declara soporte de ticket en su info_json.
        boolean ticketSupport = srv != null && srv.get("info_json") != null
                && ((String) srv.get("info_json")).contains("ticket-v1");
        String ticket = LIVE.contains(l.get("status")) ? access.ticket(tx, l, d, grace) : null;
        return Json.map(
                "leaseId", l.get("id"), "status", l.get("status"), "mode", l.get("mode"),
                "grant", g.get("code"),
                "device", Json.map("id", d.get("id"), "code", d.get("code"), "name", d.get("name"), "type", d.get("type_code"),
                        "typeName", d.get("type_name"), "color", d.get("type_color"),
                        "vid", d.get("vendor_id"), "pid", d.get("product_id"), "serial", d.get("serial"),
                        "physicalPath", d.get("physical_path"), "identityMode", d.get("identity_mode"),
                        "present", num(d, "present") == 1),
                "server", Json.map("id", srv == null ? null : srv.get("id"), "code", srv == null ? null : srv.get("code"),
                        "endpoints", eps,
                        "endpointPriority", srv == null ? "AUTO" : Service.endpointPriority(tx, (String) srv.get("id")),
                        "accessMode", srv == null || srv.get("access_mode") == null ? "LEGACY" : srv.get("access_mode"),
                        "ticketSupport", ticketSupport),
                "busid", d.get("current_busid"), "epoch", l.get("epoch"),
                "grantedAt", l.get("granted_at"), "expiresAt", l.get("expires_at"),
                "renewSeconds", RENEW_SECONDS, "graceUntil", ts(grace),
                "maxUntil", l.get("max_until"),
                "authMethod", l.get("auth_method"), "simulatedUser", "SIMULATED_USER".equals(l.get("auth_method")),
                "userSession", l.get("user_session"),
                "ticket", ticket, "enforcement", srv != null && "ENFORCE".equals(srv.get("access_mode"))
                        ? "ENFORCE: el servidor sólo acepta este dongle con el ticket y la clave de esta PC"
                        : "LEGACY: el servidor todavía no exige ticket (modo heredado)");
    }

    /** Texto para la persona que explica por qué un permiso no se puede usar ahora. */
    static String reasonText(String reason) {
        if (reason == null) return null;
        return switch (reason) {
            case "service_suspended" -> "El servicio está suspendido. Consulte a su proveedor.";
            case "service_expired" -> "El servicio venció. Consulte a su proveedor para renovarlo.";
            case "service_ended" -> "El servicio fue dado de baja.";
            case "outside_validity" -> "La autorización de este dongle no está vigente en este momento.";
            default -> "No autorizado.";
        };
    }

    /** Vista consolidada de una PC: el mejor permiso por destino y sus leases vivos. */
    public Map<String, Object> assignments(String agentId) {
        return db.read(tx -> {
            Instant n = now();
            String[] block = customerBlock(tx, agentId, n);
            boolean ofCustomer = customerPc(tx, agentId);
            Map<String, Map<String, Object>> best = new LinkedHashMap<>();
            for (Map<String, Object> g : tx.query("""
                    SELECT g.*, d.code AS device_code, d.name AS device_name, t.code AS type_code, t.name AS type_name
                    FROM access_grant g
                    LEFT JOIN usb_device d ON d.id = g.device_id
                    LEFT JOIN dongle_type t ON t.id = COALESCE(g.type_id, d.type_id)
                    WHERE g.status = 'ENABLED' AND (g.agent_id = ?
                      OR (g.subject_kind = 'USER_ONLY' AND (
                           NOT EXISTS (SELECT 1 FROM grant_pc_scope s WHERE s.grant_id = g.id)
                           OR EXISTS (SELECT 1 FROM grant_pc_scope s WHERE s.grant_id = g.id AND s.agent_id = ?)))
                      OR (g.subject_kind = 'CUSTOMER' AND
                           g.customer_id = (SELECT customer_id FROM customer_pc WHERE agent_id = ?)))
                    ORDER BY g.code""", agentId, agentId, agentId)) {
                // En una PC de cliente sólo cuentan los permisos del cliente.
                if (ofCustomer && !"CUSTOMER".equals(g.get("subject_kind"))) continue;
                // Grants are grouped by destination, for example `D:<device id>` for FIXED and
                // `T:<type id>` for a group.
                String key = "DEVICE".equals(g.get("target_kind")) ? "D:" + g.get("device_id") : "T:" + g.get("type_id");
                Map<String, Object> cur = best.get(key);
                if (cur == null || rank(g, n) < rank(cur, n))
                    best.put(key, g);
            }
            // Orden por el nombre del destino y, a igualdad, por código.
            List<Map<String, Object>> chosen = new ArrayList<>(best.values());
            // Sorted by device name, then device code, then type name, ignoring case, with the
            // grant code breaking ties.
            chosen.sort(Comparator
                    .comparing((Map<String, Object> g) -> String.valueOf(
                            g.get("device_name") != null ? g.get("device_name")
                                    : g.get("device_code") != null ? g.get("device_code") : g.get("type_name")).toLowerCase(Locale.ROOT))
                    .thenComparing(g -> (String) g.get("code")));
            List<Object> grants = new ArrayList<>();
            for (Map<String, Object> g : chosen) {
                // Los permisos de cliente se muestran como permisos de la PC.
                String policy = "CUSTOMER".equals(g.get("subject_kind")) ? "PC_ONLY" : (String) g.get("subject_kind");
                // A customer block takes precedence over the grant's own validity window in the
                // reason shown.
                boolean valid = block == null && inWindow(g, n);
                String reason = block != null ? block[0] : (valid ? null : "outside_validity");
                grants.add(Json.map("grant", g.get("code"), "policy", policy,
                        "mode", "DEVICE".equals(g.get("target_kind")) ? "FIXED" : "ANY_AVAILABLE",
                        "device", g.get("device_code"), "type", g.get("type_code"),
                        "reservation", g.get("reservation"), "keepConnected", num(g, "keep_connected") == 1,
                        "inValidity", valid, "requiresUser", !"PC_ONLY".equals(policy),
                        "deviceName", g.get("device_name"), "typeName", g.get("type_name"),
                        "busy", "DEVICE".equals(g.get("target_kind")) && busyElsewhere(tx, (String) g.get("device_id"), agentId),
                        "reason", reason, "reasonText", reasonText(reason)));
            }
            List<Object> leases = new ArrayList<>();
            for (Map<String, Object> l : tx.query("""
                    SELECT * FROM device_lease WHERE agent_id = ? AND status IN ('GRANTED', 'ACTIVE')
                    ORDER BY granted_at""", agentId))
                leases.add(leaseView(tx, l, n));
            Map<String, Object> pc = tx.one("SELECT agent_mode FROM windows_agent WHERE id = ?", agentId);
            return Json.map("agentMode", pc == null || pc.get("agent_mode") == null ? "LEGACY" : pc.get("agent_mode"),
                    "grants", grants, "leases", leases);
        });
    }

    /** Menor es mejor: vigente; de PC o de cliente; mantener conectado; reserva; prioridad. */
    private static long rank(Map<String, Object> g, Instant n) {
        long r = inWindow(g, n) ? 0 : 1_000_000;
        if (!"PC_ONLY".equals(g.get("subject_kind")) && !"CUSTOMER".equals(g.get("subject_kind"))) r += 100_000;
        if (num(g, "keep_connected") != 1) r += 10_000;
        r += switch ((String) g.get("reservation")) {
            case "EXCLUSIVE" -> 0;
            case "PREFERRED" -> 1000;
            default -> 2000;
        };
        return r + Math.min(num(g, "priority"), 999);
    }

    /** ¿Alguna OTRA PC conserva este dongle, o está en uso sin lease? */
    private static boolean busyElsewhere(Db.Tx tx, String deviceId, String agentId) throws SQLException {
        if (deviceId == null) return false;
        if (tx.count("""
                SELECT COUNT(*) FROM device_lease
                WHERE device_id = ? AND agent_id <> ? AND status IN ('GRANTED', 'ACTIVE')""",
                deviceId, agentId) > 0) return true;
        Map<String, Object> d = tx.one("SELECT session_lease, in_use FROM usb_device WHERE id = ?", deviceId);
        if (d == null) return false;
        if (d.get("session_lease") != null) {
            Map<String, Object> sl = tx.one("SELECT agent_id FROM device_lease WHERE id = ?", d.get("session_lease"));
            return sl == null || !agentId.equals(sl.get("agent_id"));
        }
        return num(d, "in_use") == 1 && tx.count(
                "SELECT COUNT(*) FROM device_lease WHERE device_id = ? AND status IN ('GRANTED', 'ACTIVE')", deviceId) == 0;
    }

    /** Dispositivos con un lease vivo. */
    static Set<String> liveDevices(Db.Tx tx) throws SQLException {
        Set<String> s = new HashSet<>();
        for (Map<String, Object> r : tx.query("SELECT device_id FROM device_lease WHERE status IN ('GRANTED', 'ACTIVE')"))
            s.add((String) r.get("device_id"));
        return s;
    }

    // ---- helpers de formato y de BD ---------------------------------------------

    /** Explicación para humanos de un estado de dispositivo. */
    static String explain(String st) {
        return switch (st) {
            case "AVAILABLE" -> "libre";
            case "AVAILABLE_PREFERRED_BY_OTHER" -> "libre (preferido por otro sujeto: se usa en último lugar)";
            case "LEASED" -> "ocupado (lease vigente de otro sujeto)";
            case "IN_USE" -> "en uso fuera del Gateway (importado por USB/IP sin lease, p. ej. modo heredado)";
            case "OFFLINE" -> "fuera de línea (ausente o servidor sin contacto)";
            case "DISABLED" -> "deshabilitado por el administrador";
            case "PROTECTED" -> "protegido del sistema del servidor";
            case "AMBIGUOUS" -> "identidad ambigua";
            case "UNCLASSIFIED" -> "sin clasificar";
            case "TYPE_DISABLED" -> "tipo deshabilitado";
            case "RESERVED" -> "reservado en exclusiva para otro sujeto";
            case "TYPE_NOT_INTERCHANGEABLE" -> "tipo no intercambiable (sólo FIXED)";
            case "SESSION_ACTIVE" -> "con una sesión USB/IP activa según el servidor (se libera al confirmar la desconexión)";
            default -> st;
        };
    }

    /** "6 ocupado (lease vigente de otro sujeto), 2 fuera de línea ...": conteo por estado. */
    private static String summarize(Map<String, Integer> why) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : why.entrySet())
            parts.add(e.getValue() + " " + explain(e.getKey()));
        parts.sort(null);
        return String.join(", ", parts);
    }

    static String label(Map<String, Object> d) {
        return Inventory.displayName(d);
    }

    /**
     * Shows `?` when the device's server is not in the loaded map.
     */
    private static String serverCode(Map<String, Map<String, Object>> servers, Map<String, Object> d) {
        Map<String, Object> s = servers.get(d.get("server_id"));
        return s == null ? "?" : (String) s.get("code");
    }

    /** Motivo y mensaje si la PC pertenece a un cliente suspendido, dado de baja o vencido; si no, null. */
    static String[] customerBlock(Db.Tx tx, String agentId, Instant n) throws SQLException {
        Map<String, Object> c = tx.one("""
                SELECT c.code, c.status, c.valid_to FROM customer_pc p
                JOIN customer c ON c.id = p.customer_id WHERE p.agent_id = ?""", agentId);
        if (c == null) return null;
        return switch ((String) c.get("status")) {
            case "SUSPENDED" -> new String[]{"service_suspended",
                    "el servicio del cliente " + c.get("code") + " está suspendido"};
            case "ENDED" -> new String[]{"service_ended",
                    "el servicio del cliente " + c.get("code") + " fue dado de baja"};
            default -> {
                Instant to = at(c.get("valid_to"));
                yield to != null && !n.isBefore(to) ? new String[]{"service_expired",
                        "el servicio del cliente " + c.get("code") + " venció el " + ts(to)} : null;
            }
        };
    }

    /**
     * Un permiso que no es de cliente, cuya PC pertenece a un cliente, no tiene
     * efecto (tampoco su reserva).
     */
    static boolean withoutEffect(Db.Tx tx, Map<String, Object> g) throws SQLException {
        return !"CUSTOMER".equals(g.get("subject_kind")) && g.get("agent_id") != null
                && customerPc(tx, (String) g.get("agent_id"));
    }

    /** ¿Esta PC pertenece a un cliente? */
    static boolean customerPc(Db.Tx tx, String agentId) throws SQLException {
        return agentId != null
                && tx.count("SELECT COUNT(*) FROM customer_pc WHERE agent_id = ?", agentId) > 0;
    }

    /**
     * En una PC de cliente, un lease sin usuario que no viene de un permiso de
     * cliente pasa al permiso de cliente vigente para ese dongle (FIXED primero,
     * luego por código), sin desconectarse.
     */
    static Map<String, Object> adoptCustomerGrant(Db.Tx tx, Map<String, Object> l, Instant n)
            throws SQLException {
        String agentId = (String) l.get("agent_id");
        if (l.get("user_id") != null || !customerPc(tx, agentId)) return l;
        Map<String, Object> cur = tx.one("SELECT * FROM access_grant WHERE id = ?", l.get("grant_id"));
        if (cur != null && "CUSTOMER".equals(cur.get("subject_kind"))) return l;
        Map<String, Object> d = tx.one("SELECT type_id FROM usb_device WHERE id = ?", l.get("device_id"));
        Map<String, Object> g = tx.one("""
                SELECT g.* FROM access_grant g JOIN customer_pc p ON p.customer_id = g.customer_id
                WHERE p.agent_id = ? AND g.subject_kind = 'CUSTOMER' AND g.status = 'ENABLED'
                  AND ((g.target_kind = 'DEVICE' AND g.device_id = ?)
                    OR (g.target_kind = 'TYPE' AND g.type_id = ?))
                ORDER BY CASE g.target_kind WHEN 'DEVICE' THEN 0 ELSE 1 END, g.code LIMIT 1""",
                agentId, l.get("device_id"), d == null ? null : d.get("type_id"));
        if (g == null || !inWindow(g, n)) return l;
        tx.update("UPDATE device_lease SET grant_id = ? WHERE id = ?", g.get("id"), l.get("id"));
        Map<String, Object> dev = tx.one("SELECT * FROM usb_device WHERE id = ?", l.get("device_id"));
        Service.audit(tx, n, "SYSTEM", "gateway", "LEASE_ADOPT",
                dev == null ? (String) l.get("device_id") : label(dev), "OK",
                machineCode(tx, agentId) + " · la conexión pasa de "
                        + (cur == null ? "un permiso eliminado" : cur.get("code"))
                        + " a la autorización del cliente " + g.get("code") + " sin desconectarse");
        return tx.one("SELECT * FROM device_lease WHERE id = ?", l.get("id"));
    }

    /** Vencimiento del servicio del cliente de la PC (null si no hay). */
    static Instant customerValidTo(Db.Tx tx, String agentId) throws SQLException {
        Map<String, Object> c = tx.one("""
                SELECT c.valid_to FROM customer_pc p JOIN customer c ON c.id = p.customer_id
                WHERE p.agent_id = ?""", agentId);
        return c == null ? null : at(c.get("valid_to"));
    }

    /**
     * Audit text. `CUSTOMER` names nobody. `USER_ONLY` adds the PC only when one is given, which
     * lease audits do and grant creation does not.
     */
    static String subjectLabel(String kind, String usr, String pc) {
        return switch (kind) {
            case "PC_ONLY" -> "PC_ONLY " + pc;
            case "CUSTOMER" -> "CUSTOMER";
            case "USER_ONLY" -> "USER_ONLY " + usr + (pc == null ? "" : " desde " + pc);
            default -> "USER_AND_PC " + usr + " en " + pc;
        };
    }

    /**
     * Rows keyed by their `id` column, used for the per-evaluation server and type lookups.
     */
    private static Map<String, Map<String, Object>> rowsById(Db.Tx tx, String sql) throws SQLException {
        Map<String, Map<String, Object>> m = new HashMap<>();
        for (Map<String, Object> r : tx.query(sql))
            m.put((String) r.get("id"), r);
        return m;
    }

    /**
     * Also serves as a check: an unknown PC gives 404 on field `pc`, and a revoked PC gives a
     * validation error.
     */
    private static String machineCode(Db.Tx tx, String agentId) throws SQLException {
        Map<String, Object> a = tx.one("SELECT code, status FROM windows_agent WHERE id = ?", agentId);
        if (a == null)
            throw notFound("PC inexistente").withField("pc");
        if ("REVOKED".equals(a.get("status")))
            throw Service.invalid("pc", a.get("code") + " está revocada");
        return (String) a.get("code");
    }

    /**
     * Soft-deleted users give 404 on field `user`.
     */
    private static String userCode(Db.Tx tx, String userId) throws SQLException {
        Map<String, Object> u = tx.one("SELECT code FROM app_user WHERE id = ? AND deleted_at IS NULL", userId);
        if (u == null)
            throw notFound("usuario inexistente").withField("user");
        return (String) u.get("code");
    }

    /**
     * Reads 0/1 flags and numbers. A null map or a NULL value gives 0, so an unset flag counts as
     * off.
     */
    static long num(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? 0 : ((Number) v).longValue();
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Shows null as a dash in messages and audit text.
     */
    private static String str(Object o) {
        return o == null ? "—" : o.toString();
    }

    /**
     * Trims non-blank input, so " pc1 " is stored as "pc1".
     */
    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * Counts the non-null arguments; `evaluate` requires exactly one target field.
     */
    private static int count(Object... xs) {
        int k = 0;
        for (Object x : xs)
            if (x != null)
                k++;
        return k;
    }

    /**
     * 400 with the generic `bad_request` code.
     */
    static Service.ApiError bad(String m) {
        return new Service.ApiError(400, "bad_request", m);
    }

    static Service.ApiError notFound(String m) {
        return new Service.ApiError(404, "not_found", m);
    }

    /**
     * 409 with a caller-chosen code that clients can act on, such as `reserved` or `in_use`.
     */
    static Service.ApiError conflict(String code, String m) {
        return new Service.ApiError(409, code, m);
    }
}
