package com.lanlelio.gateway;

/**
 * Límites del servidor HTTP del JDK: se fijan por propiedad de sistema al arrancar, salvo que ya
 * vengan dadas.
 */
final class HttpLimits {
    private HttpLimits() {}

    static final String MAX_REQ_SECONDS = "30";
    static final String MAX_RSP_SECONDS = "60";
    static final String MAX_CONNECTIONS = "512";

    /**
     * This must run before the JDK HTTP server first loads, because it reads these properties
     * once.
     */
    static void apply() {
        setIfAbsent("sun.net.httpserver.maxReqTime", MAX_REQ_SECONDS);
        setIfAbsent("sun.net.httpserver.maxRspTime", MAX_RSP_SECONDS);
        setIfAbsent("jdk.httpserver.maxConnections", MAX_CONNECTIONS);
    }

    private static void setIfAbsent(String k, String v) {
        // Values already given, for example on the command line, win.
        if (System.getProperty(k) == null) System.setProperty(k, v);
    }

    /** Línea para el log de arranque. */
    static String describe() {
        return "límites HTTP: pedido " + System.getProperty("sun.net.httpserver.maxReqTime") + " s"
                + ", respuesta " + System.getProperty("sun.net.httpserver.maxRspTime") + " s"
                + ", " + System.getProperty("jdk.httpserver.maxConnections") + " conexiones"
                + ", cuerpo 512 KiB";
    }
}
