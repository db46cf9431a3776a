/*
 * Stands up a real gateway inside the test JVM: start runs init or demo through MainTest.main,
 * writes a conf with two free loopback ports, runs Main.serve on a daemon thread, and waits until
 * the console port accepts a connection. The harness then opens its own Db, Service and Engine on
 * the same database file, so tests can take administrator actions and read rows directly. Peer
 * plays a PC agent or USB server on the API. It signs each request once it has an id and verifies
 * the gateway signature on every reply. Browser plays a console user, keeping cookies and the
 * latest csrf token between requests.
 */
package com.lanlelio.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A gateway as a user runs it: a data directory made by {@code init} or {@code demo}, served by
 * {@code Main.serve} on free loopback ports. The administrator's actions that the tests take
 * directly (as the console would) go through a second connection to the same database.
 */
final class TestGateway {
    final Path data;
    final int apiPort;
    final int consolePort;
    final Db db;
    final Service svc;
    final Engine engine;

    private TestGateway(Path data, int apiPort, int consolePort) throws Exception {
        this.data = data;
        this.apiPort = apiPort;
        this.consolePort = consolePort;
        // This connection is opened after serve is up, so two connections share the database file.
        this.db = new Db(data.resolve("gateway.db"));
        // The real clock, unlike RulesTest, because the served gateway runs on real time as well.
        this.svc = new Service(db, Crypto.loadKey(data.resolve("gateway.key")), Instant::now);
        this.engine = new Engine(svc, false);
    }

    /** {@code init} (or {@code demo}) in {@code dir}, then {@code serve} in the background. */
    static TestGateway start(Path dir, boolean demo) throws Exception {
        assertEquals(0, MainTest.main(MainTest.PASSWORD, demo ? "demo" : "init", "--data", dir.toString()).code());
        int api = freePort(), console = freePort();
        Files.writeString(dir.resolve("gateway.conf"), "API_LISTEN=127.0.0.1:" + api
                + "\nCONSOLE_LISTEN=127.0.0.1:" + console + (demo ? "\nDEMO=yes\n" : "\n"));
        Thread t = new Thread(() -> {
            try {
                Main.serve(dir);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a failure of serve ends this thread
                // with an unchecked one.
                throw new IllegalStateException(e);
            }
        }, "serve " + dir);
        // A daemon thread does not keep the JVM alive, and the served gateway is never stopped
        // explicitly.
        t.setDaemon(true);
        t.start();
        // Polls the console port up to 200 times at 50 ms, about 10 seconds, until a connection
        // succeeds.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), console)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 200, "serve did not open the console");
                Thread.sleep(50);
            }
        }
        return new TestGateway(dir, api, console);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return, and only the
        // number is kept.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    long count(String sql, Object... args) {
        return db.read(t -> t.count(sql, args));
    }

    Map<String, Object> row(String sql, Object... args) {
        return db.read(t -> t.one(sql, args));
    }

    /** The id of the row of {@code table} with that code. */
    String id(String table, String code) {
        return (String) row("SELECT id FROM " + table + " WHERE code = ?", code).get("id");
    }

    Object field(String table, String id, String column) {
        // The column is aliased v so the value can be read under one key, whatever the column is
        // called.
        return row("SELECT " + column + " AS v FROM " + table + " WHERE id = ?", id).get("v");
    }

    // ---------------------------------------------------------------- API peers

    record Reply(int status, Map<String, Object> body) {}

    /**
     * A PC agent or USB server: its own P-256 key, every request signed, every reply verified with
     * the gateway key from hello.
     */
    final class Peer {
        /**
         * Each peer gets a new P-256 key pair, so peers never share an identity.
         */
        final KeyPair key = Crypto.newKeyPair();
        final Service.Kind kind;
        /**
         * Stays null until enrollment succeeds, and while it is null requests go out unsigned.
         */
        String id;
        /**
         * Taken from the publicKey field of the first reply and used to verify every reply after
         * it.
         */
        PublicKey gatewayKey;

        Peer(Service.Kind kind) {
            this.kind = kind;
        }

        Reply hello() throws Exception {
            return call("GET", "hello", null);
        }

        /** hello, then enroll with a code made as the console makes it; the peer stays PENDING. */
        Reply enroll(String code) throws Exception {
            String challenge = (String) hello().body().get("challenge");
            // The proof signs the challenge, the normalized code and the gateway fingerprint, so
            // it is valid only for this challenge at this gateway.
            byte[] proof = Crypto.sign(key.getPrivate(),
                    Service.enrollProofMessage(challenge, Crypto.normalizeCode(code), svc.fingerprint));
            Reply r = call("POST", "enroll", Json.map("kind", kind.name(), "challenge", challenge, "code", code,
                    "publicKey", Crypto.spkiB64(key.getPublic()), "proof", Base64.getEncoder().encodeToString(proof),
                    "info", Json.map("hostname", "host-" + kind, "os", "test", "version", "1.0")));
            // Only a 200 reply sets the id, so a refused enrollment leaves the peer unsigned.
            if (r.status() == 200) id = (String) r.body().get("id");
            return r;
        }

        /** Enrolled and approved by the administrator with the first 8 fingerprint characters. */
        Peer active() throws Exception {
            // The code comes from Service directly, the way the console would create it.
            assertEquals(200, enroll(svc.createEnrollmentCode(kind, "prueba", null, "admin").code()).status());
            svc.approve(kind, id, Crypto.fingerprint(key.getPublic()).substring(0, 9), "admin");
            return this;
        }

        /** A Windows user's key enrolled on this PC with a code made in the console. */
        Reply enrollUserKey(String code, KeyPair userKey, String sid) throws Exception {
            // This challenge request is signed as the PC, because the PC's id is already set.
            String challenge = (String) post("user/challenge", Map.of()).body().get("challenge");
            // The user's proof also covers the PC id and the Windows SID, tying the key to this
            // user on this PC.
            byte[] proof = Crypto.sign(userKey.getPrivate(), Access.userEnrollMessage(challenge,
                    Crypto.normalizeCode(code), svc.fingerprint, id, sid));
            return post("user/enroll", Json.map("challenge", challenge, "code", code, "sid", sid,
                    "account", "EMPRESA\\usuario", "publicKey", Crypto.spkiB64(userKey.getPublic()),
                    "proof", Base64.getEncoder().encodeToString(proof)));
        }

        Reply post(String route, Map<String, Object> body) throws Exception {
            return call("POST", route, body);
        }

        Reply call(String method, String route, Map<String, Object> body) throws Exception {
            // 18 random bytes give 24 base64 characters with no padding. Replacing + and / keeps
            // the nonce to URL-safe characters.
            return send(method, route, body == null ? new byte[0] : Json.write(body).getBytes(UTF_8),
                    Crypto.randomB64(18).replace('+', '-').replace('/', '_'), false);
        }

        /** One request; {@code tamper} changes the body after signing. */
        Reply send(String method, String route, byte[] body, String nonce, boolean tamper) throws Exception {
            String path = "/api/v1/" + route;
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + path))
                    .header("X-Vectoris-Nonce", nonce);
            if (id != null) {
                long ts = Instant.now().getEpochSecond();
                // The signature covers the method, the full path, the timestamp, the nonce and the
                // SHA-256 of the body as signed.
                byte[] sig = Crypto.sign(key.getPrivate(),
                        Service.requestMessage(method, path, ts, nonce, Crypto.sha256Hex(body)));
                b.header("X-Vectoris-Id", id).header("X-Vectoris-Ts", String.valueOf(ts))
                        .header("X-Vectoris-Signature", Base64.getEncoder().encodeToString(sig));
            }
            // Tampering appends a space after signing, so the body that is sent no longer matches
            // the signed hash.
            byte[] sent = tamper ? (new String(body, UTF_8) + " ").getBytes(UTF_8) : body;
            // GET sends no body, and call signs the hash of an empty body for it.
            b.method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(sent));
            HttpResponse<byte[]> res = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            Map<String, Object> reply = Json.parseObject(new String(res.body(), UTF_8));
            // The key learned from the first reply is trusted from then on. Every later reply,
            // errors included, must verify against it.
            if (gatewayKey == null) gatewayKey = Crypto.publicKeyB64((String) reply.get("publicKey"));
            byte[] sig = Base64.getDecoder().decode(res.headers().firstValue("X-Vectoris-Signature").orElseThrow());
            // The reply signature covers the status, the nonce sent and the hash of the exact
            // response bytes.
            assertTrue(Crypto.verify(gatewayKey,
                    Service.responseMessage(res.statusCode(), nonce, Crypto.sha256Hex(res.body())), sig),
                    "the reply is signed by the gateway");
            return new Reply(res.statusCode(), reply);
        }
    }

    // ---------------------------------------------------------------- console

    record Page(int status, String body, URI uri) {
        /** The first group of {@code regex} in the page. */
        String find(String regex) {
            Matcher m = Pattern.compile(regex).matcher(body);
            // A missing match fails the test and shows the pattern, the page address and the body.
            assertTrue(m.find(), regex + " not in " + uri + ":\n" + body);
            return m.group(1);
        }
    }

    /** A browser on the console: cookie kept, redirects followed, the csrf field sent with every post. */
    final class Browser {
        /**
         * The CookieManager keeps the session between requests. Following redirects lets a login
         * post end up on the page it redirects to.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        String csrf;

        Page get(String path) throws Exception {
            return page(HttpRequest.newBuilder(uri(path)).GET().build());
        }

        /** Posts the form fields, name and value in turn, with the session's csrf token. */
        Page post(String path, String... fields) throws Exception {
            // The csrf field comes first. Until a page carrying a token has been seen, no csrf
            // field is sent.
            StringBuilder f = new StringBuilder(csrf == null ? "" : "csrf=" + enc(csrf));
            // Fields are taken in name-and-value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i += 2) {
                f.append('&').append(enc(fields[i])).append('=').append(enc(fields[i + 1]));
            }
            return page(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(f.toString())).build());
        }

        Browser login(String login, String password) throws Exception {
            Page p = post("/login", "login", login, "password", password);
            assertEquals(200, p.status());
            // A successful login ends, after redirects, on the path "/".
            assertEquals("/", p.uri().getPath(), p.body());
            return this;
        }

        private Page page(HttpRequest req) throws Exception {
            HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
            // The token from each page replaces the stored one, and pages without a token leave it
            // unchanged.
            Matcher m = Pattern.compile("name=csrf value='([^']+)'").matcher(r.body());
            if (m.find()) csrf = m.group(1);
            // Any page showing "Error interno" fails the test, whatever its status code.
            assertFalse(r.body().contains("Error interno"), r.uri() + ": " + r.body());
            return new Page(r.statusCode(), r.body(), r.uri());
        }

        private URI uri(String path) {
            return URI.create("http://127.0.0.1:" + consolePort + path);
        }
    }

    Browser admin() throws Exception {
        // Logs in with the admin account and the password that start gave to init or demo.
        return new Browser().login("admin", MainTest.PASSWORD);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }
}
