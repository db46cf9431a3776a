package com.lanlelio.gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON mínimo: lector estricto y escritor compacto. Objeto = LinkedHashMap, arreglo = ArrayList,
 * entero = Long, otro número = Double.
 */
final class Json {
    private Json() {}

    /** Deeper nesting than this is refused, so a hostile body cannot exhaust the stack. */
    static final int MAX_DEPTH = 32;

    // ------------------------------------------------------------------ lectura

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        if (text == null) throw new IllegalArgumentException("JSON vacío");
        Parser p = new Parser(text);
        p.skipSpace();
        if (p.peek() != '{') throw p.error("se esperaba un objeto JSON");
        Object v = p.value(0);
        p.skipSpace();
        if (p.i != text.length()) throw p.error("texto sobrante");
        return (Map<String, Object>) v;
    }

    private static final class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON inválido: " + what + " (posición " + i + ")");
        }

        char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        void skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        void expect(char c) {
            if (peek() != c) throw error("se esperaba '" + c + "'");
            i++;
        }

        Object value(int depth) {
            if (depth > MAX_DEPTH) throw error("anidamiento excesivo");
            skipSpace();
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                skipSpace();
                if (peek() == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skipSpace();
                    if (peek() != '"') throw error("se esperaba una clave");
                    String k = string();
                    skipSpace();
                    expect(':');
                    m.put(k, value(depth + 1));
                    skipSpace();
                    if (peek() == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                skipSpace();
                if (peek() == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value(depth + 1));
                    skipSpace();
                    if (peek() == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            throw error("valor inesperado");
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("texto sin cerrar");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw error("carácter de control en un texto");
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = i < s.length() ? s.charAt(i++) : '\0';
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error("escape \\u incompleto");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("escape \\u inválido");
                        }
                        i += 4;
                    }
                    default -> throw error("escape inválido");
                }
            }
        }

        Object number() {
            int start = i;
            if (peek() == '-') i++;
            if (peek() == '0') {
                i++;
            } else if (peek() >= '1' && peek() <= '9') {
                while (peek() >= '0' && peek() <= '9') i++;
            } else {
                throw error("número inválido");
            }
            boolean integer = true;
            if (peek() == '.') {
                integer = false;
                i++;
                if (!(peek() >= '0' && peek() <= '9')) throw error("número inválido");
                while (peek() >= '0' && peek() <= '9') i++;
            }
            if (peek() == 'e' || peek() == 'E') {
                integer = false;
                i++;
                if (peek() == '+' || peek() == '-') i++;
                if (!(peek() >= '0' && peek() <= '9')) throw error("número inválido");
                while (peek() >= '0' && peek() <= '9') i++;
            }
            String t = s.substring(start, i);
            if (integer) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException ex) {
                    throw error("entero fuera de rango");
                }
            }
            return Double.parseDouble(t);
        }
    }

    // ------------------------------------------------------------------ escritura

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String s) {
            quote(b, s);
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List<?> l) {
            b.append('[');
            for (int k = 0; k < l.size(); k++) {
                if (k > 0) b.append(',');
                write(b, l.get(k));
            }
            b.append(']');
        } else {
            throw new IllegalArgumentException("tipo no representable en JSON: " + v.getClass().getName());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    // ------------------------------------------------------------------ acceso tipado

    /** Mutable map of alternating keys and values; null values are kept. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String str(Map<String, ?> m, String k, int max) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return null;
        if (!(v instanceof String s) || s.length() > max) {
            throw new IllegalArgumentException(k + ": se esperaba un texto de hasta " + max + " caracteres");
        }
        return s;
    }

    static long num(Map<String, ?> m, String k, long def) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return def;
        if (!(v instanceof Long n)) throw new IllegalArgumentException(k + ": se esperaba un entero");
        return n;
    }

    static boolean bool(Map<String, ?> m, String k, boolean def) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return def;
        if (!(v instanceof Boolean b)) throw new IllegalArgumentException(k + ": se esperaba true o false");
        return b;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return null;
        if (!(v instanceof Map<?, ?>)) throw new IllegalArgumentException(k + ": se esperaba un objeto");
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return new ArrayList<>();
        if (!(v instanceof List<?>)) throw new IllegalArgumentException(k + ": se esperaba un arreglo");
        return (List<Object>) v;
    }
}
