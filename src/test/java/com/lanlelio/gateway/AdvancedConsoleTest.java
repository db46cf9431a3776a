package com.lanlelio.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console's advanced pages over HTTP, on a served demonstration. */
class AdvancedConsoleTest {
    static TestGateway gw;
    static TestGateway.Browser b;

    @BeforeAll
    static void serve(@TempDir Path dir) throws Exception {
        gw = TestGateway.start(dir.resolve("demo"), true);
        b = gw.admin();
    }

    /** A new server reporting one dongle through the API; returns the dongle's id. */
    static String newDongle(String serial) throws Exception {
        TestGateway.Peer s = gw.new Peer(Service.Kind.SERVER).active();
        s.post("heartbeat", Json.map("instanceCounter", 1L));
        s.post("inventory", Json.map("devices", List.of(Json.map("vid", "1a2b", "pid", "0001", "serial", serial,
                "busid", "1-4", "path", "/sys/devices/usb1/1-4", "product", "Llave " + serial))));
        return (String) gw.row("SELECT id FROM usb_device WHERE serial = ?", serial).get("id");
    }

    @Test
    void dashboardShowsTilesAndGroups() throws Exception {
        TestGateway.Page p = b.get("/advanced");
        assertEquals(200, p.status());
        assertTrue(p.body().contains("Servidores en línea"));
        assertTrue(p.body().contains("<h2>Dongles por tipo</h2>"));
        assertTrue(p.body().contains("AZ · Azul — licencia A"));
    }

    @Nested
    class Machines {
        @Test
        void enrolmentCodeThenApproveOnlyTheRightFingerprint() throws Exception {
            String code = b.post("/pcs/code", "label", "mostrador").find("<p class=big>([^<]+)</p>");
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC);
            assertEquals(200, pc.enroll(code).status());
            assertTrue(b.post("/pcs/" + pc.id + "/approve", "fingerprint", "0000-0000").body()
                    .contains("La huella ingresada no coincide"));
            assertEquals("PENDING", gw.field("windows_agent", pc.id, "status"));
            String fp = Crypto.fingerprint(pc.key.getPublic()).substring(0, 9);
            assertTrue(b.post("/pcs/" + pc.id + "/approve", "fingerprint", fp).body().contains("Aprobado"));
            assertEquals("ACTIVE", gw.field("windows_agent", pc.id, "status"));
        }

        @Test
        void revokeNeedsTheConfirmBoxAndReenrolGivesACode() throws Exception {
            TestGateway.Peer s = gw.new Peer(Service.Kind.SERVER).active();
            assertTrue(b.post("/servers/" + s.id + "/revoke").body().contains("Marcar la casilla"));
            assertEquals("ACTIVE", gw.field("usb_server", s.id, "status"));
            b.post("/servers/" + s.id + "/revoke", "confirm", "yes", "reason", "robado");
            assertEquals("REVOKED", gw.field("usb_server", s.id, "status"));
            TestGateway.Page p = b.post("/servers/" + s.id + "/reenroll");
            assertTrue(p.find("<p class=big>([^<]+)</p>").endsWith(gw.svc.fingerprintPrefix()));
            assertEquals(1, gw.count("SELECT COUNT(*) FROM enrollment_code WHERE prebound_id = ?", s.id));
        }

        @Test
        void agentModeChangesOnlyWhenConfirmed() throws Exception {
            String pc = gw.id("windows_agent", "PC-002");
            assertTrue(b.post("/pcs/" + pc + "/mode", "mode", "MANAGED").body().contains("Marcar la casilla"));
            assertNull(gw.field("windows_agent", pc, "agent_mode"));
            b.post("/pcs/" + pc + "/mode", "mode", "MANAGED", "confirm", "yes");
            assertEquals("MANAGED", gw.field("windows_agent", pc, "agent_mode"));
            b.post("/pcs/" + pc + "/mode", "mode", "LEGACY", "confirm", "yes");
            assertEquals("LEGACY", gw.field("windows_agent", pc, "agent_mode"));
        }
    }

    @Nested
    class ClientAddress {
        final String srv = gw.id("usb_server", "SRV-02");
        final String path = "/servers/" + srv + "/address";

        @Test
        void saveRefusesLoopbackAndClears() throws Exception {
            assertTrue(b.post(path, "mode", "IP", "host", "127.0.0.1", "port", "3241").body()
                    .contains("Esa dirección no sirve"));
            assertTrue(b.post(path, "mode", "DNS", "host", "localhost", "port", "3241").body()
                    .contains("«localhost» no sirve"));
            TestGateway.Page saved = b.post(path, "mode", "DNS", "host", "usb.example.test", "port", "3241",
                    "priority", "REMOTE_FIRST");
            assertTrue(saved.body().contains("Dirección para clientes guardada: usb.example.test:3241"), saved.body());
            assertEquals("REMOTE_FIRST", gw.row("SELECT endpoint_priority FROM server_client_policy WHERE server_id = ?",
                    srv).get("endpoint_priority"));
            b.post(path, "action", "clear");
            assertEquals(0, gw.count("SELECT COUNT(*) FROM server_endpoint WHERE server_id = ? AND source = 'ADMIN'", srv));
        }

        @Test
        void testConnectsToTheAddressOrSaysItDoesNotResolve() throws Exception {
            String host = InetAddress.getLocalHost().getHostName().toLowerCase();
            try (ServerSocket listening = new ServerSocket(0)) {
                b.post(path, "mode", "DNS", "host", host, "port", String.valueOf(listening.getLocalPort()));
                TestGateway.Page ok = b.post(path, "action", "test");
                assertTrue(ok.body().contains("Prueba de conexión desde el Gateway: responde (" + host), ok.body());
            }
            b.post(path, "mode", "DNS", "host", "nadie.invalid", "port", "3241");
            assertTrue(b.post(path, "action", "test").body().contains("el nombre nadie.invalid no se resuelve"));
            assertEquals(2, gw.count("SELECT COUNT(*) FROM audit_event WHERE action = 'SERVER_ADDRESS_TEST'"));
        }
    }

    @Nested
    class Devices {
        @Test
        void classifyDisableEnable() throws Exception {
            String dev = newDongle("CLS-1");
            String type = gw.id("dongle_type", "VE");
            assertTrue(b.post("/devices/" + dev + "/classify", "type", type, "code", "7", "name", "Verde siete").body()
                    .contains("Dispositivo actualizado"));
            assertEquals("VE-007", gw.field("usb_device", dev, "code"));
            TestGateway.Page wrong = b.post("/devices/" + dev + "/classify", "type", type, "code", "AZ-1");
            assertTrue(wrong.body().contains("debe empezar con VE-"), wrong.body());
            b.post("/devices/" + dev + "/disable");
            assertEquals(1, gw.count("SELECT admin_disabled FROM usb_device WHERE id = ?", dev));
            b.post("/devices/" + dev + "/enable");
            assertEquals(0, gw.count("SELECT admin_disabled FROM usb_device WHERE id = ?", dev));
        }

        @Test
        void authorizeWizardWithANewGroupOrAnExistingOne() throws Exception {
            String dev = newDongle("AUT-1");
            String pc = gw.id("windows_agent", "PC-003");
            assertTrue(b.get("/devices/" + dev + "/authorize").body().contains("¿Quién lo puede usar?"));
            TestGateway.Page done = b.post("/devices/" + dev + "/authorize", "who", "pc", "pc", pc, "what", "this",
                    "group", "new", "groupname", "Llaves de obra", "groupcolor", "#aa5500", "reservation", "NONE",
                    "priority", "100", "keep", "yes");
            assertTrue(done.body().contains("<p class=big>Listo</p>"), done.body());
            assertEquals("PC_ONLY", gw.row("SELECT subject_kind FROM access_grant WHERE device_id = ?", dev).get("subject_kind"));

            String other = newDongle("AUT-2");
            String user = gw.id("app_user", "USR-002");
            b.post("/devices/" + other + "/authorize", "who", "user", "user", user, "what", "any",
                    "group", "existing", "typeid", gw.id("dongle_type", "AZ"), "reservation", "NONE", "priority", "100");
            assertEquals(gw.id("dongle_type", "AZ"), gw.field("usb_device", other, "type_id"));
            assertEquals(1, gw.count("SELECT COUNT(*) FROM access_grant WHERE user_id = ? AND subject_kind = 'USER_ONLY'"
                    + " AND type_id = ?", user, gw.id("dongle_type", "AZ")));
        }
    }

    @Test
    void groupsAreCreatedAndEditedWithFieldErrors() throws Exception {
        TestGateway.Page color = b.post("/types/save", "name", "Naranja", "code", "NA", "color", "naranja");
        assertTrue(color.body().contains("<span class=field-err role=alert>Color:"), color.body());
        TestGateway.Page code = b.post("/types/save", "name", "Naranja", "code", "NA1", "color", "#ff8800");
        assertTrue(code.body().contains("aria-invalid=true><span class=field-err role=alert>Código del grupo"), code.body());
        b.post("/types/save", "name", "Naranja", "code", "na", "color", "#FF8800", "interchangeable", "yes");
        String type = gw.id("dongle_type", "NA");
        assertEquals("#ff8800", gw.field("dongle_type", type, "color"));
        b.post("/types/save", "id", type, "name", "Naranja claro", "code", "", "color", "#ffaa00", "status", "DISABLED");
        var t = gw.row("SELECT code, name, status FROM dongle_type WHERE id = ?", type);
        assertEquals(Map.of("code", "NA", "name", "Naranja claro", "status", "DISABLED"), t);
    }

    @Nested
    class Users {
        @Test
        void createEditIdentitiesAndDelete() throws Exception {
            TestGateway.Page p = b.post("/users", "name", "Diego", "notes", "taller");
            String user = p.uri().getPath().substring("/users/".length());
            assertEquals("Diego", gw.field("app_user", user, "name"));
            b.post("/users/" + user + "/save", "name", "Diego R.", "notes", "", "status", "DISABLED");
            assertEquals("DISABLED", gw.field("app_user", user, "status"));
            b.post("/users/" + user + "/identity", "subject", "diego@empresa.example");
            String identity = (String) gw.row("SELECT id FROM user_identity WHERE user_id = ?", user).get("id");
            assertTrue(b.get("/users/" + user).body().contains("diego@empresa.example"));
            b.post("/identities/" + identity + "/revoke");
            assertEquals("REVOKED", gw.field("user_identity", identity, "status"));
            assertTrue(b.post("/users/" + user + "/delete").body().contains("Marcar la casilla"));
            b.post("/users/" + user + "/delete", "confirm", "yes");
            assertNotNull(gw.field("app_user", user, "deleted_at"));
        }

        @Test
        void keyCodeThenApproveAndRevokeTheKey() throws Exception {
            String user = gw.id("app_user", "USR-003");
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC).active();
            String code = b.post("/users/" + user + "/keycode", "pc", pc.id).find("<p class=big>([^<]+)</p>");
            KeyPair key = Crypto.newKeyPair();
            String keyId = (String) pc.enrollUserKey(code, key, "S-1-5-21-1-2-3-1104").body().get("keyId");
            assertTrue(b.get("/users/" + user).body().contains("/userkeys/" + keyId + "/approve"));
            assertTrue(b.post("/userkeys/" + keyId + "/approve", "fingerprint", "0000-0000").body()
                    .contains("La huella ingresada no coincide"));
            b.post("/userkeys/" + keyId + "/approve", "fingerprint", Crypto.fingerprint(key.getPublic()).substring(0, 9));
            assertEquals("ACTIVE", gw.field("user_key", keyId, "status"));
            b.post("/userkeys/" + keyId + "/revoke", "confirm", "yes");
            assertEquals("REVOKED", gw.field("user_key", keyId, "status"));
        }
    }

    @Test
    void grantsAreCreatedEditedDisabledAndDeleted() throws Exception {
        String pc = gw.id("windows_agent", "PC-001");
        String dev = gw.id("usb_device", "RJ-001");
        b.post("/grants", "policy", "PC_ONLY", "pc", pc, "mode", "DEVICE", "device", dev, "priority", "20",
                "notes", "caja");
        String grant = (String) gw.row("SELECT id FROM access_grant WHERE agent_id = ? AND device_id = ?", pc, dev).get("id");
        assertTrue(b.get("/grants/" + grant).body().contains("/grants/" + grant + "/save"));
        b.post("/grants/" + grant + "/save", "reservation", "NONE", "priority", "5", "notes", "caja 2");
        assertEquals(5L, ((Number) gw.field("access_grant", grant, "priority")).longValue());
        b.post("/grants/" + grant + "/status", "status", "DISABLED", "confirm", "yes");
        assertEquals("DISABLED", gw.field("access_grant", grant, "status"));
        assertTrue(b.post("/grants/" + grant + "/status", "status", "DELETED").body().contains("Marcar la casilla"));
        assertEquals("/grants", b.post("/grants/" + grant + "/status", "status", "DELETED", "confirm", "yes").uri().getPath());
        assertEquals("DELETED", gw.field("access_grant", grant, "status"));
    }

    @Test
    void leasesAreReleasedAndRevoked() throws Exception {
        List<Map<String, Object>> live = gw.db.read(t -> t.query(
                "SELECT id FROM device_lease WHERE status = 'GRANTED' ORDER BY granted_at"));
        assertTrue(b.get("/leases").body().contains("/leases/" + live.get(0).get("id") + "/end"));
        b.post("/leases/" + live.get(0).get("id") + "/end", "action", "release", "confirm", "yes");
        b.post("/leases/" + live.get(1).get("id") + "/end", "action", "revoke", "confirm", "yes", "reason", "corte");
        assertEquals("RELEASED", gw.field("device_lease", (String) live.get(0).get("id"), "status"));
        assertEquals("REVOKED", gw.field("device_lease", (String) live.get(1).get("id"), "status"));
    }

    @Test
    void simulateSaysWhetherAPcMayUseADongle() throws Exception {
        String pc = gw.id("windows_agent", "PC-003");
        TestGateway.Page allowed = b.get("/simulate?pc=" + pc + "&mode=group&group=" + gw.id("dongle_type", "AZ"));
        assertTrue(allowed.body().contains("Acceso permitido"), allowed.body());
        TestGateway.Page denied = b.get("/simulate?pc=" + pc + "&mode=device&device=" + gw.id("usb_device", "RJ-001"));
        assertTrue(denied.body().contains("Acceso denegado"), denied.body());
    }

    @Test
    void auditSearchFiltersTheEvents() throws Exception {
        TestGateway.Page p = b.get("/audit?q=SEED");
        assertTrue(p.body().contains("<td>DEMO_SEED</td>"));
        assertFalse(p.body().contains("<td>TYPE_CREATE</td>"));
        assertTrue(b.get("/audit?q=DEMO_SEED").body().contains("<td>DEMO_SEED</td>"));
        TestGateway.Page grants = b.get("/audit?q=GRANT_");
        assertTrue(grants.body().contains("<td>GRANT_CREATE</td>"));
        assertFalse(grants.body().contains("<td>LEASE_GRANT</td>"));
    }

    @Test
    void adminsAreCreatedAndChangeTheirOwnPassword() throws Exception {
        b.post("/admins", "login", "soporte", "password", "clave-de-soporte-1");
        TestGateway.Browser soporte = gw.new Browser().login("soporte", "clave-de-soporte-1");
        assertTrue(soporte.post("/admins/password", "current", "clave-de-soporte-1", "next", "clave-nueva-soporte",
                "next2", "clave-nueva-otra").body().contains("Las contraseñas nuevas no coinciden"));
        soporte.post("/admins/password", "current", "clave-de-soporte-1", "next", "clave-nueva-soporte",
                "next2", "clave-nueva-soporte");
        gw.new Browser().login("soporte", "clave-nueva-soporte");
    }
}
