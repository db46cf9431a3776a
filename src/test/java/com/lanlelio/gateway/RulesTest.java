/*
 * Checks the gateway rules directly against its classes, without going through the command line.
 * Addresses covers the pure helpers: address parsing, endpoint ordering, resolving the client
 * behind proxies and the gateway URL form. In World, each test gets a new demo database through
 * MainTest.demo and a Service whose clock is an AtomicReference the test moves forward, so expiry
 * and grace periods can be tested without waiting. World tests call Inventory, Engine, Service and
 * Customers and read the results back from the same Db, which is closed after every test. The
 * Engine's second constructor argument is false except in typeMaximumCapsTheLease, and that
 * difference decides whether simulated users are served.
 */
package com.lanlelio.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, each checked where a fault would show. */
class RulesTest {

    @Nested
    class Addresses {
        @Test
        void clientAddressMustBeReachableByAPc() {
            // The DNS kind is matched regardless of case. The host is trimmed, lower-cased and
            // loses its trailing dot, and an empty port becomes 3241: " USB.Empresa.Example. "
            // gives usb.empresa.example:3241.
            assertEquals(new Endpoints.Address("usb.empresa.example", 3241), Endpoints.parse("dns", " USB.Empresa.Example. ", ""));
            // Each of these is refused on the host field: a link-local IP, a multicast IP, an IP
            // given as DNS, a name whose last label is numeric, a URL, and a name with an empty
            // label.
            for (String[] bad : new String[][] {{"IP", "169.254.1.1"}, {"IP", "224.0.0.1"}, {"DNS", "10.0.0.1"},
                    {"DNS", "host.123"}, {"DNS", "http://usb.example"}, {"DNS", "a..b"}}) {
                var e = assertThrows(Service.ApiError.class, () -> Endpoints.parse(bad[0], bad[1], "3241"), bad[1]);
                assertEquals("host", e.field);
            }
            // 70000 is above the largest TCP port, 65535, so the error points at the port field.
            assertEquals("port", assertThrows(Service.ApiError.class, () -> Endpoints.parse("IP", "203.0.113.5", "70000")).field);
        }

        @Test
        void leaseEndpointsAreOrderedByWhereThePcIs() {
            // With AUTO, LAN comes first when the PC is on the LAN and PUBLIC first when it is
            // not. REMOTE_FIRST puts PUBLIC first even on the LAN.
            assertEquals(List.of("LAN", "PUBLIC"), kinds(true, "AUTO"));
            assertEquals(List.of("PUBLIC", "LAN"), kinds(false, "AUTO"));
            assertEquals(List.of("PUBLIC", "LAN"), kinds(true, "REMOTE_FIRST"));
        }

        private List<Object> kinds(boolean lan, String priority) {
            // The list has to be mutable because arrange reorders it in place inside the reply,
            // and eps is read back after the call.
            List<Object> eps = new ArrayList<>(List.of(Json.map("kind", "LAN"), Json.map("kind", "PUBLIC")));
            Map<String, Object> reply = Json.map("lease", Json.map("server",
                    Json.map("endpoints", eps, "endpointPriority", priority)));
            Endpoints.arrange(reply, lan);
            return eps.stream().map(e -> (Object) ((Map<?, ?>) e).get("kind")).toList();
        }

        @Test
        void forwardedForCountsOnlyBehindATrustedProxy() throws Exception {
            Proxies p = Proxies.parse("10.0.0.0/24");
            InetAddress proxy = InetAddress.getByName("10.0.0.5"), other = InetAddress.getByName("192.168.1.9");
            assertEquals(InetAddress.getByName("198.51.100.7"), p.client(proxy, List.of("203.0.113.1, 198.51.100.7, 10.0.0.9")));
            // When the peer is not a trusted proxy, the header is ignored and the peer itself is
            // the client.
            assertEquals(other, p.client(other, List.of("198.51.100.7")));
            // If the header holds no IP address, the proxy's own address is returned.
            assertEquals(proxy, p.client(proxy, List.of("no-es-ip")));
            assertThrows(IllegalArgumentException.class, () -> Proxies.parse("10.0.0.0/4"));
        }

        @Test
        void gatewayUrlIsCanonical() {
            // Quotes and the trailing slash are removed, the host is lower-cased, and the missing
            // scheme and port become http and 3250.
            assertEquals("http://gw.example:3250", GatewayUrl.normalize("'GW.example/'"));
            // The https default port, 443, is left out of the canonical form.
            assertEquals("https://gw.example", GatewayUrl.normalize("https://gw.example:443"));
            assertThrows(IllegalArgumentException.class, () -> GatewayUrl.normalize("http://gw.example/api"));
            // An install code is the code, then "@", then host and port without the scheme.
            assertEquals("ABCD@gw.example:3250", GatewayUrl.installCode("ABCD", "http://gw.example:3250"));
        }
    }

    /** A demonstration database opened with a clock the test moves. */
    @Nested
    class World {
        @TempDir
        Path tmp;
        Db db;
        Service svc;
        Engine engine;
        /**
         * Service reads the time through clock::get, so setting this reference moves the time for
         * every later call.
         */
        final AtomicReference<Instant> clock = new AtomicReference<>(Instant.now());

        @BeforeEach
        void open() throws Exception {
            Path d = MainTest.demo(tmp.resolve("demo"));
            db = new Db(d.resolve("gateway.db"));
            svc = new Service(db, Crypto.loadKey(d.resolve("gateway.key")), clock::get);
            // false: simulated users are not served by this engine (see aSuspendedCustomer...).
            engine = new Engine(svc, false);
        }

        @AfterEach
        void close() throws Exception {
            db.close();
        }

        String id(String table, String code) {
            // The table name is joined into the SQL text and the code is bound as a parameter.
            return (String) db.read(t -> t.one("SELECT id FROM " + table + " WHERE code = ?", code)).get("id");
        }

        List<String> apply(String server, Map<String, Object> device) {
            // A null device stands for a report in which the server lists no devices.
            List<Inventory.Reported> r = device == null ? List.of() : List.of(Inventory.Reported.from(device));
            // Applies one server report at the current clock with a 90-second window and returns
            // the change messages it produced.
            return db.write(t -> Inventory.apply(t, id("usb_server", server), r, clock.get(), Duration.ofSeconds(90)));
        }

        @Test
        void serialIdentityFollowsAMovedDongleOrFlagsADuplicate() {
            // This serial belongs to AZ-001, which the demo places on SRV-01.
            Map<String, Object> az1 = Json.map("vid", "0951", "pid", "1642", "serial", "DEMOAZ0001", "busid", "4-1",
                    "path", "/sys/devices/pci0000:00/usb4/4-1");
            // While SRV-01 still counts as seen, the same serial on SRV-02 is flagged as a
            // duplicate instead of being moved.
            assertTrue(apply("SRV-02", az1).get(0).startsWith("serie repetida en SRV-01"));
            // SRV-01 is made stale and the duplicate row on SRV-02 is deleted, so the next report
            // of the serial counts as a move.
            db.write(t -> t.update("UPDATE usb_server SET last_seen = '2026-01-01T00:00:00Z' WHERE code = 'SRV-01'"));
            db.write(t -> t.update("DELETE FROM usb_device WHERE flags LIKE '%DUPLICATE_SERIAL%' AND server_id = ?",
                    id("usb_server", "SRV-02")));
            assertTrue(apply("SRV-02", az1).stream().anyMatch(c -> c.startsWith("dispositivo AZ-001 se movió a SRV-02")));
            assertEquals(id("usb_server", "SRV-02"), db.read(t -> t.one("SELECT server_id FROM usb_device WHERE code = 'AZ-001'")).get("server_id"));
        }

        @Test
        void unlistedDonglesTurnAbsentAndUnanchoredOnesAmbiguous() {
            // A device without a serial cannot be tied to a known one and is marked AMBIGUOUS. The
            // same report leaves out AZ-003.
            assertTrue(apply("SRV-02", Json.map("vid", "abcd", "pid", "0001", "busid", "9-9")).stream()
                    .anyMatch(c -> c.contains("[AMBIGUOUS]")));
            // The query returns AZ-003's present flag itself, which has to be 0 now that the
            // device is missing from the report.
            assertEquals(0L, (long) db.read(t -> t.count("SELECT present FROM usb_device WHERE code = 'AZ-003'")));
            String ambiguous = (String) db.read(t -> t.one("SELECT id FROM usb_device WHERE vendor_id = 'abcd'")).get("id");
            // An ambiguous device cannot be classified and is refused with code "ambiguous".
            assertEquals("ambiguous", assertThrows(Service.ApiError.class,
                    () -> svc.classify(ambiguous, null, null, id("dongle_type", "AZ"), "admin")).code);
        }

        @Test
        void exclusiveReservationKeepsTheDongleFromOthers() {
            // In the demo data AZ-001 is reserved, so a PC_ONLY grant of it to PC-002 is refused
            // with "reserved".
            var e = assertThrows(Service.ApiError.class, () -> engine.createGrant(new Engine.GrantSpec("PC_ONLY", null,
                    id("windows_agent", "PC-002"), "DEVICE", id("usb_device", "AZ-001"), null, "NONE", false, 100,
                    null, null, List.of(), null), "admin"));
            assertEquals("reserved", e.code);
            // A request for any AZ still succeeds: AZ-001 appears among the candidates as RESERVED
            // but is not the device leased.
            Engine.Decision d = engine.acquire(new Engine.Requester(id("windows_agent", "PC-003"), null),
                    Engine.Target.ofType("AZ"));
            assertTrue(d.granted(), d.message());
            assertTrue(d.candidates().stream().anyMatch(c -> c.code().equals("AZ-001") && c.status().equals("RESERVED")));
            assertNotEquals("AZ-001", ((Map<?, ?>) d.lease().get("device")).get("code"));
        }

        @Test
        void unrenewedLeasesExpireAndRenewingTooLateIsRefused() {
            // The lease with no user is a PC lease, and its agent is the PC that renews it.
            String lease = (String) db.read(t -> t.one("SELECT id, agent_id FROM device_lease WHERE user_id IS NULL")).get("id");
            String pc = (String) db.read(t -> t.one("SELECT agent_id FROM device_lease WHERE id = ?", lease)).get("agent_id");
            // Four minutes with no renewal are enough for renew to answer "expired". Afterwards
            // sweep reports one lease ended, and none of the demo's leases is still GRANTED or
            // ACTIVE.
            clock.set(clock.get().plus(Duration.ofMinutes(4)));
            assertEquals("expired", engine.renew(pc, null, lease).code());
            assertEquals(1, engine.sweep());
            assertEquals(0L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM device_lease WHERE status IN ('GRANTED', 'ACTIVE')")));
        }

        @Test
        void restartGivesARenewalWindowWithinTheGraceOnly() {
            // On the first recovery both demo leases get a renewal window. After five more hours,
            // recovery expires both, and the reason mentions the grace period.
            Engine.Recovery first = engine.recover("prueba");
            assertEquals(2, first.extended());
            clock.set(clock.get().plus(Duration.ofHours(5)));
            Engine.Recovery late = engine.recover("prueba");
            assertEquals(2, late.expired());
            assertTrue(db.read(t -> t.one("SELECT ended_reason FROM device_lease LIMIT 1")).get("ended_reason").toString()
                    .contains("más que la gracia"));
        }

        @Test
        void aSuspendedCustomerStopsItsPcsAndSimulatedUsersNeedPermission() {
            Customers cs = new Customers(engine);
            String c = cs.create("Cliente Rojo", null, List.of(id("windows_agent", "PC-002")), null, "admin");
            // true makes the suspension also cover the customer's PCs, which is why PC-002 gets
            // service_suspended.
            cs.suspend(c, "prueba", true, "admin");
            Engine.Decision d = engine.acquire(new Engine.Requester(id("windows_agent", "PC-002"), null),
                    Engine.Target.ofType("AZ"));
            assertEquals("service_suspended", d.code());
            Engine.Decision sim = engine.acquire(new Engine.Requester(id("windows_agent", "PC-003"),
                    Engine.UserContext.simulated(id("app_user", "USR-002"))), Engine.Target.ofDevice("VE-001"));
            assertEquals("user_auth_unavailable", sim.code());
        }

        @Test
        void customerChangesTakeTheCustomerAndGrantCodes() {
            Customers cs = new Customers(engine);
            String a = cs.create("Cliente Azul", null, List.of(), null, "admin");
            cs.create("Cliente Verde", null, List.of(id("windows_agent", "PC-002")), null, "admin");
            // From here on the customer is addressed by its code, and a remains the row id used in
            // the checks.
            String code = (String) cs.view(a).get("code");
            cs.rename(code, "Cliente Celeste", null, "admin");
            cs.addPc(code, id("windows_agent", "PC-003"), "admin");
            // PC-002 is moved from Cliente Verde, and with PC-003 that gives this customer two
            // PCs.
            cs.movePc(code, id("windows_agent", "PC-002"), true, "admin");
            assertEquals("Cliente Celeste", cs.view(a).get("name"));
            assertEquals(2L, (long) db.read(t -> t.count("SELECT COUNT(*) FROM customer_pc WHERE customer_id = ?", a)));
            String dev = id("usb_device", "AZ-004");
            // AZ-004 is enabled with a name before it is assigned to the customer.
            cs.enableDongle(dev, "Azul cuatro", "admin");
            String g = cs.addDevice(a, dev, Customers.Sharing.SHARED, false, "admin");
            String grant = (String) db.read(t -> t.one("SELECT code FROM access_grant WHERE id = ?", g)).get("code");
            cs.setSharing(code, grant, Customers.Sharing.EXCLUSIVE, "admin");
            assertEquals("EXCLUSIVE", db.read(t -> t.one("SELECT reservation FROM access_grant WHERE id = ?", g)).get("reservation"));
            // Removing the assignment keeps the grant row and sets its status to DELETED.
            cs.removeAssignment(code, grant, true, "admin");
            assertEquals("DELETED", db.read(t -> t.one("SELECT status FROM access_grant WHERE id = ?", g)).get("status"));
        }

        @Test
        void typeMaximumCapsTheLease() {
            Engine demoEngine = new Engine(svc, true);
            Engine.Decision d = demoEngine.acquire(new Engine.Requester(id("windows_agent", "PC-003"),
                    Engine.UserContext.simulated(id("app_user", "USR-002"))), Engine.Target.ofDevice("VE-001"));
            assertTrue(d.granted(), d.message());
            // The lease ends no later than 480 minutes after the test clock, whatever the request
            // asked for.
            assertEquals(Engine.ts(clock.get().plus(Duration.ofMinutes(480))), d.lease().get("maxUntil"));
        }

        @Test
        void aNewerSchemaIsNotOpened() throws Exception {
            // A schema version above 6 is recorded while this connection stays open, and a new Db
            // on the same file refuses with "versión más nueva".
            db.write(t -> t.update("INSERT INTO schema_version (version, applied_at) VALUES (7, 'x')"));
            var e = assertThrows(IllegalStateException.class, () -> new Db(tmp.resolve("demo/gateway.db")));
            assertTrue(e.getMessage().contains("versión más nueva"));
        }
    }
}
