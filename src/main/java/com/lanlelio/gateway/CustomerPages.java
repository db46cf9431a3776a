/*
 * Renders the customer and dongle administration screens as HTML strings and turns their form
 * posts into Customers calls, answering each request with an Out that holds either a page or a
 * redirect. get maps read-only paths to page builders. post maps action paths to Customers writes
 * and redirects with an "ok" flash text when they succeed. When a write throws Service.ApiError
 * below HTTP 500, post re-renders the page that held the failing form, passing a Form built for a
 * target string; each builder asks form.forTarget for its own target, so only the matching form
 * shows the error and the submitted values. Disruptive actions first render a confirmation page
 * whose form re-posts with confirm=yes.
 */
package com.lanlelio.gateway;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pantallas de clientes: pensadas para personas, sin vocabulario interno. */
final class CustomerPages {
    /**
     * Result of one request: page fills title and body and leaves redirect null, while go sets
     * only the redirect URL, so each factory produces exactly one of the two shapes.
     */
    record Out(String title, String body, String redirect) {
        static Out page(String title, String body) { return new Out(title, body, null); }
        static Out go(String url) { return new Out(null, null, url); }
    }

    /**
     * All date parsing and display here use the JVM default zone, so day boundaries and expiry
     * days follow the server's own clock settings.
     */
    static final ZoneId ZONE = ZoneId.systemDefault();
    /**
     * Both formatters carry ZONE so they can format an Instant directly; DAY shows expiry days and
     * HOUR shows event times and code expirations.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZONE);
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZONE);
    /**
     * Loose shape check for identifiers: any 36 characters drawn from lowercase hex digits and
     * hyphens, without checking where the hyphens fall, so uppercase identifiers never match.
     */
    static final String UUID_RE = "[0-9a-f-]{36}";

    /**
     * svc supplies the clock (now) and direct read transactions on svc.db for counts and option
     * lists, while every write made from this class goes through cs.
     */
    private final Service svc;
    private final Customers cs;

    /** Dirección del Gateway para las computadoras; null si no está configurada. */
    volatile String agentUrl;

    /**
     * Both collaborators are fixed at construction; agentUrl is the only field that can change
     * afterwards and is read at render time.
     */
    CustomerPages(Service svc, Customers cs) { this.svc = svc; this.cs = cs; }

    // -------- vistas --------

    Out get(Console.Session s, String path, Map<String, String> q) {
        // Exact paths are tried first. The regex routes use matches(), so the whole path must fit,
        // and /customers/<id> does not also catch /customers/<id>/suspend. The patterns are
        // compiled again on every call.
        if (path.equals("/")) return Out.page("Clientes", home(s, q, Form.NONE));
        if (path.equals("/dongles")) return Out.page("Dongles", dongles(s, q, Form.NONE));
        if (path.equals("/dongles/add")) return Out.page("Agregar un dongle", addDongle(s, Form.NONE));
        Matcher m;
        // GET on the retire path only shows the preview of consequences; the actual retirement
        // happens on POST to the same path.
        if ((m = Pattern.compile("/dongles/(" + UUID_RE + ")/retire").matcher(path)).matches()) return confirmRetire(s, m.group(1));
        if ((m = Pattern.compile("/customers/(" + UUID_RE + ")").matcher(path)).matches())
            return customerPage(s, m.group(1), q, Form.NONE, null);
        // GET shows the suspend or end confirmation page with no error; the form on that page
        // posts to the same path, which post handles.
        if ((m = Pattern.compile("/customers/(" + UUID_RE + ")/(suspend|end)").matcher(path)).matches())
            return m.group(2).equals("suspend") ? confirmSuspend(s, m.group(1), Form.NONE) : confirmEnd(s, m.group(1), Form.NONE);
        // An unrecognised path yields null, leaving the response to the caller.
        return null;
    }

    // -------- acciones --------

    Out post(Console.Session s, String path, Map<String, String> f) {
        // The session login is passed as the acting user to each Customers write below.
        String admin = s.login();
        if (path.equals("/customers")) {
            try {
                // A new customer starts with an empty computer list. date() turns a blank validto
                // into null (no expiry) and throws for a malformed date, which lands in the catch
                // below like any service rejection.
                String id = cs.create(f.get("name"), date(f.get("validto"), "validto"), List.of(), f.get("notes"), admin);
                // The redirect carries the flash text in the ok parameter; the customer page hands
                // its query map to Console.flash when it renders.
                return Out.go("/customers/" + id + "?ok=" + Console.enc("Cliente creado. Ahora asociá sus computadoras y asignale dongles."));
            } catch (Service.ApiError e) {
                // Re-renders the list with an empty query so no earlier flash appears, and the
                // Form targeted "new" refills the create form with the typed values and the error.
                return Out.page("Clientes", home(s, Map.of(), Form.of("new", f, e)));
            }
        }
        Matcher m;
        // Habilitar dongle (ficha del dispositivo): nombre obligatorio.
        if ((m = Pattern.compile("/dongles/(" + UUID_RE + ")/enable").matcher(path)).matches()) {
            // The add-dongle page holds one form per candidate, and each name input is named
            // name-<id>, so the value is read under that key.
            try { cs.enableDongle(m.group(1), f.get("name-" + m.group(1)), admin); }
            catch (Service.ApiError e) {
                // El error de nombre se refleja en el campo de la propia fila.
                return Out.page("Agregar un dongle", addDongle(s,
                        Form.of("enable-" + m.group(1), f,
                                "name".equals(e.field) ? e.withField("name-" + m.group(1)) : e)));
            }
            // Success goes back to the catalog, not to the add page, because the enabled device is
            // now listed there.
            return Out.go("/dongles?ok=" + Console.enc("Dongle habilitado: ya se puede asignar a clientes."));
        }
        // Ocultar/mostrar (no destructivo: sólo las ofertas nuevas).
        if ((m = Pattern.compile("/dongles/(" + UUID_RE + ")/(hide|show)").matcher(path)).matches()) {
            // The second group is either hide or show, so anything other than hide means show.
            boolean hide = m.group(2).equals("hide");
            String msg;
            try {
                cs.setDongleHidden(m.group(1), hide, admin);
                msg = hide ? "Dongle oculto: no se ofrece para asignaciones nuevas. Sus clientes actuales lo siguen usando igual."
                           : "El dongle se vuelve a ofrecer a clientes.";
            } catch (Service.ApiError e) {
                // A failure re-renders the catalog with target name-<id>, the same target
                // dongleTable uses for that row, so the error appears on the dongle's own row.
                return Out.page("Dongles", dongles(s, Map.of(), Form.of("name-" + m.group(1), f, e)));
            }
            return Out.go("/dongles?ok=" + Console.enc(msg));
        }
        // Baja del dongle: confirma y desconecta.
        if ((m = Pattern.compile("/dongles/(" + UUID_RE + ")/retire").matcher(path)).matches()) {
            try {
                // confirm is true only when the form sent confirm=yes, which the preview page
                // always does; a positive returned count adds the disconnection note to the
                // message.
                int n = cs.retireDongle(m.group(1), "yes".equals(f.get("confirm")), admin);
                return Out.go("/dongles?ok=" + Console.enc("Dongle dado de baja" + (n > 0 ? ": se desconectó" : "")
                        + ". Se puede volver a habilitar desde «Agregar un dongle»."));
            } catch (Service.ApiError e) {
                // Sólo el error "confirm" lleva a la pantalla de confirmación; cualquier
                // otro error va al banner del listado.
                if (!"confirm".equals(e.code)) {
                    return Out.page("Dongles", dongles(s, Map.of(), Form.of("name-" + m.group(1), f, e)));
                }
                // A retire post that the service rejects with the confirm code lands on the
                // preview page, whose form re-posts with confirm=yes.
                return confirmRetire(s, m.group(1));
            }
        }
        // Cambio de nombre del dongle.
        if ((m = Pattern.compile("/dongles/(" + UUID_RE + ")/name").matcher(path)).matches()) {
            // The rename form in each catalog row uses a plain "name" input; with target
            // name-<id>, an error carrying a field opens that row's rename box.
            try { cs.nameDongle(m.group(1), f.get("name"), admin); }
            catch (Service.ApiError e) {
                return Out.page("Dongles", dongles(s, Map.of(), Form.of("name-" + m.group(1), f, e)));
            }
            return Out.go("/dongles?ok=" + Console.enc("Nombre guardado."));
        }
        // Anything that is neither a dongle action nor /customers/<id>/<action> yields null. The
        // second group takes the rest of the path including further slashes, for example
        // pcs/<pc>/remove or grants/<g>/auto.
        if (!(m = Pattern.compile("/customers/(" + UUID_RE + ")/(.+)").matcher(path)).matches()) return null;
        String id = m.group(1), action = m.group(2);
        // target identifica qué formulario se envió: los ApiError se muestran en ese formulario.
        String target = action;
        try {
            return switch (action) {
                // Name and notes are saved together; a validation error re-renders the page with
                // the rename box opened, because fn.failed() becomes true for target "rename".
                case "rename" -> { cs.rename(id, f.get("name"), f.get("notes"), admin); yield done(id, "Nombre guardado."); }
                // renewalDate resolves the date from the clicked button before cs.renew runs, so
                // an invalid or missing date is rejected before any change is attempted.
                case "renew" -> { cs.renew(id, renewalDate(id, f), admin); yield done(id, "Vencimiento actualizado. Sus dongles no cambiaron."); }
                case "suspend" -> { target = "suspend";
                    // The confirmation page supplies confirm=yes and the optional reason; n counts
                    // the connections cut, and a positive n is spelled out in the message.
                    int n = cs.suspend(id, f.get("reason"), "yes".equals(f.get("confirm")), admin);
                    yield done(id, "Servicio suspendido" + (n > 0 ? ": se cortaron " + n + " conexión(es)" : "")
                            + ". Sus dongles exclusivos siguen reservados."); }
                // Reactivation errors are shown in the renew form's banner, because the
                // reactivation button sits in a form without a banner of its own.
                case "reactivate" -> { target = "renew"; cs.reactivate(id, admin);
                    yield done(id, "Servicio reactivado: sus dongles vuelven a estar disponibles para sus computadoras."); }
                case "end" -> { target = "end";
                    // La baja se confirma escribiendo el nombre del cliente.
                    String typed = f.getOrDefault("confirmname", "").strip();
                    // The real name comes from a fresh cs.view; if it were null, equalsIgnoreCase
                    // would return false and the confirmation error would be thrown.
                    String real = (String) cs.view(id).get("name");
                    if (!typed.equalsIgnoreCase(real))
                        throw new Service.ApiError(400, "confirm",
                                "Para dar de baja, escribí el nombre del cliente exactamente: «" + real + "»", "confirmname");
                    // The confirm argument is always true here because the typed name has already
                    // served as confirmation.
                    int n = cs.end(id, f.get("reason"), true, admin);
                    // The customer no longer has a working page, so the redirect goes to the list
                    // and the flash message names the customer.
                    yield Out.go("/?ok=" + Console.enc(real + " fue dado de baja"
                            + (n > 0 ? " (se cortaron " + n + " conexión(es))" : "") + ". Su historial se conserva.")); }
                // Target "pcadd" routes errors to the associate-computer form; a blank selection
                // (the "elegí…" option) is rejected before any lookup.
                case "pcs/add" -> { target = "pcadd"; String pc = f.getOrDefault("pc", "");
                    if (pc.isBlank()) throw Service.invalid("pc", "Elegí una computadora");
                    Map<String, Object> owner = cs.pcOwner(pc);
                    // If another customer owns the computer, nothing changes yet: confirmMove
                    // renders a page that posts to pcs/move with confirm=yes. A null owner, or
                    // this same customer, goes straight to addPc.
                    if (owner != null && !id.equals(owner.get("id"))) yield confirmMove(s, id, pc, owner);
                    cs.addPc(id, pc, admin); yield done(id, "Computadora asociada."); }
                // A missing pc value is passed on as an empty string; errors share the "pcadd"
                // target with the associate form.
                case "pcs/move" -> { target = "pcadd"; int n = cs.movePc(id, f.getOrDefault("pc", ""), "yes".equals(f.get("confirm")), admin);
                    yield done(id, "Computadora transferida a este cliente" + (n > 0 ? " (se cortaron " + n + " conexión(es) que tenía)" : "") + "."); }
                // The install code is rendered straight into the returned page rather than behind
                // a redirect, because newCode reaches pcsSection only through this call and a
                // redirect would lose it.
                case "pcs/new" -> { target = "pcnew"; Service.NewCode code = cs.newPcCode(id, f.get("pclabel"), admin);
                    yield customerPage(s, id, Map.of(), Form.NONE, code); }
                default -> {
                    Matcher sub;
                    // For these computer sub-actions every inner branch either yields or throws,
                    // so control never continues to the devices/add check.
                    if ((sub = Pattern.compile("pcs/(" + UUID_RE + ")/(remove|label|managed|confirm)").matcher(action)).matches()) {
                        String pc = sub.group(1); target = "pcadd";
                        switch (sub.group(2)) {
                            case "remove" -> {
                                // The first Quitar post carries no confirm field; the confirmation
                                // pages built below re-post the same URL with confirm=yes.
                                try { int n = cs.removePc(id, pc, "yes".equals(f.get("confirm")), admin);
                                      yield done(id, "Computadora quitada" + (n > 0 ? ": se cortaron " + n + " conexión(es)" : "") + "."); }
                                catch (Service.ApiError e) {
                                    // "revives" shows the service's own message, while "in_use"
                                    // shows a fixed warning. Both confirmations re-post the same
                                    // remove URL with confirm=yes. Any other error is rethrown to
                                    // the outer catch with target "pcadd".
                                    if ("revives".equals(e.code))
                                        yield confirmGeneric(s, id, "Quitar la computadora", e.getMessage(),
                                                "/customers/" + id + "/pcs/" + pc + "/remove", Map.of(), "Quitarla igualmente");
                                    if ("in_use".equals(e.code))
                                        yield confirmGeneric(s, id, "Quitar la computadora",
                                                "Esta computadora está usando dongles del cliente: al quitarla se desconectan.",
                                                "/customers/" + id + "/pcs/" + pc + "/remove", Map.of(), "Quitar y desconectar");
                                    throw e;
                                }
                            }
                            // Target label-<pc> makes pcsSection reopen that computer's rename box
                            // with the error.
                            case "label" -> { target = "label-" + pc; cs.setPcLabel(id, pc, f.get("pclabel"), admin);
                                yield done(id, "Nombre de la computadora guardado."); }
                            // Switches the computer to use the customer's dongles; errors use the
                            // default "pcadd" target.
                            case "managed" -> { cs.setManaged(id, pc, admin);
                                yield done(id, "Listo: la computadora usará los dongles del cliente (lo aplica en su próximo contacto, menos de 1 minuto)."); }
                            // The remaining sub-action is confirm: the fingerprint check for a
                            // pending computer, with target fp-<pc> matching that pending row's
                            // form.
                            default -> { target = "fp-" + pc; cs.confirmNewPc(id, pc, f.get("fp"), admin);
                                yield done(id, "Computadora confirmada y asociada al cliente."); }
                        }
                    }
                    if (action.equals("devices/add")) {
                        // Target "assign" routes errors to the assignment form, which opens again
                        // with the previous checkboxes kept.
                        target = "assign";
                        List<Customers.Assign> list = new ArrayList<>();
                        // Each checked row arrives as dev-<id>=yes; keys with other prefixes or
                        // values are skipped, and the part after the four-character prefix must
                        // fit UUID_RE. For example dev-<id>=yes with sh-<id>=exclusive and no
                        // auto-<id> becomes an exclusive assignment without auto-connect.
                        for (String k : f.keySet()) {
                            if (!k.startsWith("dev-") || !"yes".equals(f.get(k))) continue;
                            String dev = k.substring(4);
                            if (!dev.matches(UUID_RE)) continue;
                            // Anything other than sh-<id>=exclusive yields SHARED, including a
                            // missing radio value when the exclusive option was rendered disabled.
                            list.add(new Customers.Assign(dev,
                                    "exclusive".equals(f.get("sh-" + dev)) ? Customers.Sharing.EXCLUSIVE : Customers.Sharing.SHARED,
                                    "yes".equals(f.get("auto-" + dev)), f.get("name-" + dev)));
                        }
                        // n is the size of what addDevices returns; the list is passed on as
                        // built, even when no box was checked.
                        int n = cs.addDevices(id, list, admin).size();
                        // Exactly one gives the singular message; any other count, zero included,
                        // reads "n dongles asignados."
                        yield done(id, n == 1 ? "Dongle asignado." : n + " dongles asignados.");
                    }
                    // Target grant-<g> makes donglesSection show the error on that assignment's
                    // row.
                    if ((sub = Pattern.compile("grants/(" + UUID_RE + ")/(exclusive|shared|auto|manual|remove)").matcher(action)).matches()) {
                        String g = sub.group(1); target = "grant-" + g;
                        switch (sub.group(2)) {
                            case "exclusive" -> cs.setSharing(id, g, Customers.Sharing.EXCLUSIVE, admin);
                            case "shared" -> cs.setSharing(id, g, Customers.Sharing.SHARED, admin);
                            case "auto" -> cs.setAutoConnect(id, g, true, admin);
                            case "manual" -> cs.setAutoConnect(id, g, false, admin);
                            default -> {
                                // The Retirar button posts without confirm; the in_use
                                // confirmation below re-posts with confirm=yes.
                                try { int n = cs.removeAssignment(id, g, "yes".equals(f.get("confirm")), admin);
                                      yield done(id, "Dongle retirado del cliente" + (n > 0 ? " (se desconectó)" : "") + "."); }
                                catch (Service.ApiError e) {
                                    // Only in_use leads to a confirmation page; any other error is
                                    // rethrown to the outer catch with target grant-<g>.
                                    if ("in_use".equals(e.code))
                                        yield confirmGeneric(s, id, "Retirar el dongle",
                                                "El dongle está en uso por este cliente: al retirarlo se desconecta.",
                                                "/customers/" + id + "/grants/" + g + "/remove", Map.of(), "Retirar y desconectar");
                                    throw e;
                                }
                            }
                        }
                        // Reached by the four toggle actions, which do not yield inside the inner
                        // switch.
                        yield done(id, "Guardado.");
                    }
                    // An action that matched none of the patterns yields null, so the caller
                    // treats it as an unknown path.
                    yield null;
                }
            };
        } catch (Service.ApiError e) {
            // Server-side failures (status 500 and above) propagate instead of being shown as form
            // errors.
            if (e.http >= 500) throw e;
            // Los errores se muestran junto al formulario que los produjo y
            // la página se vuelve a renderizar con el banner adentro.
            if (target.equals("suspend")) return confirmSuspend(s, id, Form.of("suspend", f, e));
            if (target.equals("end")) return confirmEnd(s, id, Form.of("end", f, e));
            // An empty query is passed so no stale flash shows beside the error.
            return customerPage(s, id, Map.of(), Form.of(target, f, e), null);
        }
    }

    /**
     * Common success redirect to the customer page, carrying the message in the ok parameter.
     */
    private static Out done(String id, String msg) {
        return Out.go("/customers/" + id + "?ok=" + Console.enc(msg));
    }

    // -------- lista --------

    String home(Console.Session s, Map<String, String> q, Form form) {
        // Any flash from the query map is placed first, above the tiles.
        StringBuilder b = new StringBuilder(Console.flash(q));
        Instant now = svc.now();
        // The figures are gathered in one read callback that appends straight into b; the callback
        // returns null because only b is filled.
        svc.db.read(tx -> {
            List<Map<String, Object>> servers =
                    tx.query("SELECT * FROM usb_server WHERE status = 'ACTIVE' ORDER BY code");
            // Servers and computer rows are judged by Service.online against the same now, so
            // every tile uses one reference instant.
            long srvOn = servers.stream().filter(r -> Service.online(r, now)).count();
            long devices = tx.count("SELECT COUNT(*) FROM dongle_catalog");
            // Counts distinct catalog devices that have a GRANTED or ACTIVE lease, so a device
            // with two such leases counts once; shown as "inUse de devices".
            long inUse = tx.count("SELECT COUNT(DISTINCT device_id) FROM device_lease "
                    + "WHERE status IN ('GRANTED', 'ACTIVE') AND device_id IN (SELECT device_id FROM dongle_catalog)");
            // A customer counts as active only with status ACTIVE and either no expiry or an
            // expiry after now.
            long active = tx.count("SELECT COUNT(*) FROM customer WHERE status = 'ACTIVE' AND (valid_to IS NULL OR valid_to > ?)", Engine.ts(now));
            // Computers of ENDED customers are left out; the remaining rows are filtered by
            // Service.online on their last_seen.
            long pcsOn = tx.query("SELECT last_seen FROM customer_pc p JOIN windows_agent a ON a.id = p.agent_id "
                    + "JOIN customer c ON c.id = p.customer_id WHERE c.status <> 'ENDED'")
                    .stream().filter(r -> Service.online(r, now)).count();
            b.append("<div class=tiles>")
                    .append(tile("Clientes con servicio activo", String.valueOf(active)))
                    .append(tile("Dongles en uso", inUse + " de " + devices))
                    .append(tile("Servidores en línea", srvOn + " de " + servers.size()))
                    .append(tile("Computadoras de clientes en línea", String.valueOf(pcsOn))).append("</div>");
            // One warning line per active server that Service.online does not accept.
            for (Map<String, Object> r : servers) {
                if (!Service.online(r, now))
                    b.append("<p class=warn>El servidor ").append(Console.h((String) r.get("code")))
                            .append(" no responde: sus dongles no están disponibles.</p>");
            }
            // With an empty catalog the page points to the add-dongle screen.
            if (devices == 0) b.append("<p class=warn>Todavía no hay dongles en el catálogo: "
                    + "<a href=/dongles/add>agregá el primero</a>.</p>");
            return null;
        });
        // Only errors from a post with target "new" fill this form; for every other target the
        // fields start empty.
        Form f = form.forTarget("new");
        b.append("<form method=post action=/customers class='card new-customer'>").append(Console.csrf(s))
                .append("<h2>Nuevo cliente</h2>").append(f.banner())
                .append("<label>Nombre o razón social <input name=name required maxlength=100 autocomplete=off "
                        + "placeholder='p. ej. Empresa ABC' value='").append(Console.h(f.v("name", ""))).append("'")
                .append(f.inv("name")).append(">").append(f.err("name")).append("</label>")
                .append("<label>Vence (opcional) <input type=date name=validto value='")
                .append(Console.h(f.v("validto", ""))).append("'").append(f.inv("validto")).append(">")
                .append(f.err("validto"))
                .append("<span class=muted>Vacío = sin vencimiento. Vale hasta el final de ese día.</span></label>")
                .append("<button>Crear cliente</button>"
                        + "<span class=muted>El código del cliente se genera solo.</span></form>");
        // bajas=1 includes ended customers; the link at the bottom toggles this parameter.
        boolean ended = "1".equals(q.get("bajas"));
        List<Map<String, Object>> list = cs.list(ended);
        b.append("<h2>Clientes</h2><table class=customers><tr><th>Cliente</th><th>Computadoras</th><th>Dongles</th><th>En uso ahora</th>"
                + "<th>Estado</th><th>Vencimiento</th></tr>");
        for (Map<String, Object> c : list) {
            String st = (String) c.get("state");
            // inUse is read as a Number and shown only when positive, otherwise as a dash; due
            // adds a warning chip when expiry is near.
            b.append("<tr><td><a href=/customers/").append(c.get("id")).append("><b>")
                    .append(Console.h((String) c.get("name"))).append("</b></a> <span class=muted>")
                    .append(Console.h((String) c.get("code"))).append("</span></td><td>")
                    .append(c.get("pcs")).append("</td><td>").append(c.get("assignments"))
                    .append("</td><td>").append(((Number) c.get("inUse")).longValue() > 0 ? c.get("inUse") : "—")
                    .append("</td><td>").append(stateChip(st)).append("</td><td>")
                    .append(due((String) c.get("validTo"), st)).append("</td></tr>");
        }
        // The empty-table text differs: with ended customers included it only says there are none,
        // otherwise it invites creating the first one.
        if (list.isEmpty())
            b.append("<tr><td colspan=6 class=muted>").append(ended ? "No hay clientes."
                    : "Todavía no hay clientes: creá el primero con «Nuevo cliente».").append("</td></tr>");
        // The toggle link switches between the two list modes.
        b.append("</table><p>").append(ended
                ? "<a href=/>Ocultar los dados de baja</a>"
                : "<a href=/?bajas=1>Ver también los dados de baja</a>").append("</p>");
        return b.toString();
    }

    // -------- ficha --------

    Out customerPage(Console.Session s, String id, Map<String, String> q, Form form,
                     Service.NewCode newCode) {
        Map<String, Object> v;
        // A failing view (for example an unknown id) becomes a small error page with a link back
        // to the list instead of an exception.
        try { v = cs.view(id); }
        catch (Service.ApiError e) {
            return Out.page("Cliente", "<p class=err>" + Console.h(e.getMessage()) + "</p><p><a href=/>Volver a Clientes</a></p>");
        }
        String st = (String) v.get("state");
        // ended hides every editing form below; the page then only shows data and history.
        boolean ended = st.equals("ENDED");
        String base = "/customers/" + id;
        StringBuilder b = new StringBuilder(Console.flash(q));
        // The lead line shows code, state chip, expiry day (or "Sin vencimiento" when validTo is
        // null) and the live connection count.
        b.append("<p class=lead>").append(Console.h((String) v.get("code"))).append(" · ").append(stateChip(st))
                .append(" · ").append(v.get("validTo") == null ? "Sin vencimiento"
                        : "Vence el " + day((String) v.get("validTo"))).append(" · ")
                .append(((Number) v.get("liveConnections")).longValue()).append(" dongle(s) en uso ahora</p>");

        // ACTIVE has no branch, so an active customer gets no notice here.
        switch (st) {
            case "SUSPENDED" -> b.append("<p class=warn>Servicio suspendido el ")
                    .append(Console.h(CustomerPages.when((String) v.get("statusAt")))).append(" por ")
                    .append(Console.h(str(v.get("statusBy")))).append(v.get("statusReason") == null ? ""
                            : " (" + Console.h((String) v.get("statusReason")) + ")")
                    .append(". Sus computadoras no pueden usar dongles. Sus dongles exclusivos siguen reservados para este cliente.</p>");
            // The expiry day comes from day(), which shifts the stored instant back one second
            // before formatting.
            case "EXPIRED" -> b.append("<p class=warn>El servicio venció el ").append(day((String) v.get("validTo")))
                    .append(". Renovalo para restablecerlo.</p>");
            case "ENDED" -> b.append("<p class=muted>Cliente dado de baja el ")
                    .append(Console.h(when((String) v.get("statusAt"))))
                    .append(". Sólo se conserva su historial.</p>");
        }

        if (!ended) {
            // Each form asks for its own target, so an error from renew does not appear in the
            // rename box and vice versa.
            Form fr = form.forTarget("renew"), fn = form.forTarget("rename");
            b.append("<div class=service>");
            // One form with four submit buttons: the clicked button's mode value selects the
            // branch in renewalDate. The date input starts from the stored expiry through
            // inputDate unless a failed submission supplied a value.
            b.append("<form method=post action=").append(base).append("/renew class=inline>").append(Console.csrf(s))
                    .append(fr.banner()).append("<label>Vence <input type=date name=validto value='")
                    .append(Console.h(fr.v("validto", inputDate((String) v.get("validTo")))))
                    .append("'").append(fr.inv("validto")).append(">").append(fr.err("validto")).append("</label>")
                    .append("<button name=mode value=date>Guardar vencimiento</button>")
                    .append("<button name=mode value=month class=secondary>+1 mes</button>")
                    .append("<button name=mode value=year class=secondary>+1 año</button>")
                    .append("<button name=mode value=none class=secondary>Sin vencimiento</button></form>");
            b.append("<div class=actions>");
            // A suspended customer gets a direct reactivate post; otherwise a link leads to the
            // suspend confirmation page rather than acting at once.
            if (st.equals("SUSPENDED"))
                b.append("<form method=post action=").append(base).append("/reactivate>").append(Console.csrf(s))
                        .append("<button>Reactivar servicio</button></form>");
            else
                b.append("<a class='button danger' href=").append(base).append("/suspend>Suspender servicio…</a>");
            b.append("<a class=dangerlink href=").append(base).append("/end>Dar de baja…</a>");
            // The rename box is rendered open only when the last rename attempt failed.
            b.append("<details").append(fn.failed() ? " open" : "")
                    .append("><summary>Cambiar nombre</summary>"
                            + "<form method=post action=").append(base).append("/rename class=inline>").append(Console.csrf(s))
                    .append(fn.banner()).append("<input name=name required maxlength=100 value='")
                    .append(Console.h(fn.v("name", (String) v.get("name")))).append("'").append(fn.inv("name"))
                    .append(">").append(fn.err("name")).append("<button>Guardar</button></form></details>");
            b.append("</div></div>");
        }

        // Sections are appended in page order; history is keyed by the customer code, not the id.
        pcsSection(b, s, id, v, form, newCode, ended);
        donglesSection(b, s, id, v, form, ended);
        history(b, (String) v.get("code"));
        return Out.page((String) v.get("name"), b.toString());
    }

    private void pcsSection(StringBuilder b, Console.Session s, String id, Map<String, Object> v, Form form,
                            Service.NewCode newCode, boolean ended) {
        String base = "/customers/" + id;
        b.append("<h2>Computadoras</h2>");
        // newCode is non-null only when post handled pcs/new, so the install card appears on that
        // single response.
        if (newCode != null) {
            // installCode passes the code to GatewayUrl together with the current agentUrl.
            String install = installCode(newCode.code());
            // When agentUrl is null a warning says the code lacks the gateway address, and the
            // manual command line shows a placeholder address instead.
            b.append("<div class='card code'><h3>Código de instalación</h3>"
                    + "<p class=install-code><code>").append(Console.h(install)).append("</code></p><ol>")
                    .append("<li>En la computadora nueva, instalar <b>Vectoris</b> con el instalador habitual y abrir <b>Vectoris</b>.</li>")
                    .append("<li>Presionar <b>Registrar esta computadora…</b> y pegar el código (Windows pide confirmación de administrador).</li>")
                    .append("<li>Vectoris muestra la <b>huella</b> de la computadora (por ejemplo «7F3A-91C2»). "
                            + "Volver a esta página: aparece abajo como <b>esperando confirmación</b>. "
                            + "Escribir esa huella y presionar <b>Confirmar</b>.</li></ol>")
                    .append(agentUrl == null ? "<p class=warn>Falta configurar la dirección del Gateway para las computadoras "
                            + "(AGENT_GATEWAY_URL en gateway.conf): el código no la incluye. Avisá a soporte técnico.</p>" : "")
                    .append("<p class=muted>Código de un solo uso, vence ").append(Console.h(HOUR.format(newCode.expires())))
                    .append(". No se vuelve a mostrar. La computadora se niega a registrarse en otro Gateway.</p>")
                    .append("<details><summary>Otra forma (soporte técnico)</summary>"
                            + "<p class=muted>En una consola de Windows como Administrador: "
                            + "<code>VectorisAgent.exe gateway enroll ").append(Console.h(agentUrl != null ? agentUrl : "http://DIRECCIÓN-DEL-GATEWAY:3250"))
                    .append(' ').append(Console.h(newCode.code())).append("</code></p></details></div>");
        }
        b.append("<table><tr><th>Computadora</th><th>Conexión</th><th>Ahora</th><th></th></tr>");
        // Active and other registered computers come from the view; pending ones are listed
        // separately further down.
        List<?> pcs = (List<?>) v.get("pcs");
        for (Object o : pcs) {
            Map<?, ?> p = (Map<?, ?>) o;
            String pid = (String) p.get("id");
            // Each row asks for target label-<pid>, so only the renamed computer's box shows an
            // error.
            Form fl = form.forTarget("label-" + pid);
            b.append("<tr><td><b>").append(Console.h((String) p.get("name"))).append("</b>");
            // When the computer has a label, its code and hostname are added as a muted second
            // line.
            if (p.get("label") != null)
                b.append("<br><span class=muted>").append(Console.h(str(p.get("code"))))
                        .append(p.get("hostname") == null ? "" : " · " + Console.h((String) p.get("hostname"))).append("</span>");
            if (!ended) b.append("<details").append(fl.failed() ? " open" : "")
                    .append("><summary>Cambiar nombre</summary>"
                            + "<form method=post action=").append(base).append("/pcs/").append(pid).append("/label class=inline>")
                    .append(Console.csrf(s)).append("<input name=pclabel maxlength=60 placeholder='p. ej. Recepción' value='")
                    .append(Console.h(fl.v("pclabel", str(p.get("label"))))).append("'").append(fl.inv("pclabel"))
                    .append(">").append(fl.err("pclabel")).append("<button>Guardar</button></form></details>");
            b.append("</td><td>");
            // A non-ACTIVE computer shows its status through pcStatus; an ACTIVE one is split by
            // the online flag, and offline rows add the last contact time when known.
            if (!"ACTIVE".equals(p.get("status")))
                b.append("<span class='st warn'>").append(Console.h(pcStatus((String) p.get("status")))).append("</span>");
            else if (Boolean.TRUE.equals(p.get("online")))
                b.append("<span class='st ok'>conectada</span>");
            else
                b.append("<span class='st muted'>sin conexión</span>")
                        .append(p.get("lastSeen") == null ? "" : "<br><span class=muted>último contacto "
                                + Console.h(CustomerPages.when((String) p.get("lastSeen"))) + "</span>");
            // La advertencia de "modo anterior" no depende de que la computadora esté en línea.
            if ("ACTIVE".equals(p.get("status")) && !"MANAGED".equals(p.get("agentMode")) && !ended)
                b.append("<p class=warn>Usa el modo anterior: no recibe los dongles del cliente.</p>"
                        + "<form method=post action=").append(base).append("/pcs/").append(pid).append("/managed>")
                        .append(Console.csrf(s)).append("<button class=secondary>Usar los dongles del cliente</button></form>");
            // inUse is read as a Number; zero shows a dash.
            long n = ((Number) p.get("inUse")).longValue();
            b.append("</td><td>").append(n > 0 ? "usando " + n + " dongle(s)" : "—").append("</td><td>");
            // The remove form posts without confirm; the service may answer with revives or
            // in_use, which post turns into confirmation pages.
            if (!ended) b.append("<form method=post action=").append(base).append("/pcs/").append(pid)
                    .append("/remove>").append(Console.csrf(s)).append("<button class=link>Quitar</button></form>");
            b.append("</td></tr>");
        }
        // Each pending computer gets a fingerprint form under target fp-<id>; an error without a
        // field is shown inside the label because this form has no banner.
        for (Object o : (List<?>) v.get("pendingPcs")) {
            Map<?, ?> p = (Map<?, ?>) o;
            String pid = (String) p.get("id");
            Form ff = form.forTarget("fp-" + pid);
            b.append("<tr class=pending><td><b>").append(Console.h((String) p.get("name")))
                    .append("</b><br><span class=muted>computadora nueva, registrada ")
                    .append(Console.h(when((String) p.get("since")))).append("</span></td>"
                            + "<td colspan=3><form method=post action=").append(base).append("/pcs/").append(pid)
                    .append("/confirm class=inline>").append(Console.csrf(s))
                    .append("<label>Primeros 8 caracteres de la huella que muestra la computadora"
                            + " <input name=fp required maxlength=20 autocomplete=off value='")
                    .append(Console.h(ff.v("fp", ""))).append("'").append(ff.inv("fp")).append(">").append(ff.err("fp"))
                    .append(ff.failed() && ff.field() == null ? "<span class=field-err>" + Console.h(ff.message()) + "</span>" : "")
                    .append("</label><button>Confirmar</button></form></td></tr>");
        }
        // The empty-table message appears only when both the registered and the pending lists are
        // empty.
        if (pcs.isEmpty() && ((List<?>) v.get("pendingPcs")).isEmpty())
            b.append("<tr><td colspan=4 class=muted>Sin computadoras: asociá una existente o instalá Vectoris en una nueva.</td></tr>");
        b.append("</table>");

        // Ended customers stop here: no associate or install forms are rendered.
        if (ended) return;
        Form fa = form.forTarget("pcadd"), fnw = form.forTarget("pcnew");
        b.append("<div class=row2><form method=post action=").append(base).append("/pcs/add class=inline>").append(Console.csrf(s))
                .append(fa.banner()).append("<label>Asociar una computadora <select name=pc").append(fa.inv("pc")).append(">")
                .append("<option value=''>elegí…</option>");
        // Options are built inside a read callback that appends straight into b. Free computers
        // are active agents not linked to any customer that is not ENDED, sorted by hostname or,
        // failing that, code.
        svc.db.read(tx -> {
            List<Map<String, Object>> free = tx.query("SELECT a.id, a.code, a.hostname FROM windows_agent a "
                    + "WHERE a.status = 'ACTIVE' AND NOT EXISTS (SELECT 1 FROM customer_pc p "
                    + "JOIN customer c ON c.id = p.customer_id WHERE p.agent_id = a.id AND c.status <> 'ENDED') "
                    + "ORDER BY COALESCE(a.hostname, a.code)");
            // Only free options can come back selected after a failed post; options owned by other
            // customers never do.
            for (Map<String, Object> agent : free)
                b.append("<option value=").append(agent.get("id")).append(agent.get("id").equals(fa.v("pc", "")) ? " selected" : "")
                        .append('>').append(Console.h(agent.get("hostname") == null ? (String) agent.get("code")
                                : agent.get("hostname") + " (" + agent.get("code") + ")")).append("</option>");
            // Las computadoras de otros clientes se ofrecen aparte: elegirlas pide
            // confirmación antes de moverlas.
            List<Map<String, Object>> taken = tx.query("SELECT a.id, a.code, a.hostname, p.label, c.name "
                    + "FROM windows_agent a JOIN customer_pc p ON p.agent_id = a.id "
                    + "JOIN customer c ON c.id = p.customer_id WHERE a.status = 'ACTIVE' AND c.status <> 'ENDED' "
                    + "AND c.id <> ? ORDER BY lower(c.name), a.code", id);
            // The optgroup appears only when other customers own active computers; each option
            // shows label, else hostname, else code, followed by the owner's name.
            if (!taken.isEmpty()) {
                b.append("<optgroup label='De otro cliente (se pide confirmación)'>");
                for (Map<String, Object> agent : taken)
                    b.append("<option value=").append(agent.get("id")).append('>')
                            .append(Console.h((agent.get("label") != null ? agent.get("label")
                                    : agent.get("hostname") != null ? agent.get("hostname") : agent.get("code"))
                                    + " — de " + agent.get("name")))
                            .append("</option>");
                b.append("</optgroup>");
            }
            return null;
        });
        b.append("</select>").append(fa.err("pc")).append("</label>")
                .append("<button>Asociar</button></form>");
        // The install box opens again only when generating a code failed.
        b.append("<details class=newpc").append(fnw.failed() ? " open" : "")
                .append("><summary>Instalar en una computadora nueva</summary>"
                        + "<form method=post action=").append(base).append("/pcs/new class=inline>").append(Console.csrf(s))
                .append(fnw.banner())
                .append("<label>Nombre (opcional) <input name=pclabel maxlength=60 placeholder='p. ej. Recepción' value='")
                .append(Console.h(fnw.v("pclabel", ""))).append("'").append(fnw.inv("pclabel")).append(">").append(fnw.err("pclabel"))
                .append("</label><button>Generar código de instalación</button></form></details></div>");
    }

    private void donglesSection(StringBuilder b, Console.Session s, String id, Map<String, Object> v, Form form, boolean ended) {
        String base = "/customers/" + id;
        b.append("<h2>Dongles</h2><table><tr><th>Dongle</th><th>Uso</th><th>Conexión</th><th>Ahora</th><th>También autorizado a</th><th></th></tr>");
        // Each assignment map carries grantId, sharing, autoConnect, target, usage and
        // alsoAuthorized, read below.
        List<?> items = (List<?>) v.get("assignments");
        for (Object o : items) {
            Map<?, ?> a = (Map<?, ?>) o;
            String g = (String) a.get("grantId");
            boolean excl = "EXCLUSIVE".equals(a.get("sharing")), auto = Boolean.TRUE.equals(a.get("autoConnect"));
            Form fg = form.forTarget("grant-" + g);
            // An error with target grant-<g> is shown right under that dongle's name.
            b.append("<tr><td><b>").append(Console.h((String) a.get("label"))).append("</b>")
                    .append(fg.failed() ? "<span class=field-err role=alert>" + Console.h(fg.message()) + "</span>" : "").append("</td><td>").append(
                            excl ? "<span class='st info'>Exclusivo</span>" : "<span class='st ok'>Compartido</span>");
            // The toggle always points to the opposite sharing mode; assignments whose target is
            // not DEVICE get no toggle.
            if (!ended && "DEVICE".equals(a.get("target"))) // sólo en asignaciones de un dongle individual
                b.append(small(s, base + "/grants/" + g + "/" + (excl ? "shared" : "exclusive"),
                        excl ? "Hacer compartido" : "Hacer exclusivo"));
            b.append("</td><td>").append(auto ? "Automática" : "A pedido");
            // The connection toggle likewise points to the opposite mode.
            if (!ended) b.append(small(s, base + "/grants/" + g + "/" + (auto ? "manual" : "auto"),
                    auto ? "Pasar a pedido" : "Conectar automáticamente"));
            b.append("</td><td>").append(usage(a)).append("</td><td>");
            List<?> also = (List<?>) a.get("alsoAuthorized");
            // A null or empty alsoAuthorized list shows a dash; otherwise the names are joined
            // with commas.
            b.append(also == null || also.isEmpty() ? "<span class=muted>—</span>"
                    : Console.h(String.join(", ", also.stream().map(String::valueOf).toList())));
            b.append("</td><td>");
            // Retirar posts without confirm; an in_use answer leads to the confirmation page built
            // in post.
            if (!ended) b.append("<form method=post action=").append(base).append("/grants/").append(g)
                    .append("/remove>").append(Console.csrf(s)).append("<button class=link>Retirar</button></form>");
            b.append("</td></tr>");
        }
        if (items.isEmpty()) b.append("<tr><td colspan=6 class=muted>Sin dongles asignados.</td></tr>");
        b.append("</table>");

        if (ended) return;
        Form fa = form.forTarget("assign");
        // assignable returns every candidate for this customer, including rows reserved
        // exclusively by others, which are shown but not selectable.
        List<Map<String, Object>> rows = cs.assignable(id);
        // The assignment box opens after a failed assignment or when the customer has no
        // assignments yet.
        b.append("<details class=assign").append(fa.failed() || items.isEmpty() ? " open" : "")
                .append("><summary>Asignar dongles</summary>")
                .append("<form method=post action=").append(base).append("/devices/add>").append(Console.csrf(s)).append(fa.banner())
                .append("<p class=muted><b>Exclusivo</b>: sólo este cliente puede usarlo. "
                        + "<b>Compartido</b>: podés asignarlo también a otros clientes; lo usa uno a la vez. "
                        + "<b>Conectar automáticamente</b>: la computadora lo conecta sola; si no, la persona "
                        + "lo conecta desde Vectoris en su computadora.</p>")
                .append("<table><tr><th></th><th>Dongle</th><th>Ahora</th><th>Uso</th><th>Conexión</th></tr>");
        boolean any = false;
        for (Map<String, Object> d : rows) {
            String did = (String) d.get("id");
            String excl = (String) d.get("exclusiveOf");
            // A dongle exclusive to another customer gets a greyed row without a checkbox and does
            // not set any.
            if (excl != null) {
                b.append("<tr class=muted><td></td><td>").append(Console.h((String) d.get("label")))
                        .append("</td><td colspan=3>Exclusivo de ").append(Console.h(excl)).append("</td></tr>");
                continue;
            }
            any = true;
            // A checkbox stays checked only if it was checked in the failed submission; otherwise
            // rows start unchecked.
            boolean checked = fa.checked("dev-" + did, false);
            boolean canExcl = Boolean.TRUE.equals(d.get("canBeExclusive"));
            // When exclusivity is allowed the radio defaults to exclusive unless the failed post
            // chose otherwise; when it is not, shared is forced and the exclusive radio is
            // disabled, and browsers do not submit disabled inputs.
            String sh = canExcl ? fa.v("sh-" + did, "exclusive") : "shared";
            b.append("<tr><td><input type=checkbox name=dev-").append(did).append(" value=yes aria-label='Asignar'")
                    .append(checked ? " checked" : "").append("></td><td>");
            b.append("<b>").append(Console.h((String) d.get("label"))).append("</b>");
            b.append(fa.err("dev-" + did)).append("</td><td>").append(dongleNow(d)).append("</td><td>");
            b.append("<label class=choice><input type=radio name=sh-").append(did).append(" value=exclusive")
                    .append("exclusive".equals(sh) ? " checked" : "").append(canExcl ? "" : " disabled")
                    .append("> Exclusivo</label> ")
                    .append("<label class=choice><input type=radio name=sh-").append(did).append(" value=shared")
                    .append("shared".equals(sh) ? " checked" : "").append("> Compartido</label>");
            // sharedWith is cast and read as a list, so each assignable row must carry it.
            List<?> others = (List<?>) d.get("sharedWith");
            if (!others.isEmpty())
                b.append("<br><span class=muted>También lo tiene: ")
                        .append(Console.h(String.join(", ", others.stream().map(String::valueOf).toList()))).append("</span>");
            b.append("</td><td><label class=choice><input type=checkbox name=auto-").append(did)
                    .append(" value=yes").append(fa.checked("auto-" + did, false) ? " checked" : "")
                    .append("> Conectar automáticamente</label></td></tr>");
        }
        if (rows.isEmpty())
            b.append("<tr><td colspan=5 class=muted>No hay más dongles para asignar. Los dongles nuevos se agregan "
                    + "en <a href=/dongles/add>Dongles › Agregar un dongle</a>.</td></tr>");
        // The submit button appears only if at least one row was selectable; errors for the whole
        // selection use the "devices" field.
        b.append("</table>").append(any ? "<button>Asignar los marcados</button>" : "")
                .append(fa.err("devices")).append("</form></details>");
    }

    private void history(StringBuilder b, String code) {
        b.append("<h2>Últimos movimientos</h2><table><tr><th>Fecha</th><th>Quién</th><th>Qué</th><th>Detalle</th></tr>");
        // Reads the 12 most recent customer events for this code, newest first by id; each detail
        // passes through friendly.
        List<Map<String, Object>> rows = svc.db.read(tx -> tx.query(
                "SELECT * FROM audit_event WHERE object = ? AND action LIKE 'CUSTOMER_%' ORDER BY id DESC LIMIT 12", code));
        for (Map<String, Object> a : rows)
            b.append("<tr><td>").append(Console.h(when((String) a.get("ts")))).append("</td>"
                            + "<td>").append(Console.h((String) a.get("actor"))).append("</td>"
                            + "<td>").append(Console.h(actionText((String) a.get("action"))))
                    .append("</td><td>").append(Console.h(friendly(str(a.get("detail"))))).append("</td></tr>");
        if (rows.isEmpty()) b.append("<tr><td colspan=4 class=muted>Sin movimientos.</td></tr>");
        b.append("</table><p class=muted>El historial completo está en Avanzado › Auditoría.</p>");
    }

    // -------- confirmaciones --------

    Out confirmSuspend(Console.Session s, String id, Form form) {
        // Unlike customerPage, a failing view is not caught here and propagates to the caller.
        Map<String, Object> v = cs.view(id);
        Form f = form.forTarget("suspend");
        StringBuilder b = new StringBuilder("<div class='card warnbox'>").append(f.banner());
        List<String> live = new ArrayList<>();
        for (Object o : (List<?>) v.get("assignments")) {
            Map<?, ?> a = (Map<?, ?>) o;
            // Only assignments used by this customer are listed, each as "label en pc".
            if ("IN_USE_HERE".equals(a.get("usage")))
                live.add(a.get("label") + " en " + ((Map<?, ?>) a.get("usedBy")).get("pc"));
        }
        // The warning total comes from liveConnections; connections not matched to a listed
        // assignment are summed in one line, so a total of 3 with 1 listed adds "2 conexión(es)
        // más".
        long total = ((Number) v.get("liveConnections")).longValue();
        if (total > 0) {
            b.append("<p class=warn><b>Atención: ").append(total).append(" dongle(s) en uso se van a desconectar ahora.</b></p><ul>");
            for (String l : live) b.append("<li>").append(Console.h(l)).append("</li>");
            if (live.size() < total) b.append("<li>").append(total - live.size())
                    .append(" conexión(es) más de sus computadoras</li>");
            b.append("</ul>");
        } else b.append("<p>Ahora no está usando ningún dongle.</p>");
        // The form carries confirm=yes and refills the reason after an error, so a second attempt
        // does not lose it.
        b.append("<p>Mientras esté suspendido, sus computadoras no pueden usar dongles. "
                + "Sus dongles <b>exclusivos siguen reservados</b> para este cliente. "
                + "Los demás clientes no se ven afectados. Se puede reactivar en cualquier momento con un clic.</p>"
                + "<form method=post action=/customers/").append(id).append("/suspend class=stack>").append(Console.csrf(s))
                .append("<input type=hidden name=confirm value=yes>")
                .append("<label>Motivo (opcional) <input name=reason maxlength=200 placeholder='p. ej. falta de pago' value='")
                .append(Console.h(f.v("reason", ""))).append("'></label>")
                .append("<div class=actions><button class=danger>Suspender servicio</button>"
                        + "<a href=/customers/").append(id).append(">Cancelar</a></div></form></div>");
        return Out.page("Suspender " + v.get("name"), b.toString());
    }

    Out confirmEnd(Console.Session s, String id, Form form) {
        Map<String, Object> v = cs.view(id);
        Form f = form.forTarget("end");
        // The typed name is refilled and the confirmname error is shown under its input, matching
        // the field post sets when the names differ.
        StringBuilder b = new StringBuilder("<div class='card warnbox'>").append(f.banner())
                .append("<p><b>La baja es definitiva.</b> Se retiran todas las autorizaciones de ")
                .append(Console.h((String) v.get("name"))).append(", se desconecta lo que esté usando y sus dongles "
                        + "exclusivos quedan libres para otros clientes. Su historial se conserva.</p>"
                        + "<p>Para una interrupción temporal (por ejemplo, falta de pago) usá "
                        + "<a href=/customers/").append(id).append("/suspend>Suspender</a>.</p>"
                        + "<form method=post action=/customers/").append(id).append("/end class=stack>").append(Console.csrf(s))
                .append("<label>Escribí el nombre del cliente para confirmar <input name=confirmname required "
                        + "autocomplete=off value='").append(Console.h(f.v("confirmname", ""))).append("'")
                .append(f.inv("confirmname")).append(">").append(f.err("confirmname")).append("</label>")
                .append("<label>Motivo (opcional) <input name=reason maxlength=200 value='")
                .append(Console.h(f.v("reason", ""))).append("'></label>")
                .append("<div class=actions><button class=danger>Dar de baja definitivamente</button>"
                        + "<a href=/customers/").append(id).append(">Cancelar</a></div></form></div>");
        return Out.page("Dar de baja " + v.get("name"), b.toString());
    }

    private Out confirmMove(Console.Session s, String id, String pc, Map<String, Object> owner) {
        Map<String, Object> v = cs.view(id);
        // One query reads the computer's code, hostname, label and its count of GRANTED or ACTIVE
        // leases; the LEFT JOIN still returns the agent when it has no customer_pc row.
        Map<String, Object> p = svc.db.read(tx -> tx.one(
                "SELECT a.code, a.hostname, cp.label, (SELECT COUNT(*) FROM device_lease l "
                        + "WHERE l.agent_id = a.id AND l.status IN ('GRANTED', 'ACTIVE')) AS live "
                        + "FROM windows_agent a LEFT JOIN customer_pc cp ON cp.agent_id = a.id WHERE a.id = ?", pc));
        // The display name prefers the label, then "hostname (code)", then the code alone; for
        // example hostname PC01 and code W-7 without a label give "PC01 (W-7)".
        String name = p.get("label") != null ? (String) p.get("label")
                : p.get("hostname") != null ? p.get("hostname") + " (" + p.get("code") + ")" : (String) p.get("code");
        // A positive live count adds the warning that those dongles disconnect on transfer.
        long live = ((Number) p.get("live")).longValue();
        // The form carries the computer id and confirm=yes, so the pcs/move post runs movePc with
        // confirmation.
        String body = "<div class='card warnbox'><p>La computadora <b>" + Console.h(name) + "</b> pertenece hoy a <b>"
                + Console.h((String) owner.get("name")) + "</b>.</p>"
                + "<p>Si la pasás a <b>" + Console.h((String) v.get("name")) + "</b>, deja de poder usar los dongles de "
                + Console.h((String) owner.get("name")) + (live > 0 ? " y <b>se desconectan " + live
                + " dongle(s) que está usando ahora</b>" : "") + ".</p>"
                + "<form method=post action=/customers/" + id + "/pcs/move>" + Console.csrf(s)
                + "<input type=hidden name=pc value=" + Console.h(pc) + "><input type=hidden name=confirm value=yes>"
                + "<div class=actions><button class=danger>Pasarla a " + Console.h((String) v.get("name")) + "</button>"
                + "<a href=/customers/" + id + ">Cancelar</a></div></form></div>";
        return Out.page("Mover una computadora", body);
    }

    private Out confirmGeneric(Console.Session s, String id, String title, String text, String action,
                               Map<String, String> hidden, String button) {
        StringBuilder b = new StringBuilder("<div class='card warnbox'><p>").append(Console.h(text))
                .append("</p><form method=post action=").append(action).append('>').append(Console.csrf(s))
                .append("<input type=hidden name=confirm value=yes>");
        // Extra hidden fields are appended from the map; every call in this class passes an empty
        // map, so only confirm=yes is sent.
        hidden.forEach((k, v) -> b.append("<input type=hidden name=").append(Console.h(k))
                .append(" value='").append(Console.h(v)).append("'>"));
        b.append("<div class=actions><button class=danger>").append(Console.h(button))
                .append("</button><a href=/customers/").append(id).append(">Cancelar</a></div></form></div>");
        return Out.page(title, b.toString());
    }

    // -------- Dongles (catálogo) --------

    String dongles(Console.Session s, Map<String, String> q, Form form) {
        StringBuilder b = new StringBuilder(Console.flash(q));
        b.append("<p class=lead-actions><a class=button href=/dongles/add>Agregar un dongle</a></p>")
                .append("<p class=muted>Estos son los dongles que se ofrecen a los clientes. "
                        + "Se asignan desde la ficha de cada cliente. Un dongle se usa en una sola "
                        + "computadora a la vez.</p>");
        List<Map<String, Object>> rows = cs.dongles();
        // Both filters use the same test on the hidden flag, so each dongle lands in exactly one
        // of the two lists.
        List<Map<String, Object>> listed = rows.stream().filter(d -> !Boolean.TRUE.equals(d.get("hidden"))).toList();
        List<Map<String, Object>> hidden = rows.stream().filter(d -> Boolean.TRUE.equals(d.get("hidden"))).toList();
        // dongleTable prints nothing for an empty list, so the empty-catalog hint is added
        // separately.
        dongleTable(b, s, listed, form);
        if (listed.isEmpty()) b.append("<p class=muted>No hay dongles en el catálogo: "
                + "<a href=/dongles/add>agregá uno</a>.</p>");
        // The hidden section and its explanation appear only when at least one dongle is hidden.
        if (!hidden.isEmpty()) {
            b.append("<h2>Ocultos</h2>"
                    + "<p class=muted>No se ofrecen para asignaciones nuevas. Los clientes que ya los tienen los siguen usando igual.</p>");
            dongleTable(b, s, hidden, form);
        }
        return b.toString();
    }

    /** Tabla común de dongles mostrados. */
    private void dongleTable(StringBuilder b, Console.Session s, List<Map<String, Object>> rows, Form form) {
        // Empty input produces no table at all, not even a header.
        if (rows.isEmpty()) return;
        b.append("<table class=dongles><tr><th>Dongle</th><th>Ahora</th><th>Clientes autorizados</th><th></th></tr>");
        for (Map<String, Object> d : rows) {
            String did = (String) d.get("id");
            // The per-row target name-<did> is shared by the rename, hide/show and retire errors:
            // an error without a field becomes an alert beside the label, and an error with a
            // field opens the rename box.
            Form f = form.forTarget("name-" + did);
            boolean hid = Boolean.TRUE.equals(d.get("hidden"));
            b.append("<tr><td><b>").append(Console.h((String) d.get("label"))).append("</b>")
                    .append(f.failed() && f.field() == null ? "<span class=field-err role=alert>" + Console.h(f.message()) + "</span>" : "")
                    .append("<details").append(f.failed() && f.field() != null ? " open" : "").append("><summary>Cambiar nombre</summary>"
                            + "<form method=post action=/dongles/").append(did).append("/name class=inline>").append(Console.csrf(s))
                    .append("<input name=name required maxlength=100 value='")
                    .append(Console.h(f.v("name", str(d.get("name"))))).append("'").append(f.inv("name"))
                    .append(">").append(f.err("name")).append("<button>Guardar</button></form></details></td><td>");
            // usedBy, when present, names the computer and, if known, the customer using the
            // dongle; otherwise dongleNow describes its state.
            Map<?, ?> u = (Map<?, ?>) d.get("usedBy");
            if (u != null)
                b.append("<span class='st info'>En uso</span><br><span class=muted>")
                        .append(u.get("customer") == null ? "" : Console.h((String) u.get("customer")) + " — ")
                        .append(Console.h(str(u.get("pc")))).append("</span>");
            else b.append(dongleNow(d));
            b.append("</td><td>");
            // Each authorised customer links to its page, marked exclusive or shared, with its
            // state shown when it is not ACTIVE.
            List<?> cust = (List<?>) d.get("customers");
            if (cust.isEmpty()) b.append("<span class=muted>ninguno</span>");
            for (Object o : cust) {
                Map<?, ?> c = (Map<?, ?>) o;
                b.append("<a href=/customers/").append(c.get("id")).append('>').append(Console.h((String) c.get("name")))
                        .append("</a> ")
                        .append(Boolean.TRUE.equals(c.get("exclusive")) ? "<span class='st info'>exclusivo</span>"
                                : "<span class='st ok'>compartido</span>")
                        .append("ACTIVE".equals(c.get("status")) ? "" : " <span class=muted>("
                                + Console.h(stateText((String) c.get("status"))) + ")</span>")
                        .append("<br>");
            }
            // advancedGrants is read as a Number and mentioned only when positive.
            int adv = ((Number) d.get("advancedGrants")).intValue();
            if (adv > 0) b.append("<span class=muted>+ ").append(adv).append(" permiso(s) avanzado(s)</span>");
            // The hide/show toggle posts directly, while retire is a link to the preview page.
            b.append("</td><td class=row-actions>")
                    .append(small(s, "/dongles/" + did + "/" + (hid ? "show" : "hide"), hid ? "Volver a ofrecer" : "Ocultar"))
                    .append("<a class=dangerlink href=/dongles/").append(did).append("/retire>Dar de baja…</a></td></tr>");
        }
        b.append("</table>");
    }

    /** Alta de dongles: elegir un dispositivo detectado y ponerle nombre. */
    String addDongle(Console.Session s, Form form) {
        StringBuilder b = new StringBuilder("<p><a href=/dongles>‹ Volver a Dongles</a></p>"
                + "<p class=muted>Dispositivos USB conectados a los servidores que todavía no se ofrecen a clientes. "
                + "Habilitá sólo los dongles: cámaras, pantallas y otros dispositivos quedan fuera. "
                + "<b>¿No sabés cuál es?</b> Desenchufá el dongle y volvé a enchufarlo: aparece primero, "
                + "marcado «recién conectado».</p>");
        // Candidates are devices on the servers not yet offered to customers; each row gets its
        // own enable form.
        List<Map<String, Object>> rows = cs.catalogCandidates();
        b.append("<table class=candidates><tr><th>Dispositivo detectado</th><th>Nombre para los clientes</th></tr>");
        for (Map<String, Object> d : rows) {
            String did = (String) d.get("id");
            // Target enable-<did> matches what post uses after a failed enable, so the error
            // appears only in that row.
            Form f = form.forTarget("enable-" + did);
            // A candidate that is no longer plugged in is greyed and tagged as disconnected, but
            // can still be enabled.
            b.append("<tr").append(Boolean.TRUE.equals(d.get("present")) ? "" : " class=muted")
                    .append("><td><b>").append(Console.h((String) d.get("what"))).append("</b>");
            if (Boolean.TRUE.equals(d.get("recent"))) b.append(" <span class='st ok'>recién conectado</span>");
            if (!Boolean.TRUE.equals(d.get("present"))) b.append(" <span class='st muted'>desconectado</span>");
            b.append("<br><span class=muted>servidor ").append(Console.h((String) d.get("server"))).append("</span>")
                    .append("<details><summary>Detalle técnico</summary>"
                            + "<span class=muted>").append(Console.h((String) d.get("detail"))).append("</span></details></td><td>");
            // Ambiguous devices get an explanation instead of a form, so no enable post is offered
            // for them.
            if (Boolean.TRUE.equals(d.get("ambiguous"))) {
                // Un dispositivo ambiguo no se puede habilitar: la celda muestra el motivo en vez del formulario.
                b.append("<span class=muted>No se puede ofrecer: el servidor no lo distingue de otro igual. "
                        + "Avisá a soporte técnico.</span>");
            } else {
                // The input name includes the device id so each row's value reaches post under
                // name-<id>; it starts from any stored name.
                b.append("<form method=post action=/dongles/").append(did).append("/enable class=inline>").append(Console.csrf(s))
                        .append(f.banner())
                        .append("<input name=name-").append(did).append(" required maxlength=100 placeholder='p. ej. HASP Contabilidad' value='")
                        .append(Console.h(f.v("name-" + did, str(d.get("name"))))).append("'").append(f.inv("name-" + did)).append(">")
                        .append(f.err("name-" + did)).append("<button>Habilitar como dongle</button></form>");
            }
            b.append("</td></tr>");
        }
        // With no candidates the page tells the user to plug the dongle into a server and reload.
        if (rows.isEmpty())
            b.append("<tr><td colspan=2 class=muted>No hay dispositivos nuevos. Conectá el dongle a un servidor de Vectoris "
                    + "y actualizá esta página.</td></tr>");
        return b.append("</table>").toString();
    }

    /** Consecuencias de la baja ANTES de pedir confirmación (qué se desconecta / qué
     *  se revoca). */
    Out confirmRetire(Console.Session s, String deviceId) {
        Map<String, Object> p;
        // A failing preview becomes an error page with a link back to the catalog.
        try { p = cs.retirePreview(deviceId); }
        catch (Service.ApiError e) { return Out.page("Dongles", "<p class=err>" + Console.h(e.getMessage())
                + "</p><p><a href=/dongles>Volver a Dongles</a></p>"); }
        StringBuilder b = new StringBuilder("<div class='card warnbox'><p><b>Dar de baja «")
                .append(Console.h((String) p.get("label"))).append("»</b>: deja de ofrecerse a clientes.</p><ul>");
        List<?> using = (List<?>) p.get("using");
        // Each current use is listed with its computer and, when known, its customer.
        for (Object o : using) {
            Map<?, ?> u = (Map<?, ?>) o;
            b.append("<li><b>Se desconecta ahora</b> de ").append(Console.h(str(u.get("pc")))).append(
                    u.get("customer") == null ? "" : " (" + Console.h((String) u.get("customer")) + ")").append(".</li>");
        }
        List<?> cust = (List<?>) p.get("customers");
        // Customer names are joined into one item; for example 3 customers read "sus 3 clientes:
        // A, B, C".
        if (!cust.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Object o : cust) names.add((String) ((Map<?, ?>) o).get("name"));
            b.append("<li>Se retira de ").append(cust.size() == 1 ? "su cliente" : "sus " + cust.size() + " clientes")
                    .append(": <b>").append(Console.h(String.join(", ", names)))
                    .append("</b>. Dejan de poder usarlo.</li>");
        }
        // advanced is read as a Number and mentioned only when positive.
        long adv = ((Number) p.get("advanced")).longValue();
        if (adv > 0) b.append("<li>").append(adv).append(" permiso(s) avanzado(s) quedan deshabilitados "
                + "(no se borran; se ven en Avanzado).</li>");
        // When nothing would be affected, one neutral line keeps the list from being empty.
        if (using.isEmpty() && cust.isEmpty() && adv == 0)
            b.append("<li>No tiene clientes ni está en uso.</li>");
        // The form posts confirm=yes, so retireDongle runs with confirmation from here.
        b.append("</ul><p class=muted>El dispositivo, su identidad y su historial se conservan: se puede "
                + "volver a habilitar desde «Agregar un dongle» y asignar otra vez. Si sólo querés que no "
                + "se ofrezca a clientes nuevos, usá <b>Ocultar</b>: no afecta a nadie.</p>"
                + "<form method=post action=/dongles/").append(deviceId).append("/retire>").append(Console.csrf(s))
                .append("<input type=hidden name=confirm value=yes>"
                        + "<div class=actions><button class=danger>Dar de baja el dongle</button>"
                        + "<a href=/dongles>Cancelar</a></div></form></div>");
        return Out.page("Dar de baja un dongle", b.toString());
    }

    // -------- presentación --------

    String installCode(String code) { return GatewayUrl.installCode(code, agentUrl); }

    /**
     * A null or blank value means no expiry and returns null.
     */
    static Instant date(String raw, String field) {
        if (raw == null || raw.isBlank()) return null;
        // Surrounding spaces are stripped and the text is parsed as an ISO yyyy-MM-dd date; a
        // parse failure becomes a Service.invalid error on the given field.
        try { return Customers.endOfDay(LocalDate.parse(raw.strip()), ZONE); }
        catch (DateTimeParseException e) { throw Service.invalid(field, "Fecha inválida"); }
    }

    /**
     * Resolves the new expiry from the clicked button: none clears it, date uses the input, and
     * month or year extend from the current expiry or from today.
     */
    private Instant renewalDate(String id, Map<String, String> f) {
        // A post without mode is handled as an explicit date.
        String mode = f.getOrDefault("mode", "date");
        if (mode.equals("none")) return null;
        if (mode.equals("date")) {
            Instant d = date(f.get("validto"), "validto");
            if (d == null) throw Service.invalid("validto", "Elegí una fecha, o usá «Sin vencimiento»");
            return d;
        }
        // Reads the current expiry fresh from the view rather than from the form.
        String cur = (String) cs.view(id).get("validTo");
        LocalDate today = svc.now().atZone(ZONE).toLocalDate();
        // A future expiry extends from the day it displays as (one second earlier), so an expiry
        // at the midnight after day D extends from D. An expired or missing one extends from
        // today.
        LocalDate base = cur != null && Instant.parse(cur).isAfter(svc.now())
                ? Instant.parse(cur).minusSeconds(1).atZone(ZONE).toLocalDate() : today;
        // Any mode other than none, date or year adds one month; the result is passed through
        // Customers.endOfDay like a typed date.
        return Customers.endOfDay(mode.equals("year") ? base.plusYears(1) : base.plusMonths(1), ZONE);
    }

    /**
     * Subtracting one second makes an instant lying exactly on a midnight boundary print as the
     * day that ends there: 00:00 of day N+1 shows as day N.
     */
    static String day(String validTo) { return validTo == null ? "" : DAY.format(Instant.parse(validTo).minusSeconds(1)); }
    static String inputDate(String validTo) {
        // Same one-second shift, formatted as yyyy-MM-dd for the date input, so the form shows the
        // same day as the list.
        return validTo == null ? "" : Instant.parse(validTo).minusSeconds(1).atZone(ZONE).toLocalDate().toString();
    }
    private String due(String validTo, String state) {
        if (validTo == null) return "<span class=muted>Sin vencimiento</span>";
        // toDays truncates: 36 hours left gives 1 day, 20 hours gives 0 and the text "menos de 1
        // día"; past instants give zero or negative values and the same text.
        long days = Duration.between(svc.now(), Instant.parse(validTo)).toDays();
        // The warning chip applies only to ACTIVE customers with fewer than 7 whole days left.
        String extra = state.equals("ACTIVE") && days < 7
                ? " <span class='st warn'>vence en " + (days < 1 ? "menos de 1 día" : days + " día(s)") + "</span>" : "";
        return day(validTo) + extra;
    }
    /** Muestra las fechas ISO del detalle como días y quita las referencias PRM. */
    static String friendly(String detail) {
        // Matches UTC ISO timestamps with optional fractional seconds anywhere in the detail text.
        Matcher m = Pattern
                .compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z").matcher(detail);
        StringBuilder out = new StringBuilder();
        // quoteReplacement keeps any '$' or '\' in the formatted day from being read as a group
        // reference.
        while (m.find()) m.appendReplacement(out,
                Matcher.quoteReplacement(day(m.group())));
        m.appendTail(out);
        // After the dates, every " · PRM-" followed by digits is removed from the text.
        return out.toString().replaceAll(" · PRM-\\d+", "");
    }
    /**
     * A null timestamp prints as an empty string; otherwise it is formatted in ZONE as day/month
     * and time.
     */
    static String when(String iso) { return iso == null ? "" : HOUR.format(Instant.parse(iso)); }

    static String stateChip(String st) {
        // ACTIVE is ok, SUSPENDED and EXPIRED warn, and any other state, ENDED included, is muted.
        String cls = switch (st) {
            case "ACTIVE" -> "ok"; case "SUSPENDED", "EXPIRED" -> "warn"; default -> "muted";
        };
        return "<span class='st " + cls + "'>" + stateText(st) + "</span>";
    }
    static String stateText(String st) {
        // Unknown states fall through unchanged, so a new state still shows its raw code.
        return switch (st) {
            case "ACTIVE" -> "Activo"; case "SUSPENDED" -> "Suspendido";
            case "EXPIRED" -> "Vencido"; case "ENDED" -> "Baja"; default -> st;
        };
    }
    private static String usage(Map<?, ?> a) {
        // String.valueOf turns a missing usage into "null", which ends in the default "No
        // disponible" branch.
        return switch (String.valueOf(a.get("usage"))) {
            case "AVAILABLE" -> "<span class='st ok'>Disponible</span>";
            // The usedBy map is cast without a null check, so an IN_USE_HERE assignment must carry
            // it.
            case "IN_USE_HERE" -> {
                Map<?, ?> u = (Map<?, ?>) a.get("usedBy");
                yield "<span class='st info'>En uso</span><br><span class=muted>en "
                        + Console.h(str(u.get("pc"))) + " desde " + Console.h(when((String) u.get("since"))) + "</span>";
            }
            // Shows the other customer's name; str turns a missing value into an empty line.
            case "IN_USE_OTHER" -> "<span class='st warn'>En uso por otro cliente</span><br>"
                    + "<span class=muted>" + Console.h(str(a.get("usedByCustomer"))) + "</span>";
            default -> "<span class='st muted'>No disponible</span>" + (a.get("reason") == null ? ""
                    : "<br><span class=muted>" + Console.h((String) a.get("reason")) + "</span>");
        };
    }
    /** Estado actual ("Ahora") de un dongle. */
    private static String dongleNow(Map<String, Object> d) {
        // Same fallback as usage: an unknown or missing state shows "No disponible" with the
        // reason when there is one.
        return switch (String.valueOf(d.get("usage"))) {
            case "AVAILABLE" -> "<span class='st ok'>Disponible</span>";
            case "IN_USE" -> "<span class='st info'>En uso</span>";
            default -> "<span class='st muted'>No disponible</span>" + (d.get("reason") == null ? ""
                    : "<br><span class=muted>" + Console.h((String) d.get("reason")) + "</span>");
        };
    }
    /**
     * Renders a one-button form that posts to the given action with the session's CSRF token.
     */
    private static String small(Console.Session s, String action, String label) {
        return "<form method=post action=" + action + " class=mini>" + Console.csrf(s)
                + "<button class=link>" + Console.h(label) + "</button></form>";
    }
    private static String tile(String label, String value) {
        // Value and label are both passed through Console.h before being placed in the tile.
        return "<div class=tile><span class=big>" + Console.h(value) + "</span><span>" + Console.h(label) + "</span></div>";
    }
    private static String pcStatus(String st) {
        // Unknown statuses are lowercased with Locale.ROOT so the result does not depend on the
        // server's locale.
        return switch (st) {
            case "PENDING" -> "pendiente de confirmación";
            case "SUSPECT_CLONE" -> "bloqueada: posible copia del equipo (ver Avanzado)";
            case "REVOKED" -> "desactivada";
            default -> st.toLowerCase(Locale.ROOT);
        };
    }
    static String actionText(String a) {
        // Audit action codes without a friendly text are shown as is.
        return switch (a) {
            case "CUSTOMER_CREATE" -> "Alta del cliente";
            case "CUSTOMER_UPDATE" -> "Cambio de nombre";
            case "CUSTOMER_PC_ADD" -> "Computadora asociada";
            case "CUSTOMER_PC_REMOVE" -> "Computadora quitada";
            case "CUSTOMER_PC_TRANSFER" -> "Computadora transferida";
            case "CUSTOMER_PC_LABEL" -> "Computadora renombrada";
            case "CUSTOMER_DEVICE_ADD" -> "Dongle asignado";
            case "CUSTOMER_GROUP_ADD" -> "Grupo asignado";
            case "CUSTOMER_ASSIGNMENT_UPDATE" -> "Asignación modificada";
            case "CUSTOMER_ASSIGNMENT_REMOVE" -> "Dongle retirado";
            case "CUSTOMER_RENEW" -> "Vencimiento";
            case "CUSTOMER_SUSPEND" -> "Suspensión";
            case "CUSTOMER_REACTIVATE" -> "Reactivación";
            case "CUSTOMER_END" -> "Baja";
            default -> a;
        };
    }
    /**
     * Null becomes an empty string; anything else goes through String.valueOf.
     */
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
