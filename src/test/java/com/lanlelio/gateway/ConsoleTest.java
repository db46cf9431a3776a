/*
 * Exercises the admin console's pages through a browser helper, against a gateway started with
 * demonstration data. Each test checks both the rendered Spanish HTML and the rows written. Forms
 * are posted the way a browser would, and each test reads the page it lands on; a new customer,
 * for example, ends on its own /customers/ path. Seeded PCs and dongles are looked up by codes
 * such as PC-001 and AZ-002. All tests share one gateway, so each test makes its own customers
 * under unique names and uses a different seeded PC or dongle.
 */
package com.lanlelio.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console's daily pages over HTTP, as a browser uses them, on a served demonstration. */
class ConsoleTest {
    /**
     * Shared by every nested class. Tests use distinct seeded PCs and dongles so that one test's
     * changes do not disturb another.
     */
    static TestGateway gw;

    @BeforeAll
    static void serve(@TempDir Path dir) throws Exception {
        // true loads the demonstration data that the home page flags and that the seeded codes
        // below depend on.
        gw = TestGateway.start(dir.resolve("demo"), true);
    }

    /** Creates a customer through its form and returns its id. */
    static String customer(TestGateway.Browser b, String name) throws Exception {
        // A successful create lands on the new customer's page, and the id is the rest of that
        // path: /customers/abc gives abc. The page body is the failure message, so a refused form
        // is visible.
        TestGateway.Page p = b.post("/customers", "name", name);
        assertTrue(p.uri().getPath().startsWith("/customers/"), p.body());
        assertTrue(p.body().contains("Cliente creado"));
        return p.uri().getPath().substring("/customers/".length());
    }

    @Nested
    class Login {
        @Test
        void loginShowsTheHomeAndLogoutEndsTheSession() throws Exception {
            // admin() gives a browser whose first page is already the home page, unlike the new
            // Browser() used below, which must log in itself.
            TestGateway.Browser b = gw.admin();
            TestGateway.Page home = b.get("/");
            assertEquals(200, home.status());
            assertTrue(home.body().contains("<h1>Clientes</h1>"));
            assertTrue(home.body().contains("DATOS DE DEMOSTRACIÓN"));
            // The stylesheet is served and contains the rule for the current navigation link.
            assertTrue(b.get("/static/app.css").body().contains("nav a[aria-current=page]"));
            // After logout, both the logout reply and any later page end on /login.
            assertEquals("/login", b.post("/logout").uri().getPath());
            assertEquals("/login", b.get("/").uri().getPath());
        }

        @Test
        void fiveWrongPasswordsLockTheAccount() throws Exception {
            // A separate account is used, so locking it leaves untouched the admin that other
            // tests log in as.
            gw.svc.createAdmin("cajero", MainTest.PASSWORD.toCharArray(), "admin");
            TestGateway.Browser b = gw.new Browser();
            // All five wrong passwords get the same message, which does not say whether the login
            // or the password was wrong.
            for (int i = 0; i < 5; i++) {
                assertTrue(b.post("/login", "login", "cajero", "password", "equivocada-" + i).body()
                        .contains("Usuario o contraseña incorrectos"));
            }
            // The sixth attempt, with the right password, still ends on /login, because
            // locked_until is now set.
            TestGateway.Page p = b.post("/login", "login", "cajero", "password", MainTest.PASSWORD);
            assertEquals("/login", p.uri().getPath());
            assertNotNull(gw.row("SELECT locked_until FROM admin_account WHERE login = 'cajero'").get("locked_until"));
        }

        @Test
        void postWithoutTheCsrfTokenIsRefused() throws Exception {
            TestGateway.Browser b = gw.admin();
            // Without the CSRF token the post is refused with 403 and no customer row is written.
            b.csrf = null;
            assertEquals(403, b.post("/customers", "name", "Sin token").status());
            assertEquals(0, gw.count("SELECT COUNT(*) FROM customer WHERE name = 'Sin token'"));
        }
    }

    @Nested
    class Customers {
        @Test
        void createRefusesAnEmptyNameNextToItsField() throws Exception {
            TestGateway.Browser b = gw.admin();
            // A name of only spaces counts as empty. The error appears beside the field, with
            // aria-invalid and an alert span.
            TestGateway.Page p = b.post("/customers", "name", "  ");
            assertTrue(p.body().contains("aria-invalid=true>"
                    + "<span class=field-err role=alert>Nombre: obligatorio</span>"), p.body());
            String id = customer(b, "Estudio Alfa");
            assertEquals("ACTIVE", gw.field("customer", id, "status"));
            assertTrue(b.get("/").body().contains("Estudio Alfa"));
        }

        @Test
        void renameAndRenew() throws Exception {
            TestGateway.Browser b = gw.admin();
            String id = customer(b, "Estudio Beta");
            b.post("/customers/" + id + "/rename", "name", "Estudio Beta Norte");
            assertEquals("Estudio Beta Norte", gw.field("customer", id, "name"));
            // Mode month sets a due date; mode none clears it back to null.
            assertTrue(b.post("/customers/" + id + "/renew", "mode", "month").body().contains("Vencimiento actualizado"));
            assertNotNull(gw.field("customer", id, "valid_to"));
            b.post("/customers/" + id + "/renew", "mode", "none");
            assertNull(gw.field("customer", id, "valid_to"));
        }

        @Test
        void suspendAfterConfirmationThenReactivate() throws Exception {
            TestGateway.Browser b = gw.admin();
            String id = customer(b, "Estudio Gama");
            // GET renders the confirmation page; the POST with confirm=yes stores the status and
            // the reason.
            assertTrue(b.get("/customers/" + id + "/suspend").body().contains("Suspender servicio"));
            b.post("/customers/" + id + "/suspend", "confirm", "yes", "reason", "falta de pago");
            assertEquals("SUSPENDED", gw.field("customer", id, "status"));
            assertEquals("falta de pago", gw.field("customer", id, "status_reason"));
            b.post("/customers/" + id + "/reactivate");
            assertEquals("ACTIVE", gw.field("customer", id, "status"));
            // Reactivating a customer that is already active is refused, with an error that starts
            // with No se guardó and a code beginning CLI-.
            assertTrue(b.post("/customers/" + id + "/reactivate").body().contains("No se guardó: CLI-"));
        }

        @Test
        void endNeedsTheCustomersNameTyped() throws Exception {
            TestGateway.Browser b = gw.admin();
            String id = customer(b, "Estudio Delta");
            // A typed name that does not match leaves the customer ACTIVE. The match ignores case:
            // estudio delta ends Estudio Delta and redirects to the list.
            assertTrue(b.post("/customers/" + id + "/end", "confirmname", "Otro").body()
                    .contains("escribí el nombre del cliente exactamente"));
            assertEquals("ACTIVE", gw.field("customer", id, "status"));
            TestGateway.Page p = b.post("/customers/" + id + "/end", "confirmname", "estudio delta");
            assertEquals("/", p.uri().getPath());
            assertEquals("ENDED", gw.field("customer", id, "status"));
        }
    }

    @Nested
    class CustomerPcs {
        @Test
        void addThenMoveFromAnotherCustomerAfterConfirmation() throws Exception {
            TestGateway.Browser b = gw.admin();
            String a = customer(b, "Taller Uno"), c = customer(b, "Taller Dos");
            // Seeded PC from the demonstration data.
            String pc = gw.id("windows_agent", "PC-001");
            assertTrue(b.post("/customers/" + a + "/pcs/add", "pc", pc).body().contains("Computadora asociada"));
            assertEquals(a, gw.row("SELECT customer_id FROM customer_pc WHERE agent_id = ?", pc).get("customer_id"));
            // Adding a PC that another customer already owns shows a move confirmation and changes
            // nothing.
            TestGateway.Page confirm = b.post("/customers/" + c + "/pcs/add", "pc", pc);
            assertTrue(confirm.body().contains("<h1>Mover una computadora</h1>"), confirm.body());
            assertEquals(a, gw.row("SELECT customer_id FROM customer_pc WHERE agent_id = ?", pc).get("customer_id"));
            // Posting move without confirm=yes is refused as well; with confirm=yes the PC moves
            // to the second customer.
            assertTrue(b.post("/customers/" + c + "/pcs/move", "pc", pc).body().contains("No se guardó: Mover una computadora"));
            b.post("/customers/" + c + "/pcs/move", "pc", pc, "confirm", "yes");
            assertEquals(c, gw.row("SELECT customer_id FROM customer_pc WHERE agent_id = ?", pc).get("customer_id"));
        }

        @Test
        void labelManagedAndRemove() throws Exception {
            TestGateway.Browser b = gw.admin();
            String id = customer(b, "Taller Tres");
            String pc = gw.id("windows_agent", "PC-003");
            b.post("/customers/" + id + "/pcs/add", "pc", pc);
            // The label is posted with a double space and stored with one, so runs of whitespace
            // are collapsed.
            b.post("/customers/" + id + "/pcs/" + pc + "/label", "pclabel", "Caja  principal");
            assertEquals("Caja principal", gw.row("SELECT label FROM customer_pc WHERE agent_id = ?", pc).get("label"));
            // The managed action sets the PC's agent mode to MANAGED. After the PC is removed, the
            // same action is refused because the PC no longer belongs to this customer.
            b.post("/customers/" + id + "/pcs/" + pc + "/managed");
            assertEquals("MANAGED", gw.row("SELECT agent_mode FROM windows_agent WHERE id = ?", pc).get("agent_mode"));
            assertTrue(b.post("/customers/" + id + "/pcs/" + pc + "/remove").body().contains("Computadora quitada"));
            assertEquals(0, gw.count("SELECT COUNT(*) FROM customer_pc WHERE agent_id = ?", pc));
            assertTrue(b.post("/customers/" + id + "/pcs/" + pc + "/managed").body().contains("No se guardó: esa computadora"));
        }

        @Test
        void newPcCodeThenConfirmItsFingerprint() throws Exception {
            TestGateway.Browser b = gw.admin();
            String id = customer(b, "Taller Cuatro");
            // Creates an install code labelled Recepción; the code is read from the install-code
            // element of the resulting page.
            TestGateway.Page p = b.post("/customers/" + id + "/pcs/new", "pclabel", "Recepción");
            String code = p.find("class=install-code><code>([^<]+)</code>");
            TestGateway.Peer pc = gw.new Peer(Service.Kind.PC);
            // Enrolling with that code adds a pending row to the customer's page before any
            // confirmation.
            assertEquals(200, pc.enroll(code).status());
            assertTrue(b.get("/customers/" + id).body().contains("tr class=pending"));
            String fp = Crypto.fingerprint(pc.key.getPublic());
            // A wrong fingerprint is refused with a message. The first nine characters confirm the
            // PC, which then becomes ACTIVE and MANAGED and keeps the label chosen at creation.
            assertTrue(b.post("/customers/" + id + "/pcs/" + pc.id + "/confirm", "fp", "0000-0000").body()
                    .contains("La huella ingresada no coincide"));
            b.post("/customers/" + id + "/pcs/" + pc.id + "/confirm", "fp", fp.substring(0, 9));
            var row = gw.row("SELECT p.label, a.status, a.agent_mode FROM customer_pc p"
                    + " JOIN windows_agent a ON a.id = p.agent_id WHERE p.customer_id = ?", id);
            assertEquals("Recepción", row.get("label"));
            assertEquals("ACTIVE", row.get("status"));
            assertEquals("MANAGED", row.get("agent_mode"));
        }
    }

    @Nested
    class CustomerDongles {
        @Test
        void assignExclusiveThenSharedAutomaticManualAndRemove() throws Exception {
            TestGateway.Browser b = gw.admin();
            String dev = gw.id("usb_device", "AZ-002");
            // The dongle is first enabled under a name. The add form then keys its fields by
            // device id: dev-<id> selects the dongle and sh-<id> picks exclusive or shared.
            b.post("/dongles/" + dev + "/enable", "name-" + dev, "Azul dos");
            String id = customer(b, "Oficina Uno");
            assertTrue(b.post("/customers/" + id + "/devices/add", "dev-" + dev, "yes", "sh-" + dev, "exclusive")
                    .body().contains("Dongle asignado"));
            // Looked up by customer, because this customer was just created and holds only this
            // one grant.
            var g = gw.row("SELECT id, reservation, keep_connected FROM access_grant WHERE customer_id = ?", id);
            assertEquals("EXCLUSIVE", g.get("reservation"));
            String grant = "/customers/" + id + "/grants/" + g.get("id");
            // shared sets the reservation back to NONE. auto and manual toggle keep_connected,
            // which count reads here as 1 and then 0.
            b.post(grant + "/shared");
            assertEquals("NONE", gw.row("SELECT reservation FROM access_grant WHERE id = ?", g.get("id")).get("reservation"));
            b.post(grant + "/auto");
            assertEquals(1, gw.count("SELECT keep_connected FROM access_grant WHERE id = ?", g.get("id")));
            b.post(grant + "/manual");
            assertEquals(0, gw.count("SELECT keep_connected FROM access_grant WHERE id = ?", g.get("id")));
            // Removal keeps the grant row and marks it DELETED.
            assertTrue(b.post(grant + "/remove").body().contains("Dongle retirado del cliente"));
            assertEquals("DELETED", gw.row("SELECT status FROM access_grant WHERE id = ?", g.get("id")).get("status"));
        }
    }

    @Nested
    class Dongles {
        @Test
        void enableRefusesABlankName() throws Exception {
            TestGateway.Browser b = gw.admin();
            String dev = gw.id("usb_device", "AZ-003");
            // The add page offers the enable action for this dongle, which has no catalog row yet.
            assertTrue(b.get("/dongles/add").body().contains("/dongles/" + dev + "/enable"));
            // A blank name writes no catalog row. A real name redirects to /dongles and lists the
            // dongle with state LISTED.
            TestGateway.Page blank = b.post("/dongles/" + dev + "/enable", "name-" + dev, " ");
            assertTrue(blank.body().contains("<span class=field-err role=alert>Nombre: escribí"), blank.body());
            assertEquals(0, gw.count("SELECT COUNT(*) FROM dongle_catalog WHERE device_id = ?", dev));
            TestGateway.Page ok = b.post("/dongles/" + dev + "/enable", "name-" + dev, "Azul tres");
            assertEquals("/dongles", ok.uri().getPath());
            assertTrue(ok.body().contains("Azul tres"));
            assertEquals("LISTED", gw.row("SELECT state FROM dongle_catalog WHERE device_id = ?", dev).get("state"));
        }

        @Test
        void renameHideShowAndRetireAfterConfirmation() throws Exception {
            TestGateway.Browser b = gw.admin();
            String dev = gw.id("usb_device", "AZ-004");
            b.post("/dongles/" + dev + "/enable", "name-" + dev, "Azul cuatro");
            // Renaming writes usb_device.name, not the catalog row.
            b.post("/dongles/" + dev + "/name", "name", "Azul sin serie");
            assertEquals("Azul sin serie", gw.row("SELECT name FROM usb_device WHERE id = ?", dev).get("name"));
            b.post("/dongles/" + dev + "/hide");
            assertEquals("HIDDEN", gw.row("SELECT state FROM dongle_catalog WHERE device_id = ?", dev).get("state"));
            b.post("/dongles/" + dev + "/show");
            assertEquals("LISTED", gw.row("SELECT state FROM dongle_catalog WHERE device_id = ?", dev).get("state"));
            String id = customer(b, "Oficina Dos");
            b.post("/customers/" + id + "/devices/add", "dev-" + dev, "yes", "sh-" + dev, "shared");
            // While the dongle is granted to a customer, the retire page warns that it will be
            // withdrawn from that customer. A POST without confirm=yes returns the confirmation
            // page and keeps the row.
            assertTrue(b.get("/dongles/" + dev + "/retire").body().contains("Se retira de su cliente"));
            assertTrue(b.post("/dongles/" + dev + "/retire").body().contains("Dar de baja el dongle"));
            assertEquals(1, gw.count("SELECT COUNT(*) FROM dongle_catalog WHERE device_id = ?", dev));
            // Confirmed retirement deletes the catalog row and marks the customer's grant DELETED.
            b.post("/dongles/" + dev + "/retire", "confirm", "yes");
            assertEquals(0, gw.count("SELECT COUNT(*) FROM dongle_catalog WHERE device_id = ?", dev));
            assertEquals("DELETED", gw.row("SELECT status FROM access_grant WHERE customer_id = ?", id).get("status"));
        }
    }
}
