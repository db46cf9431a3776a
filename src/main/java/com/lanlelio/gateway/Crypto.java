package com.lanlelio.gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Claves P-256, firmas SHA256withECDSA, huellas, hashes de contraseñas y códigos aleatorios.
 */
final class Crypto {
    private Crypto() {}

    static final SecureRandom RNG = new SecureRandom();

    private static final String CURVE = "secp256r1";
    private static final String SIG = "SHA256withECDSA";
    /** Alphabet of the codes shown to people: no I, O, 0 or 1. */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PBKDF2_ITERATIONS = 600_000;
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN (PRIVATE KEY|PUBLIC KEY)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

    // ------------------------------------------------------------------ claves y firmas

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec(CURVE), RNG);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String spkiB64(PublicKey k) {
        return Base64.getEncoder().encodeToString(k.getEncoded());
    }

    static PublicKey publicKeyB64(String b64) {
        if (b64 == null) throw new IllegalArgumentException("falta la clave pública");
        PublicKey k;
        try {
            k = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("clave pública inválida (se espera EC P-256 en SPKI Base64)");
        }
        // The JDK parses only the NIST curves P-256, P-384 and P-521, so a 256-bit field is P-256.
        if (!(k instanceof ECPublicKey ec) || ec.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("clave pública inválida: la curva debe ser P-256");
        }
        return k;
    }

    /** SHA-256 of the SPKI, first 16 bytes in upper-case hex, a dash every 4 characters. */
    static String fingerprint(PublicKey k) {
        String hex = HexFormat.of().withUpperCase().formatHex(digest(k.getEncoded()), 0, 16);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) {
            if (i > 0) b.append('-');
            b.append(hex, i, i + 4);
        }
        return b.toString();
    }

    static byte[] sign(PrivateKey k, byte[] msg) {
        try {
            Signature s = Signature.getInstance(SIG);
            s.initSign(k, RNG);
            s.update(msg);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** false, never an exception, for an empty, malformed or wrong signature. */
    static boolean verify(PublicKey k, byte[] msg, byte[] sig) {
        if (k == null || msg == null || sig == null || sig.length == 0) return false;
        try {
            Signature s = Signature.getInstance(SIG);
            s.initVerify(k);
            s.update(msg);
            return s.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ hashes y códigos

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(String s) {
        return sha256Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] b) {
        return HexFormat.of().formatHex(digest(b));
    }

    static String randomB64(int nBytes) {
        byte[] b = new byte[nBytes];
        RNG.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    static String randomCode(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(CODE_CHARS.charAt(RNG.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    /** Upper case, only A-Z and 0-9 kept: what the person typed, without dashes or spaces. */
    static String normalizeCode(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ contraseñas

    /** {@code pbkdf2-sha256$<iterations>$<b64 salt>$<b64 hash>}. */
    static String hashPassword(char[] password) {
        byte[] salt = new byte[16];
        RNG.nextBytes(salt);
        Base64.Encoder e = Base64.getEncoder();
        return "pbkdf2-sha256$" + PBKDF2_ITERATIONS + "$" + e.encodeToString(salt) + "$"
                + e.encodeToString(pbkdf2(password, salt, PBKDF2_ITERATIONS, 32));
    }

    /** false, never an exception, for a wrong password or a malformed stored hash. */
    static boolean checkPassword(char[] password, String stored) {
        if (password == null || stored == null) return false;
        String[] p = stored.split("\\$");
        if (p.length != 4 || !p[0].equals("pbkdf2-sha256")) return false;
        try {
            int iterations = Integer.parseInt(p[1]);
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] expected = Base64.getDecoder().decode(p[3]);
            if (iterations < 1 || salt.length == 0 || expected.length == 0) return false;
            return MessageDigest.isEqual(pbkdf2(password, salt, iterations, expected.length), expected);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    // ------------------------------------------------------------------ fichero de clave

    /** Loads the key file; never creates or changes anything. */
    static KeyPair loadKey(Path file) throws IOException {
        String text;
        try {
            text = Files.readString(file, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new IOException("no se puede leer la clave " + file + ": " + e, e);
        }
        byte[] priv = null;
        byte[] pub = null;
        Matcher m = PEM.matcher(text);
        try {
            while (m.find()) {
                byte[] der = Base64.getMimeDecoder().decode(m.group(2));
                if (m.group(1).equals("PRIVATE KEY")) priv = der; else pub = der;
            }
            if (priv == null || pub == null) throw new IOException("faltan los bloques PRIVATE KEY y PUBLIC KEY");
            return new KeyPair(publicKeyB64(Base64.getEncoder().encodeToString(pub)),
                    KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(priv)));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new IOException("clave inválida en " + file + ": " + e.getMessage(), e);
        }
    }

    /** Loads the key file, or creates it owner-only (600) when it does not exist. */
    static KeyPair loadOrCreateKey(Path file) throws IOException {
        if (Files.exists(file)) return loadKey(file);
        KeyPair k = newKeyPair();
        Base64.Encoder e = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        String text = "-----BEGIN PRIVATE KEY-----\n" + e.encodeToString(k.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n-----BEGIN PUBLIC KEY-----\n"
                + e.encodeToString(k.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        try {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException ex) {
            Files.createFile(file);
        }
        Files.writeString(file, text, StandardCharsets.US_ASCII, StandardOpenOption.TRUNCATE_EXISTING);
        return k;
    }
}
