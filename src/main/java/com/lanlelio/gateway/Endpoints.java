package com.lanlelio.gateway;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acceso externo al usb-server: validación del extremo configurado en la consola, orden de los
 * extremos según desde dónde pide la PC, y prueba de conexión.
 */
final class Endpoints {
    private Endpoints() {}

    /** Tipo del extremo externo configurado. */
    static final String KIND = "PUBLIC";
    static final int DEFAULT_PORT = 3241;
    static final int PROBE_TIMEOUT_MS = 5000;
    private static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}");
    /**
     * A label is 1–63 lowercase letters, digits or hyphens, with no hyphen at either end. Input is
     * lowercased before matching.
     */
    private static final Pattern LABEL = Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");
    private static final List<String> LAN_SUFFIXES =
            List.of(".lan", ".local", ".home.arpa", ".internal", ".localdomain");

    /** Extremo externo ya validado. */
    record Address(String host, int port) {
        /** Es un nombre y no una IPv4. */
        boolean dns() {
            return !IPV4.matcher(host).matches();
        }

        /** La dirección es de una red privada. */
        boolean lan() {
            return lanHost(host);
        }

        /** Como se muestra: host:puerto. */
        String text() {
            return host + ":" + port;
        }
    }

    /** Valida los tres campos del modal de la consola: modo (IP o DNS), dirección y puerto. */
    static Address parse(String mode, String rawHost, String rawPort) {
        // A null or blank mode becomes "" and is rejected.
        String m = mode == null ? "" : mode.strip().toUpperCase(Locale.ROOT);
        if (!m.equals("IP") && !m.equals("DNS")) {
            throw Service.invalid("mode", "Elegir el modo de conexión: IP o DNS.");
        }
        String host = rawHost == null ? "" : rawHost.strip().toLowerCase(Locale.ROOT);
        // Se guarda sin el punto final.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty()) {
            throw Service.invalid("host", "Escribir la dirección.");
        }
        // Una URL, una ruta o un puerto no son una dirección.
        if (host.contains("://") || host.contains("/") || host.contains(" ") || host.contains(":")) {
            throw Service.invalid("host",
                    "Escribir sólo la dirección, sin «http://», barras ni puerto (el puerto va en su casilla).");
        }
        if (m.equals("IP")) {
            if (!IPV4.matcher(host).matches()) {
                throw Service.invalid("host", "Dirección IPv4 inválida (por ejemplo 203.0.113.208).");
            }
            int first = Integer.parseInt(host.substring(0, host.indexOf('.')));
            // This rejects 0.x, loopback 127.x, 224 and above (multicast and reserved) and
            // link-local 169.254.x. Private ranges pass.
            if (first == 0 || first == 127 || first >= 224 || host.startsWith("169.254.")) {
                throw Service.invalid("host",
                        "Esa dirección no sirve para que una PC se conecte (local, de enlace o reservada).");
            }
        } else {
            if (IPV4.matcher(host).matches()) {
                throw Service.invalid("host", "Es una dirección IP: elegir el modo IP.");
            }
            if (host.length() > 253) {
                throw Service.invalid("host", "Nombre DNS demasiado largo.");
            }
            // The -1 limit keeps empty labels, so "a..b" or ".a" fail here.
            for (String l : host.split("\\.", -1)) {
                if (!LABEL.matcher(l).matches()) {
                    throw Service.invalid("host",
                            "Nombre DNS inválido (por ejemplo usb.empresa.com): letras, números, guiones y puntos.");
                }
            }
            if (host.equals("localhost") || host.endsWith(".localhost")) {
                throw Service.invalid("host", "«localhost» no sirve para que una PC se conecte.");
            }
            // A name such as "host.123" is rejected because its last label is all digits.
            if (host.substring(host.lastIndexOf('.') + 1).matches("[0-9]+")) {
                throw Service.invalid("host", "Nombre DNS inválido: la última parte no puede ser numérica.");
            }
        }
        int port;
        try {
            // A blank or null port means 3241.
            port = Integer.parseInt(rawPort == null || rawPort.isBlank() ? String.valueOf(DEFAULT_PORT)
                    : rawPort.strip());
        } catch (NumberFormatException e) {
            throw Service.invalid("port", "Puerto inválido (1 a 65535; el habitual es " + DEFAULT_PORT + ").");
        }
        if (port < 1 || port > 65535) {
            throw Service.invalid("port", "Puerto inválido (1 a 65535; el habitual es " + DEFAULT_PORT + ").");
        }
        return new Address(host, port);
    }

    /** Dirección de una red privada: IPv4 de rango privado, nombre sin dominio o sufijo de DNS interno. */
    static boolean lanHost(String host) {
        if (IPV4.matcher(host).matches()) {
            try {
                // An IPv4 literal needs no lookup. Site-local covers 10/8, 172.16/12 and
                // 192.168/16.
                return InetAddress.getByName(host).isSiteLocalAddress();
            } catch (UnknownHostException e) {
                return false;
            }
        }
        // Single-label names such as "nas" count as LAN.
        if (!host.contains(".")) {
            return true;
        }
        // Suffixes are matched with their dot, so "x.lan" is LAN and "mylan.com" is not.
        for (String s : LAN_SUFFIXES) {
            if (host.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * El origen de una petición está en la red local: privada, loopback, de enlace o IPv6 única
     * local (fc00::/7); null cuenta como local.
     */
    static boolean lanClient(InetAddress a) {
        if (a == null || a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        // fc00::/7 means a first byte of 0xFC or 0xFD. For example, 0xFD & 0xFE = 0xFC.
        return !(a instanceof Inet4Address) && b.length == 16 && (b[0] & 0xFE) == 0xFC;
    }

    /** Prueba de conexión TCP al extremo, con un texto para el operador. */
    static Probe probe(Address a, int timeoutMs) {
        String ip = null;
        long t0 = System.nanoTime();
        try {
            // Name resolution is outside the connect timeout, so a slow resolver can exceed
            // timeoutMs. The reported ms includes resolution.
            InetAddress resolved = InetAddress.getByName(a.host());
            ip = resolved.getHostAddress();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(resolved, a.port()), timeoutMs);
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            return new Probe(true, "responde" + (a.dns() ? " (" + a.host() + " → " + ip + ")" : "") + " en " + ms + " ms");
        } catch (UnknownHostException e) {
            return new Probe(false, "el nombre " + a.host() + " no se resuelve desde el Gateway");
        } catch (SocketTimeoutException e) {
            // This is integer division: 1500 ms reads "1 s", and anything under 1000 reads "0 s".
            return new Probe(false, "sin respuesta en " + (timeoutMs / 1000) + " s"
                    + (a.dns() && ip != null ? " (" + a.host() + " → " + ip + ")" : ""));
        } catch (ConnectException e) {
            return new Probe(false, "conexión rechazada: nada escucha en ese puerto o un firewall la rechaza"
                    + (a.dns() && ip != null ? " (" + a.host() + " → " + ip + ")" : ""));
        } catch (IOException | IllegalArgumentException e) {
            return new Probe(false, "no se pudo conectar: " + e.getMessage());
        }
    }

    record Probe(boolean ok, String text) {}

    /** Reordena los extremos de cada cesión de la respuesta según dónde está la PC. */
    static Map<String, Object> arrange(Map<String, Object> reply, boolean clientOnLan) {
        if (reply == null) {
            return null;
        }
        if (reply.get("lease") instanceof Map<?, ?> l) {
            arrangeLease((Map<?, ?>) l, clientOnLan);
        }
        if (reply.get("leases") instanceof List<?> ls) {
            for (Object o : ls) {
                if (o instanceof Map<?, ?>) {
                    arrangeLease((Map<?, ?>) o, clientOnLan);
                }
            }
        }
        return reply;
    }

    /** En la LAN van primero los extremos locales; fuera de ella (o con REMOTE_FIRST), los externos. */
    @SuppressWarnings("unchecked")
    private static void arrangeLease(Map<?, ?> lease, boolean pcOnLan) {
        if (!(lease.get("server") instanceof Map<?, ?> srv) || !(srv.get("endpoints") instanceof List<?> eps)) {
            return;
        }
        // With REMOTE_FIRST, external endpoints lead even for a PC on the LAN.
        boolean clientOnLan = pcOnLan && !"REMOTE_FIRST".equals(srv.get("endpointPriority"));
        List<Object> first = new ArrayList<>();
        List<Object> rest = new ArrayList<>();
        for (Object e : eps) {
            // This is a stable partition, so order within each group is kept. Entries that are not
            // maps count as not PUBLIC.
            boolean configured = e instanceof Map<?, ?> m && Endpoints.KIND.equals(m.get("kind"));
            (configured != clientOnLan ? first : rest).add(e);
        }
        first.addAll(rest);
        // The endpoints list must be modifiable. It is refilled in place so every holder of the
        // reply sees the new order.
        List<Object> out = (List<Object>) eps;
        out.clear();
        out.addAll(first);
    }
}
