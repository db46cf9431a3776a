package com.lanlelio.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Capa de persistencia del Gateway sobre SQLite (un fichero).
 * Una conexión, WAL y foreign_keys ON. Todas las escrituras entran por {@link #write},
 * que abre una transacción con BEGIN IMMEDIATE.
 *
 * El esquema vigente (ver {@code db/<migración>.sql}, índice en {@link #MIGRATIONS}) agrupa
 * las entregas G1, G2, G3, C1, UX y G5.
 * {@link #migrate} aplica lo que falta (con copia previa de la base), y un esquema más
 * nuevo del conocido se rechaza.
 */
public final class Db implements AutoCloseable {

    /** Migraciones conocidas, en orden. La versión vigente es su longitud. */
    private static final String[] MIGRATIONS = {"V1__g1.sql", "V2__g2.sql", "V3__g3.sql",
            "V4__c1.sql", "V5__ux.sql", "V6__g5.sql"};

    private final Connection c;
    private final ReentrantLock lock = new ReentrantLock();

    /** Copia previa creada por la última {@link #migrate} ({@link #schemaVersion()} ya es la nueva). */
    public Path lastBackup;

    public Db(Path file) throws SQLException, IOException {
        this(file, MIGRATIONS.length);
    }

    /** Abre la base y aplica las migraciones hasta {@code upTo}. */
    Db(Path file, int upTo) throws SQLException, IOException {
        this.c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA foreign_keys=ON");
            st.execute("PRAGMA busy_timeout=5000");
            // FULL syncs at commit.
            st.execute("PRAGMA synchronous=FULL");
        }
        migrate(file, upTo);
    }

    /** Versión de esquema que entiende esta versión del Gateway. */
    static int supportedSchema() {
        return MIGRATIONS.length;
    }

    /** Versión de esquema de la base abierta. */
    public int schemaVersion() {
        // Reads the highest applied version. 0 means none.
        return read(t -> (int) t.count("SELECT COALESCE(MAX(version), 0) FROM schema_version"));
    }

    private void migrate(Path file, int upTo) throws SQLException, IOException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS schema_version "
                    + "(version INTEGER PRIMARY KEY, applied_at TEXT NOT NULL)");
        }
        int current = 0;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
            if (rs.next()) {
                current = rs.getInt(1);
            }
        }
        // A newer schema is refused before any write, including the backup.
        if (current > MIGRATIONS.length) {
            throw new IllegalStateException("la base es de una versión más nueva del Gateway (esquema "
                    + current + "; esta versión conoce hasta " + MIGRATIONS.length
                    + "): no se abre para no dañarla. Usar la versión correspondiente o su procedimiento de vuelta atrás.");
        }
        // upTo above the known count is clamped. A lower upTo leaves later migrations pending.
        int target = Math.min(upTo, MIGRATIONS.length);
        // Con migraciones pendientes y datos previos: copia (VACUUM INTO) antes de tocar nada.
        if (current > 0 && current < target) {
            // Example: file gw.db at version 3 gives gw.db.pre-v4-<epoch seconds>.bak. If that
            // exists, gw.db.pre-v4-<epoch>-2.bak, and so on.
            Path bak = uniqueSibling(file, ".pre-v" + (current + 1) + "-" + Instant.now().getEpochSecond());
            try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, bak.toAbsolutePath().toString());
                ps.execute();
            }
            lastBackup = bak;
        }
        // Each version gets its own transaction and its own schema_version row. If one fails, the
        // earlier ones stay committed, and the next open resumes from the last recorded version.
        for (int v = current + 1; v <= target; v++) {
            String sql;
            try (InputStream in = Db.class.getResourceAsStream("/db/" + MIGRATIONS[v - 1])) {
                if (in == null) {
                    throw new IOException("falta la migración " + MIGRATIONS[v - 1]);
                }
                sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final int ver = v;
            final String script = sql;
            // Las migraciones marcadas con FK_OFF_MARK se aplican con foreign_keys OFF.
            // El PRAGMA se cambia fuera de la transacción (dentro no tiene efecto) y,
            // antes de confirmar, se comprueba la integridad referencial completa.
            boolean fkOff = script.startsWith(FK_OFF_MARK);
            if (fkOff) pragma("PRAGMA foreign_keys=OFF");
            try {
            write(t -> {
                for (String stmt : splitSql(script)) {
                    t.exec(stmt);
                }
                if (fkOff) {
                    requireReferentialIntegrity(t, MIGRATIONS[ver - 1]);
                }
                t.update("INSERT INTO schema_version (version, applied_at) VALUES (?, ?)",
                        ver, Instant.now().toString());
                return null;
            });
            } finally {
                if (fkOff) pragma("PRAGMA foreign_keys=ON");
            }
        }
    }

    /** Marca de migración «foreign_keys off» (primera línea del .sql). */
    static final String FK_OFF_MARK = "-- @foreign-keys-off";

    /** Siguiente fichero libre {@code <file><tag>.bak} (no sobrescribe backups previos). */
    static Path uniqueSibling(Path file, String tag) {
        // Example: gw.db with tag ".pre-rollback-ux-100" gives gw.db.pre-rollback-ux-100.bak. If
        // that exists, gw.db.pre-rollback-ux-100-2.bak.
        Path p = file.resolveSibling(file.getFileName() + tag + ".bak");
        for (int i = 2; Files.exists(p); i++) {
            p = file.resolveSibling(file.getFileName() + tag + "-" + i + ".bak");
        }
        return p;
    }

    /** PRAGMA sobre la conexión (fuera de cualquier transacción abierta). */
    private void pragma(String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /** Lanza si hay violaciones de integridad referencial ({@code PRAGMA foreign_key_check}). */
    static void requireReferentialIntegrity(Tx t, String what) throws SQLException {
        // foreign_key_check returns one row per violating child row. An empty result means no
        // violations.
        List<Map<String, Object>> bad = t.query("PRAGMA foreign_key_check");
        if (!bad.isEmpty()) {
            throw new IllegalStateException(what + ": integridad referencial rota ("
                    + bad.size() + " fila(s), p. ej. " + bad.get(0) + "): no se aplica");
        }
    }

    /** Una operación contra la base. */
    public interface Work<T> {
        T run(Tx tx) throws SQLException;
    }

    /**
     * Resultado del consolidado {@link #migrateCheck}: estado del esquema, conteo de
     * filas por tabla (tras aplicar las migraciones), integridad y orfandad.
     */
    public record CheckResult(int fromVersion, int toVersion, Map<String, Long> rows,
                              String integrity, int fkProblems) {
    }

    /**
     * Consolidado: aplica todas las migraciones pendientes a una COPIA de
     * {@code file} (sin tocarlo) y devuelve el estado de la base resultante: conteo de
     * filas por tabla, {@code integrity_check} y {@code foreign_key_check}.
     */
    public static CheckResult migrateCheck(Path file) throws SQLException, IOException {
        Path tmp = Files.createTempFile("vectoris-gateway-check", ".db");
        // createTempFile only reserves a unique name. The file is removed so that VACUUM INTO can
        // create it.
        Files.delete(tmp); // VACUUM INTO exige que el destino NO exista
        try {
            int from;
            try (Connection src = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
                 Statement st = src.createStatement()) {
                st.execute("PRAGMA busy_timeout=5000");
                try (ResultSet rs = st.executeQuery(
                        "SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
                    from = rs.next() ? rs.getInt(1) : 0;
                }
                try (PreparedStatement ps = src.prepareStatement("VACUUM INTO ?")) {
                    ps.setString(1, tmp.toAbsolutePath().toString());
                    ps.execute();
                }
            }
            // Opening through Db migrates the copy, which may also create a .pre-v backup next to
            // it. A copy whose schema is newer than this Gateway throws here.
            try (Db db = new Db(tmp)) {
                return db.read(t -> {
                    java.util.Map<String, Long> rows = new java.util.TreeMap<>();
                    for (Map<String, Object> m : t.query("SELECT name FROM sqlite_master"
                            + " WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
                        rows.put((String) m.get("name"),
                                t.count("SELECT COUNT(*) FROM \"" + m.get("name") + "\""));
                    }
                    // integrity_check's first column of the first row is taken. It reads "ok" when
                    // no problems are found.
                    String integrity = String.valueOf(t.one("PRAGMA integrity_check")
                            .values().iterator().next());
                    return new CheckResult(from,
                            (int) t.count("SELECT MAX(version) FROM schema_version"),
                            rows, integrity, t.query("PRAGMA foreign_key_check").size());
                });
            } finally {
                // The copy is opened in WAL mode, so SQLite may leave -wal and -shm files beside
                // it.
                for (String suffix : new String[]{"", "-wal", "-shm"}) {
                    Files.deleteIfExists(Path.of(tmp + suffix));
                }
                // Removes the .pre-v backups that migrate made of the temporary copy, which start
                // with the temporary file's name.
                try (java.util.stream.Stream<Path> ls = Files.list(tmp.getParent())) {
                    for (Path bak : ls.filter(x -> x.getFileName().toString()
                            .startsWith(tmp.getFileName() + ".pre-v")).toList()) {
                        Files.deleteIfExists(bak);
                    }
                }
            }
        } finally {
            Files.deleteIfExists(tmp); // también si el consolidado falla: no dejar temporales
        }
    }

    /**
     * Resultado de {@link #rollbackC1}: copia previa y los datos de clientes eliminados.
     */
    public record RollbackResult(Path backup, int customers, int customerGrants,
                                 int customerLeases) {
    }

    /**
     * Vuelta atrás de C1: restaura el esquema 4 → 3.
     *
     * <p>Si hay datos de clientes (clientes, sus permisos y enlaces) la operación se
     * rechaza salvo con {@code dropCustomers}, que los elimina. Antes de modificar nada
     * se crea una copia previa. {@code access_grant} se reconstruye con la definición
     * de V2__g2.sql, conservando sólo los permisos que no son de clientes.
     *
     * @throws IllegalStateException si se rechaza la operación
     */
    public static RollbackResult rollbackC1(Path file, boolean dropCustomers, Instant now)
            throws SQLException, IOException {
        // Abre la base cruda (sin Db: no debe migrar nada).
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath())) {
            try (Statement st = c.createStatement()) {
                st.execute("PRAGMA busy_timeout=5000");
            }
            Tx t = new Tx(c);
            // COALESCE makes an empty schema_version read as version 0.
            long ver = t.count("SELECT COALESCE(MAX(version), 0) FROM schema_version");
            if (ver != 4) {
                throw new IllegalStateException("la base tiene esquema " + ver
                        + ": la vuelta atrás de C1 sólo se aplica al esquema 4");
            }
            // Un latido en el último minuto indica un Gateway en marcha.
            Map<String, Object> run = t.one("SELECT MAX(last_tick) AS t FROM gateway_run");
            // last_tick must be an ISO-8601 instant. Example: with now at 12:00:00, a tick at
            // 11:59:30 refuses the rollback and one at 11:58:59 allows it.
            if (run != null && run.get("t") != null
                    && Instant.parse((String) run.get("t")).isAfter(now.minusSeconds(60))) {
                throw new IllegalStateException("el Gateway parece estar en ejecución (último latido "
                        + run.get("t") + "): detenerlo antes de volver atrás");
            }
            int customers = (int) t.count("SELECT COUNT(*) FROM customer");
            int grants = (int) t.count("SELECT COUNT(*) FROM access_grant WHERE subject_kind = 'CUSTOMER'");
            int leases = (int) t.count("SELECT COUNT(*) FROM device_lease WHERE grant_id IN "
                    + "(SELECT id FROM access_grant WHERE subject_kind = 'CUSTOMER')");
            int links = (int) t.count("SELECT COUNT(*) FROM customer_pc")
                    + (int) t.count("SELECT COUNT(*) FROM customer_enroll_code");
            // Leases are only counted for customer grants, so they are covered by the grants
            // check. A refusal happens before the backup and changes nothing.
            if ((customers > 0 || grants > 0 || links > 0) && !dropCustomers) {
                throw new IllegalStateException("hay datos de clientes ("
                        + customers + " cliente(s), " + grants + " permiso(s), " + leases
                        + " lease(s)): la vuelta atrás los elimina; repetir con --drop-customers"
                        + " para confirmarlo. No se modificó nada.");
            }
            // Copia previa (VACUUM INTO).
            Path bak = uniqueSibling(file, ".pre-rollback-c1-" + now.getEpochSecond());
            try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, bak.toAbsolutePath().toString());
                ps.execute();
            }
            // Definiciones del esquema 3 (access_grant + sus índices), leídas de V2.
            String v2;
            try (InputStream in = Db.class.getResourceAsStream("/db/V2__g2.sql")) {
                v2 = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> grantDdl = new ArrayList<>();
            for (String stmt : splitSql(v2)) {
                // (?s) lets ".*" cross newlines, so index statements written over several lines
                // still match.
                if (stmt.startsWith("CREATE TABLE access_grant (")
                        || stmt.matches("(?s)CREATE (UNIQUE )?INDEX \\w+ ON access_grant .*")) {
                    grantDdl.add(stmt);
                }
            }
            // Exactly four statements are expected: the CREATE TABLE and three indexes. get(0) is
            // used as the table definition, so in V2 the table must come before its indexes.
            if (grantDdl.size() != 4) {
                throw new IllegalStateException("definición de access_grant de V2 no encontrada ("
                        + grantDdl.size() + ")");
            }
            try (Statement st = c.createStatement()) {
                // SQLite ignores a foreign_keys change inside an open transaction, so it is
                // switched off here, before BEGIN IMMEDIATE. With it on, dropping access_grant
                // would act on the child rows that still reference it.
                st.execute("PRAGMA foreign_keys=OFF"); // la reconstrucción de access_grant
            }
            try {
                // BEGIN IMMEDIATE takes the write lock up front. busy_timeout makes it wait up to
                // 5 s for another writer.
                t.exec("BEGIN IMMEDIATE");
                try {
                    // Leases y alcances de los permisos de clientes.
                    t.update("DELETE FROM device_lease WHERE grant_id IN "
                            + "(SELECT id FROM access_grant WHERE subject_kind = 'CUSTOMER')");
                    t.update("DELETE FROM grant_pc_scope WHERE grant_id IN "
                            + "(SELECT id FROM access_grant WHERE subject_kind = 'CUSTOMER')");
                    // Reconstruye access_grant con el esquema de V2 y sin los permisos de
                    // clientes; el RENAME re-apunta las FKs de las tablas hijas.
                    t.exec(grantDdl.get(0).replaceFirst("CREATE TABLE access_grant \\(",
                            "CREATE TABLE access_grant_g3 ("));
                    t.exec("INSERT INTO access_grant_g3 (id, code, subject_kind, user_id,"
                            + " agent_id, target_kind, device_id, type_id, reservation, keep_connected,"
                            + " priority, valid_from, valid_to, status, notes, created_at,"
                            + " created_by, updated_at, updated_by)"
                            + " SELECT id, code, subject_kind, user_id, agent_id, target_kind,"
                            + " device_id, type_id, reservation, keep_connected, priority, valid_from,"
                            + " valid_to, status, notes, created_at, created_by, updated_at, updated_by"
                            + " FROM access_grant WHERE subject_kind <> 'CUSTOMER'");
                    t.exec("DROP TABLE access_grant");
                    // Only after the old table is dropped can the copy take the name access_grant.
                    // The indexes below name access_grant, so they must run after this rename.
                    t.exec("ALTER TABLE access_grant_g3 RENAME TO access_grant");
                    for (String idx : grantDdl.subList(1, grantDdl.size())) {
                        t.exec(idx); // índices del esquema 3
                    }
                    // Tablas que creó C1.
                    t.exec("DROP TABLE customer_enroll_code");
                    t.exec("DROP TABLE customer_pc");
                    t.exec("DROP TABLE customer");
                    t.update("DELETE FROM schema_version WHERE version = 4");
                    t.update("INSERT INTO audit_event (ts, actor_kind, actor, action, object,"
                            + " result, detail) VALUES (?, 'SYSTEM', 'gateway', 'DB_ROLLBACK_C1',"
                            + " 'schema', 'OK', ?)",
                            now.toString(), "esquema 4 → 3 · eliminados " + customers
                            + " cliente(s), " + grants + " permiso(s) de clientes, " + leases
                            + " lease(s) de esos permisos · copia previa " + bak.getFileName());
                    // Runs inside the transaction, so a violation throws into the catch below and
                    // everything is rolled back, including the DROPs.
                    requireReferentialIntegrity(t, "vuelta atrás de C1");
                    t.exec("COMMIT");
                } catch (RuntimeException | SQLException e) {
                    // The original exception is rethrown after ROLLBACK.
                    t.exec("ROLLBACK");
                    throw e;
                }
            } finally {
                // Restored whether the rollback committed or failed.
                try (Statement st = c.createStatement()) {
                    st.execute("PRAGMA foreign_keys=ON");
                }
            }
            // The counts are those read before deletion.
            return new RollbackResult(bak, customers, grants, leases);
        }
    }

    /**
     * Resultado de {@link #rollbackUx}: copia previa y catálogo de dongles eliminado.
     */
    public record RollbackUxResult(Path backup, int catalogRows) {
    }

    /**
     * Vuelta atrás de UX: restaura el esquema 5 → 4.
     *
     * <p>Elimina el catálogo de dongles, con copia previa y sin exigir confirmación.
     */
    public static RollbackUxResult rollbackUx(Path file, Instant now) throws SQLException, IOException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath())) {
            try (Statement st = c.createStatement()) {
                st.execute("PRAGMA busy_timeout=5000");
                st.execute("PRAGMA foreign_keys=ON");
            }
            Tx t = new Tx(c);
            long ver = t.count("SELECT COALESCE(MAX(version), 0) FROM schema_version");
            if (ver != 5) {
                throw new IllegalStateException("la base tiene esquema " + ver
                        + ": la vuelta atrás de UX sólo se aplica al esquema 5");
            }
            Map<String, Object> run = t.one("SELECT MAX(last_tick) AS t FROM gateway_run");
            if (run != null && run.get("t") != null
                    && Instant.parse((String) run.get("t")).isAfter(now.minusSeconds(60))) {
                throw new IllegalStateException("el Gateway parece estar en ejecución (último latido "
                        + run.get("t") + "): detenerlo antes de volver atrás");
            }
            int rows = (int) t.count("SELECT COUNT(*) FROM dongle_catalog");
            Path bak = uniqueSibling(file, ".pre-rollback-ux-" + now.getEpochSecond());
            try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, bak.toAbsolutePath().toString());
                ps.execute();
            }
            // foreign_keys stays ON here, as set above. The check below still runs before COMMIT.
            t.exec("BEGIN IMMEDIATE");
            try {
                t.exec("DROP TABLE dongle_catalog");
                t.update("DELETE FROM schema_version WHERE version = 5");
                t.update("INSERT INTO audit_event (ts, actor_kind, actor, action, object,"
                        + " result, detail) VALUES (?, 'SYSTEM', 'gateway', 'DB_ROLLBACK_UX',"
                        + " 'schema', 'OK', ?)",
                        now.toString(), "esquema 5 → 4 · catálogo de dongles eliminado ("
                        + rows + " fila(s)) · copia previa " + bak.getFileName());
                requireReferentialIntegrity(t, "vuelta atrás de UX");
                t.exec("COMMIT");
            } catch (RuntimeException | SQLException e) {
                t.exec("ROLLBACK");
                throw e;
            }
            return new RollbackUxResult(bak, rows);
        }
    }

    /**
     * Resultado de {@link #rollbackG5}: copia previa y filas de prioridad de direcciones eliminadas.
     */
    public record RollbackG5Result(Path backup, int policyRows) {
    }

    /**
     * Vuelta atrás de G5: restaura el esquema 6 → 5.
     *
     * <p>Elimina {@code server_client_policy} (prioridad de direcciones), con copia
     * previa; las direcciones para clientes se conservan.
     */
    public static RollbackG5Result rollbackG5(Path file, Instant now)
            throws SQLException, IOException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath())) {
            try (Statement st = c.createStatement()) {
                st.execute("PRAGMA busy_timeout=5000");
                st.execute("PRAGMA foreign_keys=ON");
            }
            Tx t = new Tx(c);
            long ver = t.count("SELECT COALESCE(MAX(version), 0) FROM schema_version");
            if (ver != 6) {
                throw new IllegalStateException("la base tiene esquema " + ver
                        + ": la vuelta atrás de G5 sólo se aplica al esquema 6");
            }
            Map<String, Object> run = t.one("SELECT MAX(last_tick) AS t FROM gateway_run");
            if (run != null && run.get("t") != null
                    && Instant.parse((String) run.get("t")).isAfter(now.minusSeconds(60))) {
                throw new IllegalStateException("el Gateway parece estar en ejecución (último latido "
                        + run.get("t") + "): detenerlo antes de volver atrás");
            }
            int rows = (int) t.count("SELECT COUNT(*) FROM server_client_policy");
            Path bak = uniqueSibling(file, ".pre-rollback-g5-" + now.getEpochSecond());
            try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, bak.toAbsolutePath().toString());
                ps.execute();
            }
            // Same sequence as the UX rollback: drop, remove the version row, audit, check,
            // commit.
            t.exec("BEGIN IMMEDIATE");
            try {
                t.exec("DROP TABLE server_client_policy");
                t.update("DELETE FROM schema_version WHERE version = 6");
                t.update("INSERT INTO audit_event (ts, actor_kind, actor, action, object,"
                        + " result, detail) VALUES (?, 'SYSTEM', 'gateway', 'DB_ROLLBACK_G5',"
                        + " 'schema', 'OK', ?)",
                        now.toString(), "esquema 6 → 5 · prioridad de direcciones eliminada ("
                        + rows + " fila(s)); direcciones para clientes conservadas · copia previa "
                        + bak.getFileName());
                requireReferentialIntegrity(t, "vuelta atrás de G5");
                t.exec("COMMIT");
            } catch (RuntimeException | SQLException e) {
                t.exec("ROLLBACK");
                throw e;
            }
            return new RollbackG5Result(bak, rows);
        }
    }

    /**
     * Parte un script SQL en sentencias por las líneas acabadas en ';', descartando las
     * líneas vacías y de comentario. No entiende triggers ni literales con ';'.
     */
    static List<String> splitSql(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Splitting on "\n" also handles CRLF input, because strip() drops the '\r' before the ';'
        // test. A line like "SELECT 1; -- x" does not end a statement.
        for (String line : script.split("\n")) {
            String t = line.strip();
            if (t.startsWith("--") || t.isEmpty()) {
                continue;
            }
            // The original line is kept, not the stripped one, so indentation inside a statement
            // is preserved.
            cur.append(line).append('\n');
            if (t.endsWith(";")) {
                // Only one trailing ';' is removed. Example: "CREATE TABLE a (x);\n\nINSERT INTO a
                // VALUES (1);" gives ["CREATE TABLE a (x)", "INSERT INTO a VALUES (1)"].
                out.add(cur.toString().strip().replaceAll(";$", ""));
                cur.setLength(0);
            }
        }
        // A final statement without ';' is still returned.
        if (!cur.toString().isBlank()) {
            out.add(cur.toString().strip());
        }
        return out;
    }

    /** Ejecuta {@code w} dentro de una transacción. Serializa con una sola conexión. */
    public <T> T write(Work<T> w) {
        // The lock keeps the single connection from being used by two threads at once. It is held
        // from BEGIN until COMMIT or ROLLBACK.
        lock.lock();
        try {
            try (Statement st = c.createStatement()) {
                st.execute("BEGIN IMMEDIATE");
            }
            try {
                T r = w.run(new Tx(c));
                try (Statement st = c.createStatement()) {
                    st.execute("COMMIT");
                }
                return r;
            } catch (RuntimeException | SQLException e) {
                try (Statement st = c.createStatement()) {
                    st.execute("ROLLBACK");
                }
                // RuntimeExceptions pass through unchanged, and SQLExceptions are wrapped. If
                // ROLLBACK itself throws, the outer catch wraps that exception instead.
                throw e instanceof RuntimeException re ? re : new DbException((SQLException) e);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            lock.unlock();
        }
    }

    /** Ejecuta {@code w} sin transacción (sólo lecturas). */
    public <T> T read(Work<T> w) {
        lock.lock();
        try {
            // No BEGIN is issued, so each statement runs on its own. The lock still keeps it from
            // interleaving with a write().
            return w.run(new Tx(c));
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws SQLException {
        c.close();
    }

    /** {@link SQLException} como excepción no comprobada; detecta violaciones de unicidad. */
    public static final class DbException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        DbException(SQLException e) {
            super(e.getMessage(), e);
        }

        public boolean isUniqueViolation() {
            // Detection relies on the SQLite error text. A message without that phrase reads as
            // false.
            return getMessage() != null && getMessage().contains("UNIQUE constraint failed");
        }
    }

    /** Acceso a datos sobre la conexión; las filas se devuelven como Map. */
    public static final class Tx {
        private final Connection c;

        Tx(Connection c) {
            this.c = c;
        }

        /**
         * No parameters. Used for DDL and transaction control.
         */
        void exec(String sql) throws SQLException {
            try (Statement st = c.createStatement()) {
                st.execute(sql);
            }
        }

        public int update(String sql, Object... args) throws SQLException {
            try (PreparedStatement ps = prepare(sql, args)) {
                return ps.executeUpdate();
            }
        }

        public List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
            try (PreparedStatement ps = prepare(sql, args);
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Labels honour aliases, so "MAX(last_tick) AS t" is read as key "t".
                        // LinkedHashMap keeps column order, which count() and integrity_check rely
                        // on by taking the first value.
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    out.add(row);
                }
                return out;
            }
        }

        public Map<String, Object> one(String sql, Object... args) throws SQLException {
            List<Map<String, Object>> l = query(sql, args);
            // null when there are no rows. Callers check for this.
            return l.isEmpty() ? null : l.get(0);
        }

        /** COUNT(*) u otro escalar numérico. */
        public long count(String sql, Object... args) throws SQLException {
            Map<String, Object> r = one(sql, args);
            if (r == null) {
                return 0;
            }
            Object v = r.values().iterator().next();
            // A NULL scalar or no row yields 0. A non-numeric first column throws
            // ClassCastException.
            return v == null ? 0 : ((Number) v).longValue();
        }

        private PreparedStatement prepare(String sql, Object... args) throws SQLException {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                // Booleans are bound as 1 or 0. Other values go to setObject as they are,
                // including null.
                if (a instanceof Boolean b) {
                    ps.setInt(i + 1, b ? 1 : 0);
                } else {
                    ps.setObject(i + 1, a);
                }
            }
            return ps;
        }
    }
}
