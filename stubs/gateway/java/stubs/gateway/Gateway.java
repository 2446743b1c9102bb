/*
 * Stand-in for the SSL VPN gateway that the app logs in to, which can't be had here.
 *
 * A small HTTPS server on 127.0.0.1, written from the app's callers: it answers every request the
 * app makes from a plain settings file (gateway.properties) of users, their groups and next steps,
 * and resource groups. It checks passwords and client certificates, issues and checks session
 * cookies, makes and checks SMS codes (written to <work.dir>/sms.txt, as a real gateway would
 * text them), stores changed passwords and uploaded files, and carries the VPN tunnel: packets
 * are encrypted as the stand-in native library (stubs/native) does, and the gateway answers ICMP
 * echo requests to hosts inside an IP resource, as the network behind it would.
 *
 * Reason phrases carry the result codes the app reads, so HTTP/1.1 is written by hand.
 *
 * Run: java stubs.gateway.Gateway [settings file]
 */
package stubs.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Gateway {
    private static final String KEY_PASSWORD = "changeit";
    private static final Map<String, String> LOCATIONS = Map.of(
            "", "/sslvpn/html/sslvpn_simple_res.xml",
            "sms", "/sslvpn/html/sslvpn_message.html",
            "cert", "/sslvpn/html/sslvpn_usbkey.html",
            "chpwd", "/sslvpn/html/flogin_chpwd.html",
            "warning", "/sslvpn/html/sslvpn_system_warning.html");

    private final Properties settings;
    private final File workDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> certUsers = new HashMap<>();
    private SSLServerSocket server;

    /** The last tunnel frame the gateway received, as it crossed the wire. */
    public volatile byte[] lastTunnelFrame;

    static class Session {
        final String id;
        final String user;
        final Deque<String> steps;
        String smsCode;
        String key;
        DataOutputStream tunnel;

        Session(String id, String user, Deque<String> steps) {
            this.id = id;
            this.user = user;
            this.steps = steps;
        }
    }

    static class Request {
        String method;
        String path;
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        Socket socket;
    }

    public Gateway(Properties settings) {
        this.settings = settings;
        this.workDir = new File(settings.getProperty("work.dir", "target/gateway"));
    }

    public static Properties load(String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(load(args.length > 0 ? args[0] : "stubs/gateway/gateway.properties"));
        gateway.start();
        System.out.println("Stand-in gateway on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }

    String get(String key) {
        return settings.getProperty(key, "").trim();
    }

    String user(String name, String key) {
        return get("user." + name + "." + key);
    }

    boolean isUser(String name) {
        return Arrays.asList(get("users").split(",")).contains(name) && !user(name, "password").isEmpty();
    }

    public File getWorkDir() {
        return workDir;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() throws Exception {
        workDir.mkdirs();
        // The build makes tls.keystore and hands the tests a trust store with its certificate; a
        // key made here, where the setting is left out, is one that the app doesn't trust.
        File serverKeys = new File(settings.getProperty("tls.keystore", new File(workDir, "gateway.p12").getPath()));
        keytool(serverKeys, "127.0.0.1", KEY_PASSWORD);
        for (String name : get("users").split(",")) {
            if (user(name, "cert").equals("yes")) {
                File p12 = new File(workDir, name + ".p12");
                keytool(p12, name, get("cert.password"));
                certUsers.put(fingerprint(loadKeyStore(p12, get("cert.password")).getCertificate(name)), name);
            }
        }
        keytool(new File(workDir, "unknown.p12"), "unknown", get("cert.password"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(serverKeys, KEY_PASSWORD), KEY_PASSWORD.toCharArray());
        // Any client certificate is taken in TLS; /certLogin decides whether the gateway knows it.
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, random);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(
                Integer.parseInt(get("port")), 50, InetAddress.getByName("127.0.0.1"));
        server.setWantClientAuth(true);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "gateway-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "gateway-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void keytool(File store, String cn, String password) throws Exception {
        if (store.exists()) {
            return;
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", cn, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + cn, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed for " + store);
        }
    }

    private static KeyStore loadKeyStore(File file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    private static String fingerprint(Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }

    /** Ends a user's sessions, as an administrator would: an open tunnel is told the reason code. */
    public void endSession(String user, int code) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.user.equals(user)) {
                sessions.remove(s.id);
                if (s.tunnel != null) {
                    try {
                        synchronized (s.tunnel) {
                            s.tunnel.writeByte(1);
                            s.tunnel.writeShort(code);
                            s.tunnel.flush();
                        }
                    } catch (IOException e) {
                        // tunnel already gone
                    }
                }
            }
        }
    }

    public boolean isOnline(String user) {
        return sessions.values().stream().anyMatch(s -> s.user.equals(user));
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request req = readRequest(in);
            if (req == null) {
                return;
            }
            req.socket = s;
            if (req.path.equals("/sslvpn/action/TUNNEL")) {
                tunnel(req, in, out);
            } else {
                route(req, out);
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.split(" ").length < 2) {
            return null;
        }
        Request req = new Request();
        req.method = first.split(" ")[0];
        req.path = first.split(" ")[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
        req.body = new DataInputStream(in).readNBytes(length);
        return req;
    }

    private static void respond(OutputStream out, int status, String reason, String body, String... headers)
            throws IOException {
        respond(out, status, reason, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private static void respond(OutputStream out, int status, String reason, byte[] body, String... headers)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (String h : headers) {
            sb.append(h).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private Map<String, String> form(Request req) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(req.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The Dptech_SSLID cookie, read by its name; null without one. */
    private static String sessionId(Request req) {
        for (String pair : req.headers.getOrDefault("cookie", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals("Dptech_SSLID")) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private Session session(Request req) {
        String id = sessionId(req);
        return id == null ? null : sessions.get(id);
    }

    private void route(Request req, OutputStream out) throws IOException {
        String path = req.path.split("\\?")[0];
        switch (path) {
            case "/":
                passwordLogin(req, out, false);
                return;
            case "/kick_other_user/":
                passwordLogin(req, out, true);
                return;
            case "/certLogin":
                certLogin(req, out);
                return;
            case "/sslvpn/pub/sslvpn_client_update.json":
                updateInfo(req, out);
                return;
            case "/sslvpn/action/VPNVersion":
                if (get("gateway.version").isEmpty()) {
                    respond(out, 404, "Not Found", "");
                    return;
                }
                break;
            case "/virtualRequest/SSLVPN_UPLOAD_LOG":
                upload(req, out);
                return;
            default:
                if (path.startsWith("/sslvpn/pub/")) {
                    download(out);
                    return;
                }
        }
        Session session = session(req);
        if (session == null) {
            respond(out, 200, "login_again", "");
            return;
        }
        String user = session.user;
        if (path.endsWith("_RESES") || path.endsWith("RESOURCE_GROUPS")) {
            if (get("groups").isEmpty()) {
                respond(out, 404, "Not Found", "");
                return;
            }
        }
        switch (path) {
            case "/sslvpn/action/VPNVersion":
                respond(out, 200, "OK", get("gateway.version"));
                break;
            case "/virtualRequest/user_attr":
                boolean hasPhone = !user(user, "phone").isEmpty();
                respond(out, 200, "OK", "{\"type\":" + (hasPhone ? 0 : 1) + ",\"value\":\""
                        + user(user, "phone") + "\",\"retryTime\":" + get("sms.retry") + "}");
                break;
            case "/virtualRequest/AUTH_CODE":
                smsCode(req, out, session);
                break;
            case "/update_passwd/":
            case "/flogin_chpwd/":
                changePassword(req, out, session);
                break;
            case "/sslvpn/SSLVPN_IP_EXIT":
                sessions.remove(session.id);
                respond(out, 200, "OK", "");
                break;
            case "/sslvpn/action/UserInfo":
                respond(out, 200, "OK", "{\"UserName\":\"" + user + "\",\"GroupName\":\"" + user(user, "group")
                        + "\",\"EnableChangePassword\":" + number(user(user, "chpwd"))
                        + ",\"PassWordLevel\":" + number(user(user, "level")) + "}");
                break;
            case "/sslvpn/action/USER_INFO":
                respond(out, 200, "OK", "<USER_INFO><username>" + user + "</username><group_name>"
                        + user(user, "group") + "</group_name><password_level>" + number(user(user, "level"))
                        + "</password_level><en_chpwd>" + number(user(user, "chpwd")) + "</en_chpwd>"
                        + (user(user, "phone").isEmpty() ? "" : "<phone>" + user(user, "phone") + "</phone>")
                        + "</USER_INFO>");
                break;
            case "/sslvpn/action/TAP_INFO":
                if (get("tap.net").isEmpty()) {
                    respond(out, 404, "Not Found", "");
                } else {
                    respond(out, 200, "OK", "<TAP_INFO>" + ipElement("vNet", "tap.net") + ipElement("vMask", "tap.mask")
                            + ipElement("vGW", "tap.gw") + ipElement("vDNS", "tap.dns")
                            + ipElement("sDNS", "tap.sdns") + "</TAP_INFO>");
                }
                break;
            case "/sslvpn/action/IP_RESES":
                StringBuilder ips = new StringBuilder("<IP_RES_LIST>");
                for (String[] ip : resources("ip")) {
                    ips.append("<IP_RESES><net>").append(toLong(ip[2])).append("</net><mask>").append(toLong(ip[3]))
                            .append("</mask><hide>").append(ip[4]).append("</hide></IP_RESES>");
                }
                respond(out, 200, "OK", ips.append("</IP_RES_LIST>").toString());
                break;
            case "/sslvpn/action/WEB_RESES":
                StringBuilder webs = new StringBuilder("<WEB_RES_LIST>");
                for (String[] web : resources("web")) {
                    webs.append("<WEB_RESES><name>").append(web[1]).append("</name><describe>").append(web[0])
                            .append("</describe><url>").append(web[2]).append("</url></WEB_RESES>");
                }
                respond(out, 200, "OK", webs.append("</WEB_RES_LIST>").toString());
                break;
            case "/sslvpn/action/SHORTCUT_RESES":
                StringBuilder cuts = new StringBuilder("<SHORTCUT_RES_LIST>");
                for (String[] cut : resources("shortcut")) {
                    cuts.append("<SHORTCUT_RESES><name>").append(cut[1]).append("</name><describe>").append(cut[0])
                            .append("</describe><shortcut>").append(cut[2]).append("</shortcut><hide>")
                            .append(cut[3]).append("</hide></SHORTCUT_RESES>");
                }
                respond(out, 200, "OK", cuts.append("</SHORTCUT_RES_LIST>").toString());
                break;
            case "/sslvpn/action/RESOURCE_GROUPS":
                respond(out, 200, "OK", resourceGroups());
                break;
            case "/sslvpn/action/SA":
                if (!get("sa").equals("on")) {
                    respond(out, 404, "Not Found", "");
                } else {
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    session.key = hex(key);
                    respond(out, 200, "OK", session.key);
                }
                break;
            default:
                respond(out, 404, "Not Found", "");
        }
    }

    private static String number(String s) {
        return s.isEmpty() ? "0" : s;
    }

    private String ipElement(String tag, String key) {
        return get(key).isEmpty() ? "" : "<" + tag + ">" + toLong(get(key)) + "</" + tag + ">";
    }

    static long toLong(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = (value << 8) + Long.parseLong(part);
        }
        return value;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Each resource of a kind, over all groups, as {group, field...}. */
    private List<String[]> resources(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String group : get("groups").split(",")) {
            for (String entry : get("group." + group + "." + kind).split(";")) {
                if (!entry.trim().isEmpty()) {
                    String[] fields = entry.split(",");
                    String[] row = new String[fields.length + 1];
                    row[0] = group;
                    for (int i = 0; i < fields.length; i++) {
                        row[i + 1] = fields[i].trim();
                    }
                    list.add(row);
                }
            }
        }
        return list;
    }

    private String resourceGroups() {
        StringBuilder sb = new StringBuilder("{\"ResourceGroups\":[");
        String[] groups = get("groups").split(",");
        for (int g = 0; g < groups.length; g++) {
            String group = groups[g];
            sb.append(g > 0 ? "," : "").append("{\"Name\":\"").append(group).append("\"");
            array(sb, group, "shortcut", "ShortCut", r -> "{\"Name\":\"" + r[1] + "\",\"Href\":\"" + r[2]
                    + "\",\"Host\":\"\",\"Hide\":" + r[3] + "}");
            array(sb, group, "web", "Web", r -> "{\"Name\":\"" + r[1] + "\",\"Href\":\"" + r[2] + "\"}");
            array(sb, group, "ip", "IP", r -> "{\"Name\":\"" + r[1] + "\",\"Net\":\"" + r[2] + "\",\"Mask\":\""
                    + r[3] + "\",\"Hide\":" + r[4] + "}");
            sb.append("}");
        }
        return sb.append("]}").toString();
    }

    /** A group's array of one kind; a kind that the settings leave out of the group is left out. */
    private void array(StringBuilder sb, String group, String kind, String key, Function<String[], String> json) {
        if (!settings.containsKey("group." + group + "." + kind)) {
            return;
        }
        sb.append(",\"").append(key).append("\":[");
        String sep = "";
        for (String[] r : resources(kind)) {
            if (r[0].equals(group)) {
                sb.append(sep).append(json.apply(r));
                sep = ",";
            }
        }
        sb.append("]");
    }

    // ---- login steps ----

    private Session newSession(String user) {
        byte[] id = new byte[16];
        random.nextBytes(id);
        Deque<String> steps = new ArrayDeque<>();
        for (String step : user(user, "next").split(",")) {
            if (!step.trim().isEmpty()) {
                steps.add(step.trim());
            }
        }
        Session s = new Session(hex(id), user, steps);
        sessions.put(s.id, s);
        return s;
    }

    private static String location(Session s) {
        return LOCATIONS.get(s.steps.isEmpty() ? "" : s.steps.peek());
    }

    private void loggedIn(OutputStream out, Session s) throws IOException {
        respond(out, 302, "Found", "", "Set-Cookie: Dptech_SSLID=" + s.id + "; path=/", "Location: " + location(s));
    }

    private void passwordLogin(Request req, OutputStream out, boolean kick) throws IOException {
        Map<String, String> form = form(req);
        String name = form.getOrDefault("u_name", "");
        String password = "";
        try {
            password = new String(Base64.getMimeDecoder().decode(form.getOrDefault("pawd", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not Base64: a wrong password
        }
        if (!isUser(name) || !user(name, "password").equals(password)) {
            respond(out, 200, "2", "");
        } else if (!user(name, "refuse").isEmpty()) {
            respond(out, 200, user(name, "refuse"), "");
        } else if (isOnline(name) && !kick) {
            respond(out, 200, "22", "");
        } else {
            endSession(name, 0);
            loggedIn(out, newSession(name));
        }
    }

    private void certLogin(Request req, OutputStream out) throws IOException {
        String user = null;
        try {
            Certificate[] chain = ((SSLSocket) req.socket).getSession().getPeerCertificates();
            user = certUsers.get(fingerprint(chain[0]));
        } catch (SSLPeerUnverifiedException e) {
            // no client certificate
        } catch (Exception e) {
            throw new IOException(e);
        }
        Session s = session(req);
        if (s == null && sessionId(req) != null) {
            respond(out, 200, "OK", "", "x-errcode: 0");
        } else if (user == null || (s != null && !s.user.equals(user))) {
            respond(out, 200, "OK", "", "x-errcode: 25");
        } else if (s != null && "cert".equals(s.steps.peek())) {
            s.steps.poll();
            respond(out, 302, "Found", "", "Location: " + location(s));
        } else {
            endSession(user, 0);
            Session fresh = newSession(user);
            fresh.steps.remove("cert");
            loggedIn(out, fresh);
        }
    }

    private void smsCode(Request req, OutputStream out, Session s) throws IOException {
        if (req.method.equals("GET")) {
            if (user(s.user, "phone").isEmpty()) {
                respond(out, 200, "failure", "");
                return;
            }
            s.smsCode = String.format("%06d", random.nextInt(1000000));
            Files.write(new File(workDir, "sms.txt").toPath(),
                    (user(s.user, "phone") + " " + s.smsCode + "\n").getBytes(StandardCharsets.UTF_8));
            System.out.println("SMS to " + user(s.user, "phone") + ": " + s.smsCode);
            respond(out, 200, "success", "{\"type\":0}");
        } else if (s.smsCode != null && s.smsCode.equals(form(req).get("vCode")) && "sms".equals(s.steps.peek())) {
            s.steps.poll();
            s.smsCode = null;
            // no resource groups: the code is right, but there is nothing to reach (23)
            respond(out, 200, "OK", get("groups").isEmpty() ? "{\"type\":23,\"value\":\"\"}"
                    : "{\"type\":0,\"value\":\"" + location(s) + "\"}");
        } else {
            respond(out, 200, "OK", "{\"type\":1,\"value\":\"\"}");
        }
    }

    private void changePassword(Request req, OutputStream out, Session s) throws IOException {
        Map<String, String> form = form(req);
        if (!user(s.user, "password").equals(form.get("old_passwd")) || form.getOrDefault("new_passwd", "").isEmpty()) {
            respond(out, 200, "vCode", "vCode : 1,old password wrong");
            return;
        }
        settings.setProperty("user." + s.user + ".password", form.get("new_passwd"));
        s.steps.remove("chpwd");
        settings.setProperty("user." + s.user + ".next", String.join(",", s.steps));
        respond(out, 200, "vCode", "vCode : 0,success");
    }

    private void updateInfo(Request req, OutputStream out) throws IOException {
        String host = req.headers.getOrDefault("host", "127.0.0.1:" + getPort());
        respond(out, 200, "OK", "{\"Android\":{\"VersionName\":\"" + get("update.version") + "\",\"VersionCode\":\"1\","
                + "\"URL\":\"https://" + host + "/sslvpn/pub/sslvpn_android_client.apk\","
                + "\"Describe\":\"New version\",\"Describe_zh\":\"New version\","
                + "\"WEB_MAIN\":{\"Host\":\"\",\"URL\":\"\"}}}");
    }

    private void download(OutputStream out) throws IOException {
        File apk = new File(get("update.file"));
        if (!apk.isFile()) {
            respond(out, 404, "Not Found", "");
            return;
        }
        respond(out, 200, "OK", Files.readAllBytes(apk.toPath()),
                "Content-Type: application/vnd.android.package-archive",
                "Content-Disposition: attachment; filename=\"sslvpn_android_client_" + get("update.version") + ".apk\"");
    }

    private void upload(Request req, OutputStream out) throws IOException {
        String type = req.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            respond(out, 400, "Bad Request", "");
            return;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String delim = new String(delimiter, StandardCharsets.ISO_8859_1);
        File dir = new File(workDir, "uploads");
        dir.mkdirs();
        int stored = 0;
        for (String part : body.split(java.util.regex.Pattern.quote(delim))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
            String content = part.substring(headEnd + 4, part.length() - 2);
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            stored++;
        }
        respond(out, stored > 0 ? 200 : 400, stored > 0 ? "OK" : "Bad Request", "");
    }

    // ---- tunnel ----

    private void tunnel(Request req, InputStream in, OutputStream out) throws IOException {
        Session s = session(req);
        if (s == null || s.key == null || !get("tunnel").equals("on")) {
            respond(out, 403, "login_again", "");
            return;
        }
        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        DataOutputStream frames = new DataOutputStream(out);
        s.tunnel = frames;
        DataInputStream data = new DataInputStream(in);
        byte[] key = sha256(s.key);
        while (sessions.containsKey(s.id)) {
            int type = data.readUnsignedByte();
            byte[] frame = new byte[data.readUnsignedShort()];
            data.readFully(frame);
            if (type != 0) {
                continue;
            }
            lastTunnelFrame = frame;
            byte[] packet = crypt(Cipher.DECRYPT_MODE, key, frame);
            byte[] reply = packet == null ? null : echoReply(packet);
            if (reply != null) {
                byte[] enc = crypt(Cipher.ENCRYPT_MODE, key, reply);
                synchronized (frames) {
                    frames.writeByte(0);
                    frames.writeShort(enc.length);
                    frames.write(enc);
                    frames.flush();
                }
            }
        }
    }

    private static byte[] sha256(String key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-256-GCM as stubs/native/sslvpncrypto.c: nonce (12 bytes), ciphertext, tag (16 bytes). */
    private byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] nonce = new byte[12];
            if (mode == Cipher.ENCRYPT_MODE) {
                random.nextBytes(nonce);
                cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
                byte[] sealed = cipher.doFinal(data);
                byte[] frame = Arrays.copyOf(nonce, 12 + sealed.length);
                System.arraycopy(sealed, 0, frame, 12, sealed.length);
                return frame;
            }
            System.arraycopy(data, 0, nonce, 0, 12);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** The network behind the gateway: an echo reply for an ICMP echo request to a host inside an IP resource. */
    private byte[] echoReply(byte[] p) {
        if (p.length < 28 || (p[0] >> 4) != 4 || p[9] != 1) {
            return null;
        }
        int ihl = (p[0] & 15) * 4;
        if (p.length < ihl + 8 || p[ihl] != 8) {
            return null;
        }
        long dst = ((p[16] & 0xffL) << 24) | ((p[17] & 0xff) << 16) | ((p[18] & 0xff) << 8) | (p[19] & 0xff);
        boolean inside = false;
        for (String[] ip : resources("ip")) {
            long mask = toLong(ip[3]);
            inside |= (dst & mask) == (toLong(ip[2]) & mask);
        }
        if (!inside) {
            return null;
        }
        byte[] r = p.clone();
        System.arraycopy(p, 12, r, 16, 4);
        System.arraycopy(p, 16, r, 12, 4);
        r[ihl] = 0;
        checksum(r, ihl, r.length, ihl + 2);
        checksum(r, 0, ihl, 10);
        return r;
    }

    private static void checksum(byte[] b, int from, int to, int at) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((b[i] & 0xff) << 8) | (i + 1 < to ? b[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
