/*
 * Renders the console's HTML pages for permissions, leases and reservations, plus a read-only
 * access check. Each public page opens one read transaction through svc.db.read, queries rows as
 * column maps and appends escaped HTML to a StringBuilder. A Form carries the submitted values and
 * a per-field error, so a rejected submission is re-rendered in place with the user's choices;
 * Form.NONE is passed on a first render. The simulation validates the chosen PC, user and target,
 * builds an Engine.Target, asks engine.simulate for a decision and explains it. The static helpers
 * also work in the other direction: parseLocal and scope turn submitted fields back into instants
 * and PC-id lists.
 */
package com.lanlelio.gateway;

import static com.lanlelio.gateway.Console.chip;
import static com.lanlelio.gateway.Console.h;
import static com.lanlelio.gateway.Console.statusChip;
import static com.lanlelio.gateway.Console.str;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Permissions ({@code access_grant}), leases, reservations and read-only access simulations.
///
/// These pages only read; the simulation runs the real [Engine] but creates nothing.
final class PermissionPages {

  /**
   * Matches the value format of an HTML datetime-local input, which has minute precision and no
   * zone. The system zone is attached so an Instant can be formatted directly as local wall-clock
   * time. parseLocal reads values back in that same zone, so a stored instant survives a round
   * trip through the form.
   */
  static final DateTimeFormatter LOCAL_INPUT =
      DateTimeFormatter
          .ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneId.systemDefault());
  /**
   * Supplies the database (db) and the clock (now) for every page.
   */
  private final Service svc;
  /**
   * Only simulate calls the engine; the other pages read the tables directly.
   */
  private final Engine engine;

  PermissionPages(Service svc, Engine engine) {
    this.svc = svc;
    this.engine = engine;
  }

  /// All permissions, with the complete new-permission form folded away underneath.
  String grants(Console.Session s, Map<String, String> q) {
    // A first render has no previous values and no errors, so the advanced form below the table
    // starts folded.
    return grants(s, q, Form.NONE);
  }

  String grants(Console.Session s, Map<String, String> q, Form f) {
    // Any flash message from the query string goes first, above the explanatory text and the
    // table.
    var b = new StringBuilder(Console.flash(q));
    // The clock is read once, so every row's «fuera de vigencia» flag is judged against the same
    // instant.
    var now = svc.now();
    b.append("<p class=muted>Para el uso habitual, autorizá desde ")
        .append("<a href=/devices>Dispositivos USB</a> (botón «Autorizar…»). ")
        .append("Aquí están todos los permisos y el formulario completo.</p>");
    b.append("<table><tr><th>Permiso</th><th>Quién</th><th>Qué</th>")
        .append("<th>Reserva</th><th>Vigencia</th><th>Estado</th>")
        .append("<th>Conexiones</th><th></th></tr>");
    // The lambda writes into b and returns null; the page output is the builder, not the
    // transaction's result.
    svc.db.read(tx -> {
      // The select list and joins are the same as GRANTS_SQL, so who, what and validity find the
      // same aliases. live counts only GRANTED or ACTIVE leases. pc_customer is non-null only when
      // the grant's PC belongs to a customer and the grant is not itself a CUSTOMER grant, which
      // triggers the «sin efecto» warning. Logically deleted grants are left out.
      var rows = tx.query("""
          SELECT g.*,
                 a.code AS pc_code, a.hostname AS pc_host,
                 u.code AS usr_code, u.name AS usr_name,
                 d.code AS dev_code, dt.code AS dtype_code, dt.name AS dtype_name,
                 dt.color AS dtype_color,
                 t.code AS type_code, t.name AS type_name, t.color AS type_color,
                 (SELECT COUNT(*) FROM device_lease l WHERE l.grant_id = g.id
                  AND l.status IN ('GRANTED', 'ACTIVE')) AS live,
                 (SELECT c.code || ' · ' || c.name FROM customer c WHERE c.id = g.customer_id) AS cust,
                 (SELECT c.name FROM customer_pc p JOIN customer c ON c.id = p.customer_id
                  WHERE p.agent_id = g.agent_id AND g.subject_kind <> 'CUSTOMER') AS pc_customer,
                 (SELECT GROUP_CONCAT(w.code, ', ') FROM grant_pc_scope s
                  JOIN windows_agent w ON w.id = s.agent_id
                  WHERE s.grant_id = g.id) AS scope
          FROM access_grant g
          LEFT JOIN windows_agent a ON a.id = g.agent_id
          LEFT JOIN app_user u ON u.id = g.user_id
          LEFT JOIN usb_device d ON d.id = g.device_id
          LEFT JOIN dongle_type dt ON dt.id = d.type_id
          LEFT JOIN dongle_type t ON t.id = g.type_id
          WHERE g.status <> 'DELETED'
          ORDER BY g.code""");
      // Code and notes pass through h before being placed in the HTML. live is a count, so it is
      // appended as is, and the edit link uses the grant id.
      for (var g : rows) {
        b.append("<tr><td><b>").append(h((String) g.get("code"))).append("</b><br><span class=muted>")
            .append(h(str(g.get("notes")))).append("</span></td><td>")
            .append(who(g)).append("</td><td>").append(what(g)).append("</td><td>")
            .append(reservation((String) g.get("reservation"))).append("</td><td>")
            .append(validity(g, now)).append("</td><td>")
            .append(statusChip((String) g.get("status"))).append("</td><td>")
            .append(g.get("live")).append("</td><td><a href=/grants/").append(g.get("id"))
            .append(">editar</a></td></tr>");
      }
      // colspan 8 equals the number of header cells, so the placeholder spans the whole table.
      if (rows.isEmpty()) {
        b.append("<tr><td colspan=8 class=muted>Sin permisos todavía.</td></tr>");
      }
      // When the last submission failed, the details element is rendered open, so the errors are
      // visible without a click.
      b.append("</table><details").append(f.failed() ? " open" : "")
          .append("><summary><b>Nuevo permiso (avanzado)</b></summary>")
          .append(newGrantForm(s, tx, f.forTarget("new"))).append("</details>");
      return null;
    });
    // The help card is appended after the transaction, below the table and the folded form.
    b.append(help());
    return b.toString();
  }

  private static String help() {
    return "<div class=card><p><b>Cómo se lee un permiso</b></p><ul>"
        + "<li><b>Una computadora</b> (PC_ONLY): la PC, sin importar quién la use "
        + "(estaciones dedicadas y servicios).</li>"
        + "<li><b>Una persona</b> (USER_ONLY): el usuario autenticado, desde cualquier PC activa o "
        + "sólo las marcadas en «PCs permitidas».</li>"
        + "<li><b>Una persona en una computadora</b> (USER_AND_PC): el usuario autenticado y sólo "
        + "desde esa PC.</li>"
        + "<li><b>Este dispositivo</b> (FIXED): siempre ese dongle; si está ocupado o "
        + "desconectado <b>no se reemplaza</b> por otro.</li>"
        + "<li><b>Cualquiera del grupo</b> (ANY_AVAILABLE): el Gateway elige uno libre del grupo "
        + "(en cualquier servidor), salvo los reservados para otros. Sólo para grupos de "
        + "dispositivos equivalentes.</li>"
        + "<li>Reservas (sólo «este dispositivo»): <b>reservado</b> (EXCLUSIVE) lo aparta para ese "
        + "permiso; <b>preferido</b> (PREFERRED) es «suyo» pero otros pueden usarlo mientras está "
        + "libre.</li></ul>"
        + "<p class=muted>Las personas se autentican con su clave de usuario por PC (Usuarios). "
        + "El servidor aplica el permiso cuando está en ENFORCE.</p></div>";
  }

  /**
   * Returns the selected attribute only on an exact, case-sensitive match. For example,
   * sel("USER_ONLY", "USER_ONLY") gives " selected", while a null current gives "" because equals
   * accepts a null argument.
   */
  private static String sel(String value, String current) {
    return value.equals(current) ? " selected" : "";
  }

  /// The "New permission" form carries the previous values and, when the server rejected it,
  /// each error on the field (in-place rendering).
  private String newGrantForm(Console.Session s, Db.Tx tx, Form f) throws SQLException {
    // Revoked PCs are excluded. Pending or other non-active PCs stay listed, with their status
    // shown in parentheses.
    var pcs = tx.query(
        "SELECT id, code, hostname, status FROM windows_agent "
            + "WHERE status <> 'REVOKED' ORDER BY code");
    var users = tx.query(
        "SELECT id, code, name FROM app_user WHERE deleted_at IS NULL ORDER BY code");
    // Only dongles that have a code, are not protected and are not flagged AMBIGUOUS can become a
    // FIXED target here.
    var devs = tx.query("""
          SELECT d.id, d.code, d.name, t.code AS type_code
          FROM usb_device d JOIN dongle_type t ON t.id = d.type_id
          WHERE d.code IS NOT NULL AND d.protected = 0
                AND d.flags NOT LIKE '%AMBIGUOUS%'
          ORDER BY d.code""");
    // Enabled groups are listed even when not interchangeable. Their label then warns that they
    // only fit «este dispositivo».
    var types = tx.query("SELECT id, code, name, interchangeable FROM dongle_type "
        + "WHERE status = 'ENABLED' ORDER BY code");
    // Each default applies only when the Form holds no previous value. A fresh form therefore
    // opens as PC_ONLY, DEVICE and no reservation.
    String policy = f.v("policy", "PC_ONLY");
    String mode = f.v("mode", "DEVICE");
    String res = f.v("reservation", "NONE");
    // The CSRF token goes inside the form, and the banner carries the overall error message of a
    // rejected submission.
    var b = new StringBuilder("<form method=post action=/grants class='card grant'>")
        .append(Console.csrf(s)).append(f.banner());
    b.append("<fieldset><legend>1 · Quién</legend>"
        + "<label>Quién lo puede usar <select name=policy").append(f.inv("policy"))
        .append(">")
        .append("<option value=PC_ONLY").append(sel("PC_ONLY", policy))
        .append(">Una computadora (PC_ONLY)</option>")
        .append("<option value=USER_ONLY").append(sel("USER_ONLY", policy))
        .append(">Una persona, desde las PCs permitidas (USER_ONLY)</option>")
        .append("<option value=USER_AND_PC").append(sel("USER_AND_PC", policy))
        .append(">Una persona, sólo desde una computadora (USER_AND_PC)</option></select>")
        .append(f.err("policy")).append("</label>");
    b.append("<label>Computadora (para «una computadora» y «persona en una "
        + "computadora») <select name=pc").append(f.inv("pc")).append("><option value=''>—</option>");
    // Non-active PCs get their status appended, so an operator can see that a grant for them may
    // not apply yet.
    for (var p : pcs) {
      b.append("<option value=").append(p.get("id")).append(sel((String) p.get("id"), f.v("pc", "")))
          .append('>').append(h(p.get("code") + " · " + str(p.get("hostname"))
              + ("ACTIVE".equals(p.get("status")) ? "" : " (" + p.get("status") + ")")))
          .append("</option>");
    }
    b.append("</select>").append(f.err("pc")).append("</label>");
    b.append("<label>Persona (para las opciones con persona) <select name=user")
        .append(f.inv("user")).append("><option value=''>—</option>");
    // Option values are user ids; the label combines code and name and is escaped as a whole.
    for (var u : users) {
      b.append("<option value=").append(u.get("id")).append(sel((String) u.get("id"), f.v("user", "")))
          .append('>').append(h(u.get("code") + " · " + u.get("name"))).append("</option>");
    }
    b.append("</select>").append(f.err("user")).append("</label>");
    // Each checkbox is named scope_ plus the PC id with value yes, the exact shape that scope()
    // accepts when the form comes back. The checkboxes are unchecked unless the previous
    // submission checked them.
    if (!pcs.isEmpty()) {
      b.append("<p>PCs permitidas (sólo «una persona»; ninguna marcada = cualquier PC activa): ");
      for (var p : pcs) {
        b.append("<label class=inline-check><input type=checkbox name=scope_")
            .append(p.get("id")).append(" value=yes")
            .append(f.checked("scope_" + p.get("id"), false) ? " checked" : "").append("> ")
            .append(h((String) p.get("code"))).append("</label> ");
      }
      b.append("</p>");
    }
    b.append("</fieldset><fieldset><legend>2 · Qué</legend>"
        + "<label>Qué se le entrega <select name=mode").append(f.inv("mode"))
        .append(">")
        .append("<option value=DEVICE").append(sel("DEVICE", mode))
        .append(">Este dispositivo (FIXED)</option>")
        .append("<option value=TYPE").append(sel("TYPE", mode))
        .append(">Cualquiera disponible de un grupo (ANY_AVAILABLE)</option></select>")
        .append(f.err("mode")).append("</label>");
    b.append("<label>Dispositivo (para «este dispositivo») <select name=device")
        .append(f.inv("device")).append("><option value=''>—</option>");
    // A device without a name shows only its code, avoiding a dangling separator.
    for (var d : devs) {
      b.append("<option value=").append(d.get("id")).append(sel((String) d.get("id"), f.v("device", "")))
          .append('>')
          .append(h(d.get("code") + (d.get("name") == null ? "" : " · " + d.get("name"))))
          .append("</option>");
    }
    b.append("</select>").append(f.err("device")).append("</label>");
    b.append("<label>Grupo (para «cualquiera disponible») <select name=type")
        .append(f.inv("type")).append("><option value=''>—</option>");
    // interchangeable must equal exactly 1 for the plain label. Any other value adds the «no
    // equivalentes» note.
    for (var t : types) {
      b.append("<option value=").append(t.get("id")).append(sel((String) t.get("id"), f.v("type", "")))
          .append('>')
          .append(h(t.get("code") + " · " + t.get("name")
              + (Engine.num(t, "interchangeable") == 1 ? "" : " (no equivalentes: sólo «este dispositivo»)")))
          .append("</option>");
    }
    b.append("</select>").append(f.err("type")).append("</label></fieldset>");
    b.append("<fieldset><legend>3 · Condiciones</legend>")
        .append("<label>Reserva (sólo «este dispositivo») <select name=reservation")
        .append(f.inv("reservation")).append("><option value=NONE")
        .append(sel("NONE", res)).append(">ninguna</option>")
        .append("<option value=PREFERRED").append(sel("PREFERRED", res))
        .append(">preferido (PREFERRED)</option>")
        .append("<option value=EXCLUSIVE").append(sel("EXCLUSIVE", res))
        .append(">reservado (EXCLUSIVE)</option></select>")
        .append(f.err("reservation")).append("</label>")
        .append("<label>Prioridad (1 = primero) <input name=priority type=number "
            + "min=1 max=1000 value='").append(h(f.v("priority", "100"))).append("'")
        .append(f.inv("priority")).append(">").append(f.err("priority")).append("</label>")
        .append("<label>Desde <input type=datetime-local name=from value='")
        .append(h(f.v("from", ""))).append("'").append(f.inv("from")).append(">")
        .append(f.err("from")).append("</label>")
        .append("<label>Hasta <input type=datetime-local name=to value='")
        .append(h(f.v("to", ""))).append("'").append(f.inv("to")).append(">")
        .append(f.err("to")).append("</label>")
        .append("<label><input type=checkbox name=keep value=yes")
        .append(f.checked("keep", false) ? " checked" : "").append("> mantener conectado "
            + "(reconectar al arrancar)</label>");
    // Notes are capped at 500 characters by the browser; the previous text is escaped into the
    // value attribute.
    b.append("<label>Notas <input name=notes maxlength=500 value='").append(h(f.v("notes", ""))).append("'></label></fieldset>");
    b.append("<button>Crear permiso</button></form>");
    // The warning appears only when neither a FIXED device nor a group could be chosen, meaning
    // the form cannot produce a valid grant.
    if (devs.isEmpty() && types.isEmpty()) {
      b.append("<p class=warn>No hay dispositivos con grupo: usá «Autorizar…» en ")
          .append("Dispositivos USB.</p>");
    }
    return b.toString();
  }


  // ============================================================== permission edit

  /// The permission detail: read-only identity ("Who" and "What" are not edited — to change
  /// them you create another permission and disable this one), the editable terms
  /// (reservation, priority, window, keep-connected, PC scope), enable/disable/delete and
  /// the permission's leases.
  String grantEdit(Console.Session s, String id, Map<String, String> q) {
    // A first render: the form fields fall back to the stored values of the grant.
    return grantEdit(s, id, q, Form.NONE);
  }

  String grantEdit(Console.Session s, String id, Map<String, String> q, Form f) {
    var now = svc.now();
    // The page is the lambda's return value. null means no grant has this id or it is marked
    // DELETED, and the caller receives that null.
    return svc.db.read(tx -> {
      var g = tx.one("""
          SELECT g.*,
                 a.code AS pc_code, a.hostname AS pc_host,
                 u.code AS usr_code, u.name AS usr_name,
                 d.code AS dev_code, dt.code AS dtype_code, dt.name AS dtype_name,
                 dt.color AS dtype_color,
                 t.code AS type_code, t.name AS type_name, t.color AS type_color,
                 (SELECT COUNT(*) FROM device_lease l WHERE l.grant_id = g.id
                  AND l.status IN ('GRANTED', 'ACTIVE')) AS live,
                 (SELECT c.code || ' · ' || c.name FROM customer c WHERE c.id = g.customer_id) AS cust,
                 (SELECT c.name FROM customer_pc p JOIN customer c ON c.id = p.customer_id
                  WHERE p.agent_id = g.agent_id AND g.subject_kind <> 'CUSTOMER') AS pc_customer,
                 (SELECT GROUP_CONCAT(w.code, ', ') FROM grant_pc_scope s
                  JOIN windows_agent w ON w.id = s.agent_id
                  WHERE s.grant_id = g.id) AS scope
          FROM access_grant g
          LEFT JOIN windows_agent a ON a.id = g.agent_id
          LEFT JOIN app_user u ON u.id = g.user_id
          LEFT JOIN usb_device d ON d.id = g.device_id
          LEFT JOIN dongle_type dt ON dt.id = d.type_id
          LEFT JOIN dongle_type t ON t.id = g.type_id
          WHERE g.id = ? AND g.status <> 'DELETED'""", id);
      if (g == null) {
        return null;
      }
      var b = new StringBuilder(Console.flash(q));
      b.append("<p>").append(who(g)).append(" → ").append(what(g))
          .append(" · ").append(statusChip((String) g.get("status"))).append("</p>")
          .append("<p class=muted>Quién y qué no se editan: para cambiarlos, crear otro "
              + "permiso y deshabilitar éste.</p>");
      // Reservations only make sense for a FIXED device target. For group targets a hidden NONE is
      // sent instead, so the save request always carries a reservation field.
      boolean fixed = "DEVICE".equals(g.get("target_kind"));
      b.append("<form method=post action=/grants/").append(id).append("/save class='card grant'>")
          .append(Console.csrf(s)).append(f.banner());
      if (fixed) {
        // A re-rendered form shows what the user typed; otherwise it shows the stored reservation.
        String res = f.v("reservation", (String) g.get("reservation"));
        b.append("<label>Reserva <select name=reservation").append(f.inv("reservation")).append(">")
            .append("<option value=NONE").append(sel("NONE", res)).append(">ninguna</option>")
            .append("<option value=PREFERRED").append(sel("PREFERRED", res))
            .append(">preferido (PREFERRED)</option>")
            .append("<option value=EXCLUSIVE").append(sel("EXCLUSIVE", res))
            .append(">reservado (EXCLUSIVE)</option></select>").append(f.err("reservation")).append("</label>");
      } else {
        b.append("<input type=hidden name=reservation value=NONE>");
      }
      // Each input takes the submitted value first and falls back to the stored column. Stored
      // timestamps are converted by local into datetime-local text, and a null bound becomes an
      // empty input.
      b.append("<label>Prioridad (1 = primero) <input name=priority type=number min=1 max=1000 value='")
          .append(h(f.v("priority", String.valueOf(g.get("priority"))))).append("'").append(f.inv("priority")).append(">")
          .append(f.err("priority")).append("</label>")
          .append("<label>Desde <input type=datetime-local name=from value='")
          .append(h(f.v("from", local(g.get("valid_from"))))).append("'").append(f.inv("from")).append(">")
          .append(f.err("from")).append("</label>")
          .append("<label>Hasta <input type=datetime-local name=to value='")
          .append(h(f.v("to", local(g.get("valid_to"))))).append("'").append(f.inv("to")).append(">")
          .append(f.err("to")).append("</label>")
          .append("<label><input type=checkbox name=keep value=yes").append(f.checked("keep", Engine.num(g, "keep_connected") == 1) ? " checked" : "")
          .append("> mantener conectado</label>")
          .append("<label>Notas <input name=notes maxlength=500 value='")
          .append(h(f.v("notes", str(g.get("notes"))))).append("'></label>");
      // A PC scope exists only for USER_ONLY grants. No rows in grant_pc_scope means any active PC
      // is allowed.
      if ("USER_ONLY".equals(g.get("subject_kind"))) {
        b.append("<p>PCs permitidas (ninguna = cualquier PC activa): ");
        var scoped = new HashSet<String>();
        // The ids of the PCs already in scope, used to pre-check their boxes when there is no
        // submitted value.
        for (var r : tx.query("SELECT agent_id FROM grant_pc_scope WHERE grant_id = ?", id)) {
          scoped.add((String) r.get("agent_id"));
        }
        // The list is queried fresh and excludes revoked PCs. A scoped PC that was later revoked
        // therefore has no checkbox here.
        for (var p : tx.query("SELECT id, code FROM windows_agent WHERE status <> 'REVOKED' ORDER BY code")) {
          b.append("<label class=inline-check><input type=checkbox name=scope_")
              .append(p.get("id")).append(" value=yes")
              .append(f.checked("scope_" + p.get("id"), scoped.contains(p.get("id"))) ? " checked" : "")
              .append("> ").append(h((String) p.get("code"))).append("</label> ");
        }
        b.append("</p>");
      }
      b.append("<button>Guardar</button></form>");

      // The confirm label spells out how many live leases the status change would revoke. For
      // example, live 2 gives «confirmo revocar sus 2 conexión(es) vigente(s)», while 0 adds
      // nothing.
      long live = Engine.num(g, "live");
      b.append("<h2>Estado</h2>")
          .append("<form method=post action=/grants/").append(id).append("/status class=inline>")
          .append(Console.csrf(s))
          .append("<select name=status>")
          .append("<option value=ENABLED>Habilitar</option>")
          .append("<option value=DISABLED>Deshabilitar</option>")
          .append("<option value=DELETED>Eliminar (baja lógica)</option></select>")
          .append("<label><input type=checkbox name=confirm value=yes> confirmo")
          .append(live > 0 ? " revocar sus " + live + " conexión(es) vigente(s)" : "").append("</label>")
          .append("<button class=danger>Aplicar</button></form>");

      // Shows this grant's 50 most recent leases by granted_at, in history mode: end time and
      // reason instead of release and revoke buttons.
      b.append("<h2>Conexiones de este permiso</h2>")
          .append(leaseTable(s, tx.query(LEASES_SQL + "WHERE l.grant_id = ? "
              + "ORDER BY l.granted_at DESC LIMIT 50", id), now, false));
      return b.toString();
    });
  }

  // ====================================================================== leases (assignments)

  /// Current leases, reservations and recent history — the answer to "who has which dongle,
  /// why, and for how long".
  String leases(Console.Session s, Map<String, String> q) {
    // The clock is read once and shared by every countdown and validity flag on the page.
    var now = svc.now();
    var b = new StringBuilder(Console.flash(q));
    svc.db.read(tx -> {
      // Only live leases (GRANTED or ACTIVE) get the release and revoke actions, sorted by dongle
      // code.
      b.append("<h2>Conexiones asignadas vigentes</h2>")
          .append(leaseTable(s, tx.query(LEASES_SQL + "WHERE l.status IN ('GRANTED', 'ACTIVE') "
              + "ORDER BY d.code"), now, true));

      b.append("<h2>Reservas</h2><table><tr><th>Dongle</th><th>Reserva</th><th>Para</th><th>Permiso</th>"
          + "<th>Vigencia</th><th>Ahora</th></tr>");
      // Lists enabled grants that hold a PREFERRED or EXCLUSIVE reservation. The select list
      // repeats GRANTS_SQL so who, what and validity can render the rows.
      var res = tx.query("""
          SELECT g.*,
                 a.code AS pc_code, a.hostname AS pc_host,
                 u.code AS usr_code, u.name AS usr_name,
                 d.code AS dev_code, dt.code AS dtype_code, dt.name AS dtype_name,
                 dt.color AS dtype_color,
                 t.code AS type_code, t.name AS type_name, t.color AS type_color,
                 (SELECT COUNT(*) FROM device_lease l WHERE l.grant_id = g.id
                  AND l.status IN ('GRANTED', 'ACTIVE')) AS live,
                 (SELECT c.code || ' · ' || c.name FROM customer c WHERE c.id = g.customer_id) AS cust,
                 (SELECT c.name FROM customer_pc p JOIN customer c ON c.id = p.customer_id
                  WHERE p.agent_id = g.agent_id AND g.subject_kind <> 'CUSTOMER') AS pc_customer,
                 (SELECT GROUP_CONCAT(w.code, ', ') FROM grant_pc_scope s
                  JOIN windows_agent w ON w.id = s.agent_id
                  WHERE s.grant_id = g.id) AS scope
          FROM access_grant g
          LEFT JOIN windows_agent a ON a.id = g.agent_id
          LEFT JOIN app_user u ON u.id = g.user_id
          LEFT JOIN usb_device d ON d.id = g.device_id
          LEFT JOIN dongle_type dt ON dt.id = d.type_id
          LEFT JOIN dongle_type t ON t.id = g.type_id
          WHERE g.status = 'ENABLED' AND g.reservation <> 'NONE'
          ORDER BY d.code""");
      // Fetched once for the whole table. Each reservation row checks whether its device_id is in
      // it to show LEASED or AVAILABLE.
      var leased = Engine.liveDevices(tx);
      for (var g : res) {
        b.append("<tr><td>").append(what(g)).append("</td><td>")
            .append(reservation((String) g.get("reservation"))).append("</td><td>")
            .append(who(g)).append("</td><td><a href=/grants/").append(g.get("id")).append('>')
            .append(h((String) g.get("code"))).append("</a></td><td>").append(validity(g, now))
            .append("</td><td>")
            .append(statusChip(leased.contains(g.get("device_id")) ? "LEASED" : "AVAILABLE"))
            .append("</td></tr>");
      }
      // colspan 6 spans the six reservation columns.
      if (res.isEmpty()) {
        b.append("<tr><td colspan=6 class=muted>Sin reservas.</td></tr>");
      }
      b.append("</table>");

      // Ended leases, newest end first, capped at 100 rows.
      b.append("<h2>Historial reciente</h2>")
          .append(leaseTable(s, tx.query(LEASES_SQL + "WHERE l.status NOT IN ('GRANTED', 'ACTIVE') "
              + "ORDER BY l.ended_at DESC LIMIT 100"), now, false));
      return null;
    });
    // The lease length, grace period and recovery window come from Engine constants. The renewal
    // interval is written here as a literal 60 seconds.
    b.append("<p class=muted>Un lease dura ").append(Engine.LEASE.toMinutes())
        .append(" min y el titular lo renueva cada ")
        .append(60).append(" s; si no lo renueva, vence y el "
            + "dongle queda libre. Si el Gateway se detiene, los leases vigentes se conservan hasta ")
        .append(Engine.GRACE.toHours()).append(" h y al volver tienen ")
        .append(Engine.RECOVERY.toMinutes()).append(" min para renovarse; durante la caída "
            + "no se conceden asignaciones nuevas. «Liberar» es un fin normal; «Revocar», un "
            + "corte (en G3 el servidor desconecta la sesión).</p>");
    return b.toString();
  }

  /// Lease rows; with {@code actions} the expiry and the release/revoke form are shown,
  /// otherwise the end time and reason.
  private static String leaseTable(Console.Session s, List<Map<String, Object>> rows, Instant now,
      boolean actions) {
    // In action mode there are eight columns (Vence plus Acciones); otherwise there are seven
    // (Fin). The empty-row colspan below follows the same rule.
    var b = new StringBuilder("<table><tr><th>Dongle</th><th>Titular</th><th>Modo · permiso</th>"
        + "<th>Época</th><th>Concedido</th><th>")
        .append(actions ? "Vence" : "Fin").append("</th><th>Estado</th>")
        .append(actions ? "<th>Acciones</th>" : "").append("</tr>");
    for (var l : rows) {
      // Parsed before the branch but only read in action mode, for the countdown.
      Instant exp = Engine.at(l.get("expires_at"));
      // The group chip is shown only when the dongle has a type. Server code and busid go
      // underneath, and a lease authenticated with SIMULATED_USER is flagged next to the holder.
      b.append("<tr><td>")
          .append(l.get("type_code") == null ? ""
              : chip(Json.map("code", l.get("type_code"), "name", l.get("type_name"),
                  "color", l.get("type_color"))))
          .append(" <b>").append(h(str(l.get("dev_code")))).append("</b><br><span class=muted>")
          .append(h(str(l.get("srv_code")) + " · busid " + str(l.get("current_busid"))))
          .append("</span></td><td>").append(h((String) l.get("pc_code")))
          .append(l.get("usr_code") == null ? "" : " · " + h((String) l.get("usr_code")))
          .append("SIMULATED_USER".equals(l.get("auth_method")) ? " <span class=warn>usuario simulado</span>" : "")
          .append("</td><td>").append(h(l.get("mode") + " · " + l.get("grant_code")))
          .append("</td><td>").append(l.get("epoch")).append("</td><td>").append(fmt(l.get("granted_at")))
          .append("</td><td>");
      // The countdown counts whole seconds until expiry. For example, expiry 90 s after now shows
      // «en 90 s». An expiry equal to or before now shows «vencido» because isAfter is strict.
      if (actions) {
        b.append(fmt(l.get("expires_at"))).append("<br><span class=muted>")
            .append(exp.isAfter(now) ? "en " + Duration.between(now, exp).toSeconds() + " s" : "vencido")
            .append("</span>");
      } else {
        b.append(fmt(l.get("ended_at"))).append("<br><span class=muted>")
            .append(h(str(l.get("ended_reason")))).append("</span>");
      }
      // ACTIVE differs from GRANTED in that the server has confirmed the session, which the extra
      // note states.
      b.append("</td><td>").append(statusChip((String) l.get("status")))
          .append("ACTIVE".equals(l.get("status"))
              ? "<br><span class=muted>sesión confirmada por el servidor</span>" : "")
          .append("</td>");
      // The release and revoke buttons share one form and one confirm box; the action value tells
      // the /end handler which one was pressed.
      if (actions) {
        b.append("<td><form method=post action=/leases/").append(l.get("id")).append("/end>")
            .append(Console.csrf(s))
            .append("<label><input type=checkbox name=confirm value=yes> confirmo</label>")
            .append("<input name=reason maxlength=200 placeholder=motivo>")
            .append("<button name=action value=release>Liberar</button>")
            .append("<button name=action value=revoke class=danger>Revocar</button></form></td>");
      }
      b.append("</tr>");
    }
    if (rows.isEmpty()) {
      // colspan must equal the header's column count: 8 with actions, 7 without.
      b.append("<tr><td colspan=").append(actions ? 8 : 7).append(" class=muted>Ninguno.</td></tr>");
    }
    return b.append("</table>").toString();
  }

  /**
   * The select for grant rows with display joins and derived counts, without a WHERE. The trailing
   * \s keeps a space after the text block, which would otherwise strip trailing whitespace, so a
   * WHERE clause can be concatenated directly.
   */
  static final String GRANTS_SQL = """
      SELECT g.*,
             a.code AS pc_code, a.hostname AS pc_host,
             u.code AS usr_code, u.name AS usr_name,
             d.code AS dev_code, dt.code AS dtype_code, dt.name AS dtype_name,
             dt.color AS dtype_color,
             t.code AS type_code, t.name AS type_name, t.color AS type_color,
             (SELECT COUNT(*) FROM device_lease l WHERE l.grant_id = g.id
              AND l.status IN ('GRANTED', 'ACTIVE')) AS live,
             (SELECT c.code || ' · ' || c.name FROM customer c WHERE c.id = g.customer_id) AS cust,
             (SELECT c.name FROM customer_pc p JOIN customer c ON c.id = p.customer_id
              WHERE p.agent_id = g.agent_id AND g.subject_kind <> 'CUSTOMER') AS pc_customer,
             (SELECT GROUP_CONCAT(w.code, ', ') FROM grant_pc_scope s
              JOIN windows_agent w ON w.id = s.agent_id
              WHERE s.grant_id = g.id) AS scope
      FROM access_grant g
      LEFT JOIN windows_agent a ON a.id = g.agent_id
      LEFT JOIN app_user u ON u.id = g.user_id
      LEFT JOIN usb_device d ON d.id = g.device_id
      LEFT JOIN dongle_type dt ON dt.id = d.type_id
      LEFT JOIN dongle_type t ON t.id = g.type_id\s""";

  /**
   * Inner joins to device, PC and grant mean a lease lacking any of them is not listed; type, user
   * and server are optional. As with GRANTS_SQL, the trailing \s lets callers append WHERE and
   * ORDER BY directly.
   */
  static final String LEASES_SQL = """
      SELECT l.*, d.code AS dev_code, d.vendor_id, d.product_id, d.serial,
             d.physical_path, d.current_busid, t.code AS type_code, t.name AS type_name,
             t.color AS type_color, a.code AS pc_code, u.code AS usr_code,
             g.code AS grant_code, s.code AS srv_code
      FROM device_lease l
      JOIN usb_device d ON d.id = l.device_id
      LEFT JOIN dongle_type t ON t.id = d.type_id
      JOIN windows_agent a ON a.id = l.agent_id
      LEFT JOIN app_user u ON u.id = l.user_id
      JOIN access_grant g ON g.id = l.grant_id
      LEFT JOIN usb_server s ON s.id = d.server_id\s""";

  // ================================================================ decision simulation

  private record SimRequest(
      String pc, String user, String mode, String deviceId, String typeId, String grant) {}

  /**
   * Loads the selector lists: non-revoked PCs, undeleted users, every registered dongle with
   * code-less ones sorted last because false sorts before true, and only enabled interchangeable
   * groups. The query map is copied into v so link parameters can rewrite the choices without
   * touching q.
   */
  String simulate(Console.Session s, Map<String, String> q) {
    return svc.db.read(tx -> {
      var pcs = tx.query("SELECT id, code, hostname, status FROM windows_agent "
          + "WHERE status <> 'REVOKED' ORDER BY code");
      var users = tx.query(
          "SELECT id, code, name, status FROM app_user WHERE deleted_at IS NULL ORDER BY code");
      // All registered dongles with their server; the selector lists each one on its own.
      var devices = tx.query("""
          SELECT d.*, t.code AS type_code, s.code AS srv_code
          FROM usb_device d
          LEFT JOIN dongle_type t ON t.id = d.type_id
          LEFT JOIN usb_server s ON s.id = d.server_id
          ORDER BY (d.code IS NULL), d.code, d.vendor_id, d.physical_path""");
      // Only enabled groups of interchangeable devices; other dongles are checked one by one.
      var groups = tx.query("SELECT id, code, name FROM dongle_type "
          + "WHERE status = 'ENABLED' AND interchangeable = 1 ORDER BY code");

      // Each problem goes to its field and the previous choices are kept for the re-rendered
      // form.
      Map<String, String> v = new HashMap<>(q);
      // At most one error is kept. Once a check fails, the later checks are skipped.
      String err = null;
      String errField = null;
      // Any of these keys means the form or a link was submitted; a bare visit renders the empty
      // form only.
      boolean submitted = q.containsKey("pc") || q.containsKey("kind") || q.containsKey("mode");
      String grant = null;
      // Both parameters are required. kind without target still counts as a submission, but the
      // mode then comes from the form fields.
      if (q.containsKey("kind") && q.containsKey("target")) {
        // A link may name the target directly (kind + target): map it onto the form's fields.
        String target = q.get("target").trim();
        // The target matches an id as typed or a code in upper case. For example, "abc" matches
        // code "ABC".
        String up = target.toUpperCase(Locale.ROOT);
        // Both lookups run whatever the kind, so a wrong-kind target can be reported as «es un
        // grupo» or «es un dispositivo» rather than as missing.
        var dev = tx.one("SELECT id FROM usb_device WHERE id = ? OR code = ?", target, up);
        var typ = tx.one("SELECT id, interchangeable FROM dongle_type WHERE id = ? OR code = ?",
            target, up);
        // "grant" keeps the upper-cased target as a grant code and "device" sets device mode. Any
        // other kind value, not only "group", is treated as a group.
        switch (q.get("kind")) {
          case "grant" -> grant = up;
          case "device" -> {
            v.put("mode", "device");
            if (dev != null) {
              v.put("device", (String) dev.get("id"));
            } else {
              errField = "device";
              err = typ != null
                  ? "«" + target + "» es un grupo, no un dispositivo: elegí «Cualquiera disponible de un grupo» o un dispositivo de la lista"
                  : "No existe el dispositivo «" + target + "»: elegilo de la lista";
            }
          }
          default -> {
            v.put("mode", "group");
            if (typ != null) {
              v.put("group", (String) typ.get("id"));
            } else {
              errField = "group";
              err = dev != null
                  ? "«" + target + "» es un dispositivo, no un grupo: elegí «Un dispositivo específico» y seleccionalo en la lista"
                  : "No existe el grupo «" + target + "»: elegilo de la lista";
            }
          }
        }
      }
      // Missing fields become empty strings, and the mode defaults to device.
      String pc = v.getOrDefault("pc", "");
      String user = v.getOrDefault("user", "");
      String mode = v.getOrDefault("mode", "device");
      String deviceId = v.getOrDefault("device", "");
      String typeId = v.getOrDefault("group", "");
      Map<String, Object> pcRow = null;
      Map<String, Object> userRow = null;
      Map<String, Object> devRow = null;
      Map<String, Object> typeRow = null;
      // Checks run in a fixed order: PC, then user, then the target. A grant target skips the
      // device and group checks.
      if (submitted && err == null) {
        // The match is against the loaded list, which excludes revoked PCs, so a revoked PC reads
        // as «ya no existe o fue revocada».
        pcRow = pcs.stream().filter(p -> p.get("id").equals(pc)).findFirst().orElse(null);
        // An empty user is allowed and means PC-level authorization; only a non-empty, unknown id
        // is an error.
        if (!user.isEmpty()) {
          userRow = users.stream().filter(u -> u.get("id").equals(user)).findFirst().orElse(null);
        }
        if (pcRow == null) {
          errField = "pc";
          err = pc.isEmpty()
              ? "Elegí la computadora desde la que se usaría el dispositivo"
              : "La computadora elegida ya no existe o fue revocada";
        } else if (!user.isEmpty() && userRow == null) {
          errField = "user";
          err = "La persona elegida ya no existe";
        } else if (grant != null) {
          // a permission target needs no device or group
        } else if (mode.equals("group")) {
          // Queried before the empty check; an empty typeId still reports «Elegí el grupo» because
          // that branch is tested first.
          typeRow = tx.one("SELECT * FROM dongle_type WHERE id = ?", typeId);
          if (typeId.isEmpty()) {
            errField = "group";
            err = "Elegí el grupo";
          } else if (typeRow == null) {
            errField = "group";
            err = "El grupo elegido ya no existe";
          } else if (Engine.num(typeRow, "interchangeable") != 1) {
            errField = "group";
            err = "Los dispositivos del grupo " + typeRow.get("code")
                + " no son equivalentes entre sí: comprobá un dispositivo específico";
          }
        } else {
          // The full device list is searched, protected and ambiguous dongles included. They can
          // still be checked, and the result page explains why they are refused.
          devRow = devices.stream().filter(d -> d.get("id").equals(deviceId)).findFirst().orElse(null);
          if (deviceId.isEmpty()) {
            errField = "device";
            err = "Elegí el dispositivo";
          } else if (devRow == null) {
            errField = "device";
            err = "El dispositivo elegido ya no existe";
          }
        }
      }

      // With an error, the Form holds the rewritten choices and the failing field; otherwise
      // nothing is marked.
      var f = err != null ? new Form("sim", v, errField, err) : Form.NONE;
      var b = new StringBuilder();
      if (submitted && err == null) {
        // A grant target wins over the mode, then group mode picks the type, and otherwise the
        // specific device is used.
        var t = grant != null ? Engine.Target.ofGrant(grant)
            : mode.equals("group") ? Engine.Target.ofType(typeId) : Engine.Target.ofDevice(deviceId);
        // An empty user is passed as null, so the engine judges the request as PC-only
        // authorization.
        var d = engine.simulate(pc, user.isEmpty() ? null : user, t);
        b.append(result(tx, d, pcRow, userRow, devRow, typeRow, grant, devices));
      }
      // The form is always rendered below any result, preselecting the choices so the user can
      // adjust and check again.
      b.append(simForm(pcs, users, devices, groups, f, pc, user, mode, deviceId, typeId))
          .append("<p class=muted>Comprobación: aplica exactamente las reglas de una conexión ")
          .append("real, pero <b>no crea conexiones, tickets ni asignaciones</b> y no modifica nada. ")
          .append("Si elegís una persona, se la considera identificada sólo para esta comprobación.</p>");
      return b.toString();
    });
  }

  /// The human label of every dongle: labels that would repeat get the last four characters
  /// of the serial, or the port and server when there is no usable serial; protected,
  /// ambiguous and disconnected dongles are marked.
  static Map<String, String> deviceLabels(List<Map<String, Object>> devices) {
    // Two passes are needed. The first builds each base label and counts how many dongles share
    // it, and the second can then tell which labels repeat. The LinkedHashMap keeps the query's
    // order, which simForm uses as the option order.
    var base = new LinkedHashMap<String, String>();
    var count = new HashMap<String, Integer>();
    for (var d : devices) {
      String l = DevicePages.humanName(d)
          + (d.get("code") == null ? " (sin grupo)" : " (" + d.get("code") + ")");
      base.put((String) d.get("id"), l);
      count.merge(l, 1, Integer::sum);
    }
    var out = new LinkedHashMap<String, String>();
    for (var d : devices) {
      String l = base.get(d.get("id"));
      // Only repeated labels get a suffix. For example, two dongles labelled L with serials ending
      // 2345 and 6789 become «L · serie …2345» and «L · serie …6789». A serial of four characters
      // or fewer falls back to busid and server.
      if (count.get(l) > 1) {
        String serial = (String) d.get("serial");
        l += (serial != null && serial.length() > 4)
            ? " · serie …" + serial.substring(serial.length() - 4)
            : " · puerto " + str(d.get("current_busid")) + " de " + str(d.get("srv_code"));
      }
      // At most one mark is added, checked in order: protected, then ambiguous, then disconnected.
      if (Engine.num(d, "protected") == 1) {
        l += " — protegido: nunca se asigna";
      } else if (((String) d.get("flags")).contains("AMBIGUOUS")) {
        l += " — identidad ambigua";
      } else if (Engine.num(d, "present") == 0) {
        l += " — desconectado";
      }
      out.put((String) d.get("id"), l);
    }
    return out;
  }

  private static String simForm(List<Map<String, Object>> pcs,
      List<Map<String, Object>> users, List<Map<String, Object>> devices,
      List<Map<String, Object>> groups, Form f,
      String pc, String user, String mode, String deviceId, String typeId) {
    // A GET form, so the check is repeatable and a link can carry its parameters; the banner shows
    // the single validation error.
    var b = new StringBuilder("<form method=get action=/simulate class='card grant'>").append(f.banner());
    // The PC is required both here and in simulate, which rejects an empty choice with its own
    // message.
    b.append("<label>¿Desde qué computadora? <select name=pc required").append(f.inv("pc"))
        .append("><option value=''>— elegir —</option>");
    for (var p : pcs) {
      b.append("<option value=").append(p.get("id")).append(sel((String) p.get("id"), pc)).append('>')
          .append(h(p.get("code") + " · " + str(p.get("hostname"))
              + ("ACTIVE".equals(p.get("status")) ? "" : " (" + p.get("status") + ")")))
          .append("</option>");
    }
    b.append("</select>").append(f.err("pc")).append("</label>");
    // The device block: a specific dongle or any available one of a group.
    b.append("<fieldset><legend>¿Qué dispositivo quiere utilizar?</legend>")
        .append("<label class=choice><input type=radio name=mode value=device")
        .append("group".equals(mode) ? "" : " checked")
        .append("> Un dispositivo específico</label>");
    b.append("<label>Dispositivo <select name=device").append(f.inv("device"))
        .append("><option value=''>— elegir —</option>");
    // Options come from deviceLabels, so repeated names are disambiguated and protected, ambiguous
    // or disconnected dongles are marked.
    for (var e : deviceLabels(devices).entrySet()) {
      b.append("<option value=").append(e.getKey()).append(sel(e.getKey(), deviceId)).append('>')
          .append(h(e.getValue())).append("</option>");
    }
    b.append("</select>").append(f.err("device")).append("</label>");
    b.append("<label class=choice><input type=radio name=mode value=group")
        .append("group".equals(mode) ? " checked" : "").append("> Cualquiera disponible de un grupo</label>");
    // The hint appears when no enabled interchangeable group exists, in which case the group
    // select offers only the placeholder.
    if (groups.isEmpty()) {
      b.append("<p class=muted>No hay grupos de dispositivos equivalentes (Grupos → «Son ")
          .append("equivalentes entre sí»).</p>");
    }
    b.append("<label>Grupo <select name=group").append(f.inv("group")).append("><option value=''>— elegir —</option>");
    for (var g : groups) {
      b.append("<option value=").append(g.get("id")).append(sel((String) g.get("id"), typeId)).append('>')
          .append(h(g.get("name") + " (" + g.get("code") + ")")).append("</option>");
    }
    b.append("</select>").append(f.err("group"))
        .append("</label><p class=muted>Sólo aparecen los grupos de dispositivos equivalentes ")
        .append("entre sí; los demás se comprueban por dispositivo.</p></fieldset>");
    // The empty option stands for a PC-only request; simulate turns it into a null user.
    b.append("<label>¿Qué usuario? <select name=user").append(f.inv("user"))
        .append("><option value=''>Ninguno — autorización por computadora</option>");
    for (var u : users) {
      b.append("<option value=").append(u.get("id")).append(sel((String) u.get("id"), user)).append('>')
          .append(h(u.get("code") + " · " + u.get("name")
              + ("ENABLED".equals(u.get("status")) ? "" : " (deshabilitado)")))
          .append("</option>");
    }
    b.append("</select>").append(f.err("user"))
        .append("<span class=muted>Elegí una persona sólo si el permiso es para una persona ")
        .append("(en cualquier computadora o en una determinada). Para permisos de ")
        .append("computadora, dejá «Ninguno».</span></label><div class=actions><button>Comprobar acceso</button></div></form>");
    return b.toString();
  }

  /// The answer: allowed (with what was assigned and the permission applied) or denied (with
  /// the reason in words), then the technical details folded away — decision code, request,
  /// permission and the candidates considered.
  private String result(Db.Tx tx, Engine.Decision d, Map<String, Object> pc, Map<String, Object> user,
      Map<String, Object> dev, Map<String, Object> type, String grant,
      List<Map<String, Object>> devices)
      throws SQLException {
    // Labels are rebuilt from the same device list as the form, so the requested dongle reads the
    // same here as in its option.
    Map<String, String> labels = deviceLabels(devices);
    String pcCode = (String) pc.get("code");
    // Reads as the PC code alone, or for example «U1 desde PC1» when a user was chosen.
    String who = user == null ? pcCode : user.get("code") + " desde " + pcCode;
    // Describes the request: the specific device's label, else the group, else the grant code.
    String target = dev != null ? labels.get(dev.get("id"))
        : type != null ? "un dispositivo del grupo " + type.get("name") + " (" + type.get("code") + ")"
        : "el permiso " + grant;
    // The grant row is loaded only when the decision names a grant code, and stays null if no row
    // has that code.
    Map<String, Object> g = d.grantCode() == null ? null
        : tx.one("SELECT * FROM access_grant WHERE code = ?", d.grantCode());

    var b = new StringBuilder();
    if (d.granted()) {
      // Names the dongle actually assigned, which matters for group requests.
      String assigned = d.lease() == null ? null : String.valueOf(d.lease().get("device"));
      Map<String, Object> assignedRow = assigned == null ? null
          : tx.one("SELECT * FROM usb_device WHERE code = ? OR id = ?", assigned, assigned);
      String assignedLabel = assignedRow == null ? assigned
          : DevicePages.humanName(assignedRow) + " (" + str(assignedRow.get("code")) + ")";
      b.append("<div class='card okbox'><p class=big>Acceso permitido</p>")
          .append("<p>").append(h(who)).append(" puede utilizar ")
          .append(h(dev != null ? DevicePages.humanName(dev) : assignedLabel))
          .append(type != null ? h(", asignado entre los disponibles del grupo " + type.get("code")) : "")
          .append(".</p>")
          .append("already_held".equals(d.code()) ? "<p class=muted>Ya lo tiene asignado ahora (conexión vigente).</p>" : "")
          .append("<ul><li>Computadora: ").append(h(pcCode)).append("</li>")
          .append(user == null ? "" : "<li>Usuario: " + h(user.get("code") + " · " + user.get("name")) + "</li>")
          .append("<li>Dispositivo: ").append(h(assignedLabel == null ? target : assignedLabel)).append("</li>");
      if (g != null) {
        b.append("<li>Permiso aplicado: ").append(h(d.grantCode())).append(" · ")
            .append(policyText((String) g.get("subject_kind"))).append("</li>")
            .append("<li>Asignación: ")
            .append("DEVICE".equals(g.get("target_kind")) ? "este dispositivo (FIXED)"
                : "cualquiera disponible del grupo (ANY_AVAILABLE)").append("</li>");
      }
      b.append("</ul></div>");
    } else {
      b.append("<div class='card errbox'><p class=big>Acceso denegado</p>")
          .append("<p>").append(h(explain(d, who, pcCode, user, dev))).append("</p>");
      // These notes add to the engine's reason; protected takes precedence, so only one note is
      // ever shown.
      if (dev != null && Engine.num(dev, "protected") == 1) {
        b.append("<p class=muted>Además, este dispositivo está protegido en el servidor: ")
            .append("nunca se autoriza.</p>");
      } else if (dev != null && ((String) dev.get("flags")).contains("AMBIGUOUS")) {
        b.append("<p class=muted>Además, la identidad de este dispositivo es ambigua: ")
            .append("nunca se entrega.</p>");
      }
      b.append("</div>");
    }

    // The raw decision code and message are always available under the fold, even when explain
    // rephrased them.
    b.append("<details class=tech><summary>Detalles técnicos</summary>")
        .append("<ul><li>Decisión del motor: <code>").append(h(d.code())).append("</code> — ")
        .append(h(d.message())).append("</li>")
        .append("<li>Pedido: ")
        .append(dev != null ? "dispositivo " + h(str(dev.get("code"))) + " (FIXED)"
            : type != null ? "grupo " + h((String) type.get("code")) + " (ANY_AVAILABLE)"
                : "permiso " + h(grant))
        .append("</li>")
        .append(d.grantCode() == null ? ""
            : "<li>Permiso: " + h(d.grantCode())
                + (g == null ? "" : " · " + g.get("subject_kind") + " · "
                    + ("DEVICE".equals(g.get("target_kind")) ? "FIXED" : "ANY_AVAILABLE"))
                + "</li>")
        .append("</ul>");
    // The candidates table appears only when the engine reported dongles it considered, each with
    // its status and reason.
    if (!d.candidates().isEmpty()) {
      b.append("<table><tr><th>Dispositivo considerado</th><th>Servidor</th>")
          .append("<th>Estado para este pedido</th></tr>");
      for (var c : d.candidates()) {
        b.append("<tr><td>").append(h(c.code())).append("</td><td>").append(h(c.server()))
            .append("</td><td>").append(statusChip(c.status())).append(" <span class=muted>")
            .append(h(c.reason())).append("</span></td></tr>");
      }
      b.append("</table>");
    }
    b.append("</details>");
    return b.toString();
  }

  /// The active policy named in words, without an acronym as the main text (the technical
  /// name goes in parentheses, for those who know it).
  private static String policyText(String subjectKind) {
    // Any subject kind other than the three named ones, USER_AND_PC included, gets the USER_AND_PC
    // wording.
    return switch (subjectKind) {
      case "PC_ONLY" -> "una computadora (PC_ONLY)";
      case "CUSTOMER" -> "un cliente: cualquiera de sus computadoras (CUSTOMER)";
      case "USER_ONLY" -> "una persona (USER_ONLY)";
      default -> "una persona en una computadora (USER_AND_PC)";
    };
  }

  /// The denial reason in words, naming the computer, the user and the requested target.
  static String explain(Engine.Decision d, String who, String pcCode,
      Map<String, Object> user, Map<String, Object> dev) {
    // Without a user, messages that name one show an empty name.
    String usr = user == null ? "" : (String) user.get("code");
    // The wording depends on whether a specific dongle was requested or a group or grant.
    String what = dev != null ? "este dispositivo" : "los dispositivos pedidos";
    // Known decision codes get a sentence naming the PC, user or target. Any other code shows the
    // engine's own message unchanged.
    return switch (d.code()) {
      case "pc_not_authorized" -> pcCode + " no tiene autorización para utilizar " + what + ".";
      case "user_not_authorized" -> usr + " no tiene autorización para utilizar " + what
          + " desde " + pcCode + ".";
      case "user_required" -> "El permiso de " + what
          + " es para una persona: elegí qué usuario lo va a utilizar.";
      case "wrong_pc" -> "El permiso de " + usr + " no incluye la computadora " + pcCode + ".";
      case "outside_validity" -> "Hay un permiso, pero no está vigente en este momento "
          + "(revisá «desde» y «hasta» del permiso).";
      case "pc_not_active" -> "La computadora " + pcCode
          + " no está activa (pendiente de aprobación, revocada o con sospecha de clon).";
      case "user_not_enabled" -> "El usuario " + usr + " está deshabilitado o fue dado de baja.";
      case "user_auth_unavailable" -> "Este Gateway no acepta identidades de usuario sin "
          + "autenticación.";
      // The engine's message is trimmed to the part after its first ": ", so only the cause is
      // added to the sentence.
      case "not_available" -> who + " está autorizado, pero " + what
          + " no está disponible ahora: " + afterColon(d.message());
      case "no_availability" -> who
          + " está autorizado para el grupo, pero no hay ningún dispositivo disponible ahora: "
          + afterColon(d.message());
      case "not_found" -> "El permiso indicado no existe.";
      default -> d.message();
    };
  }

  private static String afterColon(String m) {
    // Everything after the first ": " is kept. For example, "x: ocupado" gives "ocupado", and a
    // message without ": " is returned whole.
    int i = m.indexOf(": ");
    return i < 0 ? m : m.substring(i + 2);
  }

  /// Bridge for "datetime-local": an empty value is "no limit"; in invalid values, the
  /// failure goes by field to the rendered form.
  static Instant parseLocal(String v, String field) {
    // null or blank means no limit, matching local(), which renders a missing bound as an empty
    // input.
    if (v == null || v.isBlank()) {
      return null;
    }
    try {
      // Parses the ISO local form that datetime-local sends, such as the LOCAL_INPUT shape, and
      // places it in the system zone used to display it.
      return LocalDateTime.parse(v.trim())
          .atZone(ZoneId.systemDefault()).toInstant();
    } catch (DateTimeParseException e) {
      // The parse failure becomes a validation error tied to the field. Any field other than
      // "from" is labelled «Hasta».
      throw Service.invalid(field,
          ("from".equals(field) ? "Desde" : "Hasta") + ": fecha y hora inválidas (dd/mm/aaaa hh:mm)");
    }
  }

  /// PC scope checkboxes ({@code scope_<id>=yes}) of the submitted form. Only ids shaped like
  /// UUIDs are taken (they come from the rendered list); the result is sorted.
  static List<String> scope(Map<String, String> f) {
    // Only keys starting with scope_ and valued exactly yes count; substring(6) removes the
    // prefix.
    var out = new ArrayList<String>();
    for (var e : f.entrySet()) {
      if (e.getKey().startsWith("scope_") && "yes".equals(e.getValue())
          && e.getKey().substring(6).matches("[0-9a-f-]{36}")) {
        out.add(e.getKey().substring(6));
      }
    }
    // Sorting by natural order makes the same set of checked PCs always yield the same list,
    // whatever the map's iteration order.
    out.sort(null);
    return out;
  }

  /**
   * pc_customer comes from the grant query and is null for CUSTOMER grants or PCs without a
   * customer. The warning is appended only when it is set.
   */
  private static String who(Map<String, Object> g) {
    // On a customer's computer only the customer's authorizations apply, so other
    // permissions for that computer are flagged as having no effect.
    String noEffect = g.get("pc_customer") == null ? ""
        : "<br><span class='st warn' title='En una computadora de un cliente "
            + "sólo rigen las autorizaciones del cliente'>sin efecto: la PC es del cliente "
            + h(str(g.get("pc_customer"))) + "</span>";
    return whoBase(g) + noEffect;
  }

  private static String whoBase(Map<String, Object> g) {
    // Both codes are escaped up front, and a missing PC or user renders through str.
    String pc = h(str(g.get("pc_code")));
    String usr = h(str(g.get("usr_code")));
    // The policy speaks the language of BUSINESS ("computer" / "person"), not of the
    // acronyms: the technical name rides along as a tag with a title.
    return switch ((String) g.get("subject_kind")) {
      case "PC_ONLY" -> pc + " <span class=tag title='computadora (PC_ONLY)'>PC_ONLY</span>";
      // The rule is a single one (the customer); "every computer of the customer" is only its
      // effective scope — the authorization is administered from the customer.
      case "CUSTOMER" -> h(str(g.get("cust")))
          + " <span class=tag title='cliente: cualquiera de sus computadoras (se administra desde el cliente)'>CLIENTE</span>";
      // scope is the comma-joined list of scoped PC codes. An aggregate over no rows yields NULL,
      // which reads as «cualquier PC activa».
      case "USER_ONLY" -> usr + " <span class=muted>"
          + h(str(g.get("usr_name"))) + "</span> <span class=tag title='persona (USER_ONLY)'>USER_ONLY</span>"
          + "<br><span class=muted>desde "
          + (g.get("scope") == null ? "cualquier PC activa" : h((String) g.get("scope"))) + "</span>";
      default -> usr + " sólo en " + pc + " <span class=tag title='persona en una computadora "
          + "(USER_AND_PC)'>USER_AND_PC</span>";
    };
  }

  private static String what(Map<String, Object> g) {
    // DEVICE targets show the dongle code plus its group chip when it has one; every other target
    // kind is shown as a group.
    if ("DEVICE".equals(g.get("target_kind"))) {
      return "este dispositivo: <b>" + h(str(g.get("dev_code"))) + "</b> "
          + (g.get("dtype_code") == null ? "" : chip(Json.map("code", g.get("dtype_code"),
              "name", g.get("dtype_name"), "color", g.get("dtype_color"))))
          + " <span class=tag>FIXED</span>";
    }
    // The group target renders its chip from the grant's own type columns, not from a device.
    return "cualquiera disponible de " + chip(Json.map("code", g.get("type_code"),
        "name", g.get("type_name"), "color", g.get("type_color")))
        + " <span class=tag>ANY_AVAILABLE</span>";
  }

  private static String reservation(String r) {
    // Only EXCLUSIVE and PREFERRED get a chip; NONE and any other value show a dash.
    return switch (r) {
      case "EXCLUSIVE" -> "<span class='st warn'>reservado</span>";
      case "PREFERRED" -> "<span class='st info'>preferido</span>";
      default -> "<span class=muted>—</span>";
    };
  }

  /**
   * With neither bound set the window is unlimited. An open end shows «…», so only a start gives
   * «inicio → …».
   */
  private static String validity(Map<String, Object> g, Instant now) {
    if (g.get("valid_from") == null && g.get("valid_to") == null) {
      return "<span class=muted>sin límite</span>";
    }
    String r = (g.get("valid_from") == null ? "…" : fmt(g.get("valid_from")))
        + " → " + (g.get("valid_to") == null ? "…" : fmt(g.get("valid_to")));
    // Engine.inWindow decides the flag, so the page and the engine agree on whether the window is
    // open.
    return r + (Engine.inWindow(g, now) ? "" : "<br><span class=warn>fuera de vigencia</span>");
  }

  /**
   * Formats a stored timestamp with the console's format. null gives an empty cell.
   */
  static String fmt(Object iso) {
    return iso == null ? "" : Console.TS.format(Engine.at(iso));
  }

  /**
   * The inverse of parseLocal: a stored instant becomes a datetime-local value, and null becomes
   * an empty input meaning no limit.
   */
  private static String local(Object iso) {
    return iso == null ? "" : LOCAL_INPUT.format(Engine.at(iso));
  }
}
