package com.lanlelio.gateway;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Consolidación del refresco per-server al inventario global: identidad de dispositivo, alta,
 * movimientos, presencia y anomalías.
 *
 * <p>Identidad por SERIAL: vendor + product + serial, válida entre servidores. Sin serial usable
 * (o con serial repetido), identidad por PUERTO: servidor + path físico + vendor + product. Un
 * mismo serial visto a la vez en otro servidor activo marca ambos registros con DUPLICATE_SERIAL
 * y genera alerta.
 */
public final class Inventory {

    private Inventory() {}

    static final Pattern HEX4 = Pattern.compile("[0-9a-f]{4}");
    static final Pattern BUSID = Pattern.compile("[0-9]+-[0-9]+(\\.[0-9]+)*");

    /**
     * Un dispositivo de la parte {@code devices} del refresco. Validado ESTRICTAMENTE al
     * construirlo: vid/pid hex de 4; busid con forma USB; path bajo /sys/devices (o, si no
     * viene path, un fallback {@code busid:<busid>}).
     */
    public record Reported(String vid, String pid, String serial, String path, boolean pathFallback,
                           String busid, String manufacturer, String product, String state,
                           boolean isProtected, boolean inUse) {
        static Reported from(Map<String, Object> m) {
            // Normalizar a minúscula antes de validar el hex.
            String vid = lower(Json.str(m, "vid", 8));
            String pid = lower(Json.str(m, "pid", 8));
            if (vid == null || pid == null || !HEX4.matcher(vid).matches() || !HEX4.matcher(pid).matches()) {
                throw new IllegalArgumentException("vid/pid");
            }
            String busid = Json.str(m, "busid", 32);
            if (busid == null || !BUSID.matcher(busid).matches()) {
                throw new IllegalArgumentException("busid");
            }
            String serial = Json.str(m, "serial", 128);
            if (serial != null) {
                // Serial vacío o que no sea ASCII imprimible se ignora como si no viniera
                // (la identidad cae al camino por puerto).
                serial = serial.strip();
                // Only characters 0x21 to 0x7E are allowed, so a serial with an inner space, such
                // as "AB 12", is also dropped.
                if (serial.isEmpty() || !serial.chars().allMatch(c -> c > 0x20 && c < 0x7F)) {
                    serial = null;
                }
            }
            String path = Json.str(m, "path", 512);
            // A blank path is handled the same as a missing one.
            boolean fallback = path == null || path.isBlank();
            if (fallback) {
                // Sin path sysfs: fila anclada por busid.
                path = "busid:" + busid;
            } else if (!path.startsWith("/sys/devices/") || path.contains("..")) {
                throw new IllegalArgumentException("path");
            }
            Object prot = m.get("protected");
            // protected can be a list, where non-empty means protected, or a boolean.
            boolean isProt = prot instanceof List<?> l ? !l.isEmpty() : Boolean.TRUE.equals(prot);
            Object st = m.get("usbip_status");
            // In use means usbip_status 2, given either as the string "2" or as a Long.
            boolean inUse = "2".equals(st) || Long.valueOf(2).equals(st);
            return new Reported(vid, pid, serial, path, fallback, busid,
                    Service.clip(Json.str(m, "manufacturer", 200), 100),
                    Service.clip(Json.str(m, "product", 200), 100),
                    Service.clip(Json.str(m, "state", 60), 40), isProt, inUse);
        }

        private static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }
    }

    /**
     * Aplica la parte {@code devices} de un refresco: upserts de los reportados, marca ausentes
     * los que el server ya no lista, y devuelve las anomalías para {@code system_event}.
     * Todo dentro de la transacción del caller.
     */
    public static List<String> apply(Db.Tx tx, String serverId, List<Reported> reported,
                                     Instant now, Duration onlineWindow) throws SQLException {
        List<String> changes = new ArrayList<>();
        // Series repetidas DENTRO del propio informe: vendor+product+serial aparece más de una vez
        // en un mismo refresco. Esos reportados van a identidad por puerto con DUPLICATE_SERIAL.
        Map<String, Integer> serialCount = new HashMap<>();
        for (Reported r : reported) {
            if (r.serial() != null) {
                // The key is vid:pid:serial. If "abcd:1234:X1" appears twice, both reports skip
                // serial identity and take the port path with DUPLICATE_SERIAL.
                serialCount.merge(r.vid() + ":" + r.pid() + ":" + r.serial(), 1, Integer::sum);
            }
        }
        Map<String, Object> server = tx.one("SELECT code FROM usb_server WHERE id = ?", serverId);
        // If the server row is missing, its id stands in for the code. It is used only in
        // messages.
        String serverCode = server == null ? serverId : (String) server.get("code");
        Set<String> seen = new HashSet<>();

        for (Reported r : reported) {
            String label = r.vid() + ":" + r.pid()
                    + (r.serial() != null ? " serie " + r.serial() : "") + " busid " + r.busid();
            // The get never returns null because every non-null serial was counted in the first
            // loop.
            boolean dupInReport = r.serial() != null
                    && serialCount.get(r.vid() + ":" + r.pid() + ":" + r.serial()) > 1;
            Map<String, Object> row = null;
            String mode = "PATH";
            List<String> flags = new ArrayList<>();

            // 1) Identidad por SERIAL (si viene y no repite dentro del informe).
            if (r.serial() != null && !dupInReport) {
                Map<String, Object> bySerial = tx.one(
                        "SELECT * FROM usb_device WHERE identity_mode = 'SERIAL' AND vendor_id = ?"
                                + " AND product_id = ? AND serial = ?", r.vid(), r.pid(), r.serial());
                // The serial is already registered to a different server. Whether that server
                // still counts as live decides between flagging a duplicate and treating the
                // device as moved.
                if (bySerial != null && !serverId.equals(bySerial.get("server_id"))) {
                    // Mismo serial visto en OTRO servidor ya conocido.
                    Map<String, Object> other = tx.one(
                            "SELECT code, last_seen, status FROM usb_server WHERE id = ?",
                            bySerial.get("server_id"));
                    // All three conditions must hold for a conflict: the other server is ACTIVE,
                    // Service.online accepts it at now, and its row is still present. If any one
                    // fails, the report is taken as a move and that row is reassigned to this
                    // server.
                    boolean otherOnline = other != null && "ACTIVE".equals(other.get("status"))
                            && Service.online(other, now)
                            && ((Number) bySerial.get("present")).intValue() == 1;
                    if (otherOnline) {
                        // Serial presente también en otro servidor activo: se marcan ambos
                        // registros y el reportado cae a identidad por puerto.
                        flags.add("DUPLICATE_SERIAL");
                        // Only the other server's row is flagged here. The reported device carries
                        // the same flag into a port-keyed row, so both sides end up marked.
                        tx.update("UPDATE usb_device SET flags = ? WHERE id = ?",
                                addFlag((String) bySerial.get("flags"), "DUPLICATE_SERIAL"),
                                bySerial.get("id"));
                        changes.add("serie repetida en " + (other == null ? "?" : other.get("code"))
                                + " y " + serverCode + ": " + label);
                    } else {
                        // El otro ya no figura vivo: el dispositivo se movió de servidor.
                        // Se actualiza la MISMA fila — identidad estable.
                        row = bySerial;
                        mode = "SERIAL";
                        changes.add("dispositivo " + displayName(bySerial) + " se movió a "
                                + serverCode + " (" + label + ")");
                    }
                } else if (bySerial != null) {
                    row = bySerial; // mismo servidor: ancla estable
                    mode = "SERIAL";
                } else {
                    // row stays null, so the insert below records the device with identity_mode
                    // SERIAL.
                    mode = "SERIAL"; // dispositivo NUEVO identificable por serie: se da de alta así
                }
            } else if (dupInReport) {
                flags.add("DUPLICATE_SERIAL");
            }

            // 2) Identidad por PUERTO (sin serial, serial repetido en el informe o vivo en otro servidor).
            if (mode.equals("PATH")) {
                row = tx.one("SELECT * FROM usb_device WHERE identity_mode = 'PATH' AND server_id = ?"
                                + " AND physical_path = ? AND vendor_id = ? AND product_id = ?",
                        serverId, r.path(), r.vid(), r.pid());
                // AMBIGUOUS requires two things: a fallback path such as "busid:1-2" and no serial
                // that counts. A real sysfs path or a unique serial keeps the identity stable.
                if (r.pathFallback() && (r.serial() == null || dupInReport)) {
                    // Identidad frágil (sin serial que valga) Y path anclado por busid: un cambio
                    // de puerto no matchea la fila histórica y crea duplicado.
                    flags.add("AMBIGUOUS");
                }
            }

            String flagStr = String.join(",", flags);
            // A new row starts as present, with first_seen equal to last_seen equal to now. The
            // continue skips the busid and reappearance checks, which only make sense for existing
            // rows.
            if (row == null) {
                String id = UUID.randomUUID().toString();
                tx.update("INSERT INTO usb_device (id, server_id, vendor_id, product_id, serial,"
                                + " physical_path, current_busid, manufacturer, product, identity_mode,"
                                + " present, server_state, protected, in_use, flags, first_seen, last_seen)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?)",
                        id, serverId, r.vid(), r.pid(), r.serial(), r.path(), r.busid(),
                        r.manufacturer(), r.product(), mode, r.state(),
                        r.isProtected(), r.inUse(), flagStr, now.toString(), now.toString());
                seen.add(id);
                changes.add("nuevo en " + serverCode + ": " + label
                        + (r.isProtected() ? " (PROTEGIDO en el servidor)" : "")
                        + (flags.isEmpty() ? "" : " [" + flagStr + "]")
                        + (mode.equals("SERIAL") ? " · identidad por serie" : " · identidad por puerto"));
                continue;
            }

            String id = (String) row.get("id");
            seen.add(id);
            // A busid change is reported only for a row that was present. For a row that was
            // absent, the reappearance message covers it instead.
            if (!r.busid().equals(row.get("current_busid"))
                    && ((Number) row.get("present")).intValue() == 1) {
                changes.add("cambio de busid de " + displayName(row) + ": " + row.get("current_busid")
                        + " → " + r.busid());
            }
            if (((Number) row.get("present")).intValue() == 0) {
                changes.add("reapareció " + displayName(row) + " en " + serverCode);
            }
            // Una fila SERIAL conserva sus flags; una fila por puerto toma las del informe.
            tx.update("UPDATE usb_device SET server_id = ?, physical_path = ?, current_busid = ?,"
                            + " manufacturer = ?, product = ?, present = 1, server_state = ?,"
                            + " protected = ?, in_use = ?, flags = ?, last_seen = ? WHERE id = ?",
                    serverId, r.path(), r.busid(), r.manufacturer(), r.product(), r.state(),
                    r.isProtected(), r.inUse(),
                    mode.equals("SERIAL") ? keepFlags((String) row.get("flags")) : flagStr,
                    now.toString(), id);
        }

        // Dispositivos que el servidor ya no lista: ausentes (no se borran).
        for (Map<String, Object> gone : tx.query(
                "SELECT * FROM usb_device WHERE server_id = ? AND present = 1", serverId)) {
            // The seen set holds every row touched in this refresh, including new inserts and rows
            // moved from another server. Without it, those rows would be marked absent right after
            // being written.
            if (seen.contains(gone.get("id"))) continue;
            tx.update("UPDATE usb_device SET present = 0 WHERE id = ?", gone.get("id"));
            changes.add("ya no figura en " + serverCode + ": " + displayName(gone));
        }
        return changes;
    }

    /** Una fila SERIAL ya establecida conserva sus flags tal cual. */
    private static String keepFlags(String flags) { return flags == null ? "" : flags; }

    /**
     * Flags are a comma-separated list. For example, ("AMBIGUOUS", "DUPLICATE_SERIAL") gives
     * "AMBIGUOUS,DUPLICATE_SERIAL". A null or empty list gives just f, and a list that already
     * contains f is returned unchanged.
     */
    static String addFlag(String flags, String f) {
        if (flags == null || flags.isEmpty()) return f;
        return flags.contains(f) ? flags : flags + "," + f;
    }

    /**
     * The device code is preferred. Without it the name is vid:pid plus the serial, or the
     * physical path if there is no serial.
     */
    static String displayName(Map<String, Object> d) {
        if (d.get("code") != null) return (String) d.get("code");
        return d.get("vendor_id") + ":" + d.get("product_id")
                + (d.get("serial") != null ? " serie " + d.get("serial") : " en " + d.get("physical_path"));
    }
}
