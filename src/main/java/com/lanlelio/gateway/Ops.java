package com.lanlelio.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Operación sobre el directorio de datos del Gateway: comprobación de
 * configuración ({@code gateway.conf}), diagnóstico previo al arranque,
 * dirección para clientes de los servidores USB y respaldo en caliente.
 */
final class Ops {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private Ops() {}

  /** Claves que entiende {@code gateway.conf}; las desconocidas sólo avisan. */
  static final Set<String> CONF_KEYS =
      Set.of(
          "API_LISTEN",
          "CONSOLE_LISTEN",
          "CONSOLE_CONTAINER",
          "DEMO",
          "AGENT_GATEWAY_URL",
          "GATEWAY_MIGRATE_URL",
          "TRUSTED_PROXIES",
          "GATEWAY_FINGERPRINT");

  /** Variable de entorno con la huella esperada del Gateway. */
  static final String FINGERPRINT_ENV = "VECTORIS_GATEWAY_FINGERPRINT";

  /** Forma canónica de una huella: sin espacios alrededor y en mayúsculas. */
  static String normalizeFp(String fp) {
    return fp == null ? null : fp.strip().toUpperCase(Locale.ROOT);
  }

  /**
   * Huella esperada a partir de la línea de órdenes, del entorno
   * {@code VECTORIS_GATEWAY_FINGERPRINT} o de {@code GATEWAY_FINGERPRINT} en
   * {@code gateway.conf}. Si vienen varias deben coincidir.
   * Devuelve {@code null} si ninguna viene.
   */
  static String expectedFingerprint(
      String cli, Map<String, String> env, Map<String, String> conf) {
    String expected = null;
    // The command line, the environment and gateway.conf are all consulted. None of them overrides
    // another: any two non-blank values that differ make the call throw.
    String[] candidates = new String[] {cli, env.get(FINGERPRINT_ENV), conf.get("GATEWAY_FINGERPRINT")};
    for (String c : candidates) {
      String n = normalizeFp(c);
      // A value that is blank after strip counts as absent, so an empty GATEWAY_FINGERPRINT= in
      // gateway.conf neither sets nor contradicts anything.
      if (n == null || n.isEmpty()) continue;
      if (expected != null && !expected.equals(n)) {
        throw new IllegalArgumentException(
            "huellas esperadas distintas (" + expected + " y " + n + "): revisar "
                + FINGERPRINT_ENV + " y GATEWAY_FINGERPRINT");
      }
      expected = n;
    }
    return expected;
  }

  /** Resultado de una comprobación: avisos que no bloquean y errores que sí. */
  record Report(List<String> ok, List<String> warnings, List<String> errors) {
    Report() {
      this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    boolean passed() {
      return errors.isEmpty();
    }
  }

  /**
   * Comprueba un directorio de datos SIN arrancar el servicio: directorio y
   * permisos, identidad (clave + huella), configuración y base de datos.
   */
  static Report check(Path data, String expectCli, Map<String, String> env) {
    Report r = new Report();
    Path db = data.resolve("gateway.db");
    Path key = data.resolve("gateway.key");
    Path confFile = data.resolve("gateway.conf");

    if (!Files.isDirectory(data)) {
      r.errors.add("no existe el directorio de datos " + data);
      // Nothing else is checked without the directory, so the report then holds this single error.
      return r;
    }
    // Open permissions on the directory only warn, while on gateway.key they are an error.
    posixOwnerOnly(data, "directorio de datos", r, false);

    Map<String, String> conf = Map.of();
    try {
      // If reading throws, conf stays empty and every later check falls back to its default
      // values.
      conf = Main.readConf(confFile);
      if (!Files.exists(confFile)) {
        r.warnings.add("no hay gateway.conf: se usan los valores por defecto");
      }
      checkConf(conf, r);
    } catch (IOException e) {
      r.errors.add("gateway.conf ilegible: " + e.getMessage());
    }

    // Identidad: la clave define la huella; permisos abiertos en ella son error.
    String fp = null;
    try {
      // If the key cannot be loaded, fp stays null. The comparison below is then skipped, but
      // conflicting expected fingerprints are still reported.
      KeyPair k = Crypto.loadKey(key);
      fp = Crypto.fingerprint(k.getPublic());
      r.ok.add("clave del Gateway: huella " + fp);
      posixOwnerOnly(key, "gateway.key", r, true);
    } catch (IOException e) {
      r.errors.add(e.getMessage());
    }

    try {
      // Throws IllegalArgumentException when the sources disagree; that becomes an error in the
      // report.
      String expected = expectedFingerprint(expectCli, env, conf);
      if (expected == null) {
        r.warnings.add("sin huella esperada (" + FINGERPRINT_ENV
            + "): no se puede comprobar que sea el MISMO Gateway");
      } else if (fp != null && !expected.equals(fp)) {
        r.errors.add("la huella " + fp + " NO es la esperada " + expected
            + ": otra identidad; no arrancar");
      } else if (fp != null) {
        r.ok.add("huella igual a la esperada");
      }
    } catch (IllegalArgumentException e) {
      r.errors.add(e.getMessage());
    }

    if (!Files.exists(db)) {
      r.errors.add("falta " + db + " (inicializar con 'init' o restaurar un respaldo)");
    } else {
      checkDb(db, r);
    }
    return r;
  }

  static void checkConf(Map<String, String> conf, Report r) {
    for (String k : conf.keySet()) {
      if (!CONF_KEYS.contains(k)) {
        r.warnings.add("gateway.conf: clave desconocida " + k + " (se ignora)");
      }
    }
    InetSocketAddress api = endpoint(conf.getOrDefault("API_LISTEN", "0.0.0.0:3250"), "API_LISTEN", r);
    InetSocketAddress con =
        endpoint(conf.getOrDefault("CONSOLE_LISTEN", "127.0.0.1:3251"), "CONSOLE_LISTEN", r);
    String cc = conf.getOrDefault("CONSOLE_CONTAINER", "no");
    if (!cc.equals("yes") && !cc.equals("no")) {
      r.errors.add("CONSOLE_CONTAINER debe ser yes o no (es «" + cc + "»)");
    }
    if (con != null && !con.getAddress().isLoopbackAddress() && !cc.equals("yes")) {
      r.errors.add(
          "CONSOLE_LISTEN fuera de loopback exige CONSOLE_CONTAINER=yes (y publicarla sólo en"
              + " 127.0.0.1 del equipo)");
    }
    // Dos bind del mismo puerto fallarían al arrancar; mejor verlo antes.
    if (api != null && con != null && api.getPort() == con.getPort()) {
      r.errors.add("API_LISTEN y CONSOLE_LISTEN usan el mismo puerto");
    }
    try {
      Proxies p = Proxies.parse(conf.get("TRUSTED_PROXIES"));
      if (!p.isEmpty()) r.ok.add("proxies de confianza: " + conf.get("TRUSTED_PROXIES"));
    } catch (IllegalArgumentException e) {
      r.errors.add(e.getMessage());
    }
    // Las URL de migración se validan y se muestran normalizadas; una URL https
    // sólo avisa, porque los agentes y USB Server anteriores no la aceptan.
    for (String k : new String[] {"AGENT_GATEWAY_URL", "GATEWAY_MIGRATE_URL"}) {
      String url = conf.get(k);
      if (url == null || url.isBlank()) continue;
      try {
        String canon = GatewayUrl.normalize(url);
        r.ok.add(k + " = " + canon);
        if (GatewayUrl.https(canon)) {
          r.warnings.add(k + " usa https: sólo la aceptan el agente 0.13.0-g6 y el USB Server"
              + " 0.6.2 o posteriores (los anteriores sólo usan http://)");
        }
      } catch (IllegalArgumentException e) {
        r.errors.add(k + " inválida: " + url + " (" + e.getMessage() + ")");
      }
    }
    // This looks at every error already in r, not only those from gateway.conf. A report that
    // arrives with errors never gets this line.
    if (r.errors.isEmpty()) r.ok.add("gateway.conf válido");
  }

  /** Endpoint parseado, o null añadiendo el error a {@code r} (sin cortar el resto). */
  private static InetSocketAddress endpoint(String v, String name, Report r) {
    try {
      // Any RuntimeException from parsing is caught, so a bad API_LISTEN does not hide a bad
      // CONSOLE_LISTEN.
      return Main.endpoint(v);
    } catch (RuntimeException e) {
      r.errors.add(name + " inválido: " + e.getMessage());
      return null;
    }
  }

  private static void checkDb(Path db, Report r) {
    Properties p = new Properties();
    p.setProperty("open_mode", "1"); // SQLITE_OPEN_READONLY: la comprobación no escribe.
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.toAbsolutePath(), p);
        Statement st = c.createStatement()) {
      // Waits up to 5000 ms if another process holds a lock, instead of failing at once.
      st.execute("PRAGMA busy_timeout=5000");
      String integrity;
      try (ResultSet rs = st.executeQuery("PRAGMA quick_check")) {
        // A quick_check that returns no row gives "?", which counts as damage.
        integrity = rs.next() ? rs.getString(1) : "?";
      }
      if (!"ok".equals(integrity)) {
        r.errors.add("base dañada (quick_check: " + integrity + ")");
        // The schema of a damaged database is not read.
        return;
      }
      int v;
      // COALESCE turns an empty schema_version into version 0, which is reported as needing
      // migration.
      try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
        v = rs.next() ? rs.getInt(1) : 0;
      }
      int max = Db.supportedSchema();
      if (v > max) {
        r.errors.add(
            "la base es de un Gateway más nuevo (esquema "
                + v
                + "; esta versión conoce hasta "
                + max
                + "): usar esa versión o su vuelta atrás");
      } else if (v < max) {
        // No es un error: el arranque la migra (con copia previa).
        r.ok.add("base íntegra, esquema " + v + ": al arrancar se migra al " + max + " (con copia previa)");
      } else {
        r.ok.add("base íntegra, esquema " + v);
      }
    } catch (SQLException e) {
      r.errors.add("no se puede leer la base: " + e.getMessage());
    }
  }

  /** Avisa (o da error) si grupo u otros tienen algún permiso sobre {@code f}. */
  private static void posixOwnerOnly(Path f, String what, Report r, boolean error) {
    try {
      Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f);
      for (PosixFilePermission x : perms) {
        // A single group or other bit is enough. One message is added, then the loop stops.
        if (x.name().startsWith("GROUP_") || x.name().startsWith("OTHERS_")) {
          String m =
              what
                  + " con permisos "
                  + PosixFilePermissions.toString(perms)
                  + ": debe ser sólo del dueño ("
                  + (Files.isDirectory(f) ? "700" : "600")
                  + ")";
          if (error) r.errors.add(m);
          else r.warnings.add(m);
          return;
        }
      }
    } catch (UnsupportedOperationException | IOException ignored) {
      // Sin POSIX (p. ej. Windows): no hay nada que comprobar.
    }
  }

  /** Imprime un reporte y su resultado. */
  static void print(Report r) {
    // Order is fixed: OK lines, then warnings, then errors, then the verdict from passed().
    r.ok.forEach(m -> System.out.println("  [OK]    " + m));
    r.warnings.forEach(m -> System.out.println("  [AVISO] " + m));
    r.errors.forEach(m -> System.out.println("  [ERROR] " + m));
    System.out.println(
        r.passed() ? "RESULTADO: se puede arrancar" : "RESULTADO: NO arrancar: corregir lo anterior");
  }

  /**
   * {@code server-address}: lista, fija o quita la dirección para clientes de un
   * servidor USB. Sólo opera si la base ya está en el esquema de esta versión.
   */
  static int serverAddress(Path data, List<String> a, PrintStream out)
      throws IOException, SQLException {
    List<String> pos = new ArrayList<>();
    for (int i = 0; i < a.size(); i++) {
      if (a.get(i).equals("--data") || a.get(i).equals("--priority")) i++;
      else if (!a.get(i).startsWith("--")) pos.add(a.get(i));
    }
    String priority = Main.opt(a, "--priority", null);
    boolean clear = a.contains("--clear");
    Path dbFile = data.resolve("gateway.db");
    Report r = new Report();
    checkDb(dbFile, r);
    // Relies on the exact text "al arrancar se migra" that checkDb puts in its OK line. Rewording
    // that message disables this guard.
    if (!r.passed() || r.ok.stream().anyMatch(m -> m.contains("al arrancar se migra"))) {
      r.errors.forEach(m -> out.println("ERROR: " + m));
      out.println(
          "ERROR: la base no está en el esquema de esta versión ("
              + Db.supportedSchema()
              + "): usar la versión del Gateway en marcha");
      return 1;
    }
    KeyPair key = Crypto.loadKey(data.resolve("gateway.key"));
    Db db = new Db(dbFile);
    try {
      Service svc = new Service(db, key, Instant::now);
      // With no positional arguments, nothing is modified and every server is listed.
      if (pos.isEmpty()) { // listar
        List<String[]> rows =
            db.read(
                tx -> {
                  List<String[]> list = new ArrayList<>();
                  for (Map<String, Object> s :
                      tx.query("SELECT id, code, status, hostname FROM usb_server ORDER BY code")) {
                    String serverId = (String) s.get("id");
                    Endpoints.Address addr = Service.clientAddress(tx, serverId);
                    list.add(
                        new String[] {
                          (String) s.get("code"),
                          (String) s.get("status"),
                          String.valueOf(s.get("hostname")),
                          addr == null
                              ? "(sin dirección para clientes: las PCs reciben sólo las LAN)"
                              : addr.text() + " (" + (addr.dns() ? "DNS" : "IP") + ")",
                          Service.endpointPriority(tx, serverId)
                        });
                  }
                  return list;
                });
        if (rows.isEmpty()) out.println("No hay servidores USB enrolados.");
        for (String[] x : rows)
          out.printf(
              "%-8s %-14s %-20s %s · prioridad %s%n", (Object[]) x);
        return 0;
      }
      // --clear takes exactly the server. Otherwise give server and address, or the server alone
      // with --priority, which reuses the current address.
      if (pos.size() > 2
          || (clear && pos.size() != 1)
          || (!clear && pos.size() != 2 && priority == null)) {
        out.println(
            "uso: server-address --data DIR [SERVIDOR [HOST:PUERTO | --clear] [--priority AUTO|REMOTE_FIRST]]");
        return 2;
      }
      // Codes are matched upper-cased, so s1 and S1 select the same server.
      String code = pos.get(0).toUpperCase(Locale.ROOT);
      Map<String, Object> srv =
          db.read(
              tx ->
                  tx.one("SELECT id, code FROM usb_server WHERE code = ?", code));
      if (srv == null) {
        out.println("ERROR: no existe el servidor " + code + " (ver la lista: server-address --data DIR)");
        return 1;
      }
      String id = (String) srv.get("id");
      String admin = "cli:" + System.getProperty("user.name", "?");
      try {
        if (clear) {
          svc.clearClientAddress(id, admin);
          out.println(
              code
                  + ": dirección para clientes quitada; las PCs vuelven a recibir sólo las direcciones LAN"
                  + " (al renovar su lease, ≤ 1 min).");
          return 0;
        }
        Endpoints.Address cur = db.read(tx -> Service.clientAddress(tx, id));
        // Only a priority change falls back to the current address; with no current address the
        // exit code is 2.
        String hostPort = pos.size() == 2 ? pos.get(1) : (cur == null ? null : cur.text());
        if (hostPort == null) {
          out.println("ERROR: " + code + " no tiene dirección: indicar HOST:PUERTO");
          return 2;
        }
        String host = hostPort;
        String port = String.valueOf(Endpoints.DEFAULT_PORT);
        int c = hostPort.lastIndexOf(':');
        if (c > 0) {
          host = hostPort.substring(0, c);
          port = hostPort.substring(c + 1);
        }
        // Only digits and dots count as IP. Anything else, including IPv6 text, is passed as DNS.
        String mode = host.matches("[0-9.]+") ? "IP" : "DNS";
        Endpoints.Address ad =
            svc.setClientAddress(id, mode, host, port, priority, admin);
        // Prioridad releída de la base tras el cambio, no heredada de `cur`.
        String pr = db.read(tx -> Service.endpointPriority(tx, id));
        out.println(
            code
                + ": dirección para clientes "
                + ad.text()
                + " ("
                + mode
                + ", "
                + (ad.lan() ? "LAN" : "remoto")
                + ") · prioridad "
                + pr
                + (cur == null ? "" : " · antes " + cur.text())
                + ". Las PCs la reciben al renovar su lease (≤ 1 min), sin reinstalar nada.");
        return 0;
      } catch (Service.ApiError e) {
        out.println("ERROR: " + e.getMessage());
        return 1;
      }
    } finally {
      // Runs on every return above, including the usage and error exits.
      db.close();
    }
  }

  /** Respaldo en caliente: resultado de {@link #backup}. */
  record BackupResult(Path dir, String fingerprint, int schema, Map<String, String> sha256) {}

  /**
   * Respaldo coherente en caliente ({@code gateway.db} vía {@code VACUUM INTO};
   * {@code gateway.key}, y {@code gateway.conf} si lo hay) + {@code MANIFEST}
   * con las sumas SHA-256. Va a un directorio NUEVO: un respaldo no pisa otro.
   */
  static BackupResult backup(Path data, Path out) throws IOException, SQLException {
    Path db = Main.requireInit(data).resolve("gateway.db");
    KeyPair key = Crypto.loadKey(data.resolve("gateway.key"));
    String fp = Crypto.fingerprint(key.getPublic());
    // Even an existing empty directory is refused, so a backup never mixes with another.
    if (Files.exists(out)) {
      throw new IOException("ya existe " + out + ": el respaldo va a un directorio nuevo");
    }
    Files.createDirectories(out);
    // Restricted before any file is written into it.
    ownerOnly(out, "rwx------");

    Path copy = out.resolve("gateway.db");
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.toAbsolutePath())) {
      try (Statement st = c.createStatement()) {
        // Con el Gateway en marcha la base puede estar ocupada: esperar en vez
        // de fallar de inmediato.
        st.execute("PRAGMA busy_timeout=10000");
      }
      try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
        // The path is bound as a parameter, so quotes in it need no escaping.
        ps.setString(1, copy.toAbsolutePath().toString());
        ps.execute();
      }
    }
    ownerOnly(copy, "rw-------");
    // Verificación de la copia, no del original: si algo falla, que se note
    // aquí y no al restaurar.
    int schema;
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy.toAbsolutePath());
        Statement st = c.createStatement()) {
      // The full integrity_check runs here, not quick_check, since this copy is what a restore
      // would rely on.
      try (ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
        String i = rs.next() ? rs.getString(1) : "?";
        if (!"ok".equals(i)) throw new IOException("la copia no pasó integrity_check: " + i);
      }
      try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
        schema = rs.next() ? rs.getInt(1) : 0;
      }
      // La copia queda sin WAL, en un solo archivo.
      st.execute("PRAGMA journal_mode=DELETE");
    }
    Files.copy(data.resolve("gateway.key"), out.resolve("gateway.key"), StandardCopyOption.COPY_ATTRIBUTES);
    // COPY_ATTRIBUTES keeps the source mode; this call forces 600 regardless.
    ownerOnly(out.resolve("gateway.key"), "rw-------");
    if (Files.exists(data.resolve("gateway.conf"))) {
      Files.copy(data.resolve("gateway.conf"), out.resolve("gateway.conf"));
      ownerOnly(out.resolve("gateway.conf"), "rw-------");
    }

    // TreeMap sorts by name, so MANIFEST always lists gateway.conf, gateway.db, gateway.key in
    // that order; an absent conf has no line.
    Map<String, String> sums = new TreeMap<>();
    for (String f : new String[] {"gateway.db", "gateway.key", "gateway.conf"}) {
      if (Files.exists(out.resolve(f))) sums.put(f, sha256(out.resolve(f)));
    }
    StringBuilder m = new StringBuilder();
    m.append("vectoris-gateway-backup 1\n")
        .append("version=")
        .append(Service.VERSION)
        .append('\n')
        .append("created=")
        .append(Instant.now())
        .append('\n')
        .append("fingerprint=")
        .append(fp)
        .append('\n')
        .append("schema=")
        .append(schema)
        .append('\n');
    // The "hash, two spaces, name" layout is the one sha256sum reads.
    sums.forEach((file, hash) -> m.append("sha256 ").append(hash).append("  ").append(file).append('\n'));
    Files.writeString(out.resolve("MANIFEST"), m.toString());
    ownerOnly(out.resolve("MANIFEST"), "rw-------");
    return new BackupResult(out, fp, schema, sums);
  }

  static String sha256(Path f) throws IOException {
    try {
      MessageDigest d = MessageDigest.getInstance("SHA-256");
      try (InputStream in = Files.newInputStream(f)) {
        // 64 KiB chunks keep memory flat for a database of any size. read returns -1 at end of
        // file, ending the loop.
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) d.update(b, 0, n);
      }
      // Lower-case hex, 64 characters.
      return HexFormat.of().formatHex(d.digest());
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to occur.
      throw new IllegalStateException(e);
    }
  }

  /** Permisos sólo del dueño donde POSIX; en otros sistemas no hay nada que fijar. */
  private static void ownerOnly(Path f, String perms) throws IOException {
    try {
      // Only UnsupportedOperationException is swallowed; an IOException still aborts the backup.
      Files.setPosixFilePermissions(f, PosixFilePermissions.fromString(perms));
    } catch (UnsupportedOperationException ignored) {
    }
  }
}
