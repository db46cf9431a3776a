/*
 * Starts serve as its own JVM with the test classpath and its output in a log file, then checks it
 * from outside over HTTP and through the database. The flow is: demo data, a conf with free
 * loopback ports, servers marked as seen long ago, startup, a signed hello, the console login
 * page, the first tick, SIGTERM, and a second start that reports lease recovery. Served keeps the
 * process together with its log so the helpers can poll the text and fail with the whole output.
 */
package com.lanlelio.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code serve} as its own process: started, answering, ticking, stopped by SIGTERM, started again. */
class ServeTest {

    /** A serve process writing its output to a file. */
    record Served(Process process, Path log) {
        String out() throws java.io.IOException {
            // The log is read again on each call, so it shows everything written so far.
            return Files.readString(log);
        }

        void waitFor(String text) throws Exception {
            // Polls every 100 ms, up to 300 times or about 30 seconds, and fails at once if the
            // process has died.
            for (int i = 0; !out().contains(text); i++) {
                assertTrue(i < 300 && process.isAlive(), "waiting for " + text + ":\n" + out());
                Thread.sleep(100);
            }
        }

        /** SIGTERM, as a service manager stops it, once the start has registered its stop. */
        void stop() throws Exception {
            waitFor("Consola: ");
            // After the console line there is a further half-second pause before the signal.
            Thread.sleep(500);
            // destroy asks for normal termination, which is SIGTERM on Unix-like systems. waitFor
            // then blocks until the process has exited.
            process.destroy();
            process.waitFor();
            // The stop message in the log shows that the shutdown path ran on the signal.
            assertTrue(out().contains("Deteniendo el Gateway"), out());
        }
    }

    static Served serve(Path data) throws Exception {
        Path log = Files.createTempFile(data, "serve", ".log");
        // The child uses the same java executable as this JVM when it is known, otherwise "java"
        // from the path.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "com.lanlelio.gateway.Main", "serve", "--data", data.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        return new Served(p, log);
    }

    @Test
    void servesTicksStopsAndRecoversLeases(@TempDir Path tmp) throws Exception {
        Path d = MainTest.demo(tmp.resolve("demo"));
        int api = TestGateway.freePort(), console = TestGateway.freePort();
        Files.writeString(d.resolve("gateway.conf"),
                "API_LISTEN=127.0.0.1:" + api + "\nCONSOLE_LISTEN=127.0.0.1:" + console + "\nDEMO=yes\n");
        try (Db db = new Db(d.resolve("gateway.db"))) {
            // Every server is marked as last seen long ago, so a recent last_seen later on can
            // only come from the tick.
            db.write(t -> t.update("UPDATE usb_server SET last_seen = '2026-01-01T00:00:00Z'"));
        }
        Served s = serve(d);
        s.waitFor("Consola: http://127.0.0.1:" + console + "/");

        HttpClient http = HttpClient.newHttpClient();
        // The nonce sent here must come back inside the signed reply message checked below.
        HttpResponse<byte[]> hello = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + api + "/api/v1/hello"))
                .header("X-Vectoris-Nonce", "nonce-of-the-serve-test").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, hello.statusCode());
        assertTrue(Crypto.verify(Crypto.loadKey(d.resolve("gateway.key")).getPublic(),
                Service.responseMessage(200, "nonce-of-the-serve-test", Crypto.sha256Hex(hello.body())),
                Base64.getDecoder().decode(hello.headers().firstValue("X-Vectoris-Signature").orElseThrow())));
        HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + console + "/login"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("DATOS DE DEMOSTRACIÓN"));

        // The first tick comes 15 s after the start: it marks the run and keeps the demo machines online.
        try (Db db = new Db(d.resolve("gateway.db"))) {
            for (int i = 0; ; i++) {
                var run = db.read(t -> t.one("SELECT started_at, last_tick FROM gateway_run"));
                var srv = db.read(t -> t.one("SELECT MIN(last_seen) AS seen FROM usb_server"));
                // Waits until last_tick has moved away from started_at and even the oldest server
                // was seen within the last 60 seconds, polling 300 times at 100 ms.
                if (!run.get("last_tick").equals(run.get("started_at"))
                        && Instant.parse((String) srv.get("seen")).isAfter(Instant.now().minusSeconds(60))) break;
                assertTrue(i < 300, "no tick");
                Thread.sleep(100);
            }
        }
        s.stop();

        // The second start runs on the same data, and its log has to report how many leases it
        // recovered.
        Served again = serve(d);
        again.waitFor("Leases tras el reinicio: ");
        again.stop();
    }
}
