/*
 * Renders the admin console's HTML pages for USB devices. These are the device list, the authorize
 * wizard for one device, and the group (dongle_type) list with its create and edit forms, plus
 * helpers that turn the wizard's fields into an Engine.AuthorizeSpec and render its result. Each
 * page does its queries inside one svc.db.read callback, loads lookup tables into id-keyed maps,
 * then walks the device or group rows once and appends h()-escaped text to a StringBuilder. Form
 * inputs prefer the submitted value from Form f and fall back to the stored row value, so a failed
 * submission redisplays what was typed. authorizedFor is shared by the device page and the
 * unauthorized counter, so both count access the same way.
 */
package com.lanlelio.gateway;

import static com.lanlelio.gateway.Console.enc;
import static com.lanlelio.gateway.Console.h;
import static com.lanlelio.gateway.Console.str;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * P\u00E1ginas de dispositivos USB ({@code /devices}), del asistente de autorizaci\u00F3n
 * ({@code /devices/:id/authorize}) y de grupos ({@code /types}).
 */
final class DevicePages {

    /** Patr\u00F3n del c\u00F3digo de un dispositivo. */
    static final String DEVICE_CODE_PATTERN = "[A-Za-z]{2,6}[\\-\u2013\u2014 ]?[0-9]{1,4}|[0-9]{1,4}";
    /** Patr\u00F3n del c\u00F3digo de un grupo. */
    static final String TYPE_CODE_PATTERN = "[A-Za-z\u00C0-\u00FF]{2,6}";

    /**
     * Supplies the clock (svc.now()) and the database (svc.db) that every page method reads
     * through.
     */
    private final Service svc;

    DevicePages(Service svc) { this.svc = svc; }

    /**
     * Qui\u00E9n tiene acceso a cada dispositivo, por id del dispositivo, seg\u00FAn los permisos
     * habilitados. Los permisos que lo alcanzan s\u00F3lo por su grupo llevan la aclaraci\u00F3n
     * de que les vale cualquiera del grupo.
     */
    static Map<String, List<String>> authorizedFor(Db.Tx tx) throws SQLException {
        // Grants aimed at one specific device, keyed by device_id. byType below holds grants aimed
        // at a whole group, keyed by type_id, and those entries are later fanned out to every
        // device of that group.
        Map<String, List<String>> byDevice = new HashMap<>();
        Map<String, List<String>> byType = new HashMap<>();
        // Only ENABLED grants count. ORDER BY g.code keeps each device's list in grant-code order.
        // The LEFT JOINs leave pc, usr or cust null when the grant has no such subject.
        for (Map<String, Object> g : tx.query(
                "SELECT g.subject_kind, g.target_kind, g.device_id, g.type_id,"
                        + " a.code AS pc, u.code AS usr,"
                        + " (SELECT c.code || ' \u00B7 ' || c.name FROM customer c WHERE c.id = g.customer_id) AS cust"
                        + " FROM access_grant g"
                        + " LEFT JOIN windows_agent a ON a.id = g.agent_id"
                        + " LEFT JOIN app_user u ON u.id = g.user_id"
                        + " WHERE g.status = 'ENABLED' ORDER BY g.code")) {
            String who;
            // subject_kind must be non-null, because switching on a null String throws
            // NullPointerException. Any kind other than the three named ones falls to the default
            // and is shown as "user en pc".
            switch ((String) g.get("subject_kind")) {
                case "PC_ONLY" -> who = str(g.get("pc"));
                case "USER_ONLY" -> who = str(g.get("usr"));
                case "CUSTOMER" -> who = "cliente " + str(g.get("cust"));
                default -> who = g.get("usr") + " en " + g.get("pc");
            }
            // Any target_kind other than DEVICE is treated as a group grant and filed under
            // type_id.
            if ("DEVICE".equals(g.get("target_kind"))) {
                byDevice.computeIfAbsent((String) g.get("device_id"), k -> new ArrayList<>()).add(who);
            } else {
                byType.computeIfAbsent((String) g.get("type_id"), k -> new ArrayList<>())
                        .add(who + " (cualquiera del grupo)");
            }
        }
        // Every device gets an entry, even if its list is empty, so callers can look up any device
        // id.
        Map<String, List<String>> out = new HashMap<>();
        for (Map<String, Object> d : tx.query("SELECT id, type_id FROM usb_device")) {
            // The device's own grants are copied into a new list before group grants are appended.
            // Without the copy, addAll would change the list held in byDevice, or would fail on
            // the immutable List.of() default. Example: grant on device D1 by PC01, plus a grant
            // on D1's group by U01, gives D1 → [PC01, U01 (cualquiera del grupo)].
            List<String> l = new ArrayList<>(byDevice.getOrDefault((String) d.get("id"), List.of()));
            // A device with no group only shows its direct grants.
            if (d.get("type_id") != null) {
                l.addAll(byType.getOrDefault((String) d.get("type_id"), List.of()));
            }
            out.put((String) d.get("id"), l);
        }
        return out;
    }

    /** \u00BFSe puede autorizar? Protegido del sistema o identidad ambigua: nunca. */
    static boolean eligible(Map<String, Object> d) {
        // A device can be authorized only when protected is 0 and flags does not contain
        // AMBIGUOUS. flags is cast and searched directly, so it must be a non-null string.
        return Engine.num(d, "protected") == 0 && !((String) d.get("flags")).contains("AMBIGUOUS");
    }

    /** Nombre humano de un dispositivo: su nombre, "fabricante producto" o, si no, "vendor:product". */
    static String humanName(Map<String, Object> d) {
        // A stored name wins outright.
        if (d.get("name") != null) return (String) d.get("name");
        // trim() removes the joining space when only one of manufacturer or product is present.
        String mp = (str(d.get("manufacturer")) + " " + str(d.get("product"))).trim();
        // When both are blank, the trimmed string is empty and the name falls back to the USB ids,
        // e.g. vendor_id 0951 and product_id 1666 give "0951:1666".
        return mp.isEmpty() ? d.get("vendor_id") + ":" + d.get("product_id") : mp;
    }

    /** P\u00E1gina /devices: todos los dispositivos detectados, con estado, autorizados y acciones. */
    String devices(Console.Session s, Map<String, String> q, Form f) {
        // now is read once, so every row's status is computed against the same instant.
        Instant now = svc.now();
        StringBuilder b = new StringBuilder(Console.flash(q));
        // All queries for the page run in this one read callback. The callback returns null
        // because its output goes into b, not into the return value.
        svc.db.read(tx -> {
            // Only ENABLED groups are offered in the classify form. typeById below loads every
            // group, so a device in a disabled group still shows its chip.
            List<Map<String, Object>> types = tx.query(
                    "SELECT * FROM dongle_type WHERE status = 'ENABLED' ORDER BY code");
            Map<String, Map<String, Object>> typeById = new HashMap<>();
            for (Map<String, Object> t : tx.query("SELECT * FROM dongle_type")) typeById.put((String) t.get("id"), t);
            Map<String, Map<String, Object>> srvById = new HashMap<>();
            for (Map<String, Object> r : tx.query("SELECT * FROM usb_server")) srvById.put((String) r.get("id"), r);
            // holder maps device id to "pc · user" for leases in GRANTED or ACTIVE. If two such
            // leases exist for one device, the later row overwrites the earlier one. The inner
            // join drops leases without a matching agent.
            Map<String, String> holder = new HashMap<>();
            for (Map<String, Object> l : tx.query(
                    "SELECT l.device_id, a.code AS pc, u.code AS usr FROM device_lease l "
                            + "JOIN windows_agent a ON a.id = l.agent_id "
                            + "LEFT JOIN app_user u ON u.id = l.user_id "
                            + "WHERE l.status IN ('GRANTED', 'ACTIVE')")) {
                holder.put((String) l.get("device_id"),
                        l.get("pc") + (l.get("usr") == null ? "" : " \u00B7 " + l.get("usr")));
            }
            // reserved maps device id to a reservation note. EXCLUSIVE gives the "reservado sólo"
            // text and any other non-NONE value gives "preferido por". A later grant for the same
            // device overwrites an earlier one.
            Map<String, String> reserved = new HashMap<>();
            for (Map<String, Object> g : tx.query(
                    "SELECT g.device_id, g.reservation, g.code FROM access_grant g "
                            + "WHERE g.status = 'ENABLED' AND g.reservation <> 'NONE'")) {
                reserved.put((String) g.get("device_id"),
                        ("EXCLUSIVE".equals(g.get("reservation")) ? "reservado s\u00F3lo para su permiso "
                                : "preferido por ") + g.get("code"));
            }
            Map<String, List<String>> auth = authorizedFor(tx);
            // catalog maps device id to catalog state. The page shows HIDDEN as hidden and any
            // other state as listed.
            Map<String, String> catalog = new HashMap<>();
            for (Map<String, Object> k : tx.query("SELECT device_id, state FROM dongle_catalog")) {
                catalog.put((String) k.get("device_id"), (String) k.get("state"));
            }
            b.append("<p class=muted>Todos los dispositivos USB que detectan los servidores. ")
                    .append("Los que se ofrecen a clientes son el <a href=/dongles>cat\u00E1logo de dongles</a>.</p>");
            b.append("<table><tr><th>Dispositivo</th><th>Estado</th><th>Autorizado para</th><th>Acciones</th></tr>");
            // (type_id IS NULL) DESC sorts devices without a group first, so unclassified devices
            // sit at the top. Ties are broken by code, vendor_id and physical_path.
            for (Map<String, Object> d : tx.query(
                    "SELECT * FROM usb_device ORDER BY (type_id IS NULL) DESC, code, vendor_id, physical_path")) {
                String id = (String) d.get("id");
                Map<String, Object> srv = srvById.get(d.get("server_id"));
                // The status depends on the device row, its server row (null if the server is
                // unknown), the shared now, and whether an active lease exists.
                String st = Service.deviceStatus(d, srv, now, holder.containsKey(id));
                Map<String, Object> t = d.get("type_id") == null ? null : typeById.get(d.get("type_id"));
                // Each row gets a Form scoped to its own device id, so only the row whose
                // submission failed opens its details and shows errors.
                Form fx = f.forTarget(id);
                // The identity line shows the serial when identity_mode is SERIAL and the physical
                // port otherwise. flags adds a warning line only when non-empty. Database text
                // goes through h() before entering the HTML.
                b.append("<tr><td>").append(t == null ? "<span class=muted>sin grupo</span>" : Console.chip(t))
                        .append(" <b>").append(h(str(d.get("code")))).append("</b><br>")
                        .append(h(humanName(d)))
                        .append("<details class=tech><summary>Datos t\u00E9cnicos</summary>")
                        .append(h(d.get("vendor_id") + ":" + d.get("product_id"))).append(" \u00B7 ")
                        .append("SERIAL".equals(d.get("identity_mode"))
                                ? "serie <code>" + h(str(d.get("serial"))) + "</code>"
                                : "puerto <code>" + h(str(d.get("physical_path"))) + "</code>")
                        .append("<br>servidor ").append(h(srv == null ? "?" : (String) srv.get("code")))
                        .append(" \u00B7 busid ").append(h(str(d.get("current_busid"))))
                        .append(((String) d.get("flags")).isEmpty() ? ""
                                : "<br><span class=warn>" + h((String) d.get("flags")) + "</span>")
                        .append("</details></td><td>").append(Console.statusChip(st))
                        .append(holder.containsKey(id) ? " " + h(holder.get(id)) : "")
                        .append(catalog.containsKey(id)
                                ? "<br><span class='st ok'>"
                                   + ("HIDDEN".equals(catalog.get(id)) ? "cat\u00E1logo: oculto" : "en el cat\u00E1logo")
                                   + "</span>" : "")
                        .append(reserved.containsKey(id)
                                ? "<br><span class=info>" + h(reserved.get(id)) + "</span>" : "")
                        .append("<br><span class=muted>").append(h(str(d.get("server_state"))))
                        .append("</span></td><td>");
                // A device with no enabled grant, direct or through its group, shows "nadie".
                List<String> who = auth.getOrDefault(id, List.of());
                b.append(who.isEmpty() ? "<span class=muted>nadie</span>" : h(String.join(", ", who)))
                        .append("</td><td>");
                // For ineligible devices the message depends only on whether the computed status
                // is PROTECTED. Every other ineligible case gets the ambiguous-identity text, and
                // no actions are offered.
                if (!eligible(d)) {
                    b.append("<span class=muted>")
                            .append(st.equals("PROTECTED")
                                    ? "protegido del sistema: nunca se asigna"
                                    : "identidad ambigua: nunca se asigna")
                            .append("</span>");
                } else {
                    // Eligible devices get a link to the authorize wizard plus a collapsible edit
                    // block, opened when this row's form failed.
                    b.append("<a class=button href=/devices/").append(id)
                            .append("/authorize>Autorizar\u2026</a>");
                    b.append("<details").append(fx.failed() ? " open" : "")
                            .append("><summary>Editar grupo y c\u00F3digo</summary>")
                            .append(classifyForm(s, d, t, types, fx))
                            .append("<form method=post action=/devices/").append(id)
                            .append(Engine.num(d, "admin_disabled") == 1 ? "/enable>" : "/disable>")
                            .append(Console.csrf(s)).append("<button>")
                            .append(Engine.num(d, "admin_disabled") == 1 ? "Habilitar" : "Deshabilitar")
                            .append("</button></form></details>");
                }
                b.append("</td></tr>");
            }
            b.append("</table>");
            return null;
        });
        // The footer is appended after the read callback, below the table.
        b.append("<p class=muted>Para que alguien use un dispositivo: <b>Autorizar\u2026</b>. ")
                .append("Vectoris crea el grupo y el c\u00F3digo si hacen falta. ")
                .append("Dos dispositivos con el mismo modelo o color no se consideran equivalentes ")
                .append("salvo que el grupo lo indique.</p>");
        return b.toString();
    }

    /** Formulario de grupo, c\u00F3digo interno y nombre de un dispositivo. */
    private static String classifyForm(Console.Session s, Map<String, Object> d, Map<String, Object> t,
                                       List<Map<String, Object>> types, Form f) {
        String id = (String) d.get("id");
        // The selected group is the submitted one, else the device's current group id, else "" so
        // that no group option is preselected.
        String selType = f.v("type", t == null ? "" : (String) t.get("id"));
        // exampleType is only hint text. It is the device's group code, else the first enabled
        // group's code, else the literal KING.
        String exampleType = t != null ? (String) t.get("code")
                : (types.isEmpty() ? "KING" : (String) types.get(0).get("code"));
        StringBuilder b = new StringBuilder("<form method=post action=/devices/" + id + "/classify class=stack>"
                + Console.csrf(s) + f.banner());
        // The empty first option plus required makes the browser demand an explicit choice. Only
        // enabled groups are listed, so a device in a disabled group shows no selection.
        b.append("<label>Grupo <select name=type required").append(f.inv("type")).append("><option value=''>\u2014 elegir \u2014</option>");
        for (Map<String, Object> ty : types) {
            b.append("<option value=").append(ty.get("id"))
                    .append(ty.get("id").equals(selType) ? " selected" : "")
                    .append('>').append(h(ty.get("code") + " \u00B7 " + ty.get("name"))).append("</option>");
        }
        // DEVICE_CODE_PATTERN accepts 2–6 letters, an optional hyphen, dash or space, then 1–4
        // digits, or just 1–4 digits. KING-001, KING001 and 7 all match, and the longest form
        // (6+1+4 = 11 chars) fits maxlength 12. The pattern is escaped because it sits inside a
        // single-quoted attribute.
        b.append("</select>").append(f.err("type")).append("</label>")
                .append("<label>C\u00F3digo interno <input name=code maxlength=12 pattern='")
                .append(h(DEVICE_CODE_PATTERN))
                .append("' title='C\u00F3digo del grupo, guion y n\u00FAmero (p. ej. ").append(h(exampleType))
                .append("-001). Vac\u00EDo: se genera solo.' placeholder='vac\u00EDo = autom\u00E1tico (p. ej. ")
                .append(h(exampleType)).append("-001)' value='")
                .append(h(f.v("code", str(d.get("code"))))).append("'")
                .append(f.inv("code")).append(">").append(f.err("code")).append("</label>")
                .append("<label>Nombre (opcional) <input name=name maxlength=100 placeholder='p. ej. Kingston laboratorio' value='")
                .append(h(f.v("name", str(d.get("name"))))).append("'").append(f.inv("name")).append(">")
                .append(f.err("name")).append("</label><button>Guardar</button></form>");
        // With no enabled groups the select has only the placeholder, so the note points to the
        // two ways of creating one.
        if (types.isEmpty()) {
            b.append("<p class=muted>No hay grupos: us\u00E1 \u00ABAutorizar\u2026\u00BB, que lo crea, o cre\u00E1 uno en Grupos.</p>");
        }
        return b.toString();
    }

    /** P\u00E1gina /types: los grupos (tabla dongle_type) y el alta de uno nuevo. */
    String types(Console.Session s, Map<String, String> q, Form f) {
        StringBuilder b = new StringBuilder(Console.flash(q));
        b.append("<table><tr><th>Grupo</th><th>Descripci\u00F3n</th><th>Pol\u00EDtica</th><th>Editar</th></tr>");
        svc.db.read(tx -> {
            // The correlated subquery counts devices per group in any state. All groups are listed
            // whatever their status, ordered by code.
            for (Map<String, Object> t : tx.query(
                    "SELECT t.*, (SELECT COUNT(*) FROM usb_device d WHERE d.type_id = t.id) AS n "
                            + "FROM dongle_type t ORDER BY code")) {
                // Each group's edit form is scoped to that group's id. The new-group form below
                // uses the target "new", so a failed create does not reopen an edit row.
                Form ft = f.forTarget((String) t.get("id"));
                b.append("<tr><td>").append(Console.chip(t))
                        .append("<br><span class=muted>").append(t.get("n")).append(" dispositivo(s) \u00B7 ")
                        .append(Console.statusChip((String) t.get("status"))).append("</span></td>")
                        .append("<td>").append(h(str(t.get("description")))).append("</td>")
                        .append("<td>")
                        .append(Engine.num(t, "interchangeable") == 1
                                ? "equivalentes entre s\u00ED (intercambiables)"
                                : "no equivalentes: cada uno se asigna por separado")
                        .append(t.get("max_lease_minutes") == null ? ""
                                : "<br>m\u00E1x. " + t.get("max_lease_minutes") + " min")
                        .append("</td><td><details").append(ft.failed() ? " open" : "").append("><summary>Editar</summary>")
                        .append(typeForm(s, t, ft)).append("</details></td></tr>");
            }
            return null;
        });
        b.append("</table><h2>Nuevo grupo</h2>").append(typeForm(s, null, f.forTarget("new")))
                .append("<p class=muted>Un grupo re\u00FAne dispositivos que el administrador considera ")
                .append("equivalentes (por ejemplo, varios dongles de la misma licencia). El color es s\u00F3lo visual. ")
                .append("\u00ABAutorizar\u2026\u00BB en Dispositivos USB tambi\u00E9n crea grupos.</p>");
        return b.toString();
    }

    /** Formulario de grupo (alta si t == null, edici\u00F3n si no). */
    static String typeForm(Console.Session s, Map<String, Object> t, Form f) {
        // A null t means create and a non-null t means edit. Only the edit form carries the hidden
        // id and the status select.
        boolean edit = t != null;
        StringBuilder b = new StringBuilder(
                "<form method=post action=/types/save class='card grant'>").append(Console.csrf(s)).append(f.banner());
        if (edit) b.append("<input type=hidden name=id value=").append(t.get("id")).append(">");
        b.append("<label>Nombre <input name=name required maxlength=100 placeholder='p. ej. Kingston USB Test' value='")
                .append(h(f.v("name", edit ? str(t.get("name")) : ""))).append("'")
                .append(f.inv("name")).append(">").append(f.err("name")).append("</label>")
                .append("<label>C\u00F3digo (opcional) <input name=code maxlength=6 pattern='")
                .append(TYPE_CODE_PATTERN)
                .append("' title='De 2 a 6 letras, sin n\u00FAmeros (p. ej. KING). Vac\u00EDo: se genera desde el nombre.' placeholder='vac\u00EDo = autom\u00E1tico' value='")
                .append(h(f.v("code", edit ? str(t.get("code")) : ""))).append("'")
                .append(f.inv("code")).append(">").append(f.err("code")).append("</label>")
                .append("<label>Color <input type=color name=color value='")
                .append(h(f.v("color", edit ? str(t.get("color")) : "#1f6feb"))).append("'>").append(f.err("color")).append("</label>")
                .append("<label><input type=checkbox name=interchangeable value=yes")
                .append(f.checked("interchangeable", edit && Engine.num(t, "interchangeable") == 1) ? " checked" : "")
                .append("> Son equivalentes entre s\u00ED (se puede entregar cualquiera disponible)</label>")
                .append("<label>Descripci\u00F3n (opcional) <input name=description maxlength=500 value='")
                .append(h(f.v("description", edit ? str(t.get("description")) : ""))).append("'></label>")
                .append("<label>Duraci\u00F3n m\u00E1xima de una conexi\u00F3n, en minutos (opcional) <input name=max type=number min=1 max=525600 value='")
                .append(h(f.v("max", edit && t.get("max_lease_minutes") != null ? t.get("max_lease_minutes").toString() : ""))).append("'")
                .append(f.inv("max")).append(">").append(f.err("max")).append("</label>");
        // The status select appears only when editing and defaults to the stored status. Its two
        // options are ENABLED and DISABLED.
        if (edit) {
            String st = f.v("status", str(t.get("status")));
            b.append("<label>Estado <select name=status><option value=ENABLED")
                    .append("ENABLED".equals(st) ? " selected" : "")
                    .append(">habilitado</option><option value=DISABLED")
                    .append("DISABLED".equals(st) ? " selected" : "").append(">deshabilitado</option></select></label>");
        }
        return b.append("<button>").append(edit ? "Guardar" : "Crear grupo").append("</button></form>").toString();
    }

    /**
     * P\u00E1gina /devices/:id/authorize: qui\u00E9n lo puede usar, qu\u00E9 se le entrega, el grupo
     * (si el dispositivo a\u00FAn no tiene) y opciones avanzadas. Devuelve null si el
     * dispositivo no existe.
     */
    String authorize(Console.Session s, String deviceId, Form f) {
        // The wizard's HTML is the read callback's return value. A missing device returns null
        // from the callback, which this method passes back to its caller.
        return svc.db.read(tx -> {
            Map<String, Object> d = tx.one("SELECT * FROM usb_device WHERE id = ?", deviceId);
            if (d == null) return null;
            // Only the server code is needed for the header, and it shows "?" when the server row
            // is absent.
            Map<String, Object> srv = tx.one("SELECT code FROM usb_server WHERE id = ?", d.get("server_id"));
            Map<String, Object> t = d.get("type_id") == null ? null
                    : tx.one("SELECT * FROM dongle_type WHERE id = ?", d.get("type_id"));
            StringBuilder b = new StringBuilder("<p class=lead>")
                    .append(t == null ? "" : Console.chip(t) + " ")
                    .append("<b>").append(h(humanName(d))).append("</b>")
                    .append(d.get("code") == null ? "" : " \u00B7 " + h((String) d.get("code")))
                    .append(" <span class=muted>\u00B7 ").append(h(d.get("vendor_id") + ":" + d.get("product_id")))
                    .append(d.get("serial") == null ? "" : " \u00B7 serie " + h((String) d.get("serial")))
                    .append(" \u00B7 servidor ").append(h(srv == null ? "?" : (String) srv.get("code")))
                    .append("</span></p>");
            // Ineligible devices get only the header and an explanation, with no form. The text
            // says protected when protected is 1 and ambiguous identity otherwise.
            if (!eligible(d)) {
                return b.append("<p class=err>").append(Engine.num(d, "protected") == 1
                        ? "Este dispositivo est\u00E1 protegido en el servidor (por ejemplo, el pendrive de arranque): nunca se autoriza."
                        : "La identidad de este dispositivo es ambigua en el servidor: no se puede autorizar.")
                        .append("</p><p><a href=/devices>Volver</a></p>").toString();
            }
            // Revoked agents are excluded. Agents in other non-ACTIVE states are still listed,
            // with their status in parentheses. Users must be not deleted and ENABLED.
            List<Map<String, Object>> pcs = tx.query(
                    "SELECT id, code, hostname, status FROM windows_agent WHERE status <> 'REVOKED' ORDER BY code");
            List<Map<String, Object>> users = tx.query(
                    "SELECT id, code, name FROM app_user WHERE deleted_at IS NULL AND status = 'ENABLED' ORDER BY code");
            List<Map<String, Object>> types = tx.query(
                    "SELECT id, code, name, interchangeable FROM dongle_type WHERE status = 'ENABLED' ORDER BY code");
            // Without a submitted value, the wizard starts as "a computer" receiving "this
            // device".
            String who = f.v("who", "pc");
            String what = f.v("what", "this");
            b.append("<form method=post action=/devices/").append(deviceId)
                    .append("/authorize class='card grant authorize'>").append(Console.csrf(s)).append(f.banner());

            b.append("<fieldset><legend>1 \u00B7 \u00BFQui\u00E9n lo puede usar?</legend>")
                    .append(radio("who", "pc", who, "Una computadora", "cualquier persona que la use"))
                    .append(radio("who", "user", who, "Una persona", "desde cualquier computadora habilitada"))
                    .append(radio("who", "userpc", who, "Una persona, s\u00F3lo desde una computadora", "eleg\u00ED ambas"))
                    .append(f.err("who"))
                    .append("<label>Computadora <select name=pc").append(f.inv("pc")).append("><option value=''>\u2014</option>");
            // The selection matches only a submitted pc value. There is no stored default for a
            // new grant.
            for (Map<String, Object> p : pcs) {
                b.append("<option value=").append(p.get("id"))
                        .append(p.get("id").equals(f.v("pc", "")) ? " selected" : "").append('>')
                        .append(h(p.get("code") + " \u00B7 " + str(p.get("hostname"))
                                + ("ACTIVE".equals(p.get("status")) ? "" : " (" + p.get("status") + ")")))
                        .append("</option>");
            }
            b.append("</select>").append(f.err("pc")).append("</label>")
                    .append("<label>Persona <select name=user").append(f.inv("user")).append("><option value=''>\u2014</option>");
            for (Map<String, Object> u : users) {
                b.append("<option value=").append(u.get("id"))
                        .append(u.get("id").equals(f.v("user", "")) ? " selected" : "").append('>')
                        .append(h(u.get("code") + " \u00B7 " + u.get("name"))).append("</option>");
            }
            b.append("</select>").append(f.err("user")).append("</label>");
            if (pcs.isEmpty()) {
                b.append("<p class=warn>No hay computadoras enroladas (Computadoras \u2192 Generar c\u00F3digo).</p>");
            }
            b.append("<p class=muted>Una persona usa su clave de usuario en esa PC (Usuarios \u2192 claves). ")
                    .append("El dispositivo conectado es visible para toda la PC.</p></fieldset>");

            // 2 \u00B7 \u00ABCualquiera disponible\u00BB s\u00F3lo sin grupo o con un grupo de equivalentes.
            boolean anyAllowed = t == null || Engine.num(t, "interchangeable") == 1;
            // "Any available" is offered when the device has no group yet, since the group is
            // chosen in step 3, or when its group is interchangeable. Otherwise it is shown as a
            // disabled radio with the reason.
            b.append("<fieldset><legend>2 \u00B7 \u00BFQu\u00E9 se le entrega?</legend>")
                    .append(radio("what", "this", what, "Este dispositivo",
                            "siempre \u00E9ste; si est\u00E1 ocupado, no se reemplaza"));
            if (anyAllowed) {
                b.append(radio("what", "any", what, "Cualquiera disponible del mismo grupo",
                        t == null ? "s\u00F3lo si el grupo es de dispositivos equivalentes" : "del grupo " + t.get("code")));
            } else {
                b.append("<label class='choice muted'><input type=radio disabled> ")
                        .append("Cualquiera disponible del mismo grupo \u2014 no disponible: ")
                        .append("los dispositivos del grupo ").append(h((String) t.get("code")))
                        .append(" no est\u00E1n marcados como equivalentes (Grupos \u2192 Editar)</label>");
            }
            b.append(f.err("what")).append("</fieldset>");

            // 3 \u00B7 Sin grupo: crear uno nuevo o usar uno existente.
            if (t == null) {
                // The group choice defaults to "new". The group name defaults to the device's
                // human name.
                String group = f.v("group", types.isEmpty() ? "new" : "new");
                b.append("<fieldset><legend>3 \u00B7 Grupo</legend>")
                        .append(radio("group", "new", group, "Crear un grupo nuevo", "con este nombre"))
                        .append("<label>Nombre del grupo <input name=groupname maxlength=100 value='")
                        .append(h(f.v("groupname", humanName(d)))).append("'").append(f.inv("groupname")).append(">")
                        .append(f.err("groupname")).append("</label>")
                        .append("<label><input type=checkbox name=groupequivalent value=yes")
                        .append(f.checked("groupequivalent", false) ? " checked" : "")
                        .append("> Sus dispositivos son equivalentes entre s\u00ED (permite \u00ABcualquiera disponible\u00BB)</label>")
                        .append("<label>Color <input type=color name=groupcolor value='")
                        .append(h(f.v("groupcolor", "#1f6feb"))).append("'></label>")
                        .append("<label>C\u00F3digo del grupo (opcional) <input name=groupcode maxlength=6 pattern='")
                        .append(TYPE_CODE_PATTERN)
                        .append("' title='De 2 a 6 letras. Vac\u00EDo: se genera desde el nombre.' placeholder='vac\u00EDo = autom\u00E1tico' value='")
                        .append(h(f.v("groupcode", ""))).append("'").append(f.inv("groupcode")).append(">")
                        .append(f.err("groupcode")).append("</label>");
                // The "existing group" choice and its select appear only when enabled groups
                // exist. Interchangeable groups are marked "(equivalentes)" to hint which ones
                // allow "any available".
                if (!types.isEmpty()) {
                    b.append(radio("group", "existing", group, "Usar un grupo existente", null))
                            .append("<label>Grupo <select name=typeid").append(f.inv("typeid")).append("><option value=''>\u2014</option>");
                    for (Map<String, Object> ty : types) {
                        b.append("<option value=").append(ty.get("id"))
                                .append(ty.get("id").equals(f.v("typeid", "")) ? " selected" : "").append('>')
                                .append(h(ty.get("code") + " \u00B7 " + ty.get("name")
                                        + (Engine.num(ty, "interchangeable") == 1 ? " (equivalentes)" : "")))
                                .append("</option>");
                    }
                    b.append("</select>").append(f.err("typeid")).append("</label>");
                }
                b.append("<p class=muted>El c\u00F3digo interno del dispositivo (p. ej. KING-001) se genera solo.</p>")
                        .append("</fieldset>");
            }

            // The device name field starts from the stored name, so leaving it unchanged keeps it.
            b.append("<label>Nombre para identificarlo (opcional) <input name=devicename maxlength=100 ")
                    .append("placeholder='p. ej. Kingston laboratorio' value='")
                    .append(h(f.v("devicename", str(d.get("name"))))).append("'")
                    .append(f.inv("devicename")).append(">").append(f.err("devicename")).append("</label>");

            // Opciones avanzadas: reserva, prioridad, vigencia y permanencia; se abren
            // solas si fall\u00F3 uno de sus campos.
            String res = f.v("reservation", "NONE");
            // The advanced block opens itself only when the failed field is one of reservation,
            // priority, from or to. A failure in another field leaves it closed.
            b.append("<details").append(f.failed()
                    && List.of("reservation", "priority", "from", "to").contains(String.valueOf(f.field()))
                    ? " open" : "")
                    .append("><summary>Opciones avanzadas</summary>")
                    .append("<label>Reserva (s\u00F3lo \u00ABeste dispositivo\u00BB) <select name=reservation")
                    .append(f.inv("reservation")).append(">")
                    .append(opt("NONE", res, "ninguna"))
                    .append(opt("PREFERRED", res, "preferido para quien autoriz\u00E1s (otros lo usan si est\u00E1 libre)"))
                    .append(opt("EXCLUSIVE", res, "reservado s\u00F3lo para quien autoriz\u00E1s"))
                    .append("</select>").append(f.err("reservation")).append("</label>")
                    .append("<label>Prioridad (1 = primero) <input name=priority type=number min=1 max=1000 value='")
                    .append(h(f.v("priority", "100"))).append("'").append(f.inv("priority")).append(">")
                    .append(f.err("priority")).append("</label>")
                    .append("<label>Desde <input type=datetime-local name=from value='")
                    .append(h(f.v("from", ""))).append("'>").append(f.err("from")).append("</label>")
                    .append("<label>Hasta <input type=datetime-local name=to value='")
                    .append(h(f.v("to", ""))).append("'").append(f.inv("to")).append(">").append(f.err("to")).append("</label>")
                    .append("<label><input type=checkbox name=keep value=yes")
                    .append(f.checked("keep", true) ? " checked" : "")
                    .append("> Mantener conectado (reconectar al iniciar la computadora)</label>")
                    .append("</details>");

            // Cancel is a plain link back to /devices, so nothing is submitted.
            b.append("<div class=actions><button>Autorizar</button> <a href=/devices>Cancelar</a></div></form>");
            return b.toString();
        });
    }

    /**
     * The radio is checked when its value equals the current value. A null hint omits the
     * parenthesized note. name and value are inserted unescaped, so callers pass fixed literals.
     */
    private static String radio(String name, String value, String current, String label, String hint) {
        return "<label class=choice><input type=radio name=" + name + " value=" + value
                + (value.equals(current) ? " checked" : "") + "> " + h(label)
                + (hint == null ? "" : " <span class=muted>(" + h(hint) + ")</span>") + "</label>";
    }

    /**
     * An option is marked selected when its value equals cur, and only the label is escaped.
     */
    private static String opt(String v, String cur, String label) {
        return "<option value=" + v + (v.equals(cur) ? " selected" : "") + ">" + h(label) + "</option>";
    }

    /** Campos del formulario de autorizar \u2192 AuthorizeSpec del motor. */
    static Engine.AuthorizeSpec spec(String deviceId, Map<String, String> f) {
        // A missing or blank priority becomes "100" before parsing, so "" and "  " both give 100
        // and "5" gives 5. parseIntField receives the field key and label.
        int priority = Console.parseIntField(f.getOrDefault("priority", "100").isBlank()
                ? "100" : f.get("priority"), "priority", "Prioridad");
        // createGroup is true unless group is exactly "existing". When the device already has a
        // group, step 3 is not rendered, group is absent, and the flag is true. Reservation
        // defaults to NONE, and groupequivalent and keep are true only for "yes".
        return new Engine.AuthorizeSpec(deviceId, f.get("who"), f.get("pc"), f.get("user"), f.get("what"),
                !"existing".equals(f.get("group")), f.get("typeid"), f.get("groupname"), f.get("groupcode"),
                f.get("groupcolor"), "yes".equals(f.get("groupequivalent")), f.get("devicename"),
                f.getOrDefault("reservation", "NONE"), priority,
                PermissionPages.parseLocal(f.get("from"), "from"),
                PermissionPages.parseLocal(f.get("to"), "to"),
                "yes".equals(f.get("keep")));
    }

    /** Resultado de autorizar: dice si hubo algo nuevo, enlaza el permiso y ofrece deshacer. */
    static String authorized(Console.Session s, Engine.AuthorizeResult r, Map<String, String> f) {
        // The heading depends on createdGrant: "Listo" for a new grant, "Ya estaba autorizado"
        // when one already matched. "(nuevo)" marks a group created by this authorization.
        StringBuilder b = new StringBuilder("<div class='card okbox'><p class=big>")
                .append(r.createdGrant() ? "Listo" : "Ya estaba autorizado")
                .append("</p><p>").append(h(r.sentence())).append("</p>")
                .append("<p class=muted>Permiso ").append(h(r.grantCode()))
                .append(" \u00B7 dispositivo ").append(h(r.deviceCode()))
                .append(" \u00B7 grupo ").append(h(r.typeCode()))
                .append(r.createdGroup() ? " (nuevo)" : "").append("</p></div><p>")
                .append("<a class=button href='/simulate?pc=")
                .append(h(enc("user".equals(f.get("who")) ? "" : f.getOrDefault("pc", ""))))
                .append("&user=").append(h(enc("pc".equals(f.get("who")) ? "" : f.getOrDefault("user", ""))))
                .append(r.fixed() ? "&mode=device&device=" + h(enc(r.deviceId()))
                        : "&mode=group&group=" + h(enc(r.typeId())))
                .append("'>Comprobar acceso</a> <a href=/grants/").append(r.grantId()).append(">Ver o editar el permiso</a>")
                .append(" \u00B7 <a href=/devices>Volver a Dispositivos USB</a></p>");
        // Undo is offered only for a grant this request created. It posts DISABLED to the grant's
        // status endpoint and includes a confirm checkbox.
        if (r.createdGrant()) {
            b.append("<form method=post action=/grants/").append(r.grantId()).append("/status class=inline>")
                    .append(Console.csrf(s))
                    .append("<input type=hidden name=status value=DISABLED>")
                    .append("<label><input type=checkbox name=confirm value=yes> confirmo</label>")
                    .append("<button class=danger>Deshacer (deshabilitar el permiso)</button></form>");
        }
        // The closing note is appended in every case, after the optional undo form.
        return b.append("<p class=muted>La autorizaci\u00F3n se aplica f\u00EDsicamente cuando la computadora ")
                .append("est\u00E1 en modo administrado y el servidor en ENFORCE (G3); hasta entonces ")
                .append("el simulador muestra el resultado.</p>").toString();
    }

    /** Cantidad de dispositivos presentes y autorizables que nadie tiene autorizados. */
    static long unauthorized(Db.Tx tx) throws SQLException {
        // Group grants are included in authorizedFor, so a device whose group has an enabled grant
        // counts as authorized.
        Map<String, List<String>> auth = authorizedFor(tx);
        long n = 0;
        // Only devices with present = 1 are counted. Example: three present devices, one protected
        // and one covered by a group grant, give 1.
        for (Map<String, Object> d : tx.query("SELECT * FROM usb_device WHERE present = 1")) {
            if (eligible(d) && auth.getOrDefault((String) d.get("id"), List.of()).isEmpty()) n += 1;
        }
        return n;
    }
}
