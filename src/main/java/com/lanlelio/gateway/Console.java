/*
 * Serves the Gateway's local administration console over the JDK HttpServer and builds every HTML
 * page as strings on the server. Each request enters handle, which checks the Host header, serves
 * the stylesheet, reads the form body of a POST, resolves the session cookie against the in-memory
 * session map and compares the CSRF token of any POST. Only then does route run: it gives
 * CustomerPages the first chance at the request, then matches fixed paths and id-bearing regexes
 * in turn, calling Service and Engine for every change. Pages are wrapped with navigation by page
 * and sent with security headers by send, while most POSTs answer with a 303 redirect whose query
 * carries an ok or err flash message.
 */
package com.lanlelio.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Consola web local del Gateway: JDK HttpServer + HTML generado en el
 * servidor. Escucha sólo en loopback (acceso local o por túnel SSH, sin TLS);
 * fuera de loopback únicamente si se permite explícitamente y el proceso
 * corre dentro de un contenedor detectado. Sesión por cookie HttpOnly
 * SameSite=Strict, token CSRF por sesión y verificación del encabezado Host
 * (421 si no es de loopback).
 */
public final class Console implements AutoCloseable {
    /**
     * Idle limit: session() drops a session whose last accepted request was more than 30 minutes
     * ago. Each accepted request refreshes lastSeen, so the limit counts from the latest activity.
     */
    static final Duration IDLE = Duration.ofMinutes(30);
    /**
     * Absolute lifetime counted from created: after 8 hours the session ends even if it has been
     * used the whole time.
     */
    static final Duration MAX_AGE = Duration.ofHours(8);
    /**
     * Cookie name that doLogin sets, session() looks for in the Cookie header and /logout expires.
     */
    static final String COOKIE = "vgw_session";
    // Host aceptado: localhost o IP de loopback, con o sin puerto.
    static final Pattern HOST_OK = Pattern.compile("(localhost|127\\.0\\.0\\.1|\\[::1\\])(:[0-9]{1,5})?");
    /**
     * Renders instants in the JVM's default time zone as day/month/year with 24-hour time, for
     * every timestamp shown on the pages.
     */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Sessions live only in memory and are lost when the process stops. lastSeen is a one-element
     * array so that session() can move the activity time in place, even though record components
     * cannot be reassigned.
     */
    record Session(String login, String csrf, Instant created, Instant[] lastSeen) { }

    private final Service svc;
    /**
     * Shared with PermissionPages and with the Customers object given to CustomerPages. It is also
     * called directly for grants, device authorization, leases and user keys.
     */
    private final Engine engine;
    /**
     * The page builders are created once in the constructor from the same svc and engine; route
     * hands whole sections to them and wraps what they return with page.
     */
    private final PermissionPages permissionPages;
    private final DevicePages devicePages;
    private final CustomerPages customerPages;
    /**
     * When true, page adds a demonstration banner above the navigation of every page.
     */
    private final boolean demo;
    private final HttpServer http;
    /**
     * Receives only the messages handle logs for I/O failures and unexpected runtime exceptions.
     */
    private final Consumer<String> log;
    /**
     * Maps the random cookie token to its session. It is concurrent because each request runs on
     * its own virtual thread. Entries are removed only by /logout or when session() finds them
     * expired on a later request.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Builds its own Engine over svc, passing false as the Engine's second argument, and turns
     * demo mode off.
     */
    public Console(Service svc, InetSocketAddress listen, boolean allowNonLoopbackInContainer, Consumer<String> log) throws IOException {
        this(svc, new Engine(svc, false), listen, allowNonLoopbackInContainer, false, log);
    }

    /**
     * Refuses to construct unless the listen address is loopback, or non-loopback binding is
     * allowed and InContainer.detect finds a marker file. The flag alone is not enough, and the
     * exception is thrown before the server socket is created.
     */
    public Console(Service svc, Engine engine, InetSocketAddress listen,
                   boolean allowNonLoopbackInContainer, boolean demo, Consumer<String> log) throws IOException {
        if (!listen.getAddress().isLoopbackAddress()
                && !(allowNonLoopbackInContainer && InContainer.detect())) {
            throw new IllegalArgumentException("la consola sólo puede escuchar en loopback (127.0.0.1): "
                    + "acceder localmente o por túnel SSH (no tiene TLS)");
        }
        this.svc = svc;
        this.engine = engine;
        this.permissionPages = new PermissionPages(svc, engine);
        this.devicePages = new DevicePages(svc);
        this.customerPages = new CustomerPages(svc, new Customers(engine));
        this.demo = demo;
        this.log = log;
        HttpLimits.apply();
        // Backlog of 32 pending connections. Every path under "/" goes to handle, and one virtual
        // thread per request lets the blocking database reads in the page builders run without a
        // fixed pool size.
        this.http = HttpServer.create(listen, 32);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", this::handle);
    }

    /**
     * The socket is already bound by the constructor; requests are handled only once start() has
     * run.
     */
    public void start() { http.start(); }

    /** URL del Gateway que usan las páginas de clientes; inválida -> null. */
    public void agentGatewayUrl(String url) {
        customerPages.agentUrl = GatewayUrl.orNull(url);
    }

    public InetSocketAddress address() { return http.getAddress(); }
    /**
     * Stops without waiting for exchanges in progress, because the delay given to stop is zero
     * seconds.
     */
    @Override public void close() { http.stop(0); }

    /** Detección del entorno contenedorizado por el propio runtime.
     *  No se confía en variables de entorno inyectables desde el host:
     *  si `/.dockerenv` o `/run/.containerenv` no existen, el bind
     *  no-loopback queda rechazado sin importar el flag. */
    static final class InContainer {
        /**
         * Looks only for two marker files at fixed absolute paths; if either one exists, the
         * result is true.
         */
        static boolean detect() {
            return Files.exists(Path.of("/.dockerenv"))
                    || Files.exists(Path.of("/run/.containerenv"));
        }
    }

    /**
     * The checks run in a fixed order. Host comes first, so no body or cookie is examined for
     * other host names. The public stylesheet comes next, then the form body, then /login, then
     * the session, then CSRF. An ApiError thrown by route becomes an HTML error page inside the
     * logged-in layout. An ApiError raised before route, such as readForm's 413, falls through to
     * the outer catch and goes out as plain text with its own status.
     */
    private void handle(HttpExchange ex) {
        // The finally block closes the exchange on every path, after the catch blocks have replied.
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            // A missing Host header is refused the same way. This check runs before any
            // authentication, so a foreign host name gets 421 even for /login or the stylesheet.
            if (host == null || !HOST_OK.matcher(host).matches()) {
                send(ex, 421, "text/plain", "Host no permitido: la consola sólo se usa como http://127.0.0.1 (local o por túnel SSH).");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // The stylesheet is served without a session so the login page can use it. If the
            // resource were absent, in would be null and the resulting NullPointerException would
            // reach the RuntimeException handler below and become a 500.
            if (path.equals("/static/app.css")) {
                try (var in = Console.class.getResourceAsStream("/static/app.css")) {
                    send(ex, 200, "text/css; charset=utf-8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                return;
            }
            // Only a POST body is read; GET and every other method get an empty map. Because this
            // happens before the session check, an oversized POST is answered with 413 even
            // without a login.
            Map<String, String> form = method.equals("POST") ? readForm(ex) : Map.of();

            // /login is the only path reachable without a session. GET shows an empty form and
            // POST tries the credentials; there is no CSRF comparison here because no session, and
            // so no token, exists yet.
            if (path.equals("/login")) {
                if (method.equals("POST")) doLogin(ex, form);
                else page(ex, 200, "Ingresar", null, loginForm(null));
                return;
            }
            Session s = session(ex);
            // Any other path without a valid session redirects to /login, unknown paths included,
            // so a 404 is only ever seen after logging in.
            if (s == null) { redirect(ex, "/login"); return; }
            // Todo POST (incluido /logout) exige el CSRF vigente de la
            // sesión, comparado en tiempo constante.
            if (method.equals("POST") && !Crypto.constantTimeEquals(form.getOrDefault("csrf", ""), s.csrf())) {
                // The rejected attempt is audited with actor kind ADMIN, the session's login,
                // action CSRF and the request path as the object.
                svc.audit("ADMIN", s.login(), "CSRF", path, "REJECTED", "token CSRF inválido");
                send(ex, 403, "text/plain", "Solicitud rechazada (token CSRF inválido). Volver a cargar la página.");
                return;
            }
            try {
                // The query string is parsed for every routed request, GET or POST, although most
                // POST handlers ignore it.
                route(ex, s, method, path, form, query(ex));
            } catch (Service.ApiError e) {
                // An ApiError below 500 still renders as a 200 page that shows the message. For
                // example, a 404 "clave inexistente" arrives as status 200 with the error text;
                // only errors of 500 and above keep a 500 status.
                page(ex, e.http >= 500 ? 500 : 200, "No se pudo completar", s,
                        "<p class=err>" + h(e.getMessage()) + "</p>"
                                + "<p>Volver con el botón «Atrás» del navegador o ir al <a href=/>inicio</a>.</p>");
            }
        } catch (IOException e) {
            // An I/O failure is only logged; no further reply is attempted on this exchange.
            log.accept("CONSOLA: " + e.getMessage());
        } catch (Service.ApiError e) {
            // A form over 64 KiB (readForm) gets its own status, 413, and message.
            try { send(ex, e.http, "text/plain", e.getMessage()); }
            catch (IOException ignored) { }
        } catch (RuntimeException e) {
            // toString logs the exception class and message but no stack trace. If headers had
            // already gone out, the 500 reply throws IOException, which is swallowed.
            log.accept("CONSOLA ERROR: " + e);
            try { send(ex, 500, "text/plain", "Error interno (ver el registro del Gateway)."); }
            catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    /**
     * GET requests try CustomerPages first, then the fixed paths, then the id patterns. POST
     * requests try /logout, then CustomerPages.post, then a chain of literal and regex tests where
     * the first match handles the request and returns. Any other method gets 405, and an unmatched
     * path falls through to 404.
     */
    private void route(HttpExchange ex, Session s, String method, String path,
                       Map<String, String> f, Map<String, String> q) throws IOException {
        if (method.equals("GET")) {
            // A non-null Out is either a redirect or a page body and is rendered by emit. Null
            // means the path does not belong to the customer pages, so routing continues.
            var out = customerPages.get(s, path, q);
            if (out != null) { emit(ex, s, out); return; }
            switch (path) {
                case "/advanced" -> dashboard(ex, s, q);
                case "/pcs" -> machines(ex, s, Service.Kind.PC, q, null);
                case "/servers" -> machines(ex, s, Service.Kind.SERVER, q, null);
                case "/devices" -> page(ex, 200, "Inventario USB", s, devicePages.devices(s, q, Form.NONE));
                case "/types" -> page(ex, 200, "Grupos de dispositivos", s, devicePages.types(s, q, Form.NONE));
                case "/users" -> users(ex, s, q);
                case "/audit" -> audit(ex, s, q);
                case "/admins" -> admins(ex, s, q);
                case "/grants" -> page(ex, 200, "Permisos", s, permissionPages.grants(s, q));
                case "/leases" -> page(ex, 200, "Conexiones", s, permissionPages.leases(s, q));
                case "/simulate" -> page(ex, 200, "Comprobar acceso a un USB", s, permissionPages.simulate(s, q));
                default -> {
                    Matcher m;
                    // Each pattern is compiled on every request that reaches it. The id group
                    // accepts exactly 36 lowercase hex digits and hyphens, the length of a
                    // canonical UUID, so an uppercase id does not match and ends in 404.
                    if ((m = Pattern.compile("/devices/([0-9a-f-]{36})/authorize").matcher(path)).matches()) {
                        var body = devicePages.authorize(s, m.group(1), Form.NONE);
                        if (body == null) send(ex, 404, "text/plain", "Dispositivo inexistente.");
                        else page(ex, 200, "Autorizar USB", s, body);
                    } else if ((m = Pattern.compile("/users/([0-9a-f-]{36})").matcher(path)).matches()) user(ex, s, m.group(1), q, null);
                    else if ((m = Pattern.compile("/grants/([0-9a-f-]{36})").matcher(path)).matches()) {
                        // A null body means no such grant exists, answered as a plain-text 404
                        // instead of a page.
                        var body = permissionPages.grantEdit(s, m.group(1), q);
                        if (body == null) send(ex, 404, "text/plain", "Permiso inexistente.");
                        else page(ex, 200, "Permiso", s, body);
                    } else send(ex, 404, "text/plain", "No existe.");
                }
            }
            return;
        }
        // Reached by every method other than GET and POST, HEAD included.
        if (!method.equals("POST")) { send(ex, 405, "text/plain", "Método no permitido."); return; }
        String admin = s.login();

        if (path.equals("/logout")) {
            // The session is removed by identity from the map's values because only the session,
            // not its token, is at hand here. The cookie is then expired with Max-Age=0 using the
            // same Path and flags it was set with.
            sessions.values().removeIf(x -> x == s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict");
            svc.audit("ADMIN", admin, "LOGOUT", admin, "OK", null);
            redirect(ex, "/login"); return;
        }

        // Customer POST handlers run right after logout and before the rest of the chain, so any
        // path they claim is never reached by the tests below.
        var cout = customerPages.post(s, path, f);
        if (cout != null) { emit(ex, s, cout); return; }

        Matcher m;
        // The machine list is rendered directly instead of redirecting, so the one-time code
        // appears only in this response and is never placed in a URL.
        if ((m = Pattern.compile("/(pcs|servers)/code").matcher(path)).matches()) {
            Service.Kind kind = m.group(1).equals("pcs") ? Service.Kind.PC : Service.Kind.SERVER;
            // The third argument is null for a new machine. The reenroll case further down passes
            // the existing machine's id in the same position.
            Service.NewCode nc = svc.createEnrollmentCode(kind, f.get("label"), null, admin);
            machines(ex, s, kind, Map.of(), nc);
            return;
        }
        if ((m = Pattern.compile("/pcs/([0-9a-f-]{36})/mode").matcher(path)).matches()) {
            // The checkbox value must be exactly "yes". Anything else throws ApiError 400, which
            // handle shows as an error page before any change is made.
            if (!"yes".equals(f.get("confirm")))
                throw new Service.ApiError(400, "confirm", "Marcar la casilla de confirmación para cambiar el modo del agente.");
            // A missing mode is passed as an empty string; setAgentMode decides which values are
            // accepted.
            svc.setAgentMode(m.group(1), f.getOrDefault("mode", ""), admin);
            redirect(ex, "/pcs?ok=" + enc("Modo del agente: " + f.get("mode")
                    + ". El agente lo aplica en su próximo heartbeat (≤ 30 s)."));
            return;
        }
        if ((m = Pattern.compile("/servers/([0-9a-f-]{36})/address").matcher(path)).matches()) {
            String id = m.group(1);
            String msg;
            // Any action other than test or clear, including a missing one, saves. The test branch
            // sends its own redirect, ok or err depending on the probe result, and yields null so
            // the shared redirect below is skipped.
            try {
                msg = switch (f.getOrDefault("action", "save")) {
                    case "test" -> {
                        var p = svc.testClientAddress(id, admin);
                        redirect(ex, "/servers?" + (p.ok() ? "ok=" : "err=")
                                + enc("Prueba de conexión desde el Gateway: " + p.text() + "."));
                        yield null;
                    }
                    case "clear" -> {
                        svc.clearClientAddress(id, admin);
                        yield "Dirección para clientes quitada: las PCs reciben sólo las direcciones LAN "
                                + "(al renovar su conexión, en ≤ 1 min).";
                    }
                    default -> {
                        var a = svc.setClientAddress(id, f.get("mode"), f.get("host"), f.get("port"),
                                f.get("priority"), admin);
                        yield "Dirección para clientes guardada: " + a.text() + " ("
                                + (a.lan() ? "acceso LAN" : "acceso remoto") + "; "
                                + ("REMOTE_FIRST".equals(f.get("priority"))
                                ? "primero para todas las PCs" : "prioridad automática") + "). "
                                + "Las PCs la reciben al renovar su conexión (≤ 1 min).";
                    }
                };
            } catch (Service.ApiError e) {
                // Only 404 is rethrown, so handle shows the error page. Every other ApiError,
                // validation included, comes back as an err flash on /servers.
                if (e.http == 404) throw e;
                redirect(ex, "/servers?err=" + enc(e.getMessage()));
                return;
            }
            if (msg != null) redirect(ex, "/servers?ok=" + enc(msg));
            return;
        }
        if ((m = Pattern.compile("/users/([0-9a-f-]{36})/keycode").matcher(path)).matches()) {
            Service.NewCode nc = engine.access.createUserEnrollCode(m.group(1), f.get("pc"), admin);
            user(ex, s, m.group(1), Map.of(), nc);
            return;
        }
        if ((m = Pattern.compile("/userkeys/([0-9a-f-]{36})/(approve|revoke)").matcher(path)).matches()) {
            String keyId = m.group(1);
            // The key's owner is looked up first, both to answer 404 for an unknown key before
            // acting and to know which user page to redirect to afterwards.
            String uid = svc.db.read(tx -> {
                var row = tx.one("SELECT user_id FROM user_key WHERE id = ?", keyId);
                return row == null ? null : (String) row.get("user_id");
            });
            if (uid == null) throw new Service.ApiError(404, "not_found", "clave inexistente");
            // Approving requires the fingerprint typed by the admin, and revoking requires the
            // confirm checkbox; both act on the key id from the path.
            if (m.group(2).equals("approve")) engine.access.approveUserKey(m.group(1), f.get("fingerprint"), admin);
            else {
                if (!"yes".equals(f.get("confirm")))
                    throw new Service.ApiError(400, "confirm", "Marcar la casilla de confirmación para revocar la clave.");
                engine.access.revokeUserKey(m.group(1), admin);
            }
            redirect(ex, "/users/" + uid + "?ok=" + enc(m.group(2).equals("approve")
                    ? "Clave aprobada: la huella coincide." : "Clave revocada."));
            return;
        }
        // A single pattern covers both machine kinds. Group 1 selects the kind and the redirect
        // base, group 2 is the machine id and group 3 the action. The regex admits only three
        // actions, so the default branch is reenroll, which ties the new code to this machine and
        // renders the list like /code.
        if ((m = Pattern.compile("/(pcs|servers)/([0-9a-f-]{36})/(approve|revoke|reenroll)").matcher(path)).matches()) {
            Service.Kind kind = m.group(1).equals("pcs") ? Service.Kind.PC : Service.Kind.SERVER;
            String id = m.group(2);
            switch (m.group(3)) {
                case "approve" -> {
                    svc.approve(kind, id, f.get("fingerprint"), admin);
                    redirect(ex, "/" + m.group(1) + "?ok=" + enc("Aprobado: la huella coincide."));
                }
                case "revoke" -> {
                    if (!"yes".equals(f.get("confirm")))
                        throw new Service.ApiError(400, "confirm", "Marcar la casilla de confirmación para revocar.");
                    svc.revoke(kind, id, admin, f.get("reason"));
                    redirect(ex, "/" + m.group(1) + "?ok=" + enc("Revocado."));
                }
                default -> {
                    var nc = svc.createEnrollmentCode(kind, "reenrolamiento", id, admin);
                    machines(ex, s, kind, Map.of(), nc);
                }
            }
            return;
        }
        if (path.equals("/types/save")) {
            // A blank or missing id means a new group. The same value chooses which form Form.of
            // rebuilds: "new" for a creation, the id for an edit.
            String id = f.getOrDefault("id", "").isBlank() ? null : f.get("id");
            try {
                // A blank max becomes null. Any other value must parse as an integer, so max=abc
                // raises parseIntField's error inside this try and reshows the form with the typed
                // values.
                Integer max = f.getOrDefault("max", "").isBlank() ? null
                        : parseIntField(f.get("max"), "max", "Duración máxima");
                svc.saveType(id, f.get("code"), f.get("name"), f.get("color"), f.get("description"),
                        "yes".equals(f.get("interchangeable")), max, f.getOrDefault("status", "ENABLED"), admin);
            } catch (Service.ApiError e) {
                // Only 400 and 409 reshow the form with the error and the entered values; every
                // other status propagates to handle.
                if (!validation(e)) throw e;
                page(ex, 200, "Grupos de dispositivos", s, devicePages.types(s, Map.of(), Form.of(id == null ? "new" : id, f, e)));
                return;
            }
            redirect(ex, "/types?ok=" + enc("Grupo guardado."));
            return;
        }
        if ((m = Pattern.compile("/devices/([0-9a-f-]{36})/authorize").matcher(path)).matches()) {
            String id = m.group(1);
            Engine.AuthorizeResult res;
            try {
                // DevicePages.spec builds the authorization request from the form fields. On
                // success the result page is rendered directly rather than through a redirect.
                res = engine.authorizeDevice(DevicePages.spec(id, f), admin);
            } catch (Service.ApiError e) {
                if (!validation(e)) throw e;
                var body = devicePages.authorize(s, id, Form.of(id, f, e));
                if (body == null) send(ex, 404, "text/plain", "Dispositivo inexistente.");
                else page(ex, 200, "Autorizar USB", s, body);
                return;
            }
            page(ex, 200, "USB autorizado", s, DevicePages.authorized(s, res, f));
            return;
        }
        // The regex admits only classify, disable and enable, so the default branch always means
        // enable.
        if ((m = Pattern.compile("/devices/([0-9a-f-]{36})/(classify|disable|enable)").matcher(path)).matches()) {
            try {
                switch (m.group(2)) {
                    case "classify" -> svc.classify(m.group(1), f.get("code"), f.get("name"), f.get("type"), admin);
                    case "disable" -> svc.setDeviceDisabled(m.group(1), true, admin);
                    default -> svc.setDeviceDisabled(m.group(1), false, admin);
                }
            } catch (Service.ApiError e) {
                if (!validation(e)) throw e;
                page(ex, 200, "Dispositivos USB", s, devicePages.devices(s, Map.of(), Form.of(m.group(1), f, e)));
                return;
            }
            redirect(ex, "/devices?ok=" + enc("Dispositivo actualizado."));
            return;
        }
        // A missing reservation defaults to NONE and a missing priority to 100. Priority, the
        // dates and the scope are parsed inside the try, so errors raised while reading the fields
        // are handled the same way as errors from createGrant.
        if (path.equals("/grants")) {
            try {
                engine.createGrant(new Engine.GrantSpec(
                    f.get("policy"), f.get("user"), f.get("pc"), f.get("mode"), f.get("device"), f.get("type"),
                    f.getOrDefault("reservation", "NONE"), "yes".equals(f.get("keep")),
                    parseIntField(f.getOrDefault("priority", "100"), "priority", "Prioridad"),
                    PermissionPages.parseLocal(f.get("from"), "from"), PermissionPages.parseLocal(f.get("to"), "to"),
                    PermissionPages.scope(f), f.get("notes")), admin);
            } catch (Service.ApiError e) {
                if (!validation(e)) throw e;
                page(ex, 200, "Permisos", s, permissionPages.grants(s, Map.of(), Form.of("new", f, e)));
                return;
            }
            redirect(ex, "/grants?ok=" + enc("Permiso creado."));
            return;
        }
        // save uses the same defaults as grant creation. For a status change, ENABLED needs no
        // confirmation, while any other status needs confirm=yes before setGrantStatus runs.
        if ((m = Pattern.compile("/grants/([0-9a-f-]{36})/(save|status)").matcher(path)).matches()) {
            String id = m.group(1);
            if (m.group(2).equals("save")) {
                try {
                    engine.updateGrant(id, f.getOrDefault("reservation", "NONE"), "yes".equals(f.get("keep")),
                            parseIntField(f.getOrDefault("priority", "100"), "priority", "Prioridad"),
                            PermissionPages.parseLocal(f.get("from"), "from"), PermissionPages.parseLocal(f.get("to"), "to"),
                            PermissionPages.scope(f), f.get("notes"), admin);
                } catch (Service.ApiError e) {
                    if (!validation(e)) throw e;
                    String body2 = permissionPages.grantEdit(s, id, Map.of(), Form.of(id, f, e));
                    if (body2 == null) send(ex, 404, "text/plain", "Permiso inexistente.");
                    else page(ex, 200, "Permiso", s, body2);
                    return;
                }
                redirect(ex, "/grants/" + id + "?ok=" + enc("Guardado."));
            } else {
                String st = f.getOrDefault("status", "");
                if (!st.equals("ENABLED") && !"yes".equals(f.get("confirm")))
                    throw new Service.ApiError(400, "confirm", "Marcar la casilla de confirmación.");
                int n = engine.setGrantStatus(id, st, "yes".equals(f.get("confirm")), admin);
                // Every status other than ENABLED and DISABLED is reported as deleted. For
                // example, st=DELETED with two leases revoked yields "Eliminado. Leases revocados:
                // 2." and a redirect to the list instead of the grant's own page.
                String msg = (st.equals("ENABLED") ? "Habilitado." : st.equals("DISABLED") ? "Deshabilitado." : "Eliminado.")
                        + (n > 0 ? " Leases revocados: " + n + "." : "");
                redirect(ex, st.equals("DELETED") ? "/grants?ok=" + enc(msg) : "/grants/" + id + "?ok=" + enc(msg));
            }
            return;
        }
        if ((m = Pattern.compile("/leases/([0-9a-f-]{36})/end").matcher(path)).matches()) {
            // Only action=revoke revokes the lease; any other value, or none, releases it.
            // Confirmation and reason are passed on to Engine as given.
            boolean revoke = "revoke".equals(f.get("action"));
            engine.adminEnd(m.group(1), revoke, "yes".equals(f.get("confirm")), f.get("reason"), admin);
            redirect(ex, "/leases?ok=" + enc(revoke ? "Lease revocado." : "Lease liberado."));
            return;
        }
        if (path.equals("/users")) {
            // createUser returns the new user's id, which the redirect uses to open that user's
            // page.
            String id = svc.createUser(f.get("code"), f.get("name"), f.get("notes"), admin);
            redirect(ex, "/users/" + id + "?ok=" + enc("Usuario creado."));
            return;
        }
        // save keeps ENABLED when no status is sent. delete needs confirmation and redirects to
        // the list. The default branch is identity, which always uses provider AD_KERBEROS; save
        // and identity share the redirect after the switch.
        if ((m = Pattern.compile("/users/([0-9a-f-]{36})/(save|delete|identity)").matcher(path)).matches()) {
            String id = m.group(1);
            switch (m.group(2)) {
                case "save" -> svc.updateUser(id, f.get("name"), f.get("notes"), f.getOrDefault("status", "ENABLED"), admin);
                case "delete" -> {
                    if (!"yes".equals(f.get("confirm")))
                        throw new Service.ApiError(400, "confirm", "Marcar la casilla de confirmación para dar de baja.");
                    svc.deleteUser(id, admin);
                    redirect(ex, "/users?ok=" + enc("Usuario dado de baja (baja lógica)."));
                    return;
                }
                default -> svc.addIdentity(id, "AD_KERBEROS", f.get("subject"), admin);
            }
            redirect(ex, "/users/" + id + "?ok=" + enc("Guardado."));
            return;
        }
        if ((m = Pattern.compile("/identities/([0-9a-f-]{36})/revoke").matcher(path)).matches()) {
            svc.revokeIdentity(m.group(1), admin);
            redirect(ex, "/users?ok=" + enc("Identidad revocada."));
            return;
        }
        if (path.equals("/admins")) {
            // A missing password becomes an empty char array, and createAdmin alone decides
            // whether it is acceptable; the minlength attribute in the form is checked by the
            // browser.
            svc.createAdmin(f.get("login"), f.getOrDefault("password", "").toCharArray(), admin);
            redirect(ex, "/admins?ok=" + enc("Administrador creado."));
            return;
        }
        if (path.equals("/admins/password")) {
            // The two new passwords must be equal before the service is called. changePassword
            // always targets the logged-in admin, whose login comes from the session and never
            // from the form.
            if (!f.getOrDefault("next", "").equals(f.getOrDefault("next2", "")))
                throw new Service.ApiError(400, "mismatch", "Las contraseñas nuevas no coinciden.");
            svc.changePassword(admin, f.getOrDefault("current", "").toCharArray(), f.getOrDefault("next", "").toCharArray());
            redirect(ex, "/admins?ok=" + enc("Contraseña cambiada."));
            return;
        }
        send(ex, 404, "text/plain", "No existe.");
    }

    /** Render homogéneo de las páginas de clientes/dongles. */
    private void emit(HttpExchange ex, Session s, CustomerPages.Out out) throws IOException {
        // When an Out carries a redirect, it wins and the body is ignored.
        if (out.redirect() != null) redirect(ex, out.redirect());
        else page(ex, 200, out.title(), s, out.body());
    }

    /**
     * The client's IP text is passed to svc.login. A null result re-renders the form with a single
     * message for either a wrong login or a wrong password. On success a random cookie token and a
     * separate random CSRF value are created, and both timestamps are taken from svc.now(). The
     * cookie has no Max-Age, so the browser keeps it until it closes; IDLE and MAX_AGE are
     * enforced in session().
     */
    private void doLogin(HttpExchange ex, Map<String, String> f) throws IOException {
        String remote = ex.getRemoteAddress().getAddress().getHostAddress();
        Service.AdminSession as = svc.login(f.get("login"), f.getOrDefault("password", "").toCharArray(), remote);
        if (as == null) {
            page(ex, 200, "Ingresar", null, loginForm("Usuario o contraseña incorrectos "
                    + "(tras 5 intentos la cuenta se bloquea 5 minutos)."));
            return;
        }
        String token = Crypto.randomB64(32);
        // Earlier sessions of the same login are left in place; each successful login adds one
        // more entry.
        sessions.put(token, new Session(as.login(), Crypto.randomB64(24), svc.now(), new Instant[]{svc.now()}));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict");
        redirect(ex, "/");
    }

    /**
     * Scans the Cookie header's ";"-separated parts for the first one named COOKIE. An unknown
     * token returns null at once without checking later parts. For example, a session created at
     * 09:00 and last used at 09:10 is dropped by a request at 09:45, after 35 idle minutes. One
     * used every few minutes since 09:00 is dropped at any request after 17:00.
     */
    private Session session(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c == null) return null;
        for (String part : c.split(";")) {
            part = part.trim();
            if (!part.startsWith(COOKIE + "=")) continue;
            Session s = sessions.get(part.substring(COOKIE.length() + 1));
            if (s == null) return null;
            Instant now = svc.now();
            if (now.isAfter(s.created().plus(MAX_AGE)) || now.isAfter(s.lastSeen()[0].plus(IDLE))) {
                sessions.values().remove(s);
                return null;
            }
            // Refreshing lastSeen only after both limits pass means an expired session can never
            // be revived by a late request.
            s.lastSeen()[0] = now;
            return s;
        }
        return null;
    }

    /**
     * err is escaped with h, and null gives the bare form.
     */
    private static String loginForm(String err) {
        return (err == null ? "" : "<p class=err>" + h(err) + "</p>")
                + "<form method=post action=/login class=card>"
                + "<label>Usuario <input name=login autocomplete=username required autofocus></label>"
                + "<label>Contraseña <input type=password name=password autocomplete=current-password required></label>"
                + "<button>Ingresar</button></form>"
                + "<p class=muted>Consola local del Gateway (127.0.0.1). Desde otro equipo: túnel SSH. Sin TLS.</p>";
    }

    /** Entrada de la consola avanzada: KPIs + accesos a las secciones técnicas. */
    private void dashboard(HttpExchange ex, Session s, Map<String, String> q) throws IOException {
        // Every figure comes from one svc.db.read callback over the server and PC tables. A
        // machine counts as online only with status ACTIVE and Service.online true. Pending and
        // suspected-clone counts add both tables together. Rejected requests are audit rows with a
        // LEASE_ action, result REJECTED and ts within the last 86400 seconds, compared against
        // Instant.toString text.
        Instant now = svc.now();
        StringBuilder b = new StringBuilder(flash(q));
        svc.db.read(tx -> {
            var servers = tx.query("SELECT * FROM usb_server ORDER BY code");
            var pcs = tx.query("SELECT * FROM windows_agent ORDER BY code");
            long srvOnline = servers.stream()
                    .filter(r -> "ACTIVE".equals(r.get("status")) && Service.online(r, now)).count();
            long pcOnline = pcs.stream()
                    .filter(r -> "ACTIVE".equals(r.get("status")) && Service.online(r, now)).count();
            long pending = servers.stream().filter(r -> "PENDING".equals(r.get("status"))).count()
                    + pcs.stream().filter(r -> "PENDING".equals(r.get("status"))).count();
            long clones = servers.stream().filter(r -> "SUSPECT_CLONE".equals(r.get("status"))).count()
                    + pcs.stream().filter(r -> "SUSPECT_CLONE".equals(r.get("status"))).count();
            Set<String> leased = Engine.liveDevices(tx);
            long grants = tx.count("SELECT COUNT(*) FROM access_grant WHERE status = 'ENABLED'");
            long denials = tx.count("SELECT COUNT(*) FROM audit_event WHERE action LIKE 'LEASE_%'"
                    + " AND result = 'REJECTED' AND ts > ?", now.minusSeconds(86400).toString());
            b.append("<div class=tiles>")
                    .append(tile("Servidores en línea", srvOnline + " / " + servers.size(), "/servers"))
                    .append(tile("PCs en línea", pcOnline + " / " + pcs.size(), "/pcs"))
                    .append(tile("Pendientes de aprobación", String.valueOf(pending), "/pcs"))
                    .append(tile("Sospecha de clon", String.valueOf(clones), "/pcs"))
                    .append(tile("Permisos habilitados", String.valueOf(grants), "/grants"))
                    .append(tile("Conexiones vigentes", String.valueOf(leased.size()), "/leases"))
                    .append(tile("Dispositivos sin autorizar", String.valueOf(DevicePages.unauthorized(tx)), "/devices"))
                    .append(tile("Pedidos rechazados (24 h)", String.valueOf(denials), "/audit?q=REJECTED"))
                    .append("</div>");
            // Tabla por tipo: libres / leaseados / en uso sin lease / otros
            Map<String, Map<String, Object>> srvById = new HashMap<>();
            // srvById lets deviceStatus receive each device's server row without a query per
            // device.
            for (var r : servers) srvById.put((String) r.get("id"), r);
            Map<String, int[]> perType = new LinkedHashMap<>();
            var types = tx.query("SELECT * FROM dongle_type ORDER BY code");
            // The four counters are indexed 0 AVAILABLE, 1 LEASED, 2 IN_USE and 3 every other
            // status. For example, an OFFLINE device of type X adds one to X's fourth column.
            for (var ty : types) perType.put((String) ty.get("id"), new int[4]); // available, leased, inuse, other
            int unclassified = 0;
            for (var d : tx.query("SELECT * FROM usb_device")) {
                String st = Service.deviceStatus(d, srvById.get(d.get("server_id")), now,
                        leased.contains(d.get("id")));
                // UNCLASSIFIED is counted before the type lookup, so devices without a type still
                // raise the warning even though they are left out of the table.
                if (st.equals("UNCLASSIFIED")) unclassified++;
                int[] c = d.get("type_id") == null ? null : perType.get(d.get("type_id"));
                if (c == null) continue;
                c[st.equals("AVAILABLE") ? 0 : st.equals("LEASED") ? 1 : st.equals("IN_USE") ? 2 : 3]++;
            }
            b.append("<h2>Dongles por tipo</h2><table><tr><th>Tipo</th><th>Libres</th>"
                    + "<th>Asignados (lease)</th><th>En uso sin lease</th><th>Otros (offline, deshabilitado…)</th></tr>");
            for (var ty : types) {
                int[] c = perType.get(ty.get("id"));
                b.append("<tr><td>").append(chip(ty)).append("</td><td>").append(c[0]).append("</td><td>")
                        .append(c[1]).append("</td><td>").append(c[2]).append("</td><td>").append(c[3]).append("</td></tr>");
            }
            if (types.isEmpty()) b.append("<tr><td colspan=5 class=muted>Sin tipos definidos (<a href=/types>crear</a>).</td></tr>");
            b.append("</table>");
            if (unclassified > 0)
                b.append("<p class=warn>").append(unclassified)
                        .append(" dispositivo(s) sin grupo: <a href=/devices>autorizar o clasificar</a>.</p>");
            for (var r : servers) {
                String w = serverWarning(r);
                if (w != null) b.append("<p class=warn>").append(h((String) r.get("code"))).append(": ").append(h(w)).append("</p>");
            }
            return null;
        });
        // b is built first but shown after the index, because the final body is idx followed by b.
        b.append("<p class=muted>«En uso sin lease» = importado por USB/IP fuera del Gateway (modo heredado).</p>");
        StringBuilder idx = new StringBuilder(
                "<p class=lead>Secciones técnicas. La administración cotidiana (clientes, computadoras y "
                        + "dongles) está en <a href=/>Clientes</a> y <a href=/dongles>Dongles</a>.</p><ul class=adv>");
        for (String[] it : ADVANCED)
            idx.append("<li><a href=").append(it[0]).append("><b>").append(h(it[1])).append("</b></a> — ")
                    .append(h(it[2])).append("</li>");
        idx.append("</ul><h2>Estado técnico</h2>");
        page(ex, 200, "Avanzado", s, idx + b.toString());
    }

    /**
     * kind selects the table, the form paths and which column set is shown. A non-null nc adds the
     * one-time code card at the top. PC rows show key storage and the agent mode, with a switch
     * form only for ACTIVE machines. Server rows show the LAN endpoints, the exposure warning, the
     * access mode, isolation, the ticket session count and the client address cell. Every row gets
     * approve for PENDING or SUSPECT_CLONE, revoke unless REVOKED, and reenroll.
     */
    private void machines(HttpExchange ex, Session s, Service.Kind kind, Map<String, String> q, Service.NewCode nc)
            throws IOException {
        boolean pc = kind == Service.Kind.PC;
        String base = pc ? "/pcs" : "/servers";
        Instant now = svc.now();
        StringBuilder b = new StringBuilder(flash(q));
        if (nc != null) {
            b.append("<div class='card code'><p>Código de enrolamiento (un solo uso, vence ")
                    .append(TS.format(nc.expires())).append("):</p><p class=big>").append(h(nc.code())).append("</p>")
                    .append("<p>").append(pc
                            ? "En la PC (consola de Administrador): <code>VectorisAgent.exe gateway enroll http://GATEWAY:3250 "
                            + h(nc.code()) + "</code>"
                            : "En el servidor (root): <code>vectoris-gateway-client enroll http://GATEWAY:3250 "
                            + h(nc.code()) + "</code>").append("</p>")
                    .append("<p class=muted>Las últimas 6 letras identifican a este Gateway (huella ").append(h(svc.fingerprint))
                    .append("): el equipo rechaza enrolarse en otro. No se vuelve a mostrar.</p></div>");
        }
        b.append("<form method=post action=").append(base).append("/code class=inline>")
         .append(csrf(s)).append("<label>Nuevo ").append(pc ? "PC" : "servidor")
         .append(": etiqueta <input name=label maxlength=100 placeholder='opcional'></label>")
         .append("<button>Generar código de enrolamiento</button></form>");

        b.append("<table><tr><th>Código</th><th>Equipo</th><th>Estado</th><th>Huella de la clave</th>")
         .append("<th>Último contacto</th>").append(pc ? "<th>Clave</th>"
                 : "<th>Direcciones LAN informadas / 3240</th><th>Dirección para clientes</th>").append("<th>Acciones</th></tr>");
        svc.db.read(tx -> {
            for (var r : tx.query("SELECT * FROM " + kind.table + " ORDER BY code")) {
                String id = (String) r.get("id");
                String st = (String) r.get("status");
                boolean on = Service.online(r, now);
                b.append("<tr><td><b>").append(h((String) r.get("code"))).append("</b></td><td>")
                        .append(h(str(r.get("hostname")))).append("<br><span class=muted>")
                        .append(h(str(r.get("os")))).append(" · ").append(h(str(r.get("version")))).append("</span></td><td>")
                        .append(statusChip(st)).append("</td><td><code>").append(h((String) r.get("fingerprint")))
                        .append("</code></td><td>")
                        .append(r.get("last_seen") == null ? "nunca" : TS.format(Instant.parse((String) r.get("last_seen"))))
                        .append(on ? " <span class=ok>●</span>" : " <span class=muted>○</span>")
                        .append("<br><span class=muted>").append(h(str(r.get("last_address")))).append("</span></td><td>");
                if (pc) {
                    // A null agent_mode is shown as LEGACY, and the switch form always posts the
                    // opposite mode: MANAGED becomes LEGACY, and everything else becomes MANAGED.
                    String mode = r.get("agent_mode") == null ? "LEGACY" : (String) r.get("agent_mode");
                    b.append(h(str(r.get("key_storage")))).append("<br>").append(statusChip(mode));
                    if (st.equals("ACTIVE"))
                        b.append("<form method=post action=/pcs/").append(id).append("/mode>").append(csrf(s))
                         .append("<input type=hidden name=mode value=").append(mode.equals("MANAGED") ? "LEGACY" : "MANAGED").append(">")
                         .append("<label><input type=checkbox name=confirm value=yes> confirmo</label><button>")
                         .append(mode.equals("MANAGED") ? "Volver a LEGACY" : "Pasar a MANAGED").append("</button></form>");
                } else {
                    for (var e : tx.query("SELECT host, port FROM server_endpoint WHERE server_id = ?"
                            + " AND enabled = 1 AND kind = 'LAN' ORDER BY host", id))
                        b.append(h(e.get("host") + ":" + e.get("port"))).append("<br>");
                    String w = serverWarning(r);
                    b.append(w == null ? "<span class=ok>3240 sólo local</span>" : "<span class=warn>" + h(w) + "</span>");
                    // Modo de acceso del servidor y aislamiento de usbipd que
                    // informa en isolation_json.
                    String am = r.get("access_mode") == null ? "LEGACY" : (String) r.get("access_mode");
                    b.append("<br>").append(statusChip(am));
                    // This is a substring test on the stored JSON text, so only the compact form
                    // "usbipdIsolated":true counts as isolated. Without it, the warning appears
                    // only when the access mode is ENFORCE.
                    if (r.get("isolation_json") != null
                            && ((String) r.get("isolation_json")).contains("\"usbipdIsolated\":true"))
                        b.append(" <span class=ok>usbipd aislado</span>");
                    else if (am.equals("ENFORCE"))
                        b.append(" <span class=warn>aislamiento no verificado</span>");
                    // Counts this server's devices whose session_lease column is set.
                    long sess = tx.count("SELECT COUNT(*) FROM usb_device WHERE server_id = ? AND session_lease IS NOT NULL", id);
                    b.append("<br><span class=muted>sesiones con ticket: ").append(sess)
                            .append(r.get("last_sync") == null ? " · sin sincronizar (servidor < 0.6.0)"
                                    : " · sincronizado " + TS.format(Instant.parse((String) r.get("last_sync"))))
                            .append("</span>");
                    // Dirección para clientes: la resuelve cada PC al
                    // conectarse; el Gateway no la resuelve.
                    b.append("</td><td>").append(clientAddressCell(tx, s, id, (String) r.get("code"), st));
                }
                b.append("</td><td>");
                if (st.equals("PENDING") || st.equals("SUSPECT_CLONE"))
                    b.append("<form method=post action=").append(base).append('/').append(id).append("/approve>")
                     .append(csrf(s))
                     .append("<label>Huella que muestra el equipo (2 primeros grupos)<input name=fingerprint required pattern='[0-9A-Za-z-]{8,9}' placeholder='XXXX-XXXX'></label>")
                     .append("<button>").append(st.equals("PENDING") ? "Aprobar" : "Resolver y aprobar").append("</button></form>");
                if (!st.equals("REVOKED"))
                    b.append("<form method=post action=").append(base).append('/').append(id).append("/revoke>")
                     .append(csrf(s))
                     .append("<label><input type=checkbox name=confirm value=yes> confirmo</label>")
                     .append("<input name=reason placeholder=motivo maxlength=200>")
                     .append("<button class=danger>Revocar</button></form>");
                b.append("<form method=post action=").append(base).append('/').append(id).append("/reenroll>")
                 .append(csrf(s)).append("<button>Código de reenrolamiento</button></form></td></tr>");
            }
            return null;
        });
        b.append("</table><p class=muted>Aprobar exige escribir la huella que muestra el equipo: así se comprueba que la clave es la de ese equipo. ")
         .append("«Sospecha de clon»: el equipo informó un contador de arranques que retrocede o dos instancias con la misma clave; no recibirá permisos hasta resolverlo.</p>");
        if (!pc) b.append("<p class=muted><b>Dirección para clientes</b>: IP pública o nombre DNS (y puerto, habitualmente 3241) ")
         .append("por el que las PCs remotas llegan a este servidor; el Gateway no resuelve ni guarda la IP del nombre: cada PC lo resuelve al conectarse. ")
         .append("Prioridad automática: una PC que llega al Gateway desde la red local recibe primero las direcciones LAN; una remota, primero ésta. ")
         .append("«Primero esta dirección»: todas las PCs la reciben primero (las LAN quedan como alternativa); usarla si el Gateway no ve la IP real ")
         .append("de las PCs (por ejemplo, detrás de Docker Desktop o de un proxy) o si la mayoría de las PCs son remotas. ")
         .append("«Probar conexión» intenta una conexión TCP desde el Gateway (5 s como máximo): si el Gateway está en la misma red que el ")
         .append("servidor, el resultado depende de que el router permita conectarse a su propia IP pública; la prueba definitiva es desde una PC remota. ")
         .append("DNS no cifra nada: USB/IP viaja sin cifrado; mantener restringido el origen en el router y en ALLOW del servidor.</p>");
        page(ex, 200, pc ? "Computadoras" : "Servidores", s, b.toString());
    }

    /** Celda «Dirección para clientes» de la tabla de servidores: valor
     *  vigente + modo (IP/DNS), diagnóstico de su prueba más reciente desde
     *  el Gateway y los formularios (guardar / probar / quitar). */
    private String clientAddressCell(Db.Tx tx, Session s, String id, String code, String status) throws SQLException {
        // A null address means none is configured. lastAddressTest's array is used as [0] an
        // Instant text, [1] a result compared with "OK" and [2] the text shown. For a REVOKED
        // server the cell shows only the current value and offers no forms.
        var a = Service.clientAddress(tx, id);
        boolean remoteFirst = "REMOTE_FIRST".equals(Service.endpointPriority(tx, id));
        StringBuilder b = new StringBuilder();
        if (a == null) {
            b.append("<span class=muted>sin configurar: las PCs reciben sólo las direcciones LAN</span>");
        } else {
            b.append("<b>").append(h(a.text())).append("</b> <span class=muted>")
             .append(a.dns() ? "DNS" : "IP").append("</span> ")
             .append(a.lan() ? "<span class=info>acceso LAN</span>" : "<span class=ok>acceso remoto</span>")
             .append("<br><span class=muted>").append(remoteFirst
                     ? "prioridad: primero esta dirección para todas las PCs (LAN como alternativa)"
                     : "prioridad automática: primero la LAN para las PCs que llegan desde la red local")
             .append("</span>");
            var lastTest = Service.lastAddressTest(tx, code, a);
            b.append("<br>").append(lastTest == null ? "<span class=muted>sin probar</span>"
                    : "<span class=" + ("OK".equals(lastTest[1]) ? "ok" : "warn") + ">prueba "
                    + h(TS.format(Instant.parse(lastTest[0]))) + ": " + h(lastTest[2]) + "</span>");
        }
        if ("REVOKED".equals(status)) return b.toString();
        String action = "/servers/" + id + "/address";
        // With no address yet, DNS is preselected, the host is empty and the port field shows
        // Endpoints.DEFAULT_PORT.
        boolean dns = a == null || a.dns();
        b.append("<form method=post action=").append(action).append(" class=address>").append(csrf(s))
         .append("<select name=mode aria-label='Modo de conexión'>")
         .append("<option value=DNS").append(dns ? " selected" : "").append(">DNS</option>")
         .append("<option value=IP").append(dns ? "" : " selected").append(">IP</option></select>")
         .append("<input name=host required maxlength=253 size=22 aria-label=Dirección ")
         .append("placeholder='usb.empresa.example o 203.0.113.10' value='")
         .append(a == null ? "" : h(a.host())).append("'>")
         .append("<input name=port required inputmode=numeric maxlength=5 size=5 aria-label=Puerto ")
         .append("value='").append(a == null ? Endpoints.DEFAULT_PORT : a.port()).append("'>")
         .append("<select name=priority aria-label=Prioridad>")
         .append("<option value=AUTO").append(remoteFirst ? "" : " selected").append(">Prioridad automática</option>")
         .append("<option value=REMOTE_FIRST").append(remoteFirst ? " selected" : "").append(">Primero esta dirección</option></select>")
         .append("<button name=action value=save>Guardar</button></form>");
        // Test and clear are offered only when an address exists; all three buttons post to the
        // same path and differ only in the action value.
        if (a != null)
            b.append("<form method=post action=").append(action).append(" class=inline>").append(csrf(s))
             .append("<button name=action value=test>Probar conexión</button> ")
             .append("<button name=action value=clear class=secondary>Quitar</button></form>");
        return b.toString();
    }

    /** Aviso si el servidor informa usbipd accesible fuera de loopback;
     *  null si no hay aviso o el JSON informado no es válido. */
    private static String serverWarning(Map<String, Object> r) {
        String info = (String) r.get("info_json");
        if (info == null) return null;
        try {
            Map<String, Object> js = Json.parseObject(info);
            Map<String, Object> usbipd = Json.obj(js, "usbipd");
            if (!Json.bool(usbipd, "exposed", false)) return null;
            return "usbipd (3240) accesible fuera de loopback: en G3 este servidor"
                    + " no recibirá permisos hasta corregirlo";
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lists users whose deleted_at is null. The subquery column n counts only their ACTIVE
     * identities.
     */
    private void users(HttpExchange ex, Session s, Map<String, String> q) throws IOException {
        StringBuilder b = new StringBuilder(flash(q));
        b.append("<form method=post action=/users class=inline>").append(csrf(s))
         .append("<input name=code maxlength=10 placeholder='USR-001 (automático)'>")
         .append("<input name=name required maxlength=100 placeholder='Nombre'>")
         .append("<input name=notes maxlength=500 placeholder=notas>")
         .append("<button>Crear usuario</button></form>");
        b.append("<table><tr><th>Código</th><th>Nombre</th><th>Estado</th><th>Identidades</th></tr>");
        svc.db.read(tx -> {
            for (var u : tx.query("SELECT u.*, (SELECT COUNT(*) FROM user_identity i WHERE i.user_id = u.id"
                    + " AND i.status = 'ACTIVE') AS n FROM app_user u WHERE deleted_at IS NULL ORDER BY code"))
                b.append("<tr><td><a href=/users/").append(u.get("id")).append("><b>")
                 .append(h((String) u.get("code"))).append("</b></a></td><td>").append(h((String) u.get("name")))
                 .append("</td><td>").append(statusChip((String) u.get("status"))).append("</td><td>")
                 .append(u.get("n")).append("</td></tr>");
            return null;
        });
        b.append("</table><p class=muted>El código (USR-…) es un identificador administrativo, nunca una credencial. ")
         .append("La autenticación del usuario (Kerberos o clave por PC) se integra en G3.</p>");
        page(ex, 200, "Usuarios", s, b.toString());
    }

    /**
     * keyCode is non-null only right after a key code was generated, and the page then shows it
     * once. The read returns false for an unknown or soft-deleted user, which becomes a plain-text
     * 404; otherwise it builds the edit, identity, key and delete sections in one transaction.
     */
    private void user(HttpExchange ex, Session s, String id, Map<String, String> q, Service.NewCode keyCode)
            throws IOException {
        StringBuilder b = new StringBuilder(flash(q));
        if (keyCode != null) {
            b.append("<div class='card code'><p>Código para enrolar la clave de este usuario (un solo uso, vence ")
             .append(TS.format(keyCode.expires())).append("):</p><p class=big>").append(h(keyCode.code())).append("</p>")
             .append("<p>El usuario, en SU sesión de Windows: interfaz de Vectoris → «Usuario Vectoris» → «Enrolar con código», ")
             .append("o <code>VectorisAgent.exe gateway user enroll ").append(h(keyCode.code())).append("</code>. ")
             .append("Después, aprobar aquí escribiendo la huella que muestra Windows.</p></div>");
        }
        boolean found = svc.db.read(tx -> {
            var u = tx.one("SELECT * FROM app_user WHERE id = ? AND deleted_at IS NULL", id);
            if (u == null) return false;
            b.append("<h2>").append(h((String) u.get("code"))).append("</h2>")
             .append("<form method=post action=/users/").append(id).append("/save class=inline>").append(csrf(s))
             .append("<input name=name required maxlength=100 value='").append(h((String) u.get("name"))).append("'>")
             .append("<input name=notes maxlength=500 value='").append(h(str(u.get("notes")))).append("'>")
             .append("<select name=status><option").append("ENABLED".equals(u.get("status")) ? " selected" : "")
             .append(">ENABLED</option><option").append("DISABLED".equals(u.get("status")) ? " selected" : "")
             .append(">DISABLED</option></select><button>Guardar</button></form>");
            b.append("<h2>Identidades de autenticación</h2><table><tr><th>Proveedor</th><th>Identidad</th><th>Estado</th><th></th></tr>");
            for (var i : tx.query("SELECT * FROM user_identity WHERE user_id = ? ORDER BY created_at", id)) {
                b.append("<tr><td>").append(h((String) i.get("provider"))).append("</td><td><code>")
                 .append(h((String) i.get("subject"))).append("</code></td><td>").append(statusChip((String) i.get("status")))
                 .append("</td><td>");
                if ("ACTIVE".equals(i.get("status")))
                    b.append("<form method=post action=/identities/").append(i.get("id")).append("/revoke>").append(csrf(s))
                     .append("<button class=danger>Revocar</button></form>");
                b.append("</td></tr>");
            }
            b.append("</table>")
             .append("<form method=post action=/users/").append(id).append("/identity class=inline>").append(csrf(s))
             .append("<input name=subject required maxlength=200 placeholder='SID S-1-5-21-… o usuario@dominio'>")
             .append("<button>Asociar identidad de Active Directory</button></form>")
             .append(userKeys(s, tx, id))
             .append("<h2>Baja</h2><form method=post action=/users/").append(id).append("/delete class=inline>").append(csrf(s))
             .append("<label><input type=checkbox name=confirm value=yes> confirmo la baja lógica"
                     + " (se conserva el historial)</label><button class=danger>Dar de baja</button></form>");
            return true;
        });
        if (!found) send(ex, 404, "text/plain", "Usuario inexistente.");
        else page(ex, 200, "Usuario", s, b.toString());
    }

    /** Bloque de claves del usuario (sin AD): alta de clave por enrolamiento
     *  desde la sesión de Windows, aprobación con la huella de Windows, revocación
     *  y las sesiones de usuario vigentes. */
    private static String userKeys(Session s, Db.Tx tx, String userId) throws SQLException {
        // Runs inside the caller's transaction. Keys are joined to windows_agent with an inner
        // join, so a key whose agent row is missing is not listed. PENDING keys get an approve
        // form, and every key that is not REVOKED gets a revoke form. The PC list offers only
        // ACTIVE agents plus an empty value for any PC, and open sessions are those whose ended_at
        // is null.
        StringBuilder b = new StringBuilder("<h2>Claves de usuario (sin Active Directory)</h2>");
        b.append("<table><tr><th>PC</th><th>Cuenta de Windows</th><th>Huella</th><th>Estado</th>"
                 + "<th>Último inicio</th><th></th></tr>");
        var keys = tx.query("SELECT k.*, a.code AS pc FROM user_key k JOIN windows_agent a ON a.id = k.agent_id"
                + " WHERE k.user_id = ? ORDER BY k.created_at DESC", userId);
        for (var k : keys) {
            String st = (String) k.get("status");
            b.append("<tr><td>").append(h((String) k.get("pc"))).append("</td><td>")
             .append(h(str(k.get("account")))).append("<br><span class=muted>")
             .append(h((String) k.get("windows_sid"))).append("</span></td><td><code>")
             .append(h((String) k.get("fingerprint"))).append("</code></td><td>")
             .append(statusChip(st)).append("</td><td>")
             .append(k.get("last_login") == null ? "nunca" : h(PermissionPages.fmt(k.get("last_login")))).append("</td><td>");
            if (st.equals("PENDING"))
                b.append("<form method=post action=/userkeys/").append(k.get("id")).append("/approve>").append(csrf(s))
                 .append("<label>Huella que muestra Windows (2 primeros grupos)<input name=fingerprint required "
                         + "pattern='[0-9A-Za-z-]{8,9}' placeholder='XXXX-XXXX'></label><button>Aprobar</button></form>");
            if (!st.equals("REVOKED"))
                b.append("<form method=post action=/userkeys/").append(k.get("id")).append("/revoke>").append(csrf(s))
                 .append("<label><input type=checkbox name=confirm value=yes> confirmo</label>")
                 .append("<button class=danger>Revocar</button></form>");
            b.append("</td></tr>");
        }
        if (keys.isEmpty())
            b.append("<tr><td colspan=6 class=muted>Sin claves: generar un código y enrolar desde la sesión de Windows del usuario.</td></tr>");
        b.append("</table>")
         .append("<form method=post action=/users/").append(userId).append("/keycode class=inline>")
         .append(csrf(s)).append("<label>Sólo en la PC <select name=pc><option value=''>cualquiera</option>");
        for (var a : tx.query("SELECT id, code FROM windows_agent WHERE status = 'ACTIVE' ORDER BY code"))
            b.append("<option value=").append(a.get("id")).append('>').append(h((String) a.get("code"))).append("</option>");
        b.append("</select></label><button>Generar código de enrolamiento de clave</button></form>");
        // Sesiones de usuario vigentes.
        var sess = tx.query("SELECT s.*, a.code AS pc FROM user_session s JOIN windows_agent a ON a.id = s.agent_id"
                + " WHERE s.user_id = ? AND s.ended_at IS NULL ORDER BY s.created_at DESC", userId);
        b.append("<h2>Sesiones de usuario vigentes</h2><table><tr><th>PC</th><th>Sesión de Windows</th>"
                 + "<th>Inicio</th><th>Vence</th></tr>");
        for (var row : sess)
            b.append("<tr><td>").append(h((String) row.get("pc"))).append("</td><td>")
             .append(h((String) row.get("win_session"))).append("</td><td>")
             .append(h(PermissionPages.fmt(row.get("created_at")))).append("</td><td>")
             .append(h(PermissionPages.fmt(row.get("expires_at")))).append("</td></tr>");
        if (sess.isEmpty()) b.append("<tr><td colspan=4 class=muted>Ninguna.</td></tr>");
        b.append("</table><p class=muted>La clave vive en el perfil del usuario de Windows (no exportable) y sólo se usa "
                 + "para firmar desafíos: no hay contraseñas en la red. Un dongle conectado es visible para toda la PC: "
                 + "Windows no aísla un USB por usuario.</p>");
        return b.toString();
    }

    private void audit(HttpExchange ex, Session s, Map<String, String> q) throws IOException {
        // Unlike the other list pages, no flash message is shown here; q is only the filter text,
        // echoed back escaped into the form.
        String filter = q.getOrDefault("q", "").trim();
        StringBuilder b = new StringBuilder(
                "<form method=get action=/audit class=inline><input name=q value='" + h(filter)
                + "' placeholder='filtrar (acción, equipo, resultado…)'><button>Filtrar</button></form>"
                + "<p>Atajos: <a href='/audit?q=REJECTED'>rechazos</a> · "
                + "<a href='/audit?q=LEASE_'>leases</a> · <a href='/audit?q=GRANT_'>permisos</a> · "
                + "<a href=/audit>todo</a></p>");
        b.append("<table><tr><th>Fecha</th><th>Actor</th><th>Acción</th><th>Objeto</th><th>Resultado</th><th>Detalle</th></tr>");
        svc.db.read(tx -> {
            // '\', '%' and '_' are escaped so the filter cannot add LIKE wildcards: "LEASE_" searches
            // for "LEASE_" itself. An empty filter matches every row through "? = ''", and the newest
            // 300 rows by id are shown.
            String like = "%" + filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            for (var a : tx.query("SELECT * FROM audit_event WHERE (? = '' OR actor LIKE ? ESCAPE '\\'"
                    + " OR action LIKE ? ESCAPE '\\' OR object LIKE ? ESCAPE '\\' OR result LIKE ? ESCAPE '\\'"
                    + " OR detail LIKE ? ESCAPE '\\') ORDER BY id DESC LIMIT 300",
                    filter, like, like, like, like, like))
                b.append("<tr><td>").append(TS.format(Instant.parse((String) a.get("ts")))).append("</td><td>")
                 .append(h(a.get("actor_kind") + " " + a.get("actor"))).append("</td><td>")
                 .append(h((String) a.get("action"))).append("</td><td>").append(h(str(a.get("object"))))
                 .append("</td><td>").append(statusChip((String) a.get("result"))).append("</td><td>")
                 .append(h(str(a.get("detail")))).append("</td></tr>");
            return null;
        });
        b.append("</table><p class=muted>Últimos 300 eventos. La auditoría sólo admite inserciones.</p>");
        page(ex, 200, "Auditoría", s, b.toString());
    }

    /**
     * Lists every admin account in login order, whatever its status, followed by the create form
     * and the form that changes the logged-in admin's own password.
     */
    private void admins(HttpExchange ex, Session s, Map<String, String> q) throws IOException {
        StringBuilder b = new StringBuilder(flash(q));
        b.append("<table><tr><th>Administrador</th><th>Estado</th><th>Alta</th></tr>");
        svc.db.read(tx -> {
            for (var a : tx.query("SELECT login, status, created_at FROM admin_account ORDER BY login"))
                b.append("<tr><td>").append(h((String) a.get("login"))).append("</td><td>")
                 .append(statusChip((String) a.get("status"))).append("</td><td>")
                 .append(TS.format(Instant.parse((String) a.get("created_at")))).append("</td></tr>");
            return null;
        });
        b.append("</table><h2>Nuevo administrador</h2><form method=post action=/admins class=inline>").append(csrf(s))
         .append("<input name=login required maxlength=32 placeholder=usuario autocomplete=off>")
         .append("<input type=password name=password required minlength=12 placeholder='contraseña (12+)' autocomplete=new-password>")
         .append("<button>Crear</button></form>");
        b.append("<h2>Cambiar mi contraseña</h2><form method=post action=/admins/password class=inline>").append(csrf(s))
         .append("<input type=password name=current required placeholder=actual autocomplete=current-password>")
         .append("<input type=password name=next required minlength=12 placeholder='nueva (12+)' autocomplete=new-password>")
         .append("<input type=password name=next2 required minlength=12 placeholder='repetir nueva' autocomplete=new-password>")
         .append("<button>Cambiar</button></form>");
        page(ex, 200, "Administradores", s, b.toString());
    }

    /** Secciones técnicas de la consola avanzada (índice y submenú), en orden. */
    static final String[][] ADVANCED = {
            {"/servers", "Servidores", "servidores Linux: enrolamiento, aprobación, modo de acceso"},
            {"/pcs", "Computadoras (técnico)", "todas las PCs: enrolamiento, aprobación, modo del agente, revocación"},
            {"/devices", "Inventario USB", "todos los dispositivos USB detectados, clasificación y «Autorizar USB»"},
            {"/types", "Grupos", "grupos de dongles equivalentes"},
            {"/users", "Usuarios", "personas y sus claves (permisos por usuario)"},
            {"/grants", "Permisos", "todas las reglas de acceso, incluidas las de clientes"},
            {"/leases", "Conexiones", "conexiones vigentes: liberar o revocar"},
            {"/simulate", "Comprobar acceso", "qué recibiría una PC o un usuario"},
            {"/audit", "Auditoría", "registro completo de acciones"},
            {"/admins", "Administradores", "cuentas de la consola y contraseña"}
    };

    // ---------------------------------------------------------------- layout

    private void page(HttpExchange ex, int status, String title, Session s, String body) throws IOException {
        // "/", /customers... and /dongles... count as daily pages; every other path, error pages
        // included, counts as advanced. The navigation appears only with a session, and logout is
        // a POST form carrying the CSRF field because every POST needs it.
        String path = ex.getRequestURI().getPath();
        boolean daily = path.equals("/") || path.startsWith("/customers") || path.startsWith("/dongles");
        boolean advanced = !daily;
        String nav = s == null ? ""
                : "<nav class=main>"
                + "<a href=/" + (path.equals("/") || path.startsWith("/customers") ? " aria-current=page" : "") + ">Clientes</a>"
                + "<a href=/dongles" + (path.startsWith("/dongles") ? " aria-current=page" : "") + ">Dongles</a>"
                + "<a href=/advanced" + (advanced ? " aria-current=page" : "") + ">Avanzado</a>"
                + "<form method=post action=/logout class=logout>" + csrf(s) + "<button>Salir (" + h(s.login()) + ")</button></form></nav>";
        if (s != null && advanced) {
            StringBuilder sub = new StringBuilder("<nav class=sub>");
            // Prefix matching highlights the parent section for detail paths, for example
            // /grants/<id> highlights Permisos.
            for (String[] it : ADVANCED)
                sub.append("<a href=").append(it[0]).append(path.startsWith(it[0]) ? " aria-current=page" : "")
                        .append('>').append(h(it[1])).append("</a>");
            nav += sub.append("</nav>");
        }
        // title, version and fingerprint are escaped here, but body is inserted as given, so every
        // builder must escape its own values with h.
        String html = "<!doctype html><html lang=es><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>" + h(title) + " · Vectoris Gateway</title>"
                + "<link rel=stylesheet href=/static/app.css></head><body>"
                + "<header><b>VECTORIS GATEWAY</b> <span class=muted>" + h(Service.VERSION)
                + " · huella " + h(svc.fingerprint) + "</span></header>"
                + (demo ? "<p class=demo>DATOS DE DEMOSTRACIÓN — equipos y usuarios ficticios; "
                + "los usuarios de los leases son simulados.</p>" : "")
                + nav
                + "<main><h1>" + h(title) + "</h1>" + body + "</main></body></html>";
        send(ex, status, "text/html; charset=utf-8", html);
    }

    /**
     * Hidden field read by handle's CSRF check; the token is escaped and single-quoted, so it can
     * hold any characters safely inside the attribute.
     */
    static String csrf(Session s) {
        return "<input type=hidden name=csrf value='" + h(s.csrf()) + "'>";
    }

    /**
     * value and label are escaped, but href is inserted as given; callers pass literal paths.
     */
    static String tile(String label, String value, String href) {
        return "<a class=tile href=" + href + "><span class=big>" + h(value) + "</span><span>" + h(label) + "</span></a>";
    }

    /**
     * The type's colour is escaped and placed inside a style attribute, which the
     * Content-Security-Policy's 'unsafe-inline' style rule allows.
     */
    static String chip(Map<String, Object> type) {
        return "<span class=chip><span class=dot style='background:" + h((String) type.get("color"))
                + "'></span>" + h(type.get("code") + " · " + type.get("name")) + "</span>";
    }

    /**
     * Two switches give the CSS class and the Spanish label. An unknown status gets no class and
     * shows its raw text, escaped. For example, LEGACY yields class muted and "modo heredado
     * (LEGACY)". st must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    static String statusChip(String st) {
        String cls = switch (st) {
            case "ACTIVE", "ENABLED", "AVAILABLE", "OK", "GRANTED" -> "ok";
            case "PENDING", "IN_USE", "UNCLASSIFIED", "LEASED",
                 "AVAILABLE_PREFERRED_BY_OTHER", "RELEASED" -> "info";
            case "SUSPECT_CLONE", "AMBIGUOUS", "REJECTED", "BLOCKED",
                 "OFFLINE", "RESERVED", "TYPE_DISABLED",
                 "TYPE_NOT_INTERCHANGEABLE", "SESSION_ACTIVE" -> "warn";
            case "ENFORCE" -> "ok";
            case "MANAGED" -> "info";
            case "LEGACY" -> "muted";
            case "REVOKED", "DISABLED", "PROTECTED", "EXPIRED", "DELETED" -> "muted";
            default -> "";
        };
        String text = switch (st) {
            case "ACTIVE" -> "activo";
            case "PENDING" -> "pendiente de aprobación";
            case "SUSPECT_CLONE" -> "sospecha de clon";
            case "REVOKED" -> "revocado";
            case "ENABLED" -> "habilitado";
            case "DISABLED" -> "deshabilitado";
            case "AVAILABLE" -> "libre";
            case "IN_USE" -> "en uso";
            case "OFFLINE" -> "fuera de línea";
            case "UNCLASSIFIED" -> "sin clasificar";
            case "AMBIGUOUS" -> "ambiguo";
            case "PROTECTED" -> "protegido";
            case "LEASED" -> "asignado";
            case "GRANTED" -> "vigente";
            case "RELEASED" -> "liberado";
            case "EXPIRED" -> "vencido";
            case "RESERVED" -> "reservado para otro";
            case "AVAILABLE_PREFERRED_BY_OTHER" -> "libre (preferido por otro)";
            case "TYPE_DISABLED" -> "tipo deshabilitado";
            case "TYPE_NOT_INTERCHANGEABLE" -> "tipo no intercambiable";
            case "SESSION_ACTIVE" -> "sesión USB/IP activa";
            case "ENFORCE" -> "ENFORCE (exige ticket)";
            case "MANAGED" -> "agente administrado (MANAGED)";
            case "LEGACY" -> "modo heredado (LEGACY)";
            default -> st;
        };
        return "<span class='st " + cls + "'>" + h(text) + "</span>";
    }

    /**
     * When both keys are present, ok wins. The values arrive already decoded by parseQuery and are
     * escaped here.
     */
    static String flash(Map<String, String> q) {
        if (q.containsKey("ok")) return "<p class=okmsg>" + h(q.get("ok")) + "</p>";
        if (q.containsKey("err")) return "<p class=err>" + h(q.get("err")) + "</p>";
        return "";
    }

    /**
     * Escapes the five characters that matter in element text and in single- or double-quoted
     * attributes; null becomes "". For example, a<b' becomes a&lt;b&#39;.
     */
    public static String h(String s) {
        if (s == null) return "";
        var b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Lets h(str(x)) accept null and non-String database values such as numbers.
     */
    static String str(Object o) { return o == null ? "" : o.toString(); }

    /**
     * Form encoding turns spaces into '+', which parseQuery's URLDecoder turns back into spaces
     * when the flash message is read.
     */
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** Formularios inválidos (400/409): se vuelven a mostrar con el texto del
     *  error y lo escrito; el resto de los errores se propaga. */
    static boolean validation(Service.ApiError e) { return e.http == 400 || e.http == 409; }

    /** Parseo que convierte una entrada inválida o ausente en un error de
     *  validación de formulario. */
    static int parseIntField(String v, String field, String label) {
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException | NullPointerException e) {
            throw Service.invalid(field, label + ": número entero");
        }
    }

    /**
     * Same trimming as parseIntField, but it throws ApiError 400 with code bad_request directly.
     */
    static int parseInt(String v, String field) {
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) {
            throw new Service.ApiError(400, "bad_request", field + ": número entero");
        }
    }

    /**
     * Reads at most 64 KiB plus one byte; the extra byte shows the limit was passed without
     * reading the whole body. Exactly 65536 bytes are accepted and 65537 get 413. The bytes are
     * decoded as UTF-8 and parsed as URL-encoded pairs.
     */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        byte[] b;
        try (InputStream in = ex.getRequestBody()) { b = in.readNBytes(64 * 1024 + 1); }
        if (b.length > 64 * 1024) throw new Service.ApiError(413, "too_large", "formulario demasiado grande");
        return parseQuery(new String(b, StandardCharsets.UTF_8));
    }

    /**
     * Uses the raw query so that parseQuery decodes each key and value exactly once.
     */
    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? Map.of() : parseQuery(q);
    }

    /**
     * Keys are lowercased with Locale.ROOT, the first occurrence of a key wins and a pair without
     * '=' maps to "". For example, "A=1&a=2&b" gives {a=1, b=""}. A malformed % escape makes
     * URLDecoder throw IllegalArgumentException, which handle answers with 500.
     */
    static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k.toLowerCase(Locale.ROOT), v);
        }
        return m;
    }

    /**
     * 303 makes the browser follow with a GET, so reloading the target page does not resend the
     * form; -1 tells HttpServer there is no body.
     */
    private static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().set("Location", to);
        securityHeaders(ex);
        ex.sendResponseHeaders(303, -1);
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count; "ñ", for example, adds 2
     * bytes.
     */
    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        securityHeaders(ex);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /**
     * The policy limits resources and form targets to the same origin and forbids framing, while
     * allowing inline styles such as the colour dots from chip. no-store keeps pages, CSRF tokens
     * and one-time codes out of caches.
     */
    private static void securityHeaders(HttpExchange ex) {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Security-Policy", "default-src 'self'; style-src 'self' 'unsafe-inline'; "
                + "form-action 'self'; frame-ancestors 'none'; base-uri 'none'");
        h.set("X-Frame-Options", "DENY");
        h.set("X-Content-Type-Options", "nosniff");
        h.set("Referrer-Policy", "no-referrer");
        h.set("Cache-Control", "no-store");
    }

    /**
     * The console's fixed top-level paths, with "/" as the customer start page that the navigation
     * labels Clientes.
     */
    static List<String> routes() {
        return List.of("/", "/pcs", "/servers", "/devices", "/types", "/users",
                "/grants", "/leases", "/simulate", "/audit", "/admins");
    }
}
