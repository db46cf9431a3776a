package com.lanlelio.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, each command run through Main.run as a user runs it. */
class MainTest {
    static final String PASSWORD = "una-clave-larga-de-prueba";

    @TempDir
    Path tmp;

    record Out(int code, String text) {}

    /** Main.run with standard input given and standard output and error captured. */
    static Out main(String stdin, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b, true, UTF_8);
        System.setOut(p);
        System.setErr(p);
        System.setIn(new ByteArrayInputStream(((stdin == null ? "" : stdin) + "\n").getBytes(UTF_8)));
        try {
            return new Out(Main.run(List.of(args)), b.toString(UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    static Path demo(Path dir) throws Exception {
        assertEquals(0, main(PASSWORD, "demo", "--data", dir.toString()).code());
        return dir;
    }

    @Test
    void initCreatesSchemaSixAndCheckPasses() throws Exception {
        Path d = tmp.resolve("gw");
        Out o = main(PASSWORD, "init", "--data", d.toString());
        assertEquals(0, o.code(), o.text());
        Out c = main(null, "check", "--data", d.toString());
        assertEquals(0, c.code(), c.text());
        assertTrue(c.text().contains("base íntegra, esquema 6"), c.text());
        assertTrue(c.text().contains("RESULTADO: se puede arrancar"), c.text());
    }

    @Test
    void rollbackChainAndMigrationBackToSix() throws Exception {
        Path d = demo(tmp.resolve("demo"));
        String dir = d.toString();
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + d.resolve("gateway.db"))) {
            c.createStatement().execute("INSERT INTO customer (id, code, name, status, created_at, created_by,"
                    + " status_at, status_by) VALUES ('c1', 'CLI-001', 'Acme', 'ACTIVE', 'x', 't', 'x', 't')");
        }
        assertEquals(0, main(null, "db-rollback-g5", "--data", dir).code());
        assertEquals(0, main(null, "db-rollback-ux", "--data", dir).code());
        var refused = assertThrows(IllegalStateException.class, () -> main(null, "db-rollback-c1", "--data", dir));
        assertTrue(refused.getMessage().contains("--drop-customers"));
        Out c1 = main(null, "db-rollback-c1", "--data", dir, "--drop-customers");
        assertTrue(c1.text().contains("Eliminados: 1 cliente(s)"), c1.text());
        Out check = main(null, "db-migrate-check", "--data", dir);
        assertEquals(0, check.code(), check.text());
        assertTrue(check.text().contains("del esquema 3 al 6 · integridad: ok · referencias rotas: 0"), check.text());
        try (Db db = new Db(d.resolve("gateway.db"))) {
            assertEquals(6, db.schemaVersion());
            assertNotNull(db.lastBackup);
            assertEquals("ok", db.read(t -> t.one("PRAGMA integrity_check").values().iterator().next()));
            assertEquals(0, db.read(t -> t.query("PRAGMA foreign_key_check")).size());
            assertEquals(6L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM access_grant")));
        }
    }
}
