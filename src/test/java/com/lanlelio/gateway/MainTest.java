/*
 * Runs each gateway command in-process through Main.run, with standard input supplied and standard
 * output and error captured, then checks the exit code, the printed text and what the command left
 * in a temporary data directory. The main helper swaps System.in, out and err for a single call
 * and restores them in finally, so commands in one JVM must not run concurrently. demo and init
 * are setup steps that RulesTest, ServeTest and TestGateway also use, and each asserts exit code 0
 * before returning the directory. The exit codes checked here are 0 on success, 1 for a refusal or
 * a failed check, and 2 for bad usage.
 */
package com.lanlelio.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.DriverManager;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, each command run through Main.run as a user runs it. */
class MainTest {
    /**
     * Fed on standard input to init and demo as the administrator password; it has to pass the
     * strength rule that rejects "corta" further down.
     */
    static final String PASSWORD = "una-clave-larga-de-prueba";

    /**
     * JUnit gives each test a new directory, so no test finds a data directory left behind by
     * another.
     */
    @TempDir
    Path tmp;

    /**
     * The text holds stdout and stderr interleaved in the order they were written, because both
     * streams point at the same buffer.
     */
    record Out(int code, String text) {}

    /** Main.run with standard input given and standard output and error captured. */
    static Out main(String stdin, String... args) throws Exception {
        // The real streams are saved first so that finally can put them back even when Main.run
        // throws; several tests expect such exceptions to pass through this helper.
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b, true, UTF_8);
        System.setOut(p);
        System.setErr(p);
        // A newline is always appended, so a command that reads a line gets a terminated one; null
        // stdin becomes just "\n".
        System.setIn(new ByteArrayInputStream(((stdin == null ? "" : stdin) + "\n").getBytes(UTF_8)));
        try {
            // The buffer is read only after run returns, so the text contains everything the
            // command printed.
            return new Out(Main.run(List.of(args)), b.toString(UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    static Path demo(Path dir) throws Exception {
        // demo takes the password from stdin like init and must exit 0 on a new directory.
        assertEquals(0, main(PASSWORD, "demo", "--data", dir.toString()).code());
        return dir;
    }

    static Path init(Path dir) throws Exception {
        assertEquals(0, main(PASSWORD, "init", "--data", dir.toString()).code());
        return dir;
    }

    @Test
    void helpListsTheCommandsAndVersionPrintsIt() throws Exception {
        Out help = main(null, "--help");
        assertEquals(0, help.code());
        // Each command must appear indented by two spaces and followed by a space, which stops a
        // name from matching inside a longer one: "init" alone would not match inside another
        // command's text.
        for (String cmd : List.of("init", "serve", "demo", "fingerprint", "check", "backup", "server-address",
                "db-migrate-check", "db-rollback-g5", "db-rollback-ux", "db-rollback-c1")) {
            assertTrue(help.text().contains("  " + cmd + " "), cmd);
        }
        assertEquals("vectoris-gateway " + Service.VERSION, main(null, "--version").text().strip());
        // An unknown command is a usage error and exits with 2, not 1.
        assertEquals(2, main(null, "nada").code());
    }

    @Test
    void initCreatesEverythingOnceAndCheckPasses() throws Exception {
        Path d = tmp.resolve("gw");
        Out o = main(PASSWORD, "init", "--data", d.toString());
        assertEquals(0, o.code(), o.text());
        // The fingerprint that init prints is recomputed from the key file it wrote, which ties
        // the printed value to the stored key.
        assertTrue(o.text().contains(Crypto.fingerprint(Crypto.loadKey(d.resolve("gateway.key")).getPublic())));
        // The key file has to be readable and writable by its owner only; checkReportsAnOpenKey...
        // shows check failing when it is wider.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(d.resolve("gateway.key"))));
        assertTrue(Files.readString(d.resolve("gateway.conf")).contains("CONSOLE_LISTEN=127.0.0.1:3251"));
        byte[] key = Files.readAllBytes(d.resolve("gateway.key"));
        // A second init over an existing directory, even with a different password, exits 1 and
        // leaves the key bytes untouched.
        assertEquals(1, main("otra-clave-larga-de-prueba", "init", "--data", d.toString()).code());
        assertArrayEquals(key, Files.readAllBytes(d.resolve("gateway.key")));
        try (Db db = new Db(d.resolve("gateway.db"))) {
            assertEquals(1L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM admin_account WHERE login = 'admin'")));
        }
        Out c = main(null, "check", "--data", d.toString());
        assertEquals(0, c.code(), c.text());
        // After init the database must report schema version 6 and check must allow startup.
        assertTrue(c.text().contains("base íntegra, esquema 6"), c.text());
        assertTrue(c.text().contains("RESULTADO: se puede arrancar"), c.text());

        Path weak = tmp.resolve("weak");
        // A short password does not produce an exit code. ApiError escapes Main.run, and neither
        // the key nor the database may exist afterwards.
        assertThrows(Service.ApiError.class, () -> main("corta", "init", "--data", weak.toString()));
        assertFalse(Files.exists(weak.resolve("gateway.key")) || Files.exists(weak.resolve("gateway.db")));
    }

    @Test
    void serveRefusesAKeyThatIsNotTheExpectedOne() throws Exception {
        Path d = init(tmp.resolve("gw"));
        // The conf is replaced with a fingerprint the generated key cannot have, so serve has to
        // stop before starting up.
        Files.writeString(d.resolve("gateway.conf"), "GATEWAY_FINGERPRINT=0000-0000-0000-0000\n");
        Out o = main(null, "serve", "--data", d.toString());
        assertEquals(1, o.code());
        assertTrue(o.text().contains("NO se arranca"), o.text());
    }

    @Test
    void demoOnlyInANewDirectory() throws Exception {
        Path d = demo(tmp.resolve("demo"));
        try (Db db = new Db(d.resolve("gateway.db"))) {
            // demo seeds exactly two servers with DEMO key storage and two GRANTED leases.
            assertEquals(2L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM usb_server WHERE key_storage = 'DEMO'")));
            assertEquals(2L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM device_lease WHERE status = 'GRANTED'")));
        }
        assertTrue(Files.readString(d.resolve("gateway.conf")).contains("DEMO=yes"));
        // demo, like init, refuses a directory it has already filled.
        assertEquals(1, main(PASSWORD, "demo", "--data", d.toString()).code());
    }

    @Test
    void fingerprintPrintsTheKeyAndChecksTheExpectedOne() throws Exception {
        Path d = init(tmp.resolve("gw"));
        String fp = Crypto.fingerprint(Crypto.loadKey(d.resolve("gateway.key")).getPublic());
        // The expected fingerprint is given in lower case and still matches, and the only output
        // is the fingerprint itself.
        Out o = main(null, "fingerprint", "--data", d.toString(), "--expect", fp.toLowerCase());
        assertEquals(0, o.code());
        assertEquals(fp, o.text().strip());
        assertEquals(1, main(null, "fingerprint", "--data", d.toString(), "--expect", "0000-0000").code());
    }

    @Test
    void checkReportsAnOpenKeyABadListenAndAnotherFingerprint() throws Exception {
        Path d = init(tmp.resolve("gw"));
        // Making the key group and world readable is enough for check to fail with exit 1.
        Files.setPosixFilePermissions(d.resolve("gateway.key"), PosixFilePermissions.fromString("rw-r--r--"));
        Out open = main(null, "check", "--data", d.toString());
        assertEquals(1, open.code());
        assertTrue(open.text().contains("[ERROR] gateway.key con permisos"), open.text());
        Files.setPosixFilePermissions(d.resolve("gateway.key"), PosixFilePermissions.fromString("rw-------"));
        // A host name that is not an address is refused as a listen value.
        Files.writeString(d.resolve("gateway.conf"), "CONSOLE_LISTEN=consola:3251\n");
        Out listen = main(null, "check", "--data", d.toString());
        assertEquals(1, listen.code());
        assertTrue(listen.text().contains("[ERROR] CONSOLE_LISTEN inválido"), listen.text());
        // An empty conf falls back to defaults, and check passes again.
        Files.writeString(d.resolve("gateway.conf"), "");
        assertEquals(0, main(null, "check", "--data", d.toString()).code());
        Out other = main(null, "check", "--data", d.toString(), "--expect", "0000-0000");
        assertEquals(1, other.code());
        assertTrue(other.text().contains("NO es la esperada"), other.text());
    }

    @Test
    void backupCopiesWithAManifestOfSums() throws Exception {
        Path d = init(tmp.resolve("gw"));
        Path out = tmp.resolve("backup");
        assertEquals(0, main(null, "backup", "--data", d.toString(), "--out", out.toString()).code());
        List<String> sums = Files.readAllLines(out.resolve("MANIFEST")).stream().filter(l -> l.startsWith("sha256 ")).toList();
        assertEquals(3, sums.size());
        for (String l : sums) {
            String[] f = l.substring(7).split("  ");
            assertEquals(f[0], Crypto.sha256Hex(Files.readAllBytes(out.resolve(f[1]))), f[1]);
        }
        // The copied database is opened directly through JDBC to show that the backup is a
        // complete SQLite file and not just matching bytes.
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + out.resolve("gateway.db"));
             var rs = c.createStatement().executeQuery("PRAGMA integrity_check")) {
            assertTrue(rs.next());
            assertEquals("ok", rs.getString(1));
        }
        // A backup into an existing output directory fails with IOException instead of
        // overwriting. Without --out the command is a usage error (2).
        assertThrows(java.io.IOException.class, () -> main(null, "backup", "--data", d.toString(), "--out", out.toString()));
        assertEquals(2, main(null, "backup", "--data", d.toString()).code());
    }

    @Test
    void serverAddressListsSetsPrioritizesAndClears() throws Exception {
        String d = demo(tmp.resolve("demo")).toString();
        Out list = main(null, "server-address", "--data", d);
        assertTrue(list.text().contains("SRV-01") && list.text().contains("SRV-02"), list.text());
        assertEquals(0, main(null, "server-address", "--data", d, "SRV-01", "usb.example.test:3241").code());
        assertEquals(0, main(null, "server-address", "--data", d, "srv-01", "--priority", "REMOTE_FIRST").code());
        Out listed = main(null, "server-address", "--data", d);
        // A host name address is listed with the kind DNS and the priority that was set.
        assertTrue(listed.text().contains("usb.example.test:3241 (DNS) · prioridad REMOTE_FIRST"), listed.text());
        assertEquals(0, main(null, "server-address", "--data", d, "SRV-01", "--clear").code());
        assertEquals(1, main(null, "server-address", "--data", d, "SRV-09", "usb.example.test:3241").code());
        try (Db db = new Db(Path.of(d, "gateway.db"))) {
            // The audit rows for SRV-01 whose action starts with SERVER_ADDRESS must be exactly
            // this sequence, in id order.
            assertEquals(List.of("SERVER_ADDRESS_SET", "SERVER_ADDRESS_PRIORITY", "SERVER_ADDRESS_SET", "SERVER_ADDRESS_CLEAR"),
                    db.read(t -> t.query("SELECT action FROM audit_event WHERE object = 'SRV-01'"
                            + " AND action LIKE 'SERVER_ADDRESS%' ORDER BY id")).stream().map(r -> r.get("action")).toList());
        }
    }

    @Test
    void rollbackChainAndMigrationBackToSix() throws Exception {
        Path d = demo(tmp.resolve("demo"));
        String dir = d.toString();
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + d.resolve("gateway.db"))) {
            // A customer row is inserted directly so that the c1 rollback has a customer to deal
            // with.
            c.createStatement().execute("INSERT INTO customer (id, code, name, status, created_at, created_by,"
                    + " status_at, status_by) VALUES ('c1', 'CLI-001', 'Acme', 'ACTIVE', 'x', 't', 'x', 't')");
        }
        // The three rollbacks run in this order: g5, then ux, then c1.
        assertEquals(0, main(null, "db-rollback-g5", "--data", dir).code());
        assertEquals(0, main(null, "db-rollback-ux", "--data", dir).code());
        // While customers exist, the c1 rollback throws IllegalStateException, and the message
        // names the --drop-customers flag.
        var refused = assertThrows(IllegalStateException.class, () -> main(null, "db-rollback-c1", "--data", dir));
        assertTrue(refused.getMessage().contains("--drop-customers"));
        Out c1 = main(null, "db-rollback-c1", "--data", dir, "--drop-customers");
        assertTrue(c1.text().contains("Eliminados: 1 cliente(s)"), c1.text());
        Out check = main(null, "db-migrate-check", "--data", dir);
        assertEquals(0, check.code(), check.text());
        // After the rollbacks the database is at schema 3, and db-migrate-check brings it to 6
        // with integrity ok and no broken references.
        assertTrue(check.text().contains("del esquema 3 al 6 · integridad: ok · referencias rotas: 0"), check.text());
        try (Db db = new Db(d.resolve("gateway.db"))) {
            assertEquals(6, db.schemaVersion());
            // Db records a backup taken while migrating.
            assertNotNull(db.lastBackup);
            assertEquals("ok", db.read(t -> t.one("PRAGMA integrity_check").values().iterator().next()));
            assertEquals(0, db.read(t -> t.query("PRAGMA foreign_key_check")).size());
            // The migrated database ends up with six access grants.
            assertEquals(6L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM access_grant")));
        }
    }
}
