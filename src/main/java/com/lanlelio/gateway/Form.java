package com.lanlelio.gateway;

import java.util.Map;

/**
 * Eco de un intento fallido: los datos que se escribieron, el campo que los rechazó y por qué, para
 * volver a pintar el formulario con lo escrito y el mensaje al lado del campo.
 */
record Form(String target, Map<String, String> values, String field, String message) {
    /**
     * NONE has a null message, so failed() is false and every helper returns its default.
     */
    static final Form NONE = new Form(null, Map.<String, String>of(), null, null);

    static Form of(String target,  Map<String, String> values, Service.ApiError e) {
        return new Form(target, values, e.field, e.getMessage());
    }

    /** El eco, si corresponde a ESTE formulario; si no, NONE. */
    Form forTarget(String t) {
        // An echo shows only on the form that was submitted, so other forms on the page open
        // clean.
        return message != null && t != null && t.equals(target) ? this : NONE;
    }

    /** Hubo un rechazo que pintar. */
    boolean failed() {
        return message != null;
    }

    /** Lo escrito, o el valor de base cuando el formulario se abre sin rechazo encima. */
    String v(String key, String def) {
        if (!failed()) {
            return def == null ? "" : def;
        }
        // After a rejection a missing key shows empty, not the default.
        String x = values.get(key);
        return x == null ? "" : x;
    }

    /** El estado de una casilla: lo marcado a mano, o el de base sin rechazo encima. */
    boolean checked(String key, boolean def) {
        // Unchecked boxes are absent from the submitted values, so they return unchecked. Only
        // "yes" counts as checked.
        return failed() ? "yes".equals(values.get(key)) : def;
    }

    /** El mensaje del campo que rechazó, si es este. */
    String err(String f) {
        // The message is escaped with Console.h. f must not be null.
        return failed() && f.equals(field) ? "<span class=field-err role=alert>" + Console.h(message) + "</span>" : "";
    }

    /** Marca como inválido el control que rechazó. */
    String inv(String f) {
        return failed() && f.equals(field) ? " aria-invalid=true" : "";
    }

    /** El mismo mensaje como aviso general del formulario. */
    String banner() {
        return failed() ? "<p class=err role=alert>No se guardó: " + Console.h(message) + "</p>" : "";
    }
}
