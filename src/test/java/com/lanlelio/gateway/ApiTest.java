/*
 * Drives the gateway's signed HTTP API end to end. One gateway is started for the whole class.
 * Each test plays the enrolled USB server, the PC agent or a Windows user on that PC, then checks
 * both the JSON replies and the rows the gateway wrote. World builds the shared setup: an active
 * server with a reported endpoint and two dongles, one classified and granted to an active PC.
 * Tests on sync, leases and user sessions therefore start from a known state. Every test shares
 * one database, so a counter numbers each World and keeps its serials, hosts and type codes apart
 * from other tests' rows.
 */
package com.lanlelio.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The signed API over real HTTP, the test acting as the PC agent and the USB server. */
class ApiTest {
    /**
     * Shared by every nested class, so a test may only rely on the rows it creates itself, never
     * on an empty database.
     */
    static TestGateway gw;
    /**
     * Numbers each World; atomic increments keep the values unique even if tests run concurrently.
     */
    static final AtomicInteger SEQ = new AtomicInteger();

    @BeforeAll
    static void serve(@TempDir Path dir) throws Exception {
        // ConsoleTest passes true here and then uses seeded records such as PC-001. This suite
        // passes false and builds everything it needs through World.
        gw = TestGateway.start(dir.resolve("gw"), false);
    }

    /** An active server online with two dongles, one classified; an active PC granted that one. */
    static final class World {
        /**
         * Inner-class instances bound to this gateway, each with its own key. They are enrolled
         * only when the constructor calls active().
         */
        final TestGateway.Peer server = gw.new Peer(Service.Kind.SERVER);
        final TestGateway.Peer pc = gw.new Peer(Service.Kind.PC);
        final String device;
        final String grant;

        World() throws Exception {
            int n = SEQ.incrementAndGet();
            server.active();
            // Reports one endpoint in 192.168.1.x, a private LAN host that heartbeat keeps. The
            // acquire test later expects this host among the lease's server endpoints.
            assertEquals(200, server.post("heartbeat", Json.map("instanceCounter", 1L,
                    "endpoints", List.of(Json.map("host", "192.168.1." + n, "port", 3241L)))).status());
            // Both dongles are new to the gateway, so each is accepted and each counts as a
            // change. Only the A dongle is classified and granted below; B stays unclassified.
            TestGateway.Reply inv = server.post("inventory", Json.map("devices", List.of(
                    dongle("SN" + n + "A", "1-1"), dongle("SN" + n + "B", "1-2"))));
            assertEquals(Map.of("accepted", 2L, "changes", 2L), inv.body());
            device = (String) gw.row("SELECT id FROM usb_device WHERE serial = ?", "SN" + n + "A").get("id");
            // Type codes must differ per World. The two letters are n mod 26 and n div 26 offset
            // from A, so n=1 gives TBA and n=27 gives TBB.
            String type = gw.svc.saveType(null, "T" + (char) ('A' + n % 26) + (char) ('A' + n / 26), "Grupo " + n,
                    "#1f6feb", null, true, null, "ENABLED", "admin");
            gw.svc.classify(device, null, "Llave " + n, type, "admin");
            // The PC is activated before the grant is made, because the grant names its id.
            pc.active();
            // Grants this PC alone the A device with reservation NONE. The assignments test
            // expects this grant to be listed with mode FIXED.
            grant = gw.engine.createGrant(new Engine.GrantSpec("PC_ONLY", null, pc.id, "DEVICE", device, null,
                    "NONE", false, 100, null, null, List.of(), null), "admin");
        }

        static Map<String, Object> dongle(String serial, String busid) {
            // Vendor and product ids are fixed; only the serial and bus id vary. The path is built
            // from both, so it stays distinct too.
            return Json.map("vid", "0951", "pid", "1642", "serial", serial, "busid", busid,
                    "path", "/sys/devices/pci0000:00/usb1/" + busid + "/" + serial, "usbip_status", 1L);
        }

        /**
         * Passing the reply body as the assertion message means a refusal shows the gateway's
         * error rather than just a status.
         */
        Map<String, Object> acquire() throws Exception {
            TestGateway.Reply r = pc.post("lease/acquire", Json.map("device", device));
            assertEquals(200, r.status(), r.body().toString());
            return Json.obj(r.body(), "lease");
        }
    }

    @Nested
    class Server {
        @Test
        void helloGivesTheGatewayKeyAndAChallenge() throws Exception {
            // A fresh, unenrolled peer may call hello. The public key it receives must hash to the
            // same fingerprint the service reports.
            TestGateway.Reply r = gw.new Peer(Service.Kind.SERVER).hello();
            assertEquals(200, r.status());
            assertEquals(gw.svc.fingerprint, r.body().get("fingerprint"));
            assertEquals(gw.svc.fingerprint, Crypto.fingerprint(Crypto.publicKeyB64((String) r.body().get("publicKey"))));
            assertNotNull(r.body().get("challenge"));
        }

        @Test
        void enrollIsPendingUntilTheFingerprintIsConfirmed() throws Exception {
            TestGateway.Peer s = gw.new Peer(Service.Kind.SERVER);
            // A one-time SERVER code lets the new peer enroll, but its record stays PENDING until
            // an admin confirms the fingerprint.
            TestGateway.Reply r = s.enroll(gw.svc.createEnrollmentCode(Service.Kind.SERVER, null, null, "admin").code());
            assertEquals("PENDING", r.body().get("status"));
            assertEquals(Crypto.fingerprint(s.key.getPublic()), r.body().get("fingerprint"));
            // A wrong fingerprint raises ApiError with code fingerprint_mismatch and leaves the
            // status PENDING.
            var wrong = assertThrows(Service.ApiError.class,
                    () -> gw.svc.approve(Service.Kind.SERVER, s.id, "0000-0000", "admin"));
            assertEquals("fingerprint_mismatch", wrong.code);
            assertEquals("PENDING", gw.row("SELECT status FROM usb_server WHERE id = ?", s.id).get("status"));
            // Approval takes only the first nine characters of the fingerprint, the first two
            // dash-separated groups; for example ABCD-EF01 out of ABCD-EF01-....
            gw.svc.approve(Service.Kind.SERVER, s.id, Crypto.fingerprint(s.key.getPublic()).substring(0, 9), "admin");
            assertEquals("ACTIVE", gw.row("SELECT status FROM usb_server WHERE id = ?", s.id).get("status"));
        }

        @Test
        void heartbeatKeepsOnlyPrivateLanEndpoints() throws Exception {
            TestGateway.Peer s = gw.new Peer(Service.Kind.SERVER).active();
            TestGateway.Reply r = s.post("heartbeat", Json.map("instanceCounter", 3L, "endpoints", List.of(
                    Json.map("host", "10.1.2.3", "port", 3241L), Json.map("host", "8.8.8.8", "port", 3241L))));
            assertEquals("ACTIVE", r.body().get("status"));
            assertEquals(1, gw.count("SELECT COUNT(*) FROM server_endpoint WHERE server_id = ?", s.id));
            assertEquals(1, gw.count("SELECT COUNT(*) FROM server_endpoint WHERE server_id = ? AND host = '10.1.2.3'"
                    + " AND kind = 'LAN' AND source = 'REPORTED'", s.id));
        }

        @Test
        void inventoryRegistersTheDongles() throws Exception {
            World w = new World();
            assertEquals(2, gw.count("SELECT COUNT(*) FROM usb_device WHERE server_id = ? AND present = 1", w.server.id));
            // Checks for at least two events rather than an exact count, so other INVENTORY events
            // for this server's code do not break the test.
            assertTrue(gw.count("SELECT COUNT(*) FROM audit_event WHERE action = 'INVENTORY' AND object = ?",
                    gw.row("SELECT code FROM usb_server WHERE id = ?", w.server.id).get("code")) >= 2);
            // A device carrying only a malformed vid makes the whole request fail with 400.
            TestGateway.Reply bad = w.server.post("inventory", Json.map("devices", List.of(Json.map("vid", "xyz"))));
            assertEquals(400, bad.status());
        }

        @Test
        void syncReportingTheSessionActivatesAndListsTheLease() throws Exception {
            World w = new World();
            String lease = (String) w.acquire().get("leaseId");
            // The server reports the session by lease id, device id and the PC key's fingerprint.
            // That report moves the lease to ACTIVE and stores the server's access mode ENFORCE.
            TestGateway.Reply r = w.server.post("server/sync", Json.map("mode", "ENFORCE", "sessions", List.of(
                    Json.map("lease", lease, "device", w.device, "pc", Crypto.fingerprint(w.pc.key.getPublic())))));
            assertEquals(200, r.status(), r.body().toString());
            assertEquals("ACTIVE", gw.row("SELECT status FROM device_lease WHERE id = ?", lease).get("status"));
            // The first lease in the reply is wrapped in a one-key map so that Json.obj can read
            // it as an object.
            assertEquals(lease, Json.obj(Map.of("l", Json.list(r.body(), "leases").get(0)), "l").get("lease"));
            assertEquals("ENFORCE", gw.row("SELECT access_mode FROM usb_server WHERE id = ?", w.server.id).get("access_mode"));
        }
    }

    @Nested
    class Pc {
        @Test
        void heartbeatAnswersLegacyAgentMode() throws Exception {
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC).active();
            // The heartbeat stores the hostname. This PC was never switched to MANAGED, and the
            // reply gives its agent mode as LEGACY.
            TestGateway.Reply r = pc.post("heartbeat", Json.map("instanceCounter", 1L, "hostname", "recepcion"));
            assertEquals("ACTIVE", r.body().get("status"));
            assertEquals("LEGACY", r.body().get("agentMode"));
            assertEquals("recepcion", gw.row("SELECT hostname FROM windows_agent WHERE id = ?", pc.id).get("hostname"));
        }

        @Test
        void assignmentsListTheGrant() throws Exception {
            World w = new World();
            // An empty body still goes through the signed post. The grant is matched by its code,
            // not by its id.
            TestGateway.Reply r = w.pc.post("assignments", Map.of());
            assertEquals("LEGACY", r.body().get("agentMode"));
            Map<String, Object> g = Json.obj(Map.of("g", Json.list(r.body(), "grants").get(0)), "g");
            assertEquals(gw.row("SELECT code FROM access_grant WHERE id = ?", w.grant).get("code"), g.get("grant"));
            assertEquals("FIXED", g.get("mode"));
        }

        @Test
        void acquireGivesALeaseWithATicketSignedByTheGateway() throws Exception {
            World w = new World();
            Map<String, Object> lease = w.acquire();
            // The ticket verifies against the gateway key the peer learned, and it carries the
            // lease id and the PC's id.
            Map<String, Object> ticket = Access.verifyTicket((String) lease.get("ticket"), w.pc.gatewayKey);
            assertNotNull(ticket);
            assertEquals(lease.get("leaseId"), ticket.get("lease"));
            assertEquals(w.pc.id, Json.obj(ticket, "pc").get("id"));
            // Prepending characters to the ticket must make verification return null instead of
            // throwing.
            assertNull(Access.verifyTicket("e30" + lease.get("ticket"), w.pc.gatewayKey));
            String endpoint = (String) Json.obj(Map.of("e", Json.list(Json.obj(lease, "server"), "endpoints").get(0)), "e").get("host");
            assertTrue(endpoint.startsWith("192.168.1."), endpoint);
            // A second active PC with no grant is refused with 403 pc_not_authorized for the same
            // device.
            TestGateway.Reply again = gw.new Peer(Service.Kind.PC).active().post("lease/acquire", Json.map("device", w.device));
            assertEquals(403, again.status());
            assertEquals("pc_not_authorized", again.body().get("error"));
        }

        @Test
        void renewExtendsAndReleaseEndsTheLease() throws Exception {
            World w = new World();
            String lease = (String) w.acquire().get("leaseId");
            // Renew answers renewed while the lease is live; after release the same call answers
            // with error ended.
            TestGateway.Reply renew = w.pc.post("lease/renew", Json.map("lease", lease));
            assertEquals("renewed", renew.body().get("result"));
            TestGateway.Reply release = w.pc.post("lease/release", Json.map("lease", lease));
            assertEquals(Boolean.TRUE, release.body().get("released"));
            assertEquals("RELEASED", gw.row("SELECT status FROM device_lease WHERE id = ?", lease).get("status"));
            assertEquals("ended", w.pc.post("lease/renew", Json.map("lease", lease)).body().get("error"));
        }
    }

    @Nested
    class User {
        /**
         * Login both signs this SID and sends it, so the two values always match.
         */
        final String sid = "S-1-5-21-100-200-300-1001";
        /**
         * JUnit creates a new User instance for each test, so each test enrolls a fresh user key.
         */
        final KeyPair userKey = Crypto.newKeyPair();

        /** The user's key enrolled on the PC of {@code w} and approved; returns its fingerprint. */
        String enrolledKey(World w, String userId) throws Exception {
            // The code is bound to this user and this PC. The PC submits the user's public key and
            // the SID with it.
            String code = gw.engine.access.createUserEnrollCode(userId, w.pc.id, "admin").code();
            TestGateway.Reply r = w.pc.enrollUserKey(code, userKey, sid);
            assertEquals("PENDING", r.body().get("status"), r.body().toString());
            String fp = (String) r.body().get("fingerprint");
            // Approved with the fingerprint's first nine characters, as in server enrollment.
            gw.engine.access.approveUserKey((String) r.body().get("keyId"), fp.substring(0, 9), "admin");
            return fp;
        }

        String login(World w, String fp) throws Exception {
            // A fresh challenge is fetched first. The signed message combines that challenge, the
            // PC id, the SID and Windows session 2, and the posted fields must carry the same
            // challenge, SID and session.
            String challenge = (String) w.pc.post("user/challenge", Map.of()).body().get("challenge");
            byte[] sig = Crypto.sign(userKey.getPrivate(), Access.userLoginMessage(challenge, w.pc.id, sid, "2"));
            TestGateway.Reply r = w.pc.post("user/session", Json.map("challenge", challenge, "keyFingerprint", fp,
                    "sid", sid, "winSession", "2", "sig", Base64.getEncoder().encodeToString(sig)));
            assertEquals(200, r.status(), r.body().toString());
            return (String) r.body().get("session");
        }

        @Test
        void enrolledKeyIsActiveOnceApproved() throws Exception {
            World w = new World();
            String user = gw.svc.createUser(null, "Ana", null, "admin");
            String fp = enrolledKey(w, user);
            assertEquals("ACTIVE", gw.row("SELECT status FROM user_key WHERE fingerprint = ?", fp).get("status"));
        }

        @Test
        void sessionLeaseEndsWithLogout() throws Exception {
            World w = new World();
            String user = gw.svc.createUser(null, "Bruno", null, "admin");
            String session = login(w, enrolledKey(w, user));
            // Passing the user session ties the lease to the user, whose id is then stored on the
            // lease row.
            TestGateway.Reply r = w.pc.post("lease/acquire", Json.map("device", w.device, "userSession", session));
            assertEquals(200, r.status(), r.body().toString());
            String lease = (String) Json.obj(r.body(), "lease").get("leaseId");
            assertEquals(user, gw.row("SELECT user_id FROM device_lease WHERE id = ?", lease).get("user_id"));
            // Logout ends the session, releases its lease and stamps ended_at on the session row.
            assertEquals(Boolean.TRUE, w.pc.post("user/logout", Json.map("session", session)).body().get("ended"));
            assertEquals("RELEASED", gw.row("SELECT status FROM device_lease WHERE id = ?", lease).get("status"));
            assertNotNull(gw.row("SELECT ended_at FROM user_session WHERE id = ?", session).get("ended_at"));
            // Reusing the ended session for a new lease is refused with user_session_invalid.
            TestGateway.Reply stale = w.pc.post("lease/acquire", Json.map("device", w.device, "userSession", session));
            assertEquals("user_session_invalid", stale.body().get("error"));
        }
    }

    @Nested
    class Refusals {
        @Test
        void badSignatureAndReplayAreUnauthenticated() throws Exception {
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC).active();
            byte[] body = "{}".getBytes(UTF_8);
            // With send's last argument true, the request is refused as unauthenticated; the same
            // body with false passes.
            assertEquals("unauthenticated", pc.send("POST", "heartbeat", body, "nonce-tampered-0001", true).body().get("error"));
            assertEquals(200, pc.send("POST", "heartbeat", body, "nonce-repeated-0001", false).status());
            // Resending the nonce that was already accepted gives 401 replay, so an accepted nonce
            // cannot be used twice.
            TestGateway.Reply replay = pc.send("POST", "heartbeat", body, "nonce-repeated-0001", false);
            assertEquals(401, replay.status());
            assertEquals("replay", replay.body().get("error"));
        }

        @Test
        void counterGoingBackwardsMarksASuspectClone() throws Exception {
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC).active();
            // The counter goes from 5 down to 4 for the same instanceId. That drop marks the PC
            // SUSPECT_CLONE, both in the reply and in its row.
            pc.post("heartbeat", Json.map("instanceCounter", 5L, "instanceId", "a"));
            assertEquals("SUSPECT_CLONE", pc.post("heartbeat", Json.map("instanceCounter", 4L, "instanceId", "a"))
                    .body().get("status"));
            assertEquals("SUSPECT_CLONE", gw.row("SELECT status FROM windows_agent WHERE id = ?", pc.id).get("status"));
        }

        @Test
        void codeOfAnotherGatewayIsRefused() throws Exception {
            String code = gw.svc.createEnrollmentCode(Service.Kind.PC, null, null, "admin").code();
            // Swaps the code's last six characters for a different six: BBBBBB if the code ended
            // in AAAAAA, otherwise AAAAAA. The gateway must then answer 403 wrong_gateway.
            String other = code.substring(0, code.length() - 6) + (code.endsWith("AAAAAA") ? "BBBBBB" : "AAAAAA");
            TestGateway.Reply r = gw.new Peer(Service.Kind.PC).enroll(other);
            assertEquals(403, r.status());
            assertEquals("wrong_gateway", r.body().get("error"));
        }

        @Test
        void anEnrolmentCodeServesOnce() throws Exception {
            String code = gw.svc.createEnrollmentCode(Service.Kind.SERVER, null, null, "admin").code();
            // The first enroll succeeds. A second peer using the same code gets 403 with the
            // message "the code was already used".
            assertEquals(200, gw.new Peer(Service.Kind.SERVER).enroll(code).status());
            TestGateway.Reply again = gw.new Peer(Service.Kind.SERVER).enroll(code);
            assertEquals(403, again.status());
            assertEquals("el código ya fue usado", again.body().get("message"));
        }

        @Test
        void declaredUserIsNotACredential() throws Exception {
            World w = new World();
            // A bare user field is refused with user_auth_unavailable; only a signed user session
            // identifies a user.
            TestGateway.Reply r = w.pc.post("lease/acquire", Json.map("device", w.device, "user", "USR-001"));
            assertEquals(403, r.status());
            assertEquals("user_auth_unavailable", r.body().get("error"));
        }
    }
}
