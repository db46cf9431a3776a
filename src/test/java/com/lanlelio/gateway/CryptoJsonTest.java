/*
 * Checks the crypto and JSON helpers directly: request signing, password hashing, key files, and
 * the strict JSON reader and compact writer.
 */
package com.lanlelio.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoJsonTest {

    @Test
    void requestSignatureVerifiesAndFailsAfterOneChangedByte() {
        KeyPair k = Crypto.newKeyPair();
        // The signed message is built from the method, the path, a number, the nonce and the
        // SHA-256 hex of the body.
        byte[] msg = Service.requestMessage("POST", "/api/v1/heartbeat", 1L, "nonce-0123456789ab",
                Crypto.sha256Hex("{}"));
        byte[] sig = Crypto.sign(k.getPrivate(), msg);
        assertTrue(Crypto.verify(k.getPublic(), msg, sig));
        // Flipping the low bit of the last byte must break verification. Empty or three-byte
        // signatures return false instead of throwing.
        msg[msg.length - 1] ^= 1;
        assertFalse(Crypto.verify(k.getPublic(), msg, sig));
        assertFalse(Crypto.verify(k.getPublic(), msg, new byte[0]));
        assertFalse(Crypto.verify(k.getPublic(), msg, new byte[] {1, 2, 3}));
        assertThrows(IllegalArgumentException.class, () -> Crypto.publicKeyB64("not base64!"));
    }

    @Test
    void passwordHashChecksOnlyTheRightPassword() {
        String h = Crypto.hashPassword("correct horse battery".toCharArray());
        // The stored hash starts with the scheme name and a number field. A malformed record or a
        // null hash returns false rather than throwing.
        assertTrue(h.startsWith("pbkdf2-sha256$600000$"));
        assertTrue(Crypto.checkPassword("correct horse battery".toCharArray(), h));
        assertFalse(Crypto.checkPassword("correct horse batterx".toCharArray(), h));
        assertFalse(Crypto.checkPassword("x".toCharArray(), "pbkdf2-sha256$abc$%%$"));
        assertFalse(Crypto.checkPassword("x".toCharArray(), null));
    }

    @Test
    void createdKeyLoadsBackOwnerOnly(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("gateway.key");
        KeyPair k = Crypto.loadOrCreateKey(f);
        // The key file is created readable and writable by the owner only. Reloading it gives the
        // same fingerprint, eight groups of four uppercase hex digits.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
        String fp = Crypto.fingerprint(k.getPublic());
        assertTrue(fp.matches("([0-9A-F]{4}-){7}[0-9A-F]{4}"), fp);
        assertEquals(fp, Crypto.fingerprint(Crypto.loadKey(f).getPublic()));
        // Garbage in the file raises an IOException whose message names the path.
        Files.writeString(f, "basura");
        var e = assertThrows(java.io.IOException.class, () -> Crypto.loadKey(f));
        assertTrue(e.getMessage().contains(f.toString()));
    }

    @Test
    void jsonReadsStrictlyAndWritesCompact() {
        // Integers parse as Long and decimals as Double, and an explicit null keeps its key.
        // Writing back keeps the key order and drops the spaces.
        Map<String, Object> m = Json.parseObject("{\"n\": 41, \"d\": 1.5, \"u\": null, \"l\": [true, \"a\\\"b\"]}");
        assertEquals(41L, m.get("n"));
        assertEquals(1.5, m.get("d"));
        assertTrue(m.containsKey("u"));
        assertEquals("{\"n\":41,\"d\":1.5,\"u\":null,\"l\":[true,\"a\\\"b\"]}", Json.write(m));
        // Rejected in turn: empty text, a top-level array, a missing value, trailing text, single
        // quotes and a leading zero.
        for (String bad : new String[] {"", "[]", "{\"a\":}", "{\"a\":1} x", "{'a':1}", "{\"a\":01}"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), bad);
        }
        // Nesting 100 arrays deep is refused.
        assertThrows(IllegalArgumentException.class, () -> Json.parseObject("{\"a\":" + "[".repeat(100) + "]".repeat(100) + "}"));
        // str on the number n and num on the decimal d both throw instead of converting. A missing
        // list reads as empty, not null.
        assertThrows(IllegalArgumentException.class, () -> Json.str(m, "n", 10));
        assertThrows(IllegalArgumentException.class, () -> Json.num(m, "d", 0));
        assertEquals(new ArrayList<>(), Json.list(m, "missing"));
        assertEquals(List.of(true, "a\"b"), Json.list(m, "l"));
    }
}
