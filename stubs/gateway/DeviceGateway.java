// Stand-in for the device gateway server (the one R.string.BASE_URL names) and for the targets of
// the configured tests, none of which can be had here. It listens on loopback only:
//  - the gateway API on the BASE_URL port: provisioning (Fernet provisioning data for one known
//    customer), signed calls checked against the X-Signature scheme, device config (304 when the
//    client's hash matches), SSIDs, status, connectivity, latest version, device names, test
//    results, issues and events (kept), presigned pcap uploads and floor maps;
//  - an HTTP target on the same port, an HTTPS target (certificate made at start by keytool),
//    a telnet port that sends the prompt and closes, and a DNS responder for the lookup domain.
// Each request it handles is printed as one line.
package gateway;

import com.cyletra.cape_sdk.models.DeviceConfig;
import com.cyletra.cape_sdk.utils.Jackson;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.macasaet.fernet.Key;
import com.macasaet.fernet.Token;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.A;
import org.minidns.record.Record;

public final class DeviceGateway implements Closeable {
  public static final String CUSTOMER_UID = "customer-standin";
  public static final String CUSTOMER_NAME = "Stand-in Customer";
  public static final String PROVISION_TOKEN = "provision-token-standin";
  public static final String DASH_GROUP_UID = "dash-group-standin";
  public static final String HIERARCHY_NODE_UID = "hierarchy-node-standin";
  public static final int LATEST_VERSION_CODE = 62;
  public static final String LOOKUP_DOMAIN = "gateway.test";
  public static final String PROMPT = "login:";
  /** The access point whose floor map the gateway has. */
  public static final String FLOOR_MAP_BSSID = "02:00:00:00:0a:01";
  /** The loopback address of the DNS responder (port 53): the device's DHCP DNS server. */
  public static final String DNS_ADDRESS = "127.0.0.2";

  /** One line per request handled. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** Bodies received, by kind: test-result, issue, event, ssids, status, configure-device, upload. */
  public final Map<String, List<String>> received = new ConcurrentHashMap<>();
  /** When set, the configured HTTP target answers 500. */
  public volatile boolean httpTargetFails;
  /** The config's packet capture mode: off, light or full. */
  public volatile String pcapMode = "off";

  private final ObjectMapper mapper = new ObjectMapper();
  private final Key fernetKey;
  private final String ssid;
  private final Map<String, byte[]> deviceKeys = new ConcurrentHashMap<>();
  private final Set<String> uploaded = ConcurrentHashMap.newKeySet();
  private final HttpServer http;
  private final HttpsServer https;
  private final ServerSocket telnet;
  private DatagramSocket dns;

  /**
   * @param baseUrl R.string.BASE_URL: its port is the gateway's
   * @param fernetKey R.string.FERNET_KEY, which encrypts the provisioning data
   * @param ssid the Wi-Fi network the config has tests for
   */
  public DeviceGateway(String baseUrl, String fernetKey, String ssid) throws Exception {
    this.fernetKey = new Key(fernetKey);
    this.ssid = ssid;
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, URI.create(baseUrl).getPort()), 0);
    http.createContext("/", this::handle);
    https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls()));
    https.createContext("/", this::handle);
    telnet = new ServerSocket(0, 50, loopback);
    try {
      dns = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(DNS_ADDRESS), 53));
    } catch (IOException e) {
      System.out.println("gateway: no DNS responder: " + e);
    }
  }

  public DeviceGateway start() {
    http.start();
    https.start();
    daemon(this::serveTelnet);
    if (dns != null) daemon(this::serveDns);
    return this;
  }

  @Override
  public void close() throws IOException {
    http.stop(0);
    https.stop(0);
    telnet.close();
    if (dns != null) dns.close();
  }

  /** The provisioning data the dashboard's QR code carries. */
  public String provisioningData() {
    ObjectNode data = mapper.createObjectNode()
        .put("customer_uid", CUSTOMER_UID)
        .put("provision_token", PROVISION_TOKEN)
        .put("dash_group_uid", DASH_GROUP_UID)
        .put("hierarchy_node_uid", HIERARCHY_NODE_UID);
    return Token.generate(fernetKey, data.toString()).serialise();
  }

  /** The provisioning link the app opens. */
  public String provisioningLink() {
    return "uxi://main?encrypted=" + provisioningData();
  }

  public int telnetPort() {
    return telnet.getLocalPort();
  }

  public List<String> received(String kind) {
    return received.getOrDefault(kind, List.of());
  }

  private static final Pattern DEVICE_PATH = Pattern.compile("/device/([^/]+)/(.+)");

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher device = DEVICE_PATH.matcher(path);
    int status;
    String answer = "";
    if (path.equals("/target")) {
      status = httpTargetFails ? 500 : 200;
    } else if (path.equals("/provision-zebra-device")) {
      ObjectNode request = (ObjectNode) mapper.readTree(body);
      if (CUSTOMER_UID.equals(request.path("customer_uid").asText())
          && PROVISION_TOKEN.equals(request.path("provision_token").asText())) {
        String uid = request.path("uid").asText();
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        deviceKeys.put(uid, key);
        status = 200;
        answer = mapper.createObjectNode()
            .put("uid", uid).put("device_uid", uid)
            .put("customer_uid", CUSTOMER_UID).put("customer_name", CUSTOMER_NAME)
            .put("provision_token", PROVISION_TOKEN)
            .put("serial", request.path("device_serial").asText(uid))
            .put("access_token", Base64.getEncoder().encodeToString(key))
            .toString();
      } else {
        status = 403;
      }
    } else if (path.equals("/configure-device")) {
      status = deviceKeys.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("X-device-uid"))) ? 200 : 404;
      if (status == 200) keep("configure-device", body);
    } else if (path.equals("/device/android/latest-version")) {
      status = 200;
      answer = "{\"latest_version_code\": " + LATEST_VERSION_CODE + "}";
    } else if (path.startsWith("/upload/") && method.equals("PUT")) {
      status = uploaded.add(path) ? 200 : 409;
      keep("upload", path.substring("/upload/".length()) + " " + body.length() + " bytes");
    } else if (device.matches()) {
      String uid = device.group(1);
      String action = device.group(2);
      if (!deviceKeys.containsKey(uid)) {
        status = action.equals("config") ? 204 : 404;
      } else if (!signed(ex, uid, method.equals("GET") ? null : body)) {
        status = 401;
      } else if (action.equals("config")) {
        String config = config();
        String hash = sha256(Jackson.toJsonPython(Jackson.INSTANCE.fromJson(config, DeviceConfig.class)));
        status = hash.equals(ex.getRequestHeaders().getFirst("X-Config-Hash")) ? 304 : 200;
        if (status == 200) answer = config;
      } else if (action.equals("connectivity")) {
        status = 200;
        answer = "\"Success\"";
      } else if (action.equals("ssids")) {
        keep(action, body);
        ObjectNode network = (ObjectNode) mapper.readTree(body);
        network.put("uid", UUID.randomUUID().toString());
        status = 200;
        answer = network.toString();
      } else if (action.equals("floormap")) {
        String bssid = query(ex.getRequestURI()).get("bssid");
        status = FLOOR_MAP_BSSID.equalsIgnoreCase(bssid) ? 200 : 404;
        if (status == 200) answer = "<FloorInfo><floor><Id>1</Id><DeviceHeight>1.5</DeviceHeight>"
            + "<AP><MAC>" + FLOOR_MAP_BSSID + "</MAC><XYZ>1,2,3</XYZ></AP></floor></FloorInfo>";
      } else if (action.equals("issue/actions/generate-direct-upload-url")) {
        String file = mapper.readTree(body).path("file_uid").asText();
        status = uploaded.contains("/upload/" + file) ? 409 : 200;
        answer = mapper.createObjectNode().put("encrypted", false).put("uid", file)
            .put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/upload/" + file).toString();
      } else if (List.of("status", "test-result", "issue", "event").contains(action)) {
        keep(action, body);
        status = 200;
      } else {
        status = 404;
      }
    } else {
      status = 404;
    }
    String line = method + " " + path + " -> " + status;
    requests.add(line);
    System.out.println("gateway: " + line);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "application/xml" : "application/json");
    ex.sendResponseHeaders(status, status == 204 || status == 304 || bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0 && status != 204 && status != 304) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }

  private void keep(String kind, String body) {
    received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(body);
  }

  /** The device config: tests of the gateway's own targets for the SSID. */
  private String config() {
    ObjectNode config = mapper.createObjectNode();
    ObjectNode global = config.putObject("global")
        .put("pcapMode", pcapMode)
        .put("config_metadata", "standin-config-1")
        .put("disable_voice_analysis", false)
        .put("disable_roam_analysis", false);
    global.putObject("features")
        .put("android_custom_cycle_delay_seconds", 60)
        .put("android_enable_pcap", false)
        .put("android_disable_wakelock", false)
        .put("debug_mode", true);
    config.putObject("ethernet");
    ObjectNode wifi = config.putObject("wifi").putObject("standin-ssid");
    wifi.putObject("ssid").put("name", ssid);
    wifi.putObject("dns").put("lookup_domain", LOOKUP_DOMAIN).put("disable_edns", false);
    ArrayNode tests = wifi.putArray("tests");
    int httpPort = http.getAddress().getPort();
    tests.addObject().put("service", "web").put("service_category", "external").put("type", "http_get")
        .put("protocol", "http").put("host", "127.0.0.1").put("port", httpPort).put("path", "/target")
        .put("title", "web").put("error_on_status_code", true);
    tests.addObject().put("service", "secure-web").put("service_category", "external").put("type", "http_get")
        .put("protocol", "https").put("host", "127.0.0.1").put("port", https.getAddress().getPort())
        .put("path", "/target").put("title", "secure web").put("error_on_status_code", true)
        .put("validate_ssl_certificate", false);
    tests.addObject().put("service", "gateway-ping").put("service_category", "internal").put("type", "ping")
        .put("host", "127.0.0.1");
    tests.addObject().put("service", "gateway-port").put("service_category", "internal").put("type", "port_open")
        .put("host", "127.0.0.1").put("port", httpPort);
    tests.addObject().put("service", "gateway-telnet").put("service_category", "internal").put("type", "telnet")
        .put("host", "127.0.0.1").put("port", telnet.getLocalPort()).put("prompt_text", PROMPT);
    return config.toString();
  }

  /** Checks X-Signature as the device computes it from its access token (see utils/ApiUtils.kt). */
  private boolean signed(HttpExchange ex, String uid, String body) {
    String signature = ex.getRequestHeaders().getFirst("X-Signature");
    byte[] key = deviceKeys.get(uid);
    StringBuilder canonical = new StringBuilder("V1|" + ex.getRequestMethod() + "|" + ex.getRequestURI().getPath() + "|");
    for (Map.Entry<String, String> q : new TreeMap<>(query(ex.getRequestURI())).entrySet()) {
      canonical.append('&').append(q.getKey()).append('=').append(pythonBase64(q.getValue())).append('\n');
    }
    canonical.append('|');
    if (body != null) canonical.append(pythonBase64(body)).append('\n');
    canonical.append('|');
    byte[] prefix = concat("V1".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOfRange(key, 0, 32));
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    for (LocalDate date : List.of(today, today.minusDays(1), today.plusDays(1))) {
      byte[] dateKey = hmacHex(prefix, date.format(DateTimeFormatter.BASIC_ISO_DATE).getBytes(StandardCharsets.US_ASCII));
      byte[] signingKey = hmacHex(dateKey, java.util.Arrays.copyOfRange(key, 32, 64));
      String expected = new String(hmacHex(signingKey, canonical.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
      if (expected.equals(signature)) return true;
    }
    return false;
  }

  /** Python's base64.encodebytes less its final newline. */
  private static String pythonBase64(String value) {
    return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  /** The lowercase hex text of HMAC-SHA256, as bytes. */
  private static byte[] hmacHex(byte[] key, byte[] message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return hex(mac.doFinal(message)).getBytes(StandardCharsets.US_ASCII);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String sha256(String text) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> params = new TreeMap<>();
    if (uri.getRawQuery() == null) return params;
    for (String pair : uri.getRawQuery().split("&")) {
      String[] kv = pair.split("=", 2);
      params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return params;
  }

  private void serveTelnet() {
    while (!telnet.isClosed()) {
      try (Socket client = telnet.accept()) {
        requests.add("telnet connection");
        client.getOutputStream().write((PROMPT + " ").getBytes(StandardCharsets.US_ASCII));
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Answers A queries for the lookup domain with the loopback address; any other name: NXDOMAIN. */
  private void serveDns() {
    byte[] buffer = new byte[512];
    while (!dns.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        dns.receive(packet);
        DnsMessage query = new DnsMessage(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
        DnsMessage.Builder reply = query.asBuilder().setQrFlag(true).setRecursionAvailable(true);
        boolean known = query.getQuestion().type == Record.TYPE.A
            && query.getQuestion().name.ace.equalsIgnoreCase(LOOKUP_DOMAIN);
        if (known) {
          reply.addAnswer(new Record<>(query.getQuestion().name, Record.TYPE.A, Record.CLASS.IN, 60, new A("127.0.0.1"), false));
        } else {
          reply.setResponseCode(DnsMessage.RESPONSE_CODE.NX_DOMAIN);
        }
        byte[] bytes = reply.build().toArray();
        dns.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
        String line = "DNS " + query.getQuestion().name + " -> " + (known ? "A 127.0.0.1" : "NXDOMAIN");
        requests.add(line);
        System.out.println("gateway: " + line);
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void daemon(Runnable task) {
    Thread thread = new Thread(task, "device-gateway");
    thread.setDaemon(true);
    thread.start();
  }

  private static SSLContext tls;

  /** A TLS context with a self-signed certificate for 127.0.0.1, made once by the JDK's keytool. */
  private static synchronized SSLContext tls() throws Exception {
    if (tls != null) return tls;
    File store = File.createTempFile("gateway", ".p12");
    store.delete();
    store.deleteOnExit();
    char[] password = "standin".toCharArray();
    Process keytool = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "standin", "-keypass", "standin")
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    return tls;
  }
}
