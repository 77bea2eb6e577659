/*
 * STAND-IN CONFIG SERVER for tests and manual runs on this machine. It stands in for the maker's
 * sign-in and licence servers (not part of this project) with only what the app's
 * RegistrationIntentService, ConfigurationIntentService and EscalationTemplateIntentService ask:
 *   GET /Service/RegisterDevice.aspx   mode register | recover | update   (headers identity, password)
 *   GET /Service/GetConfig.aspx                                           (header identity)
 *   GET /Service/EscalationList.aspx?version=V                            (header escalationid)
 * Every answer is computed from the request and the data file (data.properties beside this file).
 * It always refuses the licence: a known account with the right password gets either a LIC_* answer
 * or a LicExpire date in the past, and a configuration's ExpireDateGMT is that same past date.
 *
 * HTTPS only, on the app's fixed placeholder host: run the app's JVM with
 *   -Djdk.net.hosts.file=stubs/configserver/hosts  -Djavax.net.ssl.trustStore=KEYSTORE
 *   -Djavax.net.ssl.trustStorePassword=STOREPASS -Djavax.net.ssl.trustStoreType=PKCS12
 * The keystore (a self-signed certificate for that host) is made with the JDK's keytool at start
 * when it is missing; it is never committed.
 *
 * Command line (every option may be left out):
 *   java -cp target/classes:target/test-classes configserver.ConfigServer [--port 2006]
 *     [--data stubs/configserver/data.properties] [--keystore target/configserver.p12]
 *     [--storepass configserver] [--monitor HOST:PORT] [--serverkey KEY] [--mykey KEY]
 * --monitor/--serverkey/--mykey name the monitor-centre stand-in put into the configuration; they
 * default to the data file's monitor.* values. Stops on a "quit" line on standard input.
 */
package configserver;

import com.cytetix.security.Isaac;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    public static final String HOST = "config-server.example";
    public static final String REGISTER_PATH = "/Service/RegisterDevice.aspx";
    public static final String CONFIG_PATH = "/Service/GetConfig.aspx";
    public static final String ESCALATION_PATH = "/Service/EscalationList.aspx";

    /** The app's shared secret exactly as security/Authenticate.java has it (its placeholder). */
    private static final byte[] SECRET = new byte[20];
    private static final List<String> LICENCE_STATES =
            Arrays.asList("EXPIRED", "SUSPENDED", "TERMINATED", "FROZEN", "MAXACTIVATIONS");
    private static final List<String> SECTIONS = Arrays.asList("communicationsOptions", "locationOptions",
            "RCCOptions", "Pendant", "JourneyBilling", "theme", "contactinfo");

    private final Properties data;
    private final String monitorHost, serverKey, myKey;
    private final int monitorPort;
    private final HttpsServer server;

    private ConfigServer(HttpsServer server, Properties data, String monitorHost, int monitorPort,
                         String serverKey, String myKey) {
        this.server = server;
        this.data = data;
        this.monitorHost = monitorHost;
        this.monitorPort = monitorPort;
        this.serverKey = serverKey;
        this.myKey = myKey;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port), making the keystore first if it is
     * missing. A null monitor host or key, or a monitor port of 0, takes the data file's value.
     */
    public static ConfigServer start(int port, File dataFile, File keystore, String storepass,
                                     String monitorHost, int monitorPort, String serverKey, String myKey)
            throws Exception {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        makeKeystore(keystore, storepass);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        ConfigServer cs = new ConfigServer(https, data,
                monitorHost != null ? monitorHost : data.getProperty("monitor.host", "127.0.0.1"),
                monitorPort != 0 ? monitorPort : Integer.parseInt(data.getProperty("monitor.port", "0")),
                serverKey != null ? serverKey : data.getProperty("monitor.serverkey", ""),
                myKey != null ? myKey : data.getProperty("monitor.mykey", ""));
        https.createContext(REGISTER_PATH, ex -> cs.answer(ex, cs::register));
        https.createContext(CONFIG_PATH, ex -> cs.answer(ex, cs::configuration));
        https.createContext(ESCALATION_PATH, ex -> cs.answer(ex, cs::escalation));
        https.start();
        return cs;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a self-signed certificate for HOST with the JDK's keytool unless the keystore exists. */
    static synchronized void makeKeystore(File keystore, String storepass) throws IOException, InterruptedException {
        if (keystore.isFile())
            return;
        File dir = keystore.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "configserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", storepass,
                "-keypass", storepass).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !keystore.isFile())
            throw new IOException("keytool failed: " + output);
    }

    // ---------------------------------------------------------------------------------------------
    /** One answer: HTTP status and body. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(Map<String, String> query, HttpExchange ex) throws Exception;
    }

    private void answer(HttpExchange ex, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = !"GET".equals(ex.getRequestMethod()) ? new Reply(405, "")
                    : handler.handle(query(ex.getRequestURI().getRawQuery()), ex);
        } catch (Exception e) {
            reply = new Reply(500, "");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=us-ascii");
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    // ---------------------------------------------------------------------------------------------
    private Reply register(Map<String, String> q, HttpExchange ex) {
        if (!identityValid(ex.getRequestHeaders().getFirst("identity")))
            return new Reply(403, "");
        String mode = q.getOrDefault("mode", "");
        if (q.get("regdomain") == null || q.get("regid") == null || !"Android".equals(q.get("platform")))
            return result("UNKNOWN_PROBLEM", null);
        String refusal = refuse(q);
        if (refusal != null)
            return result(refusal, null);
        String acc = account(q);
        String password = ex.getRequestHeaders().getFirst("password");
        boolean passwordOk = password != null && password.equals(passwordHash(q, get(acc, "password")));
        switch (mode) {
            case "register": {
                if (!passwordOk)
                    return result("PASSWORD_FAIL", null);
                String licence = get(acc, "licence");
                if (!LICENCE_STATES.contains(licence))
                    return result("UNKNOWN_PROBLEM", null);
                if (!licence.equals("EXPIRED"))
                    return result("LIC_" + licence, null);
                String word = q.getOrDefault("configver", "0").equals(get(configName(acc), "version"))
                        ? "OK" : "CONFIG_UPDATE";
                return result(word, element("LicExpire", licenceExpired(acc)) + element("UserName", get(acc, "name"))
                        + element("EMail", get(acc, "email")));
            }
            case "recover":
                return result(q.getOrDefault("email", "").isEmpty() && get(acc, "email").isEmpty()
                        ? "RECOVERY_NOEMAIL" : "RECOVERY_SENT", null);
            case "update": {
                String name = q.getOrDefault("username", ""), email = q.getOrDefault("email", "");
                if (!passwordOk || name.trim().isEmpty() || !email.contains("@"))
                    return result("UPDATE_ERROR", null);
                synchronized (data) {
                    data.setProperty(acc + ".name", name.trim());
                    data.setProperty(acc + ".email", email.trim());
                }
                return result("UPDATE_SUCCESS", null);
            }
            default:
                return result("UNKNOWN_PROBLEM", null);
        }
    }

    private Reply configuration(Map<String, String> q, HttpExchange ex) {
        if (!identityValid(ex.getRequestHeaders().getFirst("identity")))
            return new Reply(403, "");
        if (q.get("regdomain") == null || q.get("regid") == null)
            return result("UNKNOWN_PROBLEM", null);
        String refusal = refuse(q);
        if (refusal != null)
            return result(refusal, null);
        String acc = account(q), config = configName(acc);
        StringBuilder android = new StringBuilder();
        for (String section : SECTIONS) {
            Map<String, String> values = new TreeMap<>();
            String prefix = config + "." + section + ".";
            for (String key : data.stringPropertyNames())
                if (key.startsWith(prefix))
                    values.put(key.substring(prefix.length()), data.getProperty(key).trim());
            if (values.isEmpty())
                continue;
            if (section.equals("communicationsOptions")) {
                values.put("primaryServer", monitorHost);
                values.put("primaryServerPort", String.valueOf(monitorPort));
            } else if (section.equals("RCCOptions")) {
                values.put("escalationlisturl", "https://" + HOST + ":" + port() + ESCALATION_PATH);
            }
            android.append('<').append(section).append('>').append(elements(values))
                    .append("</").append(section).append('>');
        }
        return new Reply(200, "<clients><GeneratedElements>" + element("ConfigVer", get(config, "version"))
                + element("ExpireDateGMT", licenceExpired(acc)) + element("ServerKey", serverKey)
                + element("MyKey", myKey) + "</GeneratedElements><android>" + android + "</android></clients>");
    }

    private Reply escalation(Map<String, String> q, HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("escalationid");
        String list = "escalation." + id;
        if (id == null || data.getProperty(list + ".version") == null)
            return new Reply(404, "");
        String version = get(list, "version");
        if (version.equals(q.getOrDefault("version", "")))
            return new Reply(200, "<noupdates />");
        StringBuilder levels = new StringBuilder();
        for (int level = 2; level <= 4; level++) {
            String prefix = list + ".level" + level;
            levels.append("<level").append(level).append("options name=\"")
                    .append(escape(data.getProperty(prefix, "Level " + level).trim())).append("\">");
            for (int k = 1; data.getProperty(prefix + "." + k) != null; k++) {
                String[] f = (get(prefix, String.valueOf(k)) + "|||||").split("\\|", -1);
                levels.append("<listentry status=\"").append(escape(f[0].trim())).append("\" name=\"")
                        .append(escape(f[1].trim())).append("\" contact=\"").append(escape(f[2].trim()))
                        .append("\" email=\"").append(escape(f[3].trim())).append("\" email_detail=\"")
                        .append(escape(f[4].trim())).append("\"/>");
            }
            levels.append("</level").append(level).append("options>");
        }
        return new Reply(200, "<templateoptions>" + element("version", version)
                + "<contactlists>" + levels + "</contactlists></templateoptions>");
    }

    // ---------------------------------------------------------------------------------------------
    /** The refusal word for a request whose device or account is not known, else null. */
    private String refuse(Map<String, String> q) {
        String serial = q.getOrDefault("serialnum", "");
        String type = q.getOrDefault("serialtype", "");
        if (serial.isEmpty() || serial.equals("0") || !Arrays.asList("ESN", "IMEI", "MAC").contains(type))
            return "DEV_NOTREGISTERED";
        return account(q) == null ? "REG_INVALID" : null;
    }

    /** The data prefix ("account.N") of the request's regdomain and regid, ignoring case, or null. */
    private String account(Map<String, String> q) {
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith("account.") || !key.endsWith(".callsign"))
                continue;
            String acc = key.substring(0, key.length() - ".callsign".length());
            if (get(acc, "callsign").equalsIgnoreCase(q.get("regid"))
                    && get(acc, "domain").equalsIgnoreCase(q.get("regdomain")))
                return acc;
        }
        return null;
    }

    private String configName(String acc) {
        return "config." + get(acc, "config");
    }

    /** The account's licence end: its data date if that is past, else yesterday (UTC). */
    private String licenceExpired(String acc) {
        LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        try {
            LocalDate date = LocalDate.parse(get(acc, "expired"));
            return (date.isBefore(yesterday) ? date : yesterday).toString();
        } catch (Exception e) {
            return yesterday.toString();
        }
    }

    private String get(String prefix, String name) {
        synchronized (data) {
            return data.getProperty(prefix + "." + name, "").trim();
        }
    }

    /** Base64 (no padding) of the first 8 ISAAC bytes keyed with REGID@REGDOMAIN@password. */
    private static String passwordHash(Map<String, String> q, String password) {
        if (password.isEmpty())
            return "";
        byte[] hash = new byte[8];
        Isaac.GenerateIssacHash(q.get("regid") + "@" + q.get("regdomain") + "@" + password, hash, hash.length);
        return Base64.getEncoder().withoutPadding().encodeToString(hash);
    }

    /** Checks the token of Authenticate.generate(1, null): user 1, a fresh time, type 0x14, SHA-1. */
    private boolean identityValid(String identity) {
        try {
            byte[] token = Base64.getDecoder().decode(identity);
            if (token.length != 29 || token[0] != 1 || token[1] != 0 || token[2] != 0 || token[3] != 0
                    || token[8] != 0x14)
                return false;
            long epoch = (token[4] & 0xFFL) | (token[5] & 0xFFL) << 8 | (token[6] & 0xFFL) << 16
                    | (token[7] & 0xFFL) << 24;
            long skew = Long.parseLong(data.getProperty("identity.skew", "300").trim());
            if (Math.abs(System.currentTimeMillis() / 1000 - epoch) > skew)
                return false;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(SECRET);
            sha1.update(token, 4, 4);
            sha1.update(SECRET);
            return MessageDigest.isEqual(sha1.digest(), Arrays.copyOfRange(token, 9, 29));
        } catch (Exception e) {
            return false;
        }
    }

    private static Reply result(String word, String extra) {
        return new Reply(200, "<Response>" + element("Result", word) + (extra == null ? "" : extra) + "</Response>");
    }

    /** TAG = text becomes <TAG>text</TAG>; TAG@NAME = value becomes an attribute of <TAG/>. */
    private static String elements(Map<String, String> values) {
        Map<String, StringBuilder> tags = new TreeMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            int at = e.getKey().indexOf('@');
            if (at < 0) {
                tags.put(e.getKey(), new StringBuilder(element(e.getKey(), e.getValue())));
            } else {
                tags.computeIfAbsent(e.getKey().substring(0, at), t -> new StringBuilder())
                        .append(' ').append(e.getKey().substring(at + 1)).append("=\"")
                        .append(escape(e.getValue())).append('"');
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, StringBuilder> t : tags.entrySet())
            out.append(t.getValue().charAt(0) == '<' ? t.getValue() : "<" + t.getKey() + t.getValue() + "/>");
        return out.toString();
    }

    private static String element(String tag, String text) {
        return "<" + tag + ">" + escape(text) + "</" + tag + ">";
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') out.append("&amp;");
            else if (c == '<') out.append("&lt;");
            else if (c == '>') out.append("&gt;");
            else if (c == '"') out.append("&quot;");
            else if (c < 0x20 || c > 0x7E) out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--"))
                throw new IllegalArgumentException("expected --option value, got " + args[i]);
            opt.put(args[i].substring(2), args[i + 1]);
        }
        String monitor = opt.get("monitor");
        int colon = monitor == null ? -1 : monitor.lastIndexOf(':');
        ConfigServer cs = start(Integer.parseInt(opt.getOrDefault("port", "2006")),
                new File(opt.getOrDefault("data", "stubs/configserver/data.properties")),
                new File(opt.getOrDefault("keystore", "target/configserver.p12")),
                opt.getOrDefault("storepass", "configserver"),
                colon < 0 ? monitor : monitor.substring(0, colon),
                colon < 0 ? 0 : Integer.parseInt(monitor.substring(colon + 1)),
                opt.get("serverkey"), opt.get("mykey"));
        System.out.println("config server on https://" + HOST + ":" + cs.port() + " (127.0.0.1)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                cs.stop();
                return;
            }
        }
        Thread.currentThread().join();  // no input (run in the background): serve until killed
    }
}
