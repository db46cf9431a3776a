/*
 * Manages customers, the computers linked to them, and the dongles or dongle groups assigned to
 * them as customer grants in access_grant. It also runs the service lifecycle (renew, suspend,
 * reactivate, end) and the dongle catalog that assignments draw from. Most changes run in one
 * db.write transaction: resolve the customer by id or CLI code, usually reject ENDED customers,
 * validate, cut affected live leases through Engine.revokeLeases, then change rows and write a
 * Service.audit entry in the same transaction. Private helpers such as attachPc, addDeviceTx and
 * nameDongleTx take the caller's transaction, so their checks and writes belong to the calling
 * request. The read views (dongles, assignable, list, view) run in db.read and return Json maps,
 * and assignable post-filters what dongles returns.
 */
package com.lanlelio.gateway;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Gestión de clientes: sus computadoras, los dongles (o grupos) que tienen
 * asignados, la exclusividad de cada asignación y el ciclo de vida del
 * servicio. Por debajo cada asignación es una autorización del motor; todo
 * cambio queda en el registro de auditoría.
 */
public final class Customers {

    /** Si el dongle queda reservado a un solo cliente o se comparte. */
    public enum Sharing { EXCLUSIVE, SHARED }

    /**
     * Collaborator used for grant creation and the static lease, status and formatting helpers;
     * svc and db below are taken from it rather than passed separately.
     */
    final Engine engine;
    final Service svc;
    final Db db;
    /** Conexiones de un cliente: por sus computadoras o por sus autorizaciones. */
    static final String CUSTOMER_LEASES = "(agent_id IN (SELECT agent_id FROM customer_pc WHERE customer_id = ?)"
            + " OR grant_id IN (SELECT id FROM access_grant WHERE customer_id = ?))";

    /**
     * svc and db are copied from the engine, so this class always uses the engine's own service
     * and database objects.
     */
    public Customers(Engine engine) {
        this.engine = engine;
        this.svc = engine.svc;
        this.db = engine.db;
    }

    /** Fecha elegida por el operador (día completo incluido) en su zona. */
    public static Instant endOfDay(LocalDate day, ZoneId zone) {
        // For day D the result is the instant D+1 starts in the zone. state() reads a customer as
        // EXPIRED only once now is not before valid_to, so the whole of D, up to its last second,
        // still counts as valid. atStartOfDay picks the first valid time of the day, so a midnight
        // skipped by a clock change still yields an instant.
        return day.plusDays(1).atStartOfDay(zone).toInstant();
    }

    // ── Clientes ────────────────────────────────────────────────────────────

    /** Alta del cliente con una, varias o ninguna computadora ya instalada. */
    public String create(String name, Instant validTo, List<String> pcIds, String notes,
                         String admin) {
        // The name is normalized and checked before the transaction opens, so a blank, overlong or
        // control-character name fails without touching the database.
        String nm = name(name);
        return db.write(tx -> {
            // One timestamp read inside the transaction feeds the future-date check, created_at,
            // status_at and the audit entry, so they all agree.
            Instant n = svc.now();
            // A null validTo means no expiry and is accepted; any instant equal to or before now
            // is rejected, so a customer can never be created already expired.
            if (validTo != null && !validTo.isAfter(n)) {
                throw Service.invalid("validto",
                        "Vencimiento: debe ser una fecha futura");
            }
            // The returned identifier is this random UUID, not the human-facing CLI-#### code.
            String id = UUID.randomUUID().toString();
            // The code is derived from existing customer rows inside this same transaction; see
            // nextCode for the numbering.
            String code = nextCode(tx);
            // The INSERT relies on a uniqueness constraint on the name; the catch below turns its
            // error into a field error.
            try {
                tx.update("INSERT INTO customer (id, code, name, status, valid_to, notes,"
                        + " created_at, created_by, status_at, status_by)"
                        + " VALUES (?, ?, ?, 'ACTIVE', ?, ?, ?, ?, ?, ?)",
                        id, code, nm, Engine.ts(validTo), Service.clip(notes, 500),
                        Engine.ts(n), admin, Engine.ts(n), admin);
            } catch (java.sql.SQLException e) {
                // Only a SQL error whose message contains UNIQUE becomes the friendly
                // duplicate-name error on field name; String.valueOf guards a null message.
                if (String.valueOf(e.getMessage()).contains("UNIQUE")) {
                    throw Service.invalid("name",
                            "Ya existe un cliente llamado «" + nm + "»");
                }
                // Any other SQL error propagates and fails the whole write, so no customer row is
                // kept.
                throw e;
            }
            // The creation is audited before any PC is attached, so each attachPc entry appears
            // after it in the same transaction.
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_CREATE", code, "OK",
                    nm + " · vencimiento " + (validTo == null ? "sin vencimiento" : Engine.ts(validTo)));
            // The LinkedHashSet drops repeated ids while keeping their order, so a PC listed twice
            // is attached once; a null list attaches nothing. If any attachPc throws, the whole
            // creation, customer row included, is abandoned.
            for (String pc : new LinkedHashSet<>(pcIds == null ? List.<String>of() : pcIds)) {
                attachPc(tx, id, code, pc, admin, n);
            }
            // Callers get the UUID; the CLI code is only visible through later reads.
            return id;
        });
    }

    /** Cambia el nombre y las notas del cliente (el código CLI-#### no cambia). */
    public void rename(String id, String name, String notes, String admin) {
        // Same normalization and limits as create, applied before the transaction.
        String nm = name(name);
        db.write(tx -> {
            // customer() accepts either the UUID or the CLI code, so the UPDATE below uses
            // c.get("id") instead of the raw argument.
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            // Renaming onto another customer's name hits the same uniqueness constraint as create
            // and gets the same message.
            try {
                tx.update("UPDATE customer SET name = ?, notes = ? WHERE id = ?",
                        nm, Service.clip(notes, 500), c.get("id"));
            } catch (java.sql.SQLException e) {
                if (String.valueOf(e.getMessage()).contains("UNIQUE")) {
                    throw Service.invalid("name", "Ya existe un cliente llamado «" + nm + "»");
                }
                throw e;
            }
            // The audit detail keeps the old and the new name ("old → new"), because the UPDATE
            // has already overwritten the old one in the row.
            Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_UPDATE",
                    (String) c.get("code"), "OK",
                    c.get("name") + " → " + nm);
            return null;
        });
    }

    // ── Computadoras del cliente ────────────────────────────────────────────

    /** Asigna una computadora ya instalada al cliente. */
    public void addPc(String id, String agentId, String admin) {
        // Resolving the customer first makes addPc accept a CLI code; attachPc always receives the
        // internal id.
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            attachPc(tx, (String) c.get("id"), (String) c.get("code"), agentId, admin, svc.now());
            return null;
        });
    }

    /** Quita una computadora del cliente: cierra las conexiones vivas de esa PC
     * con las autorizaciones del cliente y desaparece su nombre personalizado. */
    public int removePc(String id, String agentId, boolean confirm, String admin) {
        // There is no notEnded check, so a PC can still be detached from an ENDED customer.
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            // Fails with notFound when the PC is linked to nobody or to a different customer; the
            // link row is never touched in that case.
            Map<String, Object> link = tx.one("SELECT agent_id FROM customer_pc"
                    + " WHERE agent_id = ? AND customer_id = ?", agentId, c.get("id"));
            if (link == null) {
                throw Engine.notFound("esa computadora no pertenece a " + c.get("code"));
            }
            Instant n = svc.now();
            // Matches only leases this PC holds through this customer's own grants; leases the
            // same PC holds under other grants survive the removal.
            String where = "agent_id = ? AND grant_id IN"
                    + " (SELECT id FROM access_grant WHERE customer_id = ?)";
            // Si el servicio del cliente no está vigente, quitarle la PC devuelve
            // efecto a los permisos avanzados anteriores de esa PC: se listan y se
            // pide confirmación antes de cambiar nada.
            requireConfirm(tx, where, new Object[]{agentId, c.get("id")}, confirm);
            // The list of older grants is built only when confirm is false and
            // Engine.customerBlock returns something for this PC at time n; with confirm true the
            // method goes straight to revoking and deleting.
            if (!confirm && Engine.customerBlock(tx, agentId, n) != null) {
                List<String> old = new ArrayList<>();
                // Collects ENABLED non-customer grants that name this PC directly or through
                // grant_pc_scope. Each is shown by device name, else device code, else grant code.
                for (Map<String, Object> g : tx.query("SELECT g.code, d.name, d.code AS dcode"
                                + " FROM access_grant g LEFT JOIN usb_device d ON d.id = g.device_id"
                                + " WHERE g.status = 'ENABLED' AND g.subject_kind <> 'CUSTOMER'"
                                + " AND (g.agent_id = ?"
                                + " OR g.id IN (SELECT grant_id FROM grant_pc_scope WHERE agent_id = ?))"
                                + " ORDER BY g.code",
                        agentId, agentId)) {
                    old.add(g.get("name") != null ? (String) g.get("name")
                            : g.get("dcode") != null ? (String) g.get("dcode")
                            : (String) g.get("code"));
                }
                if (!old.isEmpty()) {
                    // The LinkedHashSet drops repeated labels while keeping the ORDER BY g.code
                    // order; two grants on the same named dongle are listed once.
                    throw Engine.conflict("revives",
                            "El servicio de " + c.get("name") + " no está vigente, pero esta"
                            + " computadora tiene permisos anteriores (Avanzado) para: "
                            + String.join(", ", new java.util.LinkedHashSet<String>(old)) + "."
                            + " Si la quitás del cliente, esos permisos vuelven a tener efecto"
                            + " y la computadora podrá usar esos dongles. Si no es lo que querés,"
                            + " deshabilitalos primero en Avanzado › Permisos.");
                }
            }
            // Leases are cut before the link row goes, and both happen inside this transaction.
            // The label lives on the customer_pc row, so the DELETE below is what drops the PC's
            // custom name.
            int revoked = Engine.revokeLeases(tx, n, where, new Object[]{agentId, c.get("id")},
                    "la PC se quitó del cliente " + c.get("code"), admin);
            tx.update("DELETE FROM customer_pc WHERE agent_id = ?", agentId);
            // pcCode reads windows_agent, not customer_pc, so it still resolves after the link has
            // been deleted.
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_PC_REMOVE",
                    (String) c.get("code"), "OK",
                    pcCode(tx, agentId)
                            + (revoked > 0 ? " · " + revoked + " conexión(es) cortada(s)" : ""));
            // The number of leases cut is returned to the caller and is also the count written to
            // the audit detail.
            return revoked;
        });
    }

    /** Pone o quita el nombre personalizado de esa PC dentro del cliente. No
     * afecta autorizaciones. */
    public void setPcLabel(String id, String agentId, String label, String admin) {
        // Whitespace runs collapse to one space after stripping: "  Caja   2 " becomes "Caja 2". A
        // null label becomes empty, which means clear the label.
        String lb = label == null ? "" : label.strip().replaceAll("\\s+", " ");
        // The 60-character limit applies to the normalized text, so collapsed spaces don't count
        // against it.
        if (lb.length() > 60) {
            throw Service.invalid("pclabel", "Nombre: máximo 60 caracteres");
        }
        // Tabs and other control characters are rejected even though plain spaces are allowed.
        if (lb.chars().anyMatch(Character::isISOControl)) {
            throw Service.invalid("pclabel", "Nombre: caracteres no válidos");
        }
        // There is no notEnded check; labels can still be edited on an ENDED customer's PCs.
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            // An empty label is stored as NULL, so pcName falls back to hostname and code. The
            // update count doubles as the ownership check: 0 rows means the PC is not linked to
            // this customer.
            if (tx.update("UPDATE customer_pc SET label = ? WHERE agent_id = ? AND customer_id = ?",
                    lb.isEmpty() ? null : lb, agentId, c.get("id")) == 0) {
                throw Engine.notFound("esa computadora no pertenece a " + c.get("code"));
            }
            Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_PC_LABEL",
                    (String) c.get("code"), "OK",
                    pcCode(tx, agentId) + " → " + (lb.isEmpty() ? "(nombre del equipo)" : lb));
            return null;
        });
    }

    /** El cliente (no dado de baja) al que hoy pertenece una computadora, o null. */
    public Map<String, Object> pcOwner(String agentId) {
        // An ENDED customer's link row can survive (end() leaves customer_pc alone), and the
        // status filter makes such a PC report no owner, returning null.
        return db.read(tx -> tx.one("SELECT c.id, c.code, c.name FROM customer_pc p"
                + " JOIN customer c ON c.id = p.customer_id"
                + " WHERE p.agent_id = ? AND c.status <> 'ENDED'", agentId));
    }

    /** Mueve una computadora de otro cliente a este: las conexiones vivas de la
     * PC se cortan. */
    public int movePc(String id, String agentId, boolean confirm, String admin) {
        // Confirmation is required before any database access. removePc, by contrast, only needs
        // it when live leases exist.
        if (!confirm) {
            throw new Service.ApiError(400, "confirm",
                    "Mover una computadora de otro cliente exige confirmación");
        }
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            // Unlike pcOwner, this lookup has no status filter, so a PC still linked to an ENDED
            // customer can be moved too.
            Map<String, Object> from = tx.one("SELECT c.id, c.code, c.name FROM customer_pc p"
                    + " JOIN customer c ON c.id = p.customer_id WHERE p.agent_id = ?", agentId);
            if (from == null) {
                throw Engine.notFound("esa computadora no pertenece a ningún cliente:"
                        + " asociarla directamente");
            }
            // Moving a PC onto its current owner is a no-op that returns 0 and writes no audit
            // entry.
            if (c.get("id").equals(from.get("id"))) return 0;
            Instant n = svc.now();
            // Every live lease of the PC is cut, whichever grant it came from. removePc, by
            // contrast, cuts only the leases from that customer's grants.
            int revoked = Engine.revokeLeases(tx, n, "agent_id = ?", new Object[]{agentId},
                    "la PC pasó de " + from.get("code") + " a " + c.get("code"), admin);
            // The link row is updated in place, so its label column carries over to the new owner;
            // only the owner and the added stamps change.
            tx.update("UPDATE customer_pc SET customer_id = ?, added_at = ?, added_by = ?"
                    + " WHERE agent_id = ?", c.get("id"), Engine.ts(n), admin, agentId);
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_PC_TRANSFER",
                    (String) c.get("code"), "OK",
                    pcCode(tx, agentId) + " de " + from.get("code") + " · " + from.get("name")
                            + " a " + c.get("code") + " · " + c.get("name")
                            + (revoked > 0 ? " · " + revoked + " conexión(es) cortada(s)" : ""));
            // Returns the number of leases cut; 0 is also returned for the no-op case above.
            return revoked;
        });
    }

    /**
     * Genera un código de instalación atado a este cliente, con un nombre
     * opcional para la PC que lo use.
     */
    public Service.NewCode newPcCode(String id, String label, String admin) {
        // The label is only stripped here, without the whitespace collapsing or control-character
        // check that setPcLabel applies. A null label stays null.
        String lb = label == null ? null : label.strip();
        if (lb != null && lb.length() > 60) {
            throw Service.invalid("pclabel", "Nombre: máximo 60 caracteres");
        }
        // Three separate steps follow: a read transaction for the customer, code creation through
        // svc, then a write transaction for the link row. They do not share one transaction.
        Map<String, Object> c = db.read(tx -> customer(tx, id));
        notEnded(c);
        // The code's description carries the customer code and, when given, the label, e.g.
        // "cliente CLI-0007 · Caja 2".
        Service.NewCode code = svc.createEnrollmentCode(Service.Kind.PC,
                "cliente " + c.get("code") + (lb == null || lb.isEmpty() ? "" : " · " + lb),
                null, admin);
        db.write(tx -> {
            // A blank label is stored as NULL. confirmNewPc and view() later join on this row to
            // tie the enrolled agent back to this customer and to copy the label onto the PC.
            tx.update("INSERT INTO customer_enroll_code (code_id, customer_id, label)"
                    + " VALUES (?, ?, ?)", code.id(), c.get("id"), lb == null || lb.isEmpty() ? null : lb);
            return null;
        });
        return code;
    }

    /** Confirma una máquina instalada con un código de este cliente y la asocia
     * a él. Solo esas se pueden confirmar desde acá. */
    public void confirmNewPc(String id, String agentId, String typedFingerprint, String admin) {
        // Matches the enrollment code this agent used and this customer's link to it. id is
        // compared straight to customer_id, so here it must be the internal UUID, not the CLI
        // code.
        Map<String, Object> link = db.read(tx -> tx.one(
                "SELECT cec.label FROM enrollment_code ec"
                        + " JOIN customer_enroll_code cec ON cec.code_id = ec.id"
                        + " WHERE ec.used_by = ? AND cec.customer_id = ?", agentId, id));
        if (link == null) {
            throw Engine.notFound("esa computadora no se instaló con un código de este cliente");
        }
        try {
            // Approval through svc comes first; an ApiError from it is retagged with field fp so
            // the form can point at the typed fingerprint.
            svc.approve(Service.Kind.PC, agentId, typedFingerprint, admin);
        } catch (Service.ApiError e) {
            throw e.withField("fp");
        }
        // Attaching happens in a later write transaction, after svc.approve has already run;
        // notEnded is checked only at this point.
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            // The raw id is passed as customerId; this is consistent because the lookup above
            // already required it to be the internal UUID.
            attachPc(tx, id, (String) c.get("code"), agentId, admin, svc.now());
            // The label chosen when the code was generated is copied onto the new link row;
            // attachPc itself always inserts without a label.
            if (link.get("label") != null) {
                tx.update("UPDATE customer_pc SET label = ? WHERE agent_id = ?", link.get("label"), agentId);
            }
            return null;
        });
        // la PC del cliente queda en modo gestionada
        svc.setAgentMode(agentId, "MANAGED", admin);
    }

    /** Pasa a modo gestionada una computadora que ya pertenece al cliente. */
    public void setManaged(String id, String agentId, String admin) {
        // The ownership check uses the internal id only and does not look at customer status. The
        // mode change then goes through svc, outside any transaction here.
        if (db.read(tx -> tx.one(
                "SELECT agent_id FROM customer_pc WHERE agent_id = ? AND customer_id = ?",
                agentId, id)) == null) {
            throw Engine.notFound("esa computadora no pertenece al cliente");
        }
        svc.setAgentMode(agentId, "MANAGED", admin);
    }

    /** Ata una máquina al cliente. Si venía de un cliente dado de baja, sus
     * conexiones se cortan; si pertenece a otro cliente vigente, se rechaza. */
    private void attachPc(Db.Tx tx, String customerId, String customerCode, String agentId,
                          String admin, Instant n) throws java.sql.SQLException {
        // Shared by create, addPc and confirmNewPc, always inside the caller's transaction, so a
        // rejection here aborts the whole request.
        Map<String, Object> pc = tx.one(
                "SELECT id, code, status FROM windows_agent WHERE id = ?", agentId);
        if (pc == null) {
            throw Service.invalid("pc", "Computadora inexistente");
        }
        // Only ACTIVE or PENDING agents can be attached; any other status is reported with the
        // status value in the message.
        if (!"ACTIVE".equals(pc.get("status")) && !"PENDING".equals(pc.get("status"))) {
            throw Service.invalid("pc", pc.get("code") + " no se puede asignar ("
                    + pc.get("status") + ")");
        }
        // The current link is looked up regardless of the owner's status, because a link to an
        // ENDED customer is replaced rather than rejected.
        Map<String, Object> cur = tx.one("SELECT p.customer_id, c.code, c.name, c.status"
                + " FROM customer_pc p JOIN customer c ON c.id = p.customer_id"
                + " WHERE p.agent_id = ?", agentId);
        if (cur != null && customerId.equals(cur.get("customer_id"))) {
            // Re-attaching a PC to its current owner returns before any lease is cut or any audit
            // entry is written.
            return; // ya es suya: no-op idempotente
        }
        // A PC owned by any non-ENDED customer, suspended ones included, cannot be taken; it must
        // first be removed or moved.
        if (cur != null && !"ENDED".equals(cur.get("status"))) {
            throw Engine.conflict("pc_taken", pc.get("code") + " pertenece al cliente "
                    + cur.get("code") + " · " + cur.get("name")
                    + ": quitarla de ese cliente primero");
        }
        // Reached only when the PC is unlinked or linked to an ENDED customer. Its leases are cut,
        // and the old row is deleted and reinserted, so any old label is lost.
        Engine.revokeLeases(tx, n, "agent_id = ?", new Object[]{agentId},
                "la PC cambió de cliente", admin);
        tx.update("DELETE FROM customer_pc WHERE agent_id = ?", agentId);
        tx.update("INSERT INTO customer_pc (agent_id, customer_id, added_at, added_by)"
                + " VALUES (?, ?, ?, ?)", agentId, customerId, Engine.ts(n), admin);
        // The audit detail mentions the previous ENDED owner's code when the PC came from one.
        Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_PC_ADD", customerCode, "OK",
                pc.get("code") + (cur == null ? "" : " (antes en " + cur.get("code") + ", dado de baja)"));
    }

    // ── Dongles del cliente ─────────────────────────────────────────────────

    /** Asigna un dongle concreto. */
    public String addDevice(String id, String deviceId, Sharing sharing,
                            boolean autoConnect, String admin) {
        // Single-device assignment; the checks and the grant creation live in addDeviceTx, which
        // addDevices reuses.
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            return addDeviceTx(tx, c, deviceId, sharing, autoConnect, admin);
        });
    }

    /** Una fila de la asignación múltiple: el dongle, su exclusividad, si se
     * mantiene conectado, y el nombre a ponerle si todavía no lo tiene. */
    public record Assign(String deviceId, Sharing sharing, boolean autoConnect, String name) {}

    /**
     * Asigna varios dongles en una sola transacción: un fallo revierte todo y
     * el mensaje nombra el dongle puntual ("Alpha: …").
     */
    public List<String> addDevices(String id, List<Assign> list, String admin) {
        // An empty or null list is rejected before any transaction is opened.
        if (list == null || list.isEmpty()) {
            throw Service.invalid("devices", "Marcá al menos un dongle");
        }
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            List<String> out = new ArrayList<>();
            // All rows share one transaction: the first ApiError ends the loop and undoes both the
            // names and the grants written for earlier rows.
            for (Assign a : list) {
                try {
                    // Naming runs first because addDeviceTx refuses a device whose type_id is
                    // still null, and nameDongleTx classifies it into a group.
                    if (a.name() != null && !a.name().isBlank()) {
                        nameDongleTx(tx, a.deviceId(), a.name(), admin);
                    }
                    out.add(addDeviceTx(tx, c, a.deviceId(), a.sharing(), a.autoConnect(), admin));
                } catch (Service.ApiError e) {
                    // Reads the device again to prefix the message with its name. A missing device
                    // is called just "dongle".
                    Map<String, Object> d = tx.one(
                            "SELECT code, name FROM usb_device WHERE id = ?", a.deviceId());
                    String what = d == null ? "dongle" : dname(d);
                    // The prefix is added unless the message already starts with that name:
                    // "Dongle inexistente" for Alpha becomes "Alpha: Dongle inexistente". The
                    // field becomes "dev-" plus the device id, so the form can mark that row.
                    throw new Service.ApiError(e.http, e.code,
                            e.getMessage().startsWith(what) ? e.getMessage() : what + ": " + e.getMessage())
                            .withField("dev-" + a.deviceId());
                }
            }
            return out;
        });
    }

    /**
     * Checks run in this order: the device exists, it has no non-DELETED grant for this customer
     * yet, it is not protected, it is in the catalog, it is not HIDDEN, it has a type, and it has
     * no reservation conflict. Only then is the grant created.
     */
    private String addDeviceTx(Db.Tx tx, Map<String, Object> c, String deviceId,
                               Sharing sharing, boolean autoConnect, String admin)
            throws java.sql.SQLException {
        String id = (String) c.get("id");
        Map<String, Object> d = tx.one(
                "SELECT id, code, name, type_id FROM usb_device WHERE id = ?", deviceId);
        if (d == null) {
            throw Service.invalid("device", "Dongle inexistente");
        }
        // The duplicate check counts DISABLED grants too, since anything not DELETED blocks a
        // second grant of the same device to the same customer.
        if (tx.one("SELECT id FROM access_grant WHERE customer_id = ?"
                + " AND device_id = ? AND status <> 'DELETED'", id, deviceId) != null) {
            throw Engine.conflict("duplicate",
                    dname(d) + " ya está autorizado a " + c.get("code"));
        }
        if (tx.count("SELECT protected FROM usb_device WHERE id = ?", deviceId) == 1L) {
            throw Engine.conflict("protected",
                    dname(d) + " es un dispositivo del propio servidor (por ejemplo, su pendrive"
                            + " de arranque): nunca se asigna");
        }
        // solo se asignan dongles del catálogo que no estén ocultos
        Map<String, Object> k = tx.one(
                "SELECT state FROM dongle_catalog WHERE device_id = ?", deviceId);
        // A device missing from dongle_catalog cannot be assigned; the message points the operator
        // to enabling it first.
        if (k == null) {
            throw Service.invalid("device", dname(d) + " no está en el catálogo de dongles:"
                    + " habilitalo en Dongles › Agregar un dongle");
        }
        // HIDDEN blocks new assignments only. Grants made before hiding are left as they are.
        if ("HIDDEN".equals(k.get("state"))) {
            throw Engine.conflict("hidden", dname(d)
                    + " está oculto del catálogo: volvé a ofrecerlo en Dongles para asignarlo");
        }
        // A device without a type is refused; addDevices and nameDongleTx fill type_id when a name
        // is given.
        if (d.get("type_id") == null) {
            throw Service.invalid("name",
                    "Ponerle un nombre al dongle antes de asignarlo");
        }
        // exceptGrant is null because the grant doesn't exist yet, so every effective ENABLED
        // grant on the device is considered.
        explainReservationConflicts(tx, d, null, sharing);
        // EXCLUSIVE maps to reservation "EXCLUSIVE", and SHARED maps to "NONE". The subject kind
        // is CUSTOMER and the target is this single device.
        String gid = engine.createGrantTx(tx, new Engine.GrantSpec("CUSTOMER", null, null, "DEVICE",
                deviceId, null, sharing == Sharing.EXCLUSIVE ? "EXCLUSIVE" : "NONE",
                autoConnect, 100, null, null, List.of(), "cliente " + c.get("code")), id, admin);
        // grantCode reads the new grant back so the audit names it by its code, not by the
        // returned id.
        Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_DEVICE_ADD",
                (String) c.get("code"), "OK", dname(d) + " · " + sharingText(sharing)
                        + " · conexión " + (autoConnect ? "automática" : "a pedido")
                        + " · " + grantCode(tx, gid));
        return gid;
    }

    /** Asigna "cualquiera libre del grupo". */
    public String addGroup(String id, String typeId, boolean autoConnect, String admin) {
        // Group assignment grants "any free device of the type" and has no device-level checks
        // such as catalog or protection.
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            Map<String, Object> t = tx.one(
                    "SELECT code, name FROM dongle_type WHERE id = ?", typeId);
            if (t == null) {
                throw Service.invalid("type", "Grupo inexistente");
            }
            // Only one non-DELETED grant per customer and type is allowed, mirroring the
            // per-device duplicate rule.
            if (tx.one("SELECT id FROM access_grant WHERE customer_id = ?"
                    + " AND type_id = ? AND status <> 'DELETED'", c.get("id"), typeId) != null) {
                throw Engine.conflict("duplicate", "el grupo " + t.get("code")
                        + " ya está autorizado a " + c.get("code"));
            }
            // Group grants are always created with reservation NONE; setSharing refuses to change
            // them because they target no single device.
            String gid = engine.createGrantTx(tx, new Engine.GrantSpec("CUSTOMER", null, null, "TYPE",
                    null, typeId, "NONE", autoConnect, 100, null, null, List.of(),
                    "cliente " + c.get("code")), (String) c.get("id"), admin);
            Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_GROUP_ADD",
                    (String) c.get("code"), "OK", "cualquiera libre de " + t.get("code")
                            + " · " + t.get("name") + " · conexión "
                            + (autoConnect ? "automática" : "a pedido") + " · " + grantCode(tx, gid));
            return gid;
        });
    }

    /** Cambia la exclusividad de una asignación de dongle concreto. */
    public void setSharing(String id, String grantId, Sharing sharing, String admin) {
        // Sharing is changed in place on the existing grant, so the grant keeps its id and code.
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            Map<String, Object> g = ownGrant(tx, (String) c.get("id"), grantId);
            // Only DEVICE grants carry an exclusivity choice; a TYPE (group) grant is rejected
            // with a field error on sharing.
            if (!"DEVICE".equals(g.get("target_kind"))) {
                throw Service.invalid("sharing", "La exclusividad sólo existe para"
                        + " un dongle concreto (no para un grupo)");
            }
            Map<String, Object> d = tx.one(
                    "SELECT id, code, name FROM usb_device WHERE id = ?", g.get("device_id"));
            // The grant being edited is excluded, so switching it to EXCLUSIVE is not blocked by
            // its own row.
            explainReservationConflicts(tx, d, (String) g.get("id"), sharing);
            try {
                // The catch below handles a uniqueness error from this UPDATE as a second guard
                // behind explainReservationConflicts.
                tx.update("UPDATE access_grant SET reservation = ?, updated_at = ?, updated_by = ?"
                                + " WHERE id = ?", sharing == Sharing.EXCLUSIVE ? "EXCLUSIVE" : "NONE",
                        Engine.ts(svc.now()), admin, g.get("id"));
            } catch (java.sql.SQLException e) {
                // A constraint violation is reported as the dongle already having another
                // reservation in force; other SQL errors propagate.
                if (String.valueOf(e.getMessage()).contains("UNIQUE")) {
                    throw Engine.conflict("reserved", dname(d) + " ya tiene otra reserva vigente");
                }
                throw e;
            }
            Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_ASSIGNMENT_UPDATE",
                    (String) c.get("code"), "OK", dname(d) + " · " + sharingText(sharing)
                            + " · " + g.get("code"));
            return null;
        });
    }

    /** Modo de conexión de una asignación: automática o a pedido. */
    public void setAutoConnect(String id, String grantId, boolean on, String admin) {
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            Map<String, Object> g = ownGrant(tx, (String) c.get("id"), grantId);
            // The value is written and audited even when it equals the current one; there is no
            // change detection.
            tx.update("UPDATE access_grant SET keep_connected = ?, updated_at = ?, updated_by = ?"
                            + " WHERE id = ?", on, Engine.ts(svc.now()), admin, g.get("id"));
            Service.audit(tx, svc.now(), "ADMIN", admin, "CUSTOMER_ASSIGNMENT_UPDATE",
                    (String) c.get("code"), "OK", g.get("code") + " · conexión "
                            + (on ? "automática" : "a pedido"));
            return null;
        });
    }

    /** Quita la asignación al cliente: cierra sus sesiones vivas y la
     * autorización desaparece. */
    public int removeAssignment(String id, String grantId, boolean confirm, String admin) {
        // There is no notEnded check. end() marks an ENDED customer's grants DELETED and ownGrant
        // skips DELETED rows, so such a grant is reported as not belonging to the customer.
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            Map<String, Object> g = ownGrant(tx, (String) c.get("id"), grantId);
            Instant n = svc.now();
            // Confirmation is needed only when this grant has live leases; without them the grant
            // is removed directly.
            requireConfirm(tx, "grant_id = ?", new Object[]{g.get("id")}, confirm);
            int revoked = Engine.revokeLeases(tx, n, "grant_id = ?", new Object[]{g.get("id")},
                    "autorización retirada del cliente " + c.get("code"), admin);
            // This is a soft delete: the row stays with status DELETED, which the duplicate checks
            // and views already exclude.
            tx.update("UPDATE access_grant SET status = 'DELETED', updated_at = ?, updated_by = ?"
                    + " WHERE id = ?", Engine.ts(n), admin, g.get("id"));
            // targetText reads the device or group so the audit names what was removed, not just
            // the grant code.
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_ASSIGNMENT_REMOVE",
                    (String) c.get("code"), "OK", targetText(tx, g) + " · " + g.get("code")
                            + (revoked > 0 ? " · " + revoked + " conexión(es) cortada(s)" : ""));
            return revoked;
        });
    }

    /**
     * Pone o corrige el nombre de un dongle ya descubierto, clasificándolo en
     * su grupo en la misma transacción.
     */
    public void nameDongle(String deviceId, String name, String admin) {
        // Standalone entry point: the naming gets its own write transaction.
        db.write(tx -> { nameDongleTx(tx, deviceId, name, admin); return null; });
    }

    /**
     * El nombrado dentro de la transacción del llamador: si el resto del pedido
     * falla, el nombre tipeado también se revierte.
     */
    private void nameDongleTx(Db.Tx tx, String deviceId, String name, String admin)
            throws java.sql.SQLException {
        // A null or blank name is rejected before any database read.
        if (name == null || name.isBlank()) {
            throw Service.invalid("name",
                    "Nombre: escribí cómo se llama este dongle (p. ej. «HASP Contabilidad»)");
        }
        Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", deviceId);
        if (d == null) {
            throw Service.invalid("name", "Dongle inexistente");
        }
        // los dispositivos propios del servidor nunca se usan como dongle
        if (Engine.num(d, "protected") == 1L) {
            throw Engine.conflict("protected",
                    "Este dispositivo es del propio servidor (por ejemplo, su pendrive de arranque):"
                            + " no se usa como dongle");
        }
        // An existing group is kept; only an unclassified device gets the default group.
        String type = (String) d.get("type_id");
        if (type == null) {
            // sin grupo: se usa el grupo «Dongles», o se lo crea
            Map<String, Object> t = tx.one(
                    "SELECT id FROM dongle_type WHERE name = 'Dongles' AND status = 'ENABLED'");
            type = t != null ? (String) t.get("id")
                    : svc.saveTypeTx(tx, null, null, "Dongles", "#5b6ee1",
                    "grupo creado automáticamente desde «Dongles»", false, null, "ENABLED", admin);
        }
        // The stripped name and the chosen type go to svc.classifyTx.
        try {
            svc.classifyTx(tx, deviceId, (String) d.get("code"),
                    name == null ? null : name.strip(), type, admin);
        } catch (Service.ApiError e) {
            // Errors from classifyTx are retagged to field name unless they already carry it, so
            // the form always marks the name input.
            throw "name".equals(e.field) ? e : e.withField("name");
        }
    }

    // ── Catálogo de dongles ─────────────────────────────────────────────────

    /**
     * Los dongles del catálogo (sin los protegidos), con su uso actual, quién
     * los usa hoy y quién los tiene autorizados.
     */
    public List<Map<String, Object>> dongles() {
        // Servers are loaded once into a map keyed by id, then each catalog device gets its status
        // and runs a few queries of its own for lease and grants.
        return db.read(tx -> {
            Instant n = svc.now();
            Map<String, Map<String, Object>> servers = new java.util.HashMap<>();
            for (Map<String, Object> r : tx.query("SELECT * FROM usb_server")) {
                servers.put((String) r.get("id"), r);
            }
            // Set of device ids with live leases, passed to Service.deviceStatus for each row.
            Set<String> leased = Engine.liveDevices(tx);
            List<Map<String, Object>> out = new ArrayList<>();
            // Only catalog, non-protected devices are listed, ordered case-insensitively by the
            // first non-null of name, code, product and vendor id.
            for (Map<String, Object> d : tx.query("SELECT d.*, k.state AS catalog"
                    + " FROM usb_device d JOIN dongle_catalog k ON k.device_id = d.id"
                    + " WHERE d.protected = 0"
                    + " ORDER BY lower(COALESCE(d.name, d.code, d.product, d.vendor_id))")) {
                Map<String, Object> srv = servers.get(d.get("server_id"));
                String st = Service.deviceStatus(d, srv, n, leased.contains(d.get("id")));
                // Collapses deviceStatus to AVAILABLE, IN_USE or UNAVAILABLE. An AVAILABLE or
                // UNCLASSIFIED device with a session_lease value counts as IN_USE.
                String s = switch (st) {
                    case "AVAILABLE", "UNCLASSIFIED" ->
                            d.get("session_lease") != null ? "IN_USE" : "AVAILABLE";
                    case "LEASED", "IN_USE" -> "IN_USE";
                    default -> "UNAVAILABLE";
                };
                String usage = s;
                // needsName is true when either the type or the name is missing. reason is filled
                // only for UNAVAILABLE rows, from the raw status. An unknown server shows as "?".
                Map<String, Object> row = Json.map(
                        "id", d.get("id"), "code", d.get("code"), "name", d.get("name"),
                        "label", label(d), "needsName", d.get("type_id") == null || d.get("name") == null,
                        "server", srv == null ? "?" : srv.get("code"),
                        "usage", usage,
                        "reason", "UNAVAILABLE".equals(usage) ? Engine.explain(st) : null,
                        "ambiguous", "AMBIGUOUS".equals(st),
                        "hidden", "HIDDEN".equals(d.get("catalog")));
                // Picks one live (GRANTED or ACTIVE) lease for the device, with the PC and, when
                // linked, its customer, for the usedBy entry.
                Map<String, Object> l = tx.one(
                        "SELECT l.granted_at, a.code AS pc, a.hostname, cp.label, c.code AS ccode, c.name AS cname"
                                + " FROM device_lease l JOIN windows_agent a ON a.id = l.agent_id"
                                + " LEFT JOIN customer_pc cp ON cp.agent_id = l.agent_id"
                                + " LEFT JOIN customer c ON c.id = cp.customer_id"
                                + " WHERE l.device_id = ? AND l.status IN ('GRANTED', 'ACTIVE')",
                        d.get("id"));
                if (l != null) {
                    row.put("usedBy", Json.map("customer", l.get("cname"),
                            "pc", pcName(l), "since", l.get("granted_at")));
                }
                // clientes que lo tienen autorizado; los permisos avanzados con
                // efecto solo se cuentan
                List<Object> auth = new ArrayList<>();
                int advanced = 0;
                // Only ENABLED grants count here. Customer grants are listed with their customer's
                // status, so ENDED or SUSPENDED customers still appear; other grants are only
                // counted, and only when Engine.withoutEffect is false for them.
                for (Map<String, Object> g : tx.query(
                        "SELECT g.reservation, g.subject_kind, g.agent_id,"
                                + " c.id AS cid, c.code AS ccode, c.name AS cname, c.status AS cstatus"
                                + " FROM access_grant g LEFT JOIN customer c ON c.id = g.customer_id"
                                + " WHERE g.device_id = ? AND g.status = 'ENABLED'"
                                + " ORDER BY lower(c.name)", d.get("id"))) {
                    if (!"CUSTOMER".equals(g.get("subject_kind"))) {
                        if (!Engine.withoutEffect(tx, g)) advanced++;
                        continue;
                    }
                    auth.add(Json.map("id", g.get("cid"), "name", g.get("cname"),
                            "status", g.get("cstatus"),
                            "exclusive", "EXCLUSIVE".equals(g.get("reservation"))));
                }
                row.put("customers", auth);
                row.put("advancedGrants", advanced);
                out.add(row);
            }
            return out;
        });
    }

    /**
     * Los dongles que todavía se le pueden asignar al cliente (ni ambiguos ni
     * ocultos ni ya suyos), con quién más los tiene y si admiten exclusividad.
     */
    public List<Map<String, Object>> assignable(String id) {
        // Builds on dongles(), which opens its own read transaction, and adds fields to the maps
        // it returns.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : dongles()) {
            // Ambiguous or HIDDEN dongles are never offered for assignment.
            if (Boolean.TRUE.equals(d.get("ambiguous")) || Boolean.TRUE.equals(d.get("hidden"))) continue;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> cust = (List<Map<String, Object>>) d.get("customers");
            // The comparison is with the customer's UUID from the customers list, so id must be
            // the internal id here.
            if (cust.stream().anyMatch(x -> id.equals(x.get("id")))) continue;
            // The first customer holding the dongle exclusively, if any, is reported as
            // exclusiveOf.
            Optional<Map<String, Object>> excl = cust.stream()
                    .filter(x -> Boolean.TRUE.equals(x.get("exclusive"))).findFirst();
            // sharedWith names every other customer grant holder plus a single "permisos
            // avanzados" entry when any effective advanced grant exists.
            List<String> others = new ArrayList<>();
            for (Map<String, Object> x : cust) {
                others.add((String) x.get("name"));
            }
            if (((Number) d.get("advancedGrants")).intValue() > 0) {
                others.add("permisos avanzados");
            }
            d.put("exclusiveOf", excl.map(x -> x.get("name")).orElse(null));
            d.put("sharedWith", others);
            // Exclusivity is offered only when nobody else holds the dongle: one other customer or
            // one advanced grant makes canBeExclusive false.
            d.put("canBeExclusive", others.isEmpty());
            out.add(d);
        }
        return out;
    }

    /**
     * Dispositivos fuera del catálogo que se pueden habilitar, con su detalle:
     * qué es, en qué servidor y puerto está, si está presente y si se vio por
     * primera vez en los últimos 15 minutos.
     */
    public List<Map<String, Object>> catalogCandidates() {
        // Lists non-protected devices not yet in dongle_catalog, newest first and then by id.
        // Retired dongles reappear here because retireDongle only deletes the catalog row.
        return db.read(tx -> {
            Instant n = svc.now();
            Map<String, Map<String, Object>> servers = new java.util.HashMap<>();
            for (Map<String, Object> r : tx.query("SELECT * FROM usb_server")) {
                servers.put((String) r.get("id"), r);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : tx.query("SELECT * FROM usb_device"
                    + " WHERE protected = 0 AND id NOT IN (SELECT device_id FROM dongle_catalog)"
                    + " ORDER BY first_seen DESC, id")) {
                Map<String, Object> srv = servers.get(d.get("server_id"));
                // Joins manufacturer and product, skipping null or blank parts; with neither
                // available a generic description is used.
                String what = java.util.stream.Stream.of(
                                d.get("manufacturer"), d.get("product"))
                        .filter(x -> x != null && !String.valueOf(x).isBlank())
                        .map(String::valueOf).collect(java.util.stream.Collectors.joining(" "));
                out.add(Json.map(
                        "id", d.get("id"),
                        "what", what.isBlank() ? "Dispositivo USB sin descripción" : what,
                        "name", d.get("name"),
                        "server", srv == null ? "?" : srv.get("code"),
                        "present", Engine.num(d, "present") == 1L,
                        "recent", Engine.at(d.get("first_seen")).isAfter(n.minusSeconds(900)),
                        "firstSeen", d.get("first_seen"),
                        "ambiguous", ((String) d.get("flags")).contains("AMBIGUOUS"),
                        "detail", d.get("vendor_id") + ":" + d.get("product_id")
                                + (d.get("serial") == null ? "" : " · serie " + d.get("serial"))
                                + " · puerto " + d.get("physical_path")));
            }
            return out;
        });
    }

    /**
     * Habilita un dongle en el catálogo (o lo vuelve a ofrecer), poniéndole
     * nombre en el mismo paso.
     */
    public void enableDongle(String deviceId, String name, String admin) {
        // Works both for a first enabling and for re-offering a HIDDEN device.
        db.write(tx -> {
            Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", deviceId);
            if (d == null) {
                throw Service.invalid("name", "Dispositivo inexistente");
            }
            // The error carries field name so it shows next to the name input, the only field of
            // the enabling form.
            if (Engine.num(d, "protected") == 1L) {
                throw Engine.conflict("protected",
                                "Este dispositivo es del propio servidor (por ejemplo, su pendrive de arranque):"
                                        + " nunca se ofrece a clientes")
                        .withField("name");
            }
            // Ambiguous devices are refused before naming, so nothing is written for them.
            if (((String) d.get("flags")).contains("AMBIGUOUS")) {
                throw Engine.conflict("ambiguous",
                                "El servidor no puede distinguir este dispositivo de otro igual:"
                                        + " no se puede ofrecer a clientes. Avisá a soporte técnico.")
                        .withField("name");
            }
            // si falta el nombre no se habilita nada
            nameDongleTx(tx, deviceId, name, admin);
            // The timestamp is taken after naming, and the catalog row is written only once naming
            // has succeeded.
            Instant n = svc.now();
            // Update-then-insert upsert: an existing row (e.g. HIDDEN) becomes LISTED and keeps
            // its added stamps; only when no row was updated is a new one inserted.
            if (tx.update("UPDATE dongle_catalog SET state = 'LISTED', updated_at = ?,"
                            + " updated_by = ? WHERE device_id = ?", Engine.ts(n), admin, deviceId) == 0) {
                tx.update("INSERT INTO dongle_catalog (device_id, state, added_at, added_by,"
                                + " updated_at, updated_by) VALUES (?, 'LISTED', ?, ?, ?, ?)",
                        deviceId, Engine.ts(n), admin, Engine.ts(n), admin);
            }
            // The device is reread so the audit shows the name just set, not the one from before
            // naming.
            Map<String, Object> after = tx.one("SELECT code, name FROM usb_device WHERE id = ?", deviceId);
            Service.audit(tx, n, "ADMIN", admin, "DONGLE_CATALOG_ADD", (String) after.get("code"), "OK",
                    dname(after) + " · habilitado como dongle"
                            + " · " + d.get("vendor_id") + ":" + d.get("product_id")
                            + " · " + d.get("physical_path"));
            return null;
        });
    }

    /**
     * Oculta del catálogo o vuelve a ofrecer. Las asignaciones existentes no
     * se tocan.
     */
    public void setDongleHidden(String deviceId, boolean hidden, String admin) {
        // Only catalog devices can be hidden or shown; anything else is notFound.
        db.write(tx -> {
            Map<String, Object> d = tx.one("SELECT d.code, d.name, k.state FROM usb_device d"
                    + " JOIN dongle_catalog k ON k.device_id = d.id WHERE d.id = ?", deviceId);
            if (d == null) {
                throw Engine.notFound("ese dispositivo no está en el catálogo de dongles");
            }
            Instant n = svc.now();
            // The current state is not checked, so hiding an already hidden dongle still writes
            // and audits.
            tx.update("UPDATE dongle_catalog SET state = ?, updated_at = ?, updated_by = ?"
                    + " WHERE device_id = ?", hidden ? "HIDDEN" : "LISTED", Engine.ts(n), admin, deviceId);
            Service.audit(tx, n, "ADMIN", admin, hidden ? "DONGLE_CATALOG_HIDE" : "DONGLE_CATALOG_SHOW",
                    (String) d.get("code"), "OK", dname(d)
                            + (hidden
                            ? " · oculto del catálogo (las asignaciones existentes siguen igual)"
                            : " · se vuelve a ofrecer a clientes"));
            return null;
        });
    }

    /** Lo que la baja de un dongle afecta hoy, para el diálogo de confirmación. */
    public Map<String, Object> retirePreview(String deviceId) {
        // Read-only counterpart of retireDongle: it gathers what that method would affect without
        // changing anything.
        return db.read(tx -> {
            Map<String, Object> d = tx.one("SELECT d.*, k.state AS catalog FROM usb_device d"
                    + " JOIN dongle_catalog k ON k.device_id = d.id WHERE d.id = ?", deviceId);
            if (d == null) {
                throw Engine.notFound("ese dispositivo no está en el catálogo de dongles");
            }
            List<Object> customers = new ArrayList<>();
            // Customer grants that are not DELETED are included, DISABLED ones too, matching the
            // set retireDongle marks DELETED.
            for (Map<String, Object> g : tx.query(
                    "SELECT g.reservation, c.id, c.name, c.status FROM access_grant g"
                            + " JOIN customer c ON c.id = g.customer_id"
                            + " WHERE g.subject_kind = 'CUSTOMER' AND g.device_id = ?"
                            + " AND g.status <> 'DELETED' ORDER BY lower(c.name)", deviceId)) {
                customers.add(Json.map("id", g.get("id"), "name", g.get("name"),
                        "status", g.get("status"),
                        "exclusive", "EXCLUSIVE".equals(g.get("reservation"))));
            }
            List<Object> using = new ArrayList<>();
            for (Map<String, Object> l : tx.query(
                    "SELECT a.code AS pc, a.hostname, cp.label, c.name AS cname"
                            + " FROM device_lease l JOIN windows_agent a ON a.id = l.agent_id"
                            + " LEFT JOIN customer_pc cp ON cp.agent_id = l.agent_id"
                            + " LEFT JOIN customer c ON c.id = cp.customer_id"
                            + " WHERE l.device_id = ? AND l.status IN ('GRANTED', 'ACTIVE')",
                    deviceId)) {
                using.add(Json.map("pc", pcName(l), "customer", l.get("cname")));
            }
            // Counts only ENABLED non-customer grants, the same set retireDongle disables.
            long advanced = tx.count("SELECT COUNT(*) FROM access_grant"
                            + " WHERE device_id = ? AND subject_kind <> 'CUSTOMER' AND status = 'ENABLED'",
                    deviceId);
            return Json.map("id", d.get("id"), "label", label(d),
                    "customers", customers, "using", using, "advanced", advanced);
        });
    }

    /**
     * Da de baja un dongle del catálogo: corta sus conexiones, retira las
     * asignaciones de clientes y deshabilita los permisos avanzados.
     */
    public int retireDongle(String deviceId, boolean confirm, String admin) {
        // Only a device present in dongle_catalog can be retired.
        return db.write(tx -> {
            Map<String, Object> d = tx.one("SELECT d.* FROM usb_device d"
                    + " JOIN dongle_catalog k ON k.device_id = d.id WHERE d.id = ?", deviceId);
            if (d == null) {
                throw Engine.notFound("ese dispositivo no está en el catálogo de dongles");
            }
            Instant n = svc.now();
            long live = tx.count("SELECT COUNT(*) FROM device_lease"
                    + " WHERE device_id = ? AND status IN ('GRANTED', 'ACTIVE')", deviceId);
            List<Map<String, Object>> custGrants = tx.query("SELECT g.id, g.code, c.code AS ccode"
                    + " FROM access_grant g JOIN customer c ON c.id = g.customer_id"
                    + " WHERE g.subject_kind = 'CUSTOMER' AND g.device_id = ?"
                    + " AND g.status <> 'DELETED'", deviceId);
            List<Map<String, Object>> advGrants = tx.query("SELECT id FROM access_grant"
                    + " WHERE device_id = ? AND subject_kind <> 'CUSTOMER' AND status = 'ENABLED'",
                    deviceId);
            // Confirmation is required only when something is affected; a catalog entry with no
            // live leases, customer grants or enabled advanced grants retires without it.
            if (!confirm && (live > 0 || !custGrants.isEmpty() || !advGrants.isEmpty())) {
                throw Engine.conflict("confirm", "Confirmá la baja: " + dname(d)
                        + " tiene clientes, conexiones o permisos");
            }
            // Live leases on the device are cut first; the returned count goes into the final
            // audit entry.
            int revoked = Engine.revokeLeases(tx, n, "device_id = ?", new Object[]{deviceId},
                    "dongle dado de baja", admin);
            // Each customer grant is soft-deleted and audited under its own customer's code, so
            // every customer's history shows the removal.
            for (Map<String, Object> g : custGrants) {
                tx.update("UPDATE access_grant SET status = 'DELETED', updated_at = ?, updated_by = ?"
                        + " WHERE id = ?", Engine.ts(n), admin, g.get("id"));
                Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_ASSIGNMENT_REMOVE",
                        (String) g.get("ccode"), "OK",
                        dname(d) + " · dongle dado de baja · " + g.get("code"));
            }
            // Advanced grants are disabled rather than deleted, unlike customer grants, and get no
            // per-grant audit entry.
            for (Map<String, Object> g : advGrants) {
                tx.update("UPDATE access_grant SET status = 'DISABLED', updated_at = ?, updated_by = ?"
                        + " WHERE id = ?", Engine.ts(n), admin, g.get("id"));
            }
            // Only the catalog row is removed; the usb_device row stays, so the device shows up
            // again as a catalog candidate.
            tx.update("DELETE FROM dongle_catalog WHERE device_id = ?", deviceId);
            Service.audit(tx, n, "ADMIN", admin, "DONGLE_RETIRE", (String) d.get("code"), "OK",
                    dname(d) + " · dado de baja · retirado de " + custGrants.size()
                            + " cliente(s) · " + advGrants.size() + " permiso(s) avanzado(s)"
                            + " deshabilitado(s) · " + revoked + " conexión(es) cortada(s)");
            return revoked;
        });
    }

    /**
     * Fallback chain: name; else product with the code in parentheses, e.g. "Token (DEV-3)"; else
     * the code; else "Dispositivo vendor:product (sin nombre)".
     */
    private static String label(Map<String, Object> d) {
        if (d.get("name") != null) return (String) d.get("name");
        if (d.get("product") != null) {
            return d.get("product") + (d.get("code") == null ? " (sin nombre)" : " (" + d.get("code") + ")");
        }
        return d.get("code") != null ? (String) d.get("code")
                : "Dispositivo " + d.get("vendor_id") + ":" + d.get("product_id") + " (sin nombre)";
    }

    /**
     * Custom label wins; otherwise "hostname (code)" when the hostname is known; otherwise just
     * the agent code.
     */
    private static String pcName(Map<String, Object> p) {
        if (p.get("label") != null) return (String) p.get("label");
        return p.get("hostname") != null ? p.get("hostname") + " (" + p.get("pc") + ")" : (String) p.get("pc");
    }

    // ── Ciclo de vida del permiso ───────────────────────────────────────────

    /** Renovación: reemplaza el vencimiento (null = sin vencimiento). */
    public void renew(String id, Instant validTo, String admin) {
        // The expiry is replaced in place; the status is not touched, so a SUSPENDED customer
        // stays suspended after renewal.
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            Instant n = svc.now();
            // A null validTo removes the expiry. An ACTIVE customer whose old expiry had passed
            // reads as ACTIVE again through state() once the new one is in the future.
            if (validTo != null && !validTo.isAfter(n)) {
                throw Service.invalid("validto", "Vencimiento: debe ser una fecha futura"
                        + " (para interrumpir el servicio, suspenderlo)");
            }
            tx.update("UPDATE customer SET valid_to = ? WHERE id = ?", Engine.ts(validTo), c.get("id"));
            // The audit records the stored old value next to the new one, using "sin vencimiento"
            // for null on either side.
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_RENEW", (String) c.get("code"), "OK",
                    String.valueOf(c.get("valid_to") == null ? "sin vencimiento" : c.get("valid_to")) + " → "
                            + (validTo == null ? "sin vencimiento" : Engine.ts(validTo)));
            return null;
        });
    }

    /** Suspensión: corta las conexiones vivas del cliente (pide confirmación si
     * las hay) y guarda la causa en su estado. */
    public int suspend(String id, String reason, boolean confirm, String admin) {
        // An ACTIVE customer whose valid_to has passed can still be suspended; only the stored
        // SUSPENDED status is refused.
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            if ("SUSPENDED".equals(c.get("status"))) {
                throw Engine.conflict("already", c.get("code") + " ya está suspendido");
            }
            Instant n = svc.now();
            // The clause covers leases held by the customer's PCs as well as leases under its
            // grants, and it is parenthesized because requireConfirm appends it after AND.
            requireConfirm(tx, "(agent_id IN (SELECT agent_id FROM customer_pc"
                    + " WHERE customer_id = ?) OR grant_id IN"
                    + " (SELECT id FROM access_grant WHERE customer_id = ?))",
                    new Object[]{c.get("id"), c.get("id")}, confirm);
            // The same clause and arguments are used for the revocation, so exactly the leases
            // counted for confirmation are cut.
            int revoked = Engine.revokeLeases(tx, n, "(agent_id IN (SELECT agent_id FROM customer_pc"
                            + " WHERE customer_id = ?) OR grant_id IN"
                            + " (SELECT id FROM access_grant WHERE customer_id = ?))",
                    new Object[]{c.get("id"), c.get("id")}, "servicio del cliente " + c.get("code") + " suspendido", admin);
            // The reason is clipped to 200 characters before being stored, and the same clipped
            // text is audited.
            tx.update("UPDATE customer SET status = 'SUSPENDED', status_at = ?, status_by = ?,"
                            + " status_reason = ? WHERE id = ?",
                    Engine.ts(n), admin, Service.clip(reason, 200), c.get("id"));
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_SUSPEND", (String) c.get("code"),
                    "OK", revoked + " conexión(es) cortada(s)"
                            + (reason == null || reason.isBlank() ? "" : " · " + Service.clip(reason, 200)));
            return revoked;
        });
    }

    /** Reactivación de un cliente suspendido. */
    public void reactivate(String id, String admin) {
        // Only the stored SUSPENDED status qualifies. valid_to is not checked, so a customer whose
        // expiry passed while suspended becomes ACTIVE but reads as EXPIRED through state().
        db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            if (!"SUSPENDED".equals(c.get("status"))) {
                throw Engine.conflict("not_suspended", c.get("code") + " no está suspendido");
            }
            Instant n = svc.now();
            tx.update("UPDATE customer SET status = 'ACTIVE', status_at = ?, status_by = ?,"
                    + " status_reason = NULL WHERE id = ?", Engine.ts(n), admin, c.get("id"));
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_REACTIVATE", (String) c.get("code"),
                    "OK", null);
            return null;
        });
    }

    /** Baja definitiva: corta las conexiones y retira todas las autorizaciones
     * del cliente. */
    public int end(String id, String reason, boolean confirm, String admin) {
        // Confirmation is required even when nothing is live, before any database work.
        if (!confirm) {
            throw new Service.ApiError(400, "confirm",
                    "La baja es definitiva: confirmar explícitamente");
        }
        return db.write(tx -> {
            Map<String, Object> c = customer(tx, id);
            notEnded(c);
            Instant n = svc.now();
            // Cuts both PC-held and grant-held leases, as suspend does, but without a live-lease
            // confirmation step.
            int revoked = Engine.revokeLeases(tx, n, "(agent_id IN (SELECT agent_id FROM customer_pc"
                    + " WHERE customer_id = ?) OR grant_id IN"
                    + " (SELECT id FROM access_grant WHERE customer_id = ?))",
                    new Object[]{c.get("id"), c.get("id")}, "baja del cliente " + c.get("code"), admin);
            // The update count of grants marked DELETED is reported in the audit; already DELETED
            // grants are not counted again.
            int grants = tx.update("UPDATE access_grant SET status = 'DELETED', updated_at = ?,"
                            + " updated_by = ? WHERE customer_id = ? AND status <> 'DELETED'",
                    Engine.ts(n), admin, c.get("id"));
            // customer_pc rows are left in place; attachPc and pcOwner treat links to ENDED
            // customers as free.
            tx.update("UPDATE customer SET status = 'ENDED', status_at = ?, status_by = ?,"
                    + " status_reason = ? WHERE id = ?",
                    Engine.ts(n), admin, Service.clip(reason, 200), c.get("id"));
            Service.audit(tx, n, "ADMIN", admin, "CUSTOMER_END", (String) c.get("code"), "OK",
                    c.get("name") + " · " + grants + " autorización(es) retirada(s) · " + revoked
                            + " conexión(es) cortada(s)"
                            + (reason == null || reason.isBlank() ? "" : " · " + Service.clip(reason, 200)));
            return revoked;
        });
    }

    /** Estado efectivo: ACTIVE con `valid_to` vencido ya se lee como EXPIRED. */
    static String state(Map<String, Object> c, Instant n) {
        // Example: status ACTIVE with valid_to at instant T reads EXPIRED from T on (n equal to T
        // counts). SUSPENDED or ENDED are returned as stored even when expired, and a null
        // valid_to never expires.
        Instant to = Engine.at(c.get("valid_to"));
        return "ACTIVE".equals(c.get("status")) && to != null && !n.isBefore(to)
                ? "EXPIRED" : (String) c.get("status");
    }

    // ── Consultas ───────────────────────────────────────────────────────────

    public List<Map<String, Object>> list(boolean includeEnded) {
        // ENDED customers are left out unless includeEnded is set.
        return db.read(tx -> {
            Instant n = svc.now();
            List<Map<String, Object>> out = new ArrayList<>();
            // in_use counts only live leases under the customer's grants, while view()'s
            // liveConnections also counts leases held by the customer's PCs under other grants, so
            // the two figures can differ.
            for (Map<String, Object> c : tx.query("SELECT c.*,"
                    + " (SELECT COUNT(*) FROM access_grant g WHERE g.customer_id = c.id"
                    + "   AND g.status <> 'DELETED') AS assignments,"
                    + " (SELECT COUNT(*) FROM customer_pc p WHERE p.customer_id = c.id) AS pcs,"
                    + " (SELECT COUNT(*) FROM device_lease l WHERE l.status IN ('GRANTED', 'ACTIVE')"
                    + "   AND l.grant_id IN (SELECT id FROM access_grant WHERE customer_id = c.id))"
                    + "   AS in_use FROM customer c "
                    + (includeEnded ? "" : "WHERE c.status <> 'ENDED' ") + "ORDER BY lower(c.name)")) {
                out.add(Json.map("id", c.get("id"), "code", c.get("code"), "name", c.get("name"),
                        "state", state(c, n), "validTo", c.get("valid_to"),
                        "assignments", c.get("assignments"), "pcs", c.get("pcs"),
                        "inUse", c.get("in_use")));
            }
            return out;
        });
    }

    /**
     * Vista de gestión de un cliente: estado del permiso, computadoras con su
     * estado real, pendientes de confirmar, asignaciones con el uso de cada
     * dongle y las demás autorizaciones que existan sobre él.
     */
    public Map<String, Object> view(String id) {
        // Reads are allowed for ENDED customers; no notEnded check here.
        return db.read(tx -> {
            Instant n = svc.now();
            Map<String, Object> c = customer(tx, id);
            List<Object> pcs = new ArrayList<>();
            // Each PC row runs its own count of live leases held by that agent, whatever grant
            // they came from.
            for (Map<String, Object> p : tx.query("SELECT a.id, a.code AS pc, a.hostname, a.status,"
                    + " a.agent_mode, a.last_seen, cp.label FROM customer_pc cp"
                    + " JOIN windows_agent a ON a.id = cp.agent_id"
                    + " WHERE cp.customer_id = ? ORDER BY COALESCE(cp.label, a.hostname, a.code)", c.get("id"))) {
                pcs.add(Json.map("id", p.get("id"), "code", p.get("pc"), "hostname", p.get("hostname"),
                        "label", p.get("label"), "name", pcName(p), "status", p.get("status"),
                        "agentMode", p.get("agent_mode"), "online", Service.online(p, n),
                        "lastSeen", p.get("last_seen"),
                        "inUse", tx.count("SELECT COUNT(*) FROM device_lease"
                                + " WHERE agent_id = ? AND status IN ('GRANTED', 'ACTIVE')", p.get("id"))));
            }
            List<Object> pending = new ArrayList<>();
            // Pending PCs are agents still PENDING that enrolled with one of this customer's
            // codes; they show up before confirmNewPc attaches them.
            for (Map<String, Object> p : tx.query("SELECT a.id, a.code AS pc, a.hostname, a.created_at, cec.label"
                    + " FROM customer_enroll_code cec JOIN enrollment_code ec ON ec.id = cec.code_id"
                    + " JOIN windows_agent a ON a.id = ec.used_by"
                    + " WHERE cec.customer_id = ? AND a.status = 'PENDING' ORDER BY a.created_at", c.get("id"))) {
                pending.add(Json.map("id", p.get("id"), "code", p.get("pc"), "hostname", p.get("hostname"),
                        "name", pcName(p), "since", p.get("created_at")));
            }
            List<Object> items = new ArrayList<>();
            // DELETED grants are hidden; DISABLED ones, if any, are still listed.
            for (Map<String, Object> g : tx.query("SELECT * FROM access_grant WHERE customer_id = ?"
                    + " AND status <> 'DELETED' ORDER BY code", c.get("id"))) {
                // A grant whose target is not DEVICE is shown as GROUP, and any reservation other
                // than EXCLUSIVE is shown as SHARED.
                Map<String, Object> item = Json.map("grantId", g.get("id"), "grant", g.get("code"),
                        "target", "DEVICE".equals(g.get("target_kind")) ? "DEVICE" : "GROUP",
                        "sharing", "EXCLUSIVE".equals(g.get("reservation")) ? "EXCLUSIVE" : "SHARED",
                        "autoConnect", Engine.num(g, "keep_connected") == 1L, "label", targetText(tx, g));
                if ("DEVICE".equals(g.get("target_kind"))) {
                    Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", g.get("device_id"));
                    Map<String, Object> srv = tx.one("SELECT * FROM usb_server WHERE id = ?", d.get("server_id"));
                    // Finds the device's live lease and the customer, if any, that owns the
                    // leasing PC.
                    Map<String, Object> l = tx.one("SELECT l.*, a.code AS pc, cp.customer_id"
                            + " FROM device_lease l JOIN windows_agent a ON a.id = l.agent_id"
                            + " LEFT JOIN customer_pc cp ON cp.agent_id = l.agent_id"
                            + " WHERE l.device_id = ? AND l.status IN ('GRANTED', 'ACTIVE')", d.get("id"));
                    String usage;
                    // With no lease, usage is the raw device status. With a lease, IN_USE_HERE or
                    // IN_USE_OTHER depends on who owns the leasing PC, not on which grant the
                    // lease used.
                    if (l == null) {
                        usage = Service.deviceStatus(d, srv, n, false).equals("AVAILABLE")
                                ? "AVAILABLE" : Service.deviceStatus(d, srv, n, false);
                    } else {
                        usage = c.get("id").equals(l.get("customer_id")) ? "IN_USE_HERE" : "IN_USE_OTHER";
                    }
                    item.put("usage", usage);
                    // The user and lease id are shown only when one of this customer's own PCs
                    // holds the device.
                    if (l != null && c.get("id").equals(l.get("customer_id"))) {
                        Map<String, Object> who = tx.one("SELECT a.code AS pc, a.hostname, cp.label"
                                + " FROM windows_agent a LEFT JOIN customer_pc cp ON cp.agent_id = a.id"
                                + " WHERE a.id = ?", l.get("agent_id"));
                        item.put("usedBy", Json.map("pc", pcName(who), "since", l.get("granted_at"),
                                "leaseId", l.get("id")));
                    }
                    item.put("deviceId", d.get("id"));
                    item.put("label", label(d));
                    // Any usage outside AVAILABLE, IN_USE_HERE and IN_USE_OTHER gets a reason from
                    // Engine.explain of that raw value and is then shown as UNAVAILABLE; this runs
                    // after put("label") so only usage changes.
                    if ("UNAVAILABLE".equals(item.get("usage")) || !Set.of("AVAILABLE","IN_USE_HERE","IN_USE_OTHER").contains(item.get("usage"))) {
                        item.put("reason", Engine.explain((String) item.get("usage")));
                        item.put("usage", "UNAVAILABLE");
                    }
                    // For another customer's use only the customer name is exposed, and it is null
                    // when the leasing PC belongs to no customer.
                    if (l != null && !c.get("id").equals(l.get("customer_id")))
                        item.put("usedByCustomer", customerName(tx, (String) l.get("customer_id")));
                    List<Object> others = new ArrayList<>();
                    // Lists every other ENABLED grant on the device, with no effect check:
                    // customers by name, and advanced grants by PC code or else user code.
                    for (Map<String, Object> o : tx.query(
                            "SELECT g.code, g.subject_kind, c.code AS ccode, c.name AS cname,"
                                    + " a.code AS pc, u.code AS usr"
                                    + " FROM access_grant g LEFT JOIN customer c ON c.id = g.customer_id"
                                    + " LEFT JOIN windows_agent a ON a.id = g.agent_id"
                                    + " LEFT JOIN app_user u ON u.id = g.user_id"
                                    + " WHERE g.device_id = ? AND g.status = 'ENABLED' AND g.id <> ?",
                            d.get("id"), g.get("id"))) {
                        others.add("CUSTOMER".equals(o.get("subject_kind")) ? (String) o.get("cname")
                                : "permiso avanzado (" + (o.get("pc") != null ? o.get("pc") : o.get("usr")) + ")");
                    }
                    item.put("alsoAuthorized", others);
                    // A missing server or an empty access_mode is reported as LEGACY.
                    item.put("serverAccessMode", srv != null && srv.get("access_mode") != null
                            ? srv.get("access_mode") : "LEGACY");
                }
                items.add(item);
            }
            // liveConnections uses the same PC-or-grant rule as suspend and end, so it equals the
            // number of leases those actions would cut.
            return Json.map("id", c.get("id"), "code", c.get("code"), "name", c.get("name"),
                    "status", c.get("status"), "state", state(c, n), "validTo", c.get("valid_to"),
                    "notes", c.get("notes"), "statusAt", c.get("status_at"),
                    "statusBy", c.get("status_by"), "statusReason", c.get("status_reason"),
                    "pcs", pcs, "pendingPcs", pending, "assignments", items,
                    "liveConnections", tx.count("SELECT COUNT(*) FROM device_lease"
                            + " WHERE status IN ('GRANTED', 'ACTIVE') AND"
                            + " (agent_id IN (SELECT agent_id FROM customer_pc WHERE customer_id = ?)"
                            + " OR grant_id IN (SELECT id FROM access_grant WHERE customer_id = ?))",
                            c.get("id"), c.get("id")));
        });
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static String name(String raw) {
        // Strips and collapses whitespace runs, e.g. "  Acme   Sur " becomes "Acme Sur"; null is
        // treated as empty and fails as required.
        String nm = raw == null ? "" : raw.strip().replaceAll("\\s+", " ");
        if (nm.isEmpty()) throw Service.invalid("name", "Nombre: obligatorio");
        // The 100-character limit applies after normalization.
        if (nm.length() > 100) throw Service.invalid("name", "Nombre: máximo 100 caracteres");
        if (nm.chars().anyMatch(Character::isISOControl)) {
            throw Service.invalid("name", "Nombre: caracteres no válidos");
        }
        return nm;
    }

    /** Cliente por id o código; 404 si no existe. */
    private static Map<String, Object> customer(Db.Tx tx, String id) throws java.sql.SQLException {
        // Matches either the UUID or the code, uppercased with the root locale, so "cli-0007"
        // finds CLI-0007. A null id is bound as null for both parameters.
        Map<String, Object> c = tx.one("SELECT * FROM customer WHERE id = ? OR code = ?",
                id, id == null ? null : id.toUpperCase(java.util.Locale.ROOT));
        if (c == null) throw Engine.notFound("cliente inexistente");
        return c;
    }

    /** Un cliente dado de baja no admite más cambios. */
    private static void notEnded(Map<String, Object> c) {
        // Compares the stored status only; SUSPENDED and EXPIRED customers still pass.
        if ("ENDED".equals(c.get("status"))) {
            throw Engine.conflict("customer_ended", c.get("code") + " está dado de baja");
        }
    }

    private static Map<String, Object> ownGrant(Db.Tx tx, String customerId, String grantId)
            throws java.sql.SQLException {
        // Accepts the grant's UUID or its code, but only among this customer's non-DELETED grants,
        // so another customer's grant is notFound.
        Map<String, Object> g = tx.one("SELECT * FROM access_grant WHERE (id = ? OR code = ?)"
                + " AND customer_id = ? AND status <> 'DELETED'", grantId, grantId, customerId);
        if (g == null) {
            throw Engine.notFound("esa autorización no pertenece al cliente");
        }
        return g;
    }

    /** Si hay conexiones vivas y no se confirmó, 409 con el conteo. */
    private static void requireConfirm(Db.Tx tx, String where, Object[] args, boolean confirm)
            throws java.sql.SQLException {
        // The caller's where clause is appended after AND, so a clause containing OR must come
        // wrapped in parentheses, as suspend's is. Confirmation is asked only when at least one
        // GRANTED or ACTIVE lease matches.
        long live = tx.count("SELECT COUNT(*) FROM device_lease"
                + " WHERE status IN ('GRANTED', 'ACTIVE') AND " + where, args);
        if (live > 0 && !confirm) {
            throw Engine.conflict("in_use", live + " conexión(es) en uso se cortarán:"
                    + " confirmar para continuar");
        }
    }

    /** Conflictos de reserva que impiden guardar la asignación, nombrando quién
     * tiene el dongle. */
    private static void explainReservationConflicts(Db.Tx tx, Map<String, Object> d,
                                                    String exceptGrant, Sharing sharing)
            throws java.sql.SQLException {
        // Considers ENABLED grants on the device, skipping exceptGrant and those
        // Engine.withoutEffect marks as having no effect.
        List<String> others = new ArrayList<>();
        for (Map<String, Object> o : tx.query(
                "SELECT g.id, g.code, g.subject_kind, g.agent_id, g.reservation,"
                        + " c.code AS ccode, c.name AS cname, a.code AS pc, u.code AS usr"
                        + " FROM access_grant g LEFT JOIN customer c ON c.id = g.customer_id"
                        + " LEFT JOIN windows_agent a ON a.id = g.agent_id"
                        + " LEFT JOIN app_user u ON u.id = g.user_id"
                        + " WHERE g.device_id = ? AND g.status = 'ENABLED'", d.get("id"))) {
            if (o.get("id").equals(exceptGrant)) continue;
            // las autorizaciones sin efecto sobre este dongle no bloquean
            if (Engine.withoutEffect(tx, o)) continue;
            // Customer holders are named by customer name; other grants by PC code or, without
            // one, user code.
            String who = "CUSTOMER".equals(o.get("subject_kind")) ? (String) o.get("cname")
                    : "un permiso avanzado (" + (o.get("pc") != null ? o.get("pc") : o.get("usr")) + ")";
            // Any effective exclusive holder blocks the new or edited grant, whether shared or
            // exclusive was asked for.
            if ("EXCLUSIVE".equals(o.get("reservation"))) {
                throw Engine.conflict("reserved", dname(d) + " es exclusivo de " + who);
            }
            others.add(who);
        }
        // Asking for EXCLUSIVE fails when anyone else effectively holds the dongle, e.g. another
        // customer sharing it. The message names every holder.
        if (sharing == Sharing.EXCLUSIVE && !others.isEmpty()) {
            throw Engine.conflict("reserved", dname(d) + " no puede ser exclusivo: también lo tiene "
                    + String.join(", ", others) + ". Quitárselo primero o elegir «compartido».");
        }
    }

    private static String nextCode(Db.Tx tx) throws java.sql.SQLException {
        // Takes the highest numeric suffix after the four-character "CLI-" prefix and adds one:
        // "CLI-0009" gives CLI-0010, and an empty table gives CLI-0001.
        int max = 0;
        for (Map<String, Object> r : tx.query("SELECT code FROM customer")) {
            try {
                // Null, short or non-numeric codes throw a RuntimeException that is swallowed, so
                // they never affect the next number.
                max = Math.max(max, Integer.parseInt(((String) r.get("code")).substring(4)));
            } catch (RuntimeException ignored) { } // códigos con otro formato no cuentan
        }
        // %04d pads to at least four digits; after CLI-9999 comes CLI-10000, which still parses on
        // later calls.
        return String.format(java.util.Locale.ROOT, "CLI-%04d", max + 1);
    }

    /**
     * Name, else code, else a generic text; never returns null, so messages always read cleanly.
     */
    private static String dname(Map<String, Object> d) {
        return d.get("name") != null ? (String) d.get("name")
                : d.get("code") != null ? (String) d.get("code") : "dongle sin nombre";
    }

    private static String sharingText(Sharing s) {
        return s == Sharing.EXCLUSIVE ? "exclusivo" : "compartido";
    }

    /**
     * DEVICE grants are described by dongle name; group grants as "cualquiera libre de" plus the
     * group code and name.
     */
    private static String targetText(Db.Tx tx, Map<String, Object> g) throws java.sql.SQLException {
        if ("DEVICE".equals(g.get("target_kind"))) {
            return dname(tx.one("SELECT code, name FROM usb_device WHERE id = ?", g.get("device_id")));
        }
        Map<String, Object> t = tx.one("SELECT code, name FROM dongle_type WHERE id = ?",
                g.get("type_id"));
        return "cualquiera libre de " + t.get("code") + " · " + t.get("name");
    }

    /**
     * Used right after createGrantTx inside the same transaction, so the new grant row is visible
     * to this read.
     */
    private static String grantCode(Db.Tx tx, String id) throws java.sql.SQLException {
        return (String) tx.one("SELECT code FROM access_grant WHERE id = ?", id).get("code");
    }

    /**
     * Falls back to the raw agent id when no agent row exists, so audit details are never left
     * empty.
     */
    private static String pcCode(Db.Tx tx, String agentId) throws java.sql.SQLException {
        Map<String, Object> p = tx.one("SELECT code FROM windows_agent WHERE id = ?", agentId);
        return p == null ? agentId : (String) p.get("code");
    }

    /**
     * A null id, or no matching customer, returns null, which view() shows as an unknown user.
     */
    private static String customerName(Db.Tx tx, String id) throws java.sql.SQLException {
        if (id == null) return null;
        Map<String, Object> c = tx.one("SELECT name FROM customer WHERE id = ?", id);
        return c == null ? null : (String) c.get("name");
    }
}
