/*
 * Builds a throwaway gateway data directory filled with sample data, and keeps that data looking
 * alive afterwards. create refuses to reuse a directory that already holds gateway.db. It then
 * reads and checks an admin password, opens the database and creates the admin, and calls seed.
 * seed must run its steps in order: machine rows first, then inventories, then classification by
 * serial or path. Only after that can grants look up devices by their new codes and take leases.
 * keepServersOnline finds the sample rows only through key_storage 'DEMO', which machine writes
 * into every equipment row.
 */
package com.lanlelio.gateway;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Modo demostración (G2): crea en un directorio nuevo una base de juguete con dos servidores, tres
 * PC, dongles clasificados, usuarios simulados, asignaciones y cesiones ya tomadas, usando las
 * piezas reales (service/engine/inventory).
 *
 * Todo queda marcado como {@code DEMO}: key_storage DEMO y hostnames con el prefijo {@code demo-}.
 */
final class Demo {
    private Demo() {}

    static int create(Path data, String login) throws Exception {
        // An existing database means exit code 1 with nothing created, so a real installation is
        // never overwritten.
        if (Files.exists(data.resolve("gateway.db"))) {
            System.err.println("ya existe " + data.resolve("gateway.db")
                    + ": la demostración sólo se crea en un directorio nuevo");
            return 1;
        }
        Files.createDirectories(data);
        try {
            // Owner-only access to the directory that will hold the key and the database;
            // filesystems without POSIX attributes keep their default permissions.
            Files.setPosixFilePermissions(data, PosixFilePermissions.fromString("rwx------"));
        } catch (UnsupportedOperationException ignored) {
            // sistema de archivos sin permisos POSIX
        }
        // The password is read and checked before gateway.key and gateway.db exist, so a rejected
        // password leaves at most the empty directory behind.
        char[] pass = Main.readPassword();
        Service.checkPasswordPolicy(pass);
        KeyPair key = Crypto.loadOrCreateKey(data.resolve("gateway.key"));
        // The database is closed when this block ends, before the password is wiped and the config
        // file is written.
        try (Db db = new Db(data.resolve("gateway.db"))) {
            Service svc = new Service(db, key, Instant::now);
            svc.createAdmin(login, pass, "demo");
            seed(svc);
        }
        // Clears the password characters once the admin account has been created from them.
        Arrays.fill(pass, '\0');
        // The config is written last, so it only appears after seeding finished without throwing.
        Files.writeString(data.resolve("gateway.conf"),
                "# Vectoris Gateway — base de DEMOSTRACIÓN (G2). No usar con equipos reales.\n"
                        + "API_LISTEN=127.0.0.1:3260\nCONSOLE_LISTEN=127.0.0.1:3261\nCONSOLE_CONTAINER=no\nDEMO=yes\n");
        System.out.println("Demostración creada en " + data
                + "\nIniciar: vectoris-gateway serve --data " + data + "  → consola http://127.0.0.1:3261");
        return 0;
    }

    /** Base de juguete: tipos, equipos, inventarios, usuarios, asignaciones y cesiones. */
    static void seed(Service svc) {
        // Every seeding call records this same actor name.
        String admin = "demo";
        // Tipos técnicos: AZ y VE admiten equivalentes, RJ no (cada dongle es una licencia distinta).
        String az = svc.saveType(null, "AZ", "Azul — licencia A", "#1f6feb",
                "Dongles equivalentes de la licencia A", true, null, "ENABLED", admin);
        String ve = svc.saveType(null, "VE", "Verde — licencia B", "#2da44e", "Licencia B", true, 480, "ENABLED", admin);
        String rj = svc.saveType(null, "RJ", "Rojo — licencia única", "#d1242f",
                "Cada dongle es una licencia distinta: sólo FIXED", false, null, "ENABLED", admin);

        // Equipos DEMO: dos servidores y tres PC.
        String s1 = machine(svc, Service.Kind.SERVER, "SRV-01", "demo-toshiba");
        String s2 = machine(svc, Service.Kind.SERVER, "SRV-02", "demo-servidor-2");
        String pc1 = machine(svc, Service.Kind.PC, "PC-001", "demo-recepcion");
        String pc2 = machine(svc, Service.Kind.PC, "PC-002", "demo-contable");
        String pc3 = machine(svc, Service.Kind.PC, "PC-003", "demo-diseno");

        // Inventarios: 4 dongles en SRV-01 (uno protegido, el pendrive de arranque) y 3 en SRV-02
        // (uno sin número de serie).
        inventory(svc, s1, List.of(
                dev("0951", "1642", "DEMOAZ0001", "/sys/devices/pci0000:00/0000:00:14.0/usb1/1-1", "1-1", false),
                dev("0951", "1642", "DEMOAZ0002", "/sys/devices/pci0000:00/0000:00:14.0/usb1/1-3", "1-3", false),
                dev("0480", "a006", "DEMOVE0001", "/sys/devices/pci0000:00/0000:00:14.0/usb2/2-1", "2-1", false),
                dev("0951", "1666", "DEMOBOOT01", "/sys/devices/pci0000:00/0000:00:14.0/usb1/1-2", "1-2", true)));
        inventory(svc, s2, List.of(
                dev("0951", "1642", "DEMOAZ0003", "/sys/devices/pci0000:00/0000:00:1d.0/usb3/3-1", "3-1", false),
                dev("096e", "0006", null, "/sys/devices/pci0000:00/0000:00:1d.0/usb3/3-2", "3-2", false),
                dev("096e", "0201", "DEMORJ0001", "/sys/devices/pci0000:00/0000:00:1d.0/usb3/3-3", "3-3", false)));

        // Lookups by serial only work because the inventory calls above already inserted the
        // usb_device rows.
        classify(svc, "DEMOAZ0001", null, "AZ-001", az);
        classify(svc, "DEMOAZ0002", null, "AZ-002", az);
        classify(svc, "DEMOAZ0003", null, "AZ-003", az);
        // The dongle without a serial is found by physical path, so this string must match the
        // path given to dev exactly.
        classify(svc, null, "/sys/devices/pci0000:00/0000:00:1d.0/usb3/3-2", "AZ-004", az); // el sin número de serie
        classify(svc, "DEMOVE0001", null, "VE-001", ve);
        classify(svc, "DEMORJ0001", null, "RJ-001", rj);

        // Usuarios simulados.
        String u1 = svc.createUser("USR-001", "Ana (demo)", "usuario de demostración", admin);
        String u2 = svc.createUser("USR-002", "Bruno (demo)", "usuario de demostración", admin);
        String u3 = svc.createUser("USR-003", "Carla (demo)", "usuario de demostración", admin);

        Engine e = new Engine(svc, true);
        // id() resolves the device by the code that classify just assigned, so the grants must
        // come after classification.
        e.createGrant(spec("PC_ONLY", null, pc1, "DEVICE", id(svc, "AZ-001"), null,
                "EXCLUSIVE", List.of(), "AZ-001 apartado para recepción"), admin);
        e.createGrant(spec("PC_ONLY", null, pc2, "TYPE", null, az, "NONE",
                List.of(), "contable: cualquier Azul"), admin);
        e.createGrant(spec("USER_ONLY", u1, null, "TYPE", null, az, "NONE",
                List.of(), "Ana: cualquier Azul desde cualquier PC"), admin);
        e.createGrant(spec("USER_AND_PC", u2, pc3, "DEVICE", id(svc, "VE-001"), null,
                "NONE", List.of(), "Bruno: el Verde sólo desde diseño"), admin);
        e.createGrant(spec("PC_ONLY", null, pc3, "TYPE", null, az, "NONE",
                List.of(), "diseño: cualquier Azul"), admin);
        // Besides a device grant, Carla's grant carries a one-element scope list holding only
        // PC-002's id.
        e.createGrant(spec("USER_ONLY", u3, null, "DEVICE", id(svc, "RJ-001"), null,
                "PREFERRED", List.of(pc2), "Carla: el Rojo, sólo desde PC-002"), admin);
        // Cesiones ya tomadas:
        e.acquire(new Engine.Requester(pc2, null), Engine.Target.ofType("AZ"));
        // The first lease has no user context; this second one runs on PC-003 under a simulated
        // Ana.
        e.acquire(new Engine.Requester(pc3, Engine.UserContext.simulated(u1)), Engine.Target.ofType("AZ"));
        svc.audit("SYSTEM", "demo", "DEMO_SEED", "gateway", "OK",
                "base de demostración: equipos DEMO, usuarios simulados");
    }

    /** Asignación con vigencia en blanco. */
    private static Engine.GrantSpec spec(String subject, String user, String pc, String target,
            String device, String type, String reservation, List<String> scope, String notes) {
        // Every demo grant shares the same fixed trailing values; only the nine arguments of spec
        // vary.
        return new Engine.GrantSpec(subject, user, pc, target, device, type, reservation,
                false, 100, null, null, scope, notes);
    }

    private static String machine(Service svc, Service.Kind kind, String code, String host) {
        KeyPair k = Crypto.newKeyPair();
        String id = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        // Writes the equipment row directly with status ACTIVE and key_storage 'DEMO', choosing
        // the table by kind. A fresh key pair supplies the public key and fingerprint, and its
        // private half is then dropped.
        svc.db.write(tx -> tx.update("INSERT INTO " + kind.table + " (id, code, public_key, fingerprint,"
                        + " key_storage, status, hostname, os, version, created_at, approved_at, approved_by,"
                        + " last_seen, last_address) VALUES (?, ?, ?, ?, 'DEMO', 'ACTIVE', ?, 'demostración',"
                        + " 'demo', ?, ?, 'demo', ?, '127.0.0.1')",
                id, code, Crypto.spkiB64(k.getPublic()), Crypto.fingerprint(k.getPublic()), host, now, now, now));
        if (kind == Service.Kind.SERVER) {
            // Only servers get a LAN endpoint on port 3241: SRV-01 gets .23 and any other server
            // gets .24.
            svc.db.write(tx -> tx.update("INSERT INTO server_endpoint (server_id, kind, host, port, source,"
                            + " enabled, last_reported) VALUES (?, 'LAN', ?, 3241, 'REPORTED', 1, ?)",
                    id, code.equals("SRV-01") ? "192.168.1.23" : "192.168.1.24", now));
        }
        return id;
    }

    private static Map<String, Object> dev(String vid, String pid, String serial, String path,
            String busid, boolean prot) {
        // The prot flag decides both fields: true gives state "protected" with a one-item reason
        // list, false gives "exported" with an empty list.
        Map<String, Object> m = Json.map("vid", vid, "pid", pid, "busid", busid, "path", path,
                "manufacturer", "Demo", "product", "Dongle " + vid + ":" + pid,
                "state", prot ? "protected" : "exported",
                "protected", prot ? List.of("pendrive de arranque") : List.of(),
                "usbip_status", 1L);
        // A null serial leaves the key out of the map instead of storing null.
        if (serial != null) m.put("serial", serial);
        return m;
    }

    private static void inventory(Service svc, String serverId, List<Map<String, Object>> devs) {
        List<Inventory.Reported> rep = new ArrayList<>();
        for (Map<String, Object> d : devs) rep.add(Inventory.Reported.from(d));
        // The whole server inventory is applied in a single write transaction stamped with the
        // current instant.
        svc.db.write(tx -> Inventory.apply(tx, serverId, rep, Instant.now(), Duration.ofSeconds(90)));
    }

    private static void classify(Service svc, String serial, String path, String code, String type) {
        // tx.one returns a row map whose id is cast to String. The serial is used when present,
        // otherwise the physical path.
        String id = svc.db.read(tx -> (String) (serial != null
                ? tx.one("SELECT id FROM usb_device WHERE serial = ?", serial)
                : tx.one("SELECT id FROM usb_device WHERE physical_path = ?", path)).get("id"));
        svc.classify(id, code, null, type, "demo");
    }

    private static String id(Service svc, String code) {
        // The code must already have been given by classify before this lookup.
        return svc.db.read(tx -> (String) tx.one("SELECT id FROM usb_device WHERE code = ?", code).get("id"));
    }

    /**
     * Mantiene en línea los equipos DEMO poniendo last_seen en ahora, y renueva las cesiones vivas
     * de las PC DEMO.
     */
    static void keepServersOnline(Service svc) {
        // last_seen is stored as Instant.toString(), while the lease columns below use Engine.ts
        // formatting.
        String now = svc.now().toString();
        // The new expiry is now plus Engine.LEASE, and the same value is also the cutoff compared
        // against max_until.
        String exp = Engine.ts(svc.now().plus(Engine.LEASE));
        String nowTs = Engine.ts(svc.now());
        svc.db.write(tx -> {
            // Only rows stamped 'DEMO' are refreshed; real equipment in the same tables is left
            // alone.
            tx.update("UPDATE usb_server SET last_seen = ? WHERE key_storage = 'DEMO'", now);
            tx.update("UPDATE windows_agent SET last_seen = ? WHERE key_storage = 'DEMO'", now);
            // Renueva las cesiones vivas de las PC demo, salvo las que tienen un tope (max_until)
            // anterior al nuevo vencimiento.
            tx.update("UPDATE device_lease SET renewed_at = ?, expires_at = ? WHERE status IN"
                            + " ('GRANTED', 'ACTIVE') AND agent_id IN (SELECT id FROM windows_agent"
                            + " WHERE key_storage = 'DEMO') AND (max_until IS NULL OR max_until > ?)",
                    nowTs, exp, exp);
            // The write callback has to return a value; nothing is needed here.
            return null;
        });
    }
}
