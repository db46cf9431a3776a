package com.lanlelio.gateway;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Proxies de confianza configurables ({@code TRUSTED_PROXIES}). SÓLO si el peer
 * es un proxy conocido se lee la cadena {@code X-Forwarded-For} y se toma la IP
 * original del cliente; en otro caso cuenta el peer.
 *
 * <p>La cadena XFF queda así: <em>cliente, p1, p2, …</em> y su parte izquierda
 * es falsificable. Por eso se recorre de derecha a izquierda saltando proxies de
 * confianza, y la primera IP que NO es proxy de confianza es la del cliente.
 */
final class Proxies {

  /** Sin proxies de confianza: la cabecera XFF se ignora siempre. */
  static final Proxies NONE = new Proxies(List.of());

  /** Sólo literales IPv4/IPv6, para que {@code getByName} no resuelva hostnames. */
  private static final Pattern IP_LITERAL = Pattern.compile("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

  private final List<Net> nets;

  private Proxies(List<Net> nets) {
    this.nets = nets;
  }

  /** Una red (prefijo CIDR) en bytes puros; v4 y v6. */
  private record Net(byte[] addr, int prefix) {
    boolean contains(InetAddress a) {
      byte[] b = a.getAddress();
      // An IPv4 peer never matches an IPv6 net, or the reverse.
      if (b.length != addr.length) return false; // familias distintas no casan
      // Example: /20 gives full=2 and rest=4, so two whole bytes are compared, then the top 4 bits
      // of the third under mask 0xF0.
      int full = prefix / 8;
      int rest = prefix % 8;
      for (int i = 0; i < full; i++) if (b[i] != addr[i]) return false;
      // Also covers /32 and /128, where full equals the array length and b[full] would be out of
      // range.
      if (rest == 0) return true;
      int mask = (0xFF << (8 - rest)) & 0xFF;
      return (b[full] & mask) == (addr[full] & mask);
    }
  }

  /**
   * Parsea la lista {@code TRUSTED_PROXIES}: {@code IP[/PREFIJO]} separadas por
   * coma. Una IP suelta es una red de un solo equipo. Valores inválidos =
   * {@link IllegalArgumentException}.
   */
  static Proxies parse(String spec) {
    if (spec == null || spec.isBlank()) return NONE;
    List<Net> out = new ArrayList<>();
    for (String raw : spec.split(",")) {
      String t = raw.strip();
      if (t.isEmpty()) continue;
      int slash = t.indexOf('/');
      InetAddress a = literal(slash < 0 ? t : t.substring(0, slash));
      if (a == null) {
        throw new IllegalArgumentException("TRUSTED_PROXIES: dirección inválida: " + t);
      }
      // 32 bits for IPv4, 128 for IPv6.
      int max = a.getAddress().length * 8;
      int prefix = max;
      if (slash >= 0) {
        try {
          prefix = Integer.parseInt(t.substring(slash + 1));
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("TRUSTED_PROXIES: prefijo inválido: " + t);
        }
        if (prefix < 0 || prefix > max) {
          throw new IllegalArgumentException("TRUSTED_PROXIES: prefijo inválido: " + t);
        }
      }
      // Redes más amplias que /8 (v4) o /16 (v6) se rechazan: dejarían que casi
      // cualquier origen fijara su IP.
      if (prefix < (max == 32 ? 8 : 16)) {
        throw new IllegalArgumentException(
            "TRUSTED_PROXIES: red demasiado amplia: " + t + " (sólo la red del proxy)");
      }
      out.add(new Net(a.getAddress(), prefix));
    }
    return new Proxies(List.copyOf(out));
  }

  /**
   * Dirección de un literal IPv4/IPv6 (con o sin corchetes); {@code null} si
   * no tiene forma de literal IP.
   */
  static InetAddress literal(String s) {
    // Brackets are removed wherever they appear, so [::1] and ::1 parse alike.
    String t = s.strip().replace("[", "").replace("]", "");
    // An IPv6 literal must contain a colon, so a word such as cafe is rejected instead of
    // resolved.
    if (t.isEmpty() || !IP_LITERAL.matcher(t).matches()) return null;
    try {
      return InetAddress.getByName(t);
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /** ¿Hay proxies de confianza? Sin ninguno nadie puede fijar su IP por XFF. */
  boolean isEmpty() {
    return nets.isEmpty();
  }

  /** ¿La dirección pertenece a un proxy de confianza? */
  boolean trusted(InetAddress peer) {
    for (Net n : nets) if (n.contains(peer)) return true;
    return false;
  }

  /**
   * IP real del cliente: el peer si no es proxy de confianza (o si no hay lista);
   * si LO es, recorre la cadena XFF de derecha a izquierda y devuelve la primera
   * IP que NO sea proxy de confianza. Si toda la cadena la forman proxies, o una
   * entrada no es una IP, devuelve el peer.
   */
  InetAddress client(InetAddress peer, List<String> forwardedFor) {
    // An untrusted peer's header is ignored entirely, whatever it claims.
    if (nets.isEmpty() || forwardedFor == null || forwardedFor.isEmpty() || !trusted(peer)) {
      return peer;
    }
    // Se aplanan las entradas separadas por comas de todas las cabeceras repetidas.
    List<String> hops = new ArrayList<>();
    for (String h : forwardedFor) {
      // Example: headers "a, b" and "c" become hops [a, b, c], with c the closest to this server.
      for (String part : h.split(",")) if (!part.isBlank()) hops.add(part.strip());
    }
    for (int i = hops.size() - 1; i >= 0; i--) {
      InetAddress a = literal(hops.get(i));
      // Entries to the left of a non-IP one cannot be vouched for, so the peer is used.
      if (a == null) return peer; // entrada no-IP: no seguir hacia la izquierda
      if (!trusted(a)) return a; // primer salto no-proxy: la IP del cliente
    }
    return peer; // toda la cadena son proxies de confianza
  }
}
