package com.lanlelio.gateway;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dirección del Gateway en forma canónica, para que distintas maneras de escribir el mismo Gateway
 * queden iguales.
 */
final class GatewayUrl {
    /** Puertos por defecto cuando la dirección no trae uno. */
    static final int HTTP_DEFAULT_PORT = 3250;
    static final int HTTPS_DEFAULT_PORT = 443;
    /**
     * At most five port digits, so parseInt cannot overflow. 99999 and 0 fail the range check.
     */
    private static final Pattern AUTH = Pattern.compile(
            "(?<host>[A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])" + "(:(?<port>[0-9]{1,5}))?");
    private static final Pattern LABEL = Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");

    private GatewayUrl() {}

    /**
     * Canónica: {@code http://host:puerto} o {@code https://host[:puerto]}, host en minúsculas, sin
     * barra final. Acepta «host», «host:puerto», «http://host:puerto/», «https://host», también entre
     * comillas. El host puede ser nombre, IPv4 o IPv6 con corchetes; rutas, usuario o parámetros son
     * un error. Lanza IllegalArgumentException.
     */
    static String normalize(String raw) {
        String s = raw == null ? "" : raw.strip();
        // Quotes are removed only as a matching pair around at least two characters.
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            s = s.substring(1, s.length() - 1).strip();
        }
        // Only one trailing slash is removed. "gw//" still fails AUTH.
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.isEmpty()) {
            throw new IllegalArgumentException("falta la dirección del Gateway");
        }
        if (s.length() > 300) {
            throw new IllegalArgumentException("dirección del Gateway demasiado larga");
        }
        // The scheme is matched without regard to case, but cut from the original string.
        String lower = s.toLowerCase(Locale.ROOT);
        boolean https;
        if (lower.startsWith("https://")) {
            https = true;
            s = s.substring(8);
        } else if (lower.startsWith("http://")) {
            https = false;
            s = s.substring(7);
        } else if (s.contains("://")) {
            throw new IllegalArgumentException("esquema no admitido: sólo http:// o https://");
        } else {
            https = false;
        }
        Matcher m = AUTH.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException(
                    "dirección del Gateway inválida (sin rutas, usuario ni parámetros): " + raw);
        }
        String host = m.group("host").toLowerCase(Locale.ROOT);
        // A bracketed IPv6 host is only lowercased, not checked further.
        if (!host.startsWith("[")) {
            if (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            if (host.isEmpty() || host.length() > 253) {
                throw new IllegalArgumentException("nombre del Gateway inválido: " + raw);
            }
            // IPv4 hosts pass as all-digit labels.
            for (String l : host.split("\\.", -1)) {
                if (!LABEL.matcher(l).matches()) {
                    throw new IllegalArgumentException("nombre del Gateway inválido: " + raw);
                }
            }
        }
        int port = https ? HTTPS_DEFAULT_PORT : HTTP_DEFAULT_PORT;
        if (m.group("port") != null) {
            port = Integer.parseInt(m.group("port"));
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("puerto del Gateway inválido: " + port);
            }
        }
        return https ? "https://" + host + (port == 443 ? "" : ":" + port) : "http://" + host + ":" + port;
    }

    /** Canónica, o null si está vacía o no es válida. */
    static String orNull(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return normalize(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * canonical must not be null.
     */
    static boolean https(String canonical) {
        return canonical.startsWith("https://");
    }

    /**
     * Código de instalación: «CODIGO@host:puerto» para HTTP (sin el esquema) y
     * «CODIGO@https://host[:puerto]» para HTTPS; sin Gateway queda el código solo.
     */
    static String installCode(String code, String canonical) {
        if (canonical == null) {
            return code;
        }
        return code + "@" + (https(canonical) ? canonical : canonical.substring("http://".length()));
    }
}
