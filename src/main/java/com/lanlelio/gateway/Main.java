/*
 * Parses the command line, picks the data directory and runs one subcommand, returning an exit
 * status that main passes to System.exit: 0 on success, 1 when a check fails or an operation is
 * refused, and 2 for a missing --out or an unknown command. Most commands first confirm that the
 * directory is initialized, which means gateway.db exists, and then hand the work to Db, Ops,
 * Crypto or Demo and print what comes back. init creates the directory, the administrator, the key
 * and a default gateway.conf. serve checks the key against any expected fingerprint and opens the
 * database. It then recovers leases, schedules a periodic tick and starts the API and console
 * listeners, and blocks until a shutdown hook closes them.
 */
package com.lanlelio.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Entrada de línea de órdenes del Gateway.
 *
 * <p>Comandos: {@code init} prepara el directorio de datos (base, clave y primer administrador);
 * {@code serve} arranca el plano de control; {@code demo} monta una base de demostración;
 * {@code server-address} cambia la dirección para clientes de un servidor sin reinstalar nada;
 * {@code fingerprint} muestra la huella de la clave;
 * {@code check} verifica la configuración SIN modificarla;
 * {@code backup} hace una copia consistente de la clave, la base y la configuración;
 * {@code db-migrate-check} prueba la migración de una copia de la base;
 * {@code db-rollback-g5}, {@code db-rollback-ux} y {@code db-rollback-c1} devuelven la base a un esquema anterior.
 */
public final class Main {

    /**
     * Only static members are used, so no instances are created.
     */
    private Main() {}

    /**
     * Prefix for serve's log lines, formatted in the host's default time zone so timestamps match
     * the local clock.
     */
    static final DateTimeFormatter LOGTS =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Exceptions thrown by run are not turned into an exit code here; they propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        System.exit(run(List.of(args)));
    }

    static int run(List<String> args) throws Exception {
        // The help flags are looked for anywhere in the list, so "serve --help" also prints the
        // help and returns 0 without running serve.
        if (args.isEmpty() || args.contains("-h") || args.contains("--help")) {
            System.out.println("""
                Vectoris Gateway %s — plano de control (NO transporta USB). Sin TLS propio: HTTPS por el proxy de G6 (deploy/).
                  init  --data DIR [--admin LOGIN]   crea la base, la clave del Gateway y el primer administrador
                                                    (contraseña por la terminal o VECTORIS_ADMIN_PASSWORD_FILE)
                  serve --data DIR                   API de agentes y servidores + consola local
                  fingerprint --data DIR [--expect HUELLA]
                                                    huella de la clave del Gateway (nunca crea una; con --expect,
                                                    sale con error si no coincide)
                  check --data DIR [--expect HUELLA] verifica configuración, clave, huella y base SIN modificarlas
                  backup --data DIR --out DIR2       respaldo consistente con el Gateway en marcha (VACUUM INTO),
                                                    con gateway.key, gateway.conf y MANIFEST (SHA-256)
                  server-address --data DIR [SERVIDOR [HOST:PUERTO | --clear] [--priority AUTO|REMOTE_FIRST]]
                                                    dirección para clientes de cada USB Server (p. ej. SRV-01
                                                    usb.gateway-host.example:3241); sin SERVIDOR, la lista. Igual que la
                                                    consola (Avanzado › Servidores), auditado; las PCs la reciben al
                                                    renovar su lease, sin reinstalar ni reconfigurar nada
                  demo  --data DIR [--admin LOGIN]   crea una base de DEMOSTRACIÓN (G2) en un directorio NUEVO
                  db-migrate-check --data DIR        migra una COPIA de la base y la verifica (la base no se toca)
                  db-rollback-g5 --data DIR          vuelve la base al esquema de 0.6.0-g5 / 0.5.0-ux (Gateway DETENIDO;
                                                    copia previa). Sólo borra la prioridad de direcciones por servidor
                  db-rollback-ux --data DIR          vuelve la base al esquema de 0.4.0-c3 (Gateway DETENIDO; copia
                                                    previa). Sólo borra el catálogo de dongles
                  db-rollback-c1 --data DIR [--drop-customers]
                                                    vuelve la base al esquema de 0.3.x (Gateway DETENIDO; copia previa).
                                                    Si hay clientes, sólo con --drop-customers (los elimina)
                  --version
                """.formatted(Service.VERSION));
            return 0;
        }
        if (args.contains("--version")) {
            System.out.println("vectoris-gateway " + Service.VERSION);
            return 0;
        }
        // The command is always the first argument, so an option placed first, such as "--data",
        // falls through to the unknown-command branch.
        String cmd = args.get(0);
        // Precedence: the --data value, then the VECTORIS_GATEWAY_DATA environment variable, then
        // the fixed default path.
        Path data = Path.of(opt(args, "--data",
            System.getenv().getOrDefault("VECTORIS_GATEWAY_DATA", "/var/lib/vectoris-gateway")));
        return switch (cmd) {
            case "init" -> init(data, opt(args, "--admin", "admin"));
            case "serve" -> serve(data);
            case "demo" -> Demo.create(data, opt(args, "--admin", "admin"));
            // This branch catches the "not initialized" IllegalStateException from requireInit and
            // reports it as a refused migration with exit 1; the other commands let that exception
            // propagate.
            case "db-migrate-check" -> {
                Db.CheckResult r;
                try {
                    r = Db.migrateCheck(requireInit(data).resolve("gateway.db"));
                } catch (IllegalStateException | Db.DbException ex) {
                    System.out.println("RESULTADO: NO migrar: la migración de la copia falló: "
                        + ex.getMessage() + " (la base no se modificó)");
                    yield 1;
                }
                System.out.println("Copia migrada del esquema " + r.fromVersion()
                    + " al " + r.toVersion() + " · integridad: " + r.integrity()
                    + " · referencias rotas: " + r.fkProblems());
                r.rows().forEach((t, n) -> System.out.println("  " + t + ": " + n));
                // Passes only if the integrity result is exactly "ok" and there are no broken
                // references; for example, integrity "ok" with 2 broken references gives exit 1.
                boolean ok = "ok".equals(r.integrity()) && r.fkProblems() == 0;
                System.out.println(ok ? "RESULTADO: la base se puede migrar (no se modificó)"
                    : "RESULTADO: NO migrar: corregir lo anterior");
                yield ok ? 0 : 1;
            }
            // The current time is passed to Db rather than read inside it.
            case "db-rollback-g5" -> {
                // Vuelta al esquema 5 (0.6.0-g5 / 0.5.0-ux): sólo borra la prioridad de direcciones
                // por servidor; las direcciones para clientes se conservan. Con el Gateway DETENIDO
                // y copia previa.
                Db.RollbackG5Result r = Db.rollbackG5(
                    requireInit(data).resolve("gateway.db"), Instant.now());
                System.out.println("Base devuelta al esquema 5 (Gateway 0.6.0-g5 / 0.5.0-ux). Copia previa: "
                    + r.backup());
                System.out.println("Prioridad de direcciones eliminada (" + r.policyRows()
                    + " fila(s)). Direcciones para clientes, dispositivos, permisos y auditoría sin cambios.");
                yield 0;
            }
            case "db-rollback-ux" -> {
                // Vuelta al esquema 4 (0.4.0-c3): sólo borra el catálogo de dongles (ni
                // dispositivos, ni permisos, ni auditoría). Con el Gateway DETENIDO y copia previa.
                Db.RollbackUxResult r = Db.rollbackUx(
                    requireInit(data).resolve("gateway.db"), Instant.now());
                System.out.println("Base devuelta al esquema 4 (Gateway 0.4.0-c3). Copia previa: "
                    + r.backup());
                System.out.println("Catálogo de dongles eliminado (" + r.catalogRows()
                    + " fila(s)). Dispositivos, clientes, permisos y auditoría sin cambios.");
                yield 0;
            }
            case "db-rollback-c1" -> {
                // Vuelta al esquema de 0.3.x. Clientes/permisos se ELIMINAN y eso borra sus
                // leases: si hay clientes, exige --drop-customers (y siempre deja copia previa).
                // Debe correrse con el Gateway DETENIDO.
                Db.RollbackResult r = Db.rollbackC1(
                    requireInit(data).resolve("gateway.db"),
                    args.contains("--drop-customers"), Instant.now());
                System.out.println("Base devuelta al esquema 3 (Gateway 0.3.x). Copia previa: "
                    + r.backup());
                System.out.println("Eliminados: " + r.customers() + " cliente(s), "
                    + r.customerGrants() + " permiso(s) de clientes, " + r.customerLeases()
                    + " lease(s) de esos permisos (registrados en la auditoría).");
                yield 0;
            }
            case "fingerprint" -> {
                // Nunca crea claves: sólo carga la existente.
                KeyPair k = Crypto.loadKey(requireInit(data).resolve("gateway.key"));
                String fp = Crypto.fingerprint(k.getPublic());
                System.out.println(fp);
                // The --expect value is normalized before the exact string comparison; when the
                // normalized value is null, no comparison is made and the command returns 0.
                String expect = Ops.normalizeFp(opt(args, "--expect", null));
                if (expect != null && !expect.equals(fp)) {
                    System.err.println("la huella NO es la esperada " + expect);
                    yield 1;
                }
                yield 0;
            }
            case "check" -> {
                // Verificación en sólo lectura: no modifica nada.
                System.out.println("Verificación de " + data + " (Gateway " + Service.VERSION
                    + ", sin modificar nada):");
                // The whole environment is passed so Ops can look up settings such as an expected
                // fingerprint; the exit code comes only from the report's passed flag.
                Ops.Report r = Ops.check(data, opt(args, "--expect", null), System.getenv());
                Ops.print(r);
                yield r.passed() ? 0 : 1;
            }
            case "backup" -> {
                String out = opt(args, "--out", null);
                // A missing --out is treated as a usage error (exit 2) before anything in the data
                // directory is read.
                if (out == null) {
                    System.err.println("falta --out DIR (directorio nuevo)");
                    yield 2;
                }
                Ops.BackupResult b = Ops.backup(data, Path.of(out));
                System.out.println("Respaldo en " + b.dir() + " · huella " + b.fingerprint()
                    + " · esquema " + b.schema() + " · integridad: ok");
                b.sha256().forEach((f, h) -> System.out.println("  " + h + "  " + f));
                System.out.println("Contiene la CLAVE PRIVADA del Gateway: guardar con permisos 600/700.");
                yield 0;
            }
            // Everything after the command is handed to Ops, including --data and its value, so
            // Ops parses its own positional arguments and options; its return value becomes the
            // exit code.
            case "server-address" -> Ops.serverAddress(requireInit(data),
                args.subList(1, args.size()), System.out);
            default -> {
                System.err.println("comando desconocido: " + cmd + " (ver --help)");
                yield 2;
            }
        };
    }

    /**
     * Returns the element after the first occurrence of name, or def when name is absent or is the
     * last element. For example, ["serve","--data"] yields def. The value is not checked, so
     * "--data --admin" yields "--admin".
     */
    static String opt(List<String> a, String name, String def) {
        int i = a.indexOf(name);
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : def;
    }

    /**
     * Only gateway.db is checked; the key and configuration are not. Returning data lets callers
     * chain resolve() on it.
     */
    static Path requireInit(Path data) {
        if (!Files.exists(data.resolve("gateway.db")))
            throw new IllegalStateException("no inicializado: ejecutar 'init --data " + data + "'");
        return data;
    }

    /**
     * Refuses with exit 1 when gateway.db already exists, so an existing administrator and audit
     * trail are left alone. The password is read and passed to the policy check before any key or
     * database file is written.
     */
    static int init(Path data, String login) throws Exception {
        if (Files.exists(data.resolve("gateway.db"))) {
            System.err.println("ya existe " + data.resolve("gateway.db") + ": no se modifica");
            return 1;
        }
        Files.createDirectories(data);
        // Restricts the directory to its owner. On file systems without POSIX attributes the
        // exception is ignored and the directory keeps its default permissions.
        try { Files.setPosixFilePermissions(data,
            PosixFilePermissions.fromString("rwx------")); } catch (UnsupportedOperationException ignored) {}
        char[] pass = readPassword();
        Service.checkPasswordPolicy(pass);
        KeyPair key = Crypto.loadOrCreateKey(data.resolve("gateway.key"));
        // Try-with-resources closes the database before the summary is printed, even if creating
        // the admin throws.
        try (Db db = new Db(data.resolve("gateway.db"))) {
            Service svc = new Service(db, key, Instant::now);
            svc.createAdmin(login, pass, "init");
            svc.audit("SYSTEM", "init", "INIT", "gateway", "OK", "huella " + svc.fingerprint);
        }
        // Overwrites the password characters once the admin and audit entry are written, so the
        // plaintext does not stay in the array.
        java.util.Arrays.fill(pass, '\0');
        Path conf = data.resolve("gateway.conf");
        // An existing gateway.conf is kept as is, so running init again after removing only the
        // database does not overwrite custom settings.
        if (!Files.exists(conf)) {
            Files.writeString(conf, "# Vectoris Gateway — configuración (CLAVE=VALOR)\n"
                + "# API para agentes y servidores. Sin TLS: si se publica en Internet (G5), restringir el origen en el router.\n"
                + "API_LISTEN=0.0.0.0:3250\n"
                + "# Consola: SÓLO loopback (acceso local o túnel SSH: ssh -L 3251:127.0.0.1:3251 equipo).\n"
                + "CONSOLE_LISTEN=127.0.0.1:3251\n"
                + "# yes = dentro de un contenedor, escuchar en su interfaz (publicarla SÓLO en 127.0.0.1 del equipo).\n"
                + "CONSOLE_CONTAINER=no\n");
        }
        System.out.println("Gateway inicializado en " + data
            + "\nHuella del Gateway: " + Crypto.fingerprint(key.getPublic())
            + "\nAdministrador: " + login
            + "\nIniciar: vectoris-gateway serve --data " + data);
        return 0;
    }

    static char[] readPassword() throws IOException {
        // Sources in order: the file named by VECTORIS_ADMIN_PASSWORD_FILE (with surrounding
        // whitespace and a trailing newline stripped), the interactive console with confirmation,
        // and otherwise the first line of standard input with no confirmation.
        String f = System.getenv("VECTORIS_ADMIN_PASSWORD_FILE");
        if (f != null) return Files.readString(Path.of(f)).strip().toCharArray();
        // System.console() returns null when there is no terminal, for example when input is
        // piped, which moves on to the stdin branch.
        java.io.Console c = System.console();
        if (c != null) {
            char[] a = c.readPassword("Contraseña del administrador (12+ caracteres): ");
            char[] b = c.readPassword("Repetir: ");
            // readPassword returns null at end of input, so both entries must be non-null and
            // identical; anything else throws.
            if (a != null && b != null && java.util.Arrays.equals(a, b)) return a;
            throw new IllegalArgumentException("las contraseñas no coinciden");
        }
        // Closing this reader also closes System.in; only one line is ever read.
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String l = r.readLine();
            if (l == null) throw new IllegalArgumentException("falta la contraseña");
            return l.toCharArray();
        }
    }

    static Map<String, String> readConf(Path file) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (!Files.exists(file)) return m;
        for (String line : Files.readAllLines(file)) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#") || !t.contains("=")) continue;
            m.put(t.substring(0, t.indexOf('=')).strip(), t.substring(t.indexOf('=') + 1).strip());
        }
        return m;
    }

    static java.net.InetSocketAddress endpoint(String s) {
        int i = s.lastIndexOf(':');
        if (i < 0) throw new IllegalArgumentException("se esperaba IP:PUERTO: " + s);
        String host = s.substring(0, i).replace("[", "").replace("]", "");
        int port = Integer.parseInt(s.substring(i + 1));
        try {
            // getByName también resuelve nombres: sólo se aceptan IP literales
            if (!host.matches("[0-9.]+|[0-9a-fA-F:]+"))
                throw new IllegalArgumentException("se esperaba una IP literal: " + host);
            return new java.net.InetSocketAddress(java.net.InetAddress.getByName(host), port);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("IP inválida: " + host);
        }
    }

    static int serve(Path data) throws Exception {
        requireInit(data);
        Map<String, String> conf = readConf(data.resolve("gateway.conf"));
        Consumer<String> log = m -> System.out.println(LOGTS.format(Instant.now()) + " " + m);
        // Una clave ilegible NO se trata como una identidad: no arrancar.
        KeyPair key;
        try {
            key = Crypto.loadKey(data.resolve("gateway.key"));
        } catch (IOException e) {
            System.err.println("NO se arranca: " + e.getMessage());
            return 1;
        }
        // Con una huella esperada (entorno o gateway.conf), sólo se arranca si la clave
        // es LA esperada.
        String fp = Crypto.fingerprint(key.getPublic());
        // The null first argument means serve takes no command-line override; only the environment
        // and gateway.conf can supply the expected fingerprint.
        String expected = Ops.expectedFingerprint(null, System.getenv(), conf);
        if (expected != null && !expected.equals(fp)) {
            System.err.println("NO se arranca: la clave del Gateway tiene la huella " + fp
                + " y la esperada es " + expected + " (otra identidad: las PCs y servidores"
                + " enrolados no confiarían en ella). Restaurar la clave correcta o corregir"
                + " la huella esperada.");
            return 1;
        }
        Proxies proxies = Proxies.parse(conf.get("TRUSTED_PROXIES"));
        Db db = new Db(data.resolve("gateway.db"));
        // lastBackup is non-null only when opening the database migrated it and kept a copy, so
        // the message appears only on startups that migrated.
        if (db.lastBackup != null) log.accept("Base migrada al esquema " + db.schemaVersion()
            + "; copia previa: " + db.lastBackup.getFileName());
        Service svc = new Service(db, key, Instant::now);
        boolean demo = "yes".equals(conf.get("DEMO"));
        Engine engine = new Engine(svc, false);
        // Lease recovery runs before the tick is scheduled and before the listeners start, so
        // agents only reach already-reconciled lease state.
        Engine.Recovery rec = engine.recover(Service.VERSION);
        // Resumen de los leases recuperados tras un reinicio.
        if (rec.previousLastTick() != null) log.accept("Leases tras el reinicio: " + rec.kept()
            + " vigentes, " + rec.extended() + " con ventana de renovación de "
            + Engine.RECOVERY.toMinutes() + " min, " + rec.expired()
            + " vencidos (gracia " + Engine.GRACE.toHours() + " h)");

        // The defaults match the values init writes: the API on every interface and the console
        // only on loopback.
        Api api = new Api(svc, engine, endpoint(conf.getOrDefault("API_LISTEN", "0.0.0.0:3250")), log);
        api.proxies = proxies;
        Console console = new Console(svc, engine,
            endpoint(conf.getOrDefault("CONSOLE_LISTEN", "127.0.0.1:3251")),
            "yes".equals(conf.get("CONSOLE_CONTAINER")), demo, log);
        console.agentGatewayUrl(conf.get("AGENT_GATEWAY_URL"));
        // Migración de dirección solicitada por el administrador (se valida al arrancar).
        String migrate = conf.get("GATEWAY_MIGRATE_URL");
        // A blank value means no migration. An invalid one stops startup: the listeners were
        // constructed but not started yet and the ticker does not exist yet, so closing api,
        // console and db is enough.
        if (migrate != null && !migrate.isBlank()) {
            try {
                svc.migrateUrl = GatewayUrl.normalize(migrate);
            } catch (IllegalArgumentException e) {
                System.err.println("NO se arranca: GATEWAY_MIGRATE_URL inválida ("
                    + e.getMessage() + ")");
                api.close();
                console.close();
                db.close();
                return 1;
            }
        }
        // A daemon thread does not keep the JVM alive on its own, and a single thread means ticks
        // never overlap.
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gateway-tick");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, each tick starts TICK after the previous one finishes, and the first
        // comes TICK after scheduling.
        ticker.scheduleWithFixedDelay(() -> {
            try {
                int expired = engine.tick();
                if (expired > 0) log.accept(expired + " lease(s) vencido(s) por falta de renovación");
                if (demo) Demo.keepServersOnline(svc);
            } catch (RuntimeException e) {
                log.accept("tick: " + e);
            }
        }, Engine.TICK.toSeconds(), Engine.TICK.toSeconds(), TimeUnit.SECONDS);

        api.start();
        console.start();
        log.accept("Vectoris Gateway " + Service.VERSION + " · huella " + svc.fingerprint
            + (expected != null ? " (la esperada)" : "") + (demo ? " · DATOS DE DEMOSTRACIÓN" : ""));
        if (!proxies.isEmpty()) log.accept("Proxies de confianza (X-Forwarded-For): "
            + conf.get("TRUSTED_PROXIES"));
        if (svc.migrateUrl != null) log.accept("Migración de dirección anunciada a PCs y servidores"
            + " (GATEWAY_MIGRATE_URL): " + svc.migrateUrl + " — la adoptan sólo si allí responde"
            + " este mismo Gateway (huella " + svc.fingerprint + ")");
        log.accept("API: " + HttpLimits.describe());
        log.accept("API (agentes y servidores): " + api.address()
            + " — HTTP sin TLS (firmado); HTTPS por el proxy de G6 (docs/g6-gateway-docker.md)");
        log.accept("Consola: http://" + console.address().getHostString() + ":"
            + console.address().getPort() + "/ (sólo local o túnel SSH)");
        // The START audit entry is written only after both listeners have started.
        svc.audit("SYSTEM", "gateway", "START", "gateway", "OK", Service.VERSION);

        // The main thread waits on this latch; the shutdown hook releases it after stopping the
        // ticker first, so no tick runs against a closed database, then the listeners, and the
        // database last.
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.accept("Deteniendo el Gateway");
            ticker.shutdownNow();
            api.close();
            console.close();
            try { db.close(); } catch (Exception ignored) {}
            stop.countDown();
        }));
        stop.await();
        return 0;
    }
}
