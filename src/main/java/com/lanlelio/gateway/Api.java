/*
 * Runs a signed HTTP/JSON gateway on the JDK's built-in server. Requests under /api/v1/ go through
 * handle, which requires a well-formed nonce header, reads a bounded body and dispatches on method
 * plus raw path to Service or to the Engine's access component. Every route except hello and
 * enroll first passes authenticate, which checks the principal, the timestamp window, the request
 * signature and a per-principal nonce cache. Lease routes then go through lease, which admits only
 * active PCs and takes the user from a session; decision maps the engine outcome to a status. Each
 * JSON answer is signed in reply, and the nonce map is shared by all request threads.
 */
package com.lanlelio.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * API HTTP/JSON. Solicitudes autenticadas por firma; la respuesta va firmada.
 * {@code GET /hello} responde sin autenticación.
 */
public final class Api implements AutoCloseable {

    /**
     * 512 * 1024 = 524288 bytes; a body of exactly this size is accepted, one byte more gets 413.
     */
    public static final int MAX_BODY = 512 * 1024;
    public static final long MAX_SKEW_SECONDS = 120;   // desfase de reloj máximo admitido
    /**
     * Accepts 16 to 64 characters of the URL-safe Base64 alphabet; the nonce is echoed into every
     * signed response.
     */
    static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{16,64}");

    private final Service svc;
    private final Engine engine;
    private final HttpServer http;
    private final Consumer<String> log;
    /**
     * Written concurrently by per-request virtual threads, so it must stay a concurrent map;
     * putIfAbsent in authenticate is the atomic replay check.
     */
    private final Map<String, Long> nonces = new ConcurrentHashMap<>(); // "id|nonce" -> segundo

    /** API con motor propio (sin persistencia). */
    public Api(Service svc, InetSocketAddress listen, Consumer<String> log) throws IOException {
        this(svc, new Engine(svc, false), listen, log);
    }

    public Api(Service svc, Engine engine, InetSocketAddress listen, Consumer<String> log)
            throws IOException {
        this.svc = svc;
        this.engine = engine;
        this.log = log;
        // Los límites del servidor HTTP se aplican antes de crearlo.
        HttpLimits.apply();
        // Backlog of 64 pending connections. Each exchange then runs on its own virtual thread, so
        // handlers may block on service calls.
        this.http = HttpServer.create(listen, 64);
        this.http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        // HttpServer picks the longest matching context prefix, so API paths reach handle and
        // everything else falls to the catch-all below.
        this.http.createContext("/api/v1/", this::handle);
        this.http.createContext("/", ex -> {          // cualquier otra ruta: sin contenido
            ex.getRequestBody().close();
            // A length of -1 sends the 404 with no body, so unlike API errors it carries no
            // signature.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
    }

    public void start() { http.start(); }
    public InetSocketAddress address() { return http.getAddress(); }
    @Override public void close() { http.stop(0); }

    /** Criterio LAN del cliente; sustituible en pruebas. */
    Predicate<java.net.InetAddress> lanClient = Endpoints::lanClient;
    /**
     * Proxies de confianza bajo cuya autoridad {@code X-Forwarded-For} determina al
     * cliente real. Por defecto ninguno.
     */
    volatile Proxies proxies = Proxies.NONE;

    /** IP del cliente real (resuelta bajo la política de proxies). */
    InetAddress client(HttpExchange ex) {
        // Both the socket peer address and the full X-Forwarded-For value list go to whatever
        // Proxies policy is currently set.
        return proxies.client(ex.getRemoteAddress().getAddress(),
                ex.getRequestHeaders().get("X-Forwarded-For"));
    }

    private void handle(HttpExchange ex) {
        String nonce = ex.getRequestHeaders().getFirst("X-Vectoris-Nonce");
        // Resolved once and reused for log lines and as the caller address passed to enroll,
        // heartbeat, inventory and server sync.
        String remote = client(ex).getHostAddress();
        try {
            // The nonce is checked before routing, so even GET /api/v1/hello needs it. A missing
            // or malformed one is answered with "-" in its place in the signed response.
            if (nonce == null || !NONCE.matcher(nonce).matches()) {
                reply(ex, 400, "-", Json.map("error", "bad_request", "message", "falta X-Vectoris-Nonce"));
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            try {
                // The body is read before the route is known, so an oversized body yields 413 even
                // on an unknown path.
                byte[] body = readBody(ex);
                // The key is the exact method and raw path, e.g. "POST /api/v1/heartbeat"; a GET
                // to that path, or a percent-encoded variant, falls to the default 404.
                switch (method + " " + path) {
                    case "GET /api/v1/hello" ->
                            reply(ex, 200, nonce, svc.hello());
                    case "POST /api/v1/enroll" ->
                            reply(ex, 200, nonce, svc.enroll(parse(body), remote));
                    case "POST /api/v1/heartbeat" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, svc.heartbeat(p, parse(body), remote));
                    }
                    case "POST /api/v1/inventory" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, svc.inventory(p, parse(body), remote));
                    }
                    case "POST /api/v1/server/sync" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, engine.access.serverSync(p, parse(body), remote));
                    }
                    // Acceso del usuario.
                    case "POST /api/v1/user/challenge" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, engine.access.userChallenge(p));
                    }
                    case "POST /api/v1/user/enroll" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, engine.access.userEnroll(p, parse(body)));
                    }
                    case "POST /api/v1/user/session" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, engine.access.userSession(p, parse(body)));
                    }
                    case "POST /api/v1/user/logout" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        reply(ex, 200, nonce, engine.access.userLogout(p, parse(body)));
                    }
                    // Acceso a máquina: acquire, renew, release y assignments
                    // rechazan una identidad de usuario declarada en claro.
                    case "POST /api/v1/assignments", "POST /api/v1/lease/acquire",
                            "POST /api/v1/lease/renew", "POST /api/v1/lease/release" -> {
                        var p = authenticate(ex, method, path, body, nonce);
                        // Strips the prefix so lease receives "assignments", "lease/acquire",
                        // "lease/renew" or "lease/release".
                        lease(ex, nonce, p, path.substring("/api/v1/".length()), parse(body));
                    }
                    default -> reply(ex, 404, nonce,
                            Json.map("error", "not_found", "message", "ruta inexistente"));
                }
            } catch (Service.ApiError e) {
                reply(ex, e.http, nonce, Json.map("error", e.code, "message", e.getMessage()));
            } catch (IllegalArgumentException e) {
                reply(ex, 400, nonce, Json.map("error", "bad_request", "message", e.getMessage()));
            }
        } catch (IOException e) {
            log.accept("API " + remote + ": " + e.getMessage());
        } catch (RuntimeException e) {
            log.accept("API ERROR " + remote + ": " + e);
            // Only a null nonce is replaced by "-", so the signed response message still has a
            // nonce value.
            try { reply(ex, 500, nonce == null ? "-" : nonce,
                    Json.map("error", "internal", "message", "error interno")); }
            catch (IOException ignored) { }
        } finally {
            // Closed only after the catches, so the 500 above still reaches the client.
            ex.close();
        }
    }

    /**
     * Motor de asignaciones con identidad verificada.
     */
    private void lease(HttpExchange ex, String nonce, Service.Principal p, String op,
            Map<String, Object> b) throws IOException {
        // Checks run in this order: kind, exact status "ACTIVE", then declared user identity.
        // authenticate refuses only "REVOKED", so any other non-active status gets through it but
        // stops here.
        if (p.kind() != Service.Kind.PC) {
            throw new Service.ApiError(403, "forbidden", "sólo las PCs piden asignaciones");
        }
        if (!p.status().equals("ACTIVE")) {
            throw new Service.ApiError(403, "not_active", "PC " + p.status());
        }
        // Una identidad de usuario declarada (código o id) no es una credencial:
        // se rechaza y se audita. La identidad se deriva de la sesión de usuario.
        if (b.containsKey("user") || b.containsKey("userId") || b.containsKey("userCode")) {
            svc.audit("PC", p.code(), "LEASE_REQUEST", op, "REJECTED",
                    "se envió una identidad de usuario declarada: no es credencial "
                    + "(usar userSession)");
            throw new Service.ApiError(403, "user_auth_unavailable",
                    "un código o identificador de usuario no es una credencial: "
                    + "iniciar sesión de usuario (userSession)");
        }
        // The user context comes only from the userSession value, and it is what acquire, renew
        // and release receive.
        var user = engine.access.userContext(p, Json.str(b, "userSession", 64));
        // The LAN flag is handed to Endpoints.arrange, which shapes both the assignments list and
        // granted lease replies.
        boolean lan = lanClient.test(client(ex));
        switch (op) {
            case "assignments" -> reply(ex, 200, nonce,
                    Endpoints.arrange(engine.assignments(p.id()), lan));
            case "lease/acquire" -> {
                var t = new Engine.Target(Json.str(b, "grant", 64), Json.str(b, "device", 64),
                        Json.str(b, "type", 64));
                // Counts the selectors present: e.g. grant and device both given gives n = 2 and a
                // 400; none given gives n = 0 and also a 400.
                int n = (t.grant() == null ? 0 : 1) + (t.device() == null ? 0 : 1)
                        + (t.type() == null ? 0 : 1);
                if (n != 1) throw new Service.ApiError(400, "bad_request",
                        "indicar exactamente uno: grant, device o type");
                decision(ex, nonce, engine.acquire(
                    new Engine.Requester(p.id(), user), t), lan);
            }
            case "lease/renew" -> decision(ex, nonce,
                engine.renew(p.id(), user, leaseId(b)), lan);
            // Only four routes reach lease, so this branch handles "lease/release".
            default -> reply(ex, 200, nonce,
                Json.map("released", engine.release(p.id(), user, leaseId(b))));
        }
    }

    /** Identificador de lease: formato UUID; sin él no se afecta ninguna máquina. */
    private static String leaseId(Map<String, Object> b) {
        String id = Json.str(b, "lease", 64);
        // Exactly 36 characters of lowercase hex digits and hyphens; an uppercase UUID is
        // rejected.
        if (id != null && id.matches("[0-9a-f-]{36}")) return id;
        throw new Service.ApiError(400, "bad_request", "lease: identificador inválido");
    }

    /** Resultado del motor → HTTP y cuerpo firmado. */
    private void decision(HttpExchange ex, String nonce, Engine.Decision d, boolean lan)
            throws IOException {
        // Granted replies return 200 with result, message and lease, passed through the
        // LAN-dependent arrangement.
        if (d.granted()) {
            reply(ex, 200, nonce, Endpoints.arrange(
                Json.map("result", d.code(), "message", d.message(), "lease", d.lease()), lan));
            return;
        }
        // Refusals keep the engine's code as the error field. Unknown or unowned leases map to
        // 404, state or availability conflicts to 409, and any other code to 403.
        int http = switch (d.code()) {
            case "not_found", "not_holder" -> 404;
            case "not_available", "no_availability", "conflict", "expired", "ended",
                    "revoked", "max_duration" -> 409;
            default -> 403;
        };
        reply(ex, http, nonce, Json.map("error", d.code(), "message", d.message(),
                "grant", d.grantCode()));
    }

    private static Map<String, Object> parse(byte[] body) {
        return Json.parseObject(new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            // Asks for one byte past the limit, so the length alone tells an over-limit body apart
            // from one exactly at the limit.
            byte[] b = in.readNBytes(MAX_BODY + 1);   // un byte más que el límite para detectar el exceso
            if (b.length > MAX_BODY) throw new Service.ApiError(413, "too_large", "cuerpo demasiado grande");
            return b;
        }
    }

    /** Autentica el equipo por firma y anti-replay. */
    Service.Principal authenticate(HttpExchange ex, String method, String path,
            byte[] body, String nonce) {
        Headers h = ex.getRequestHeaders();
        String id = h.getFirst("X-Vectoris-Id");
        String ts = h.getFirst("X-Vectoris-Ts");
        String sig = h.getFirst("X-Vectoris-Signature");
        var p = svc.principal(id);
        // Signature, timestamp and a known principal are all required before any further check,
        // and each failure gives the same 401 code.
        if (p == null || ts == null || sig == null) {
            throw new Service.ApiError(401, "unauthenticated", "equipo desconocido o solicitud sin firma");
        }
        long t;
        try { t = Long.parseLong(ts); } catch (NumberFormatException e) {
            throw new Service.ApiError(401, "unauthenticated", "marca de tiempo inválida");
        }
        long now = svc.now().getEpochSecond();
        // Accepts timestamps within 120 s either way: with now = 1000, t = 880 passes, while t =
        // 879 fails and the message reports "-121 s".
        if (Math.abs(now - t) > MAX_SKEW_SECONDS) {
            throw new Service.ApiError(401, "clock_skew",
                    "reloj desfasado " + (t - now) + " s (máximo ±" + MAX_SKEW_SECONDS + " s): revisar NTP");
        }
        byte[] s;
        try { s = Base64.getDecoder().decode(sig); } catch (IllegalArgumentException e) {
            throw new Service.ApiError(401, "unauthenticated", "firma inválida");
        }
        // The signed message binds method, raw path, timestamp, nonce and body hash, so a
        // signature taken from one request fails on another path or body.
        byte[] msg = Service.requestMessage(method, path, t, nonce, Crypto.sha256Hex(body));
        if (!Crypto.verify(p.key(), msg, s)) {
            svc.audit(p.kind().name(), p.code(), "AUTH", path, "REJECTED",
                    "firma inválida desde " + client(ex).getHostAddress());
            throw new Service.ApiError(401, "unauthenticated", "firma inválida");
        }
        // A nonce is recorded only after the signature verifies, so forged requests never fill the
        // cache. The key includes the principal id, so two devices may use the same nonce.
        purgeNonces(now);
        if (nonces.putIfAbsent(p.id() + "|" + nonce, now) != null) {
            svc.audit(p.kind().name(), p.code(), "AUTH", path, "REJECTED", "solicitud repetida (replay)");
            throw new Service.ApiError(401, "replay", "solicitud repetida");
        }
        // Revocation is checked last, after the nonce is consumed, so a revoked device's request
        // is refused with 403 and cannot be replayed.
        if (p.status().equals("REVOKED")) {
            throw new Service.ApiError(403, "revoked", "equipo revocado: reenrolar desde la consola");
        }
        return p;
    }

    private void purgeNonces(long now) {
        // Pruning starts only above 1000 entries. It then drops entries stored more than 240 s
        // (twice the skew) ago, once no timestamp within the skew window can still be valid for
        // them.
        if (nonces.size() > 1000) {
            nonces.values().removeIf(v -> now - v > 2 * MAX_SKEW_SECONDS);
        }
    }

    private void reply(HttpExchange ex, int status, String nonce, Map<String, Object> body)
            throws IOException {
        // The body is serialized once, and the same bytes are both hashed for the signature and
        // written out, so the client can check the hash against what it receives.
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        byte[] sig = Crypto.sign(svc.key.getPrivate(),
                Service.responseMessage(status, nonce, Crypto.sha256Hex(b)));
        // Headers are set before sendResponseHeaders, since the built-in server sends them at that
        // call and later changes are not sent.
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Vectoris-Signature", Base64.getEncoder().encodeToString(sig));
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
