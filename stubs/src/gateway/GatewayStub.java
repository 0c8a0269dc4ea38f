/*
 * A stand-in for the print-management gateway server, for development and tests.
 * It speaks the app's gateway protocol (POST /gateway/, a CRLF-terminated url-encoded parameter line,
 * optional document bytes, XML replies) over HTTPS with a throw-away self-signed key, and keeps users,
 * printers, config and jobs in memory, loaded from a small XML data file (stubs/gateway-data.xml).
 *
 * Run: java stubs/src/gateway/GatewayStub.java [port] [dataFile]   (defaults 9444, stubs/gateway-data.xml)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayStub {

    // Job statuses
    public static final int STATUS_PENDING = 0, STATUS_HELD = 10, STATUS_PRINTED = 40, STATUS_DELETED = 95;

    // Error codes
    static final int E_UNKNOWN_ACTION = 1, E_MISSING_PARAM = 2, E_BAD_PARAM = 3, E_UNKNOWN_USER = 10,
            E_WRONG_PASSWORD = 11, E_USER_EXISTS = 12, E_UNKNOWN_EMAIL = 13, E_EMAIL_IN_USE = 14,
            E_UNKNOWN_JOB = 20, E_UNKNOWN_PRINTER = 30, E_PRINTER_NOT_MOBILE = 31, E_WRONG_API_KEY = 40,
            E_NO_PENDING_JOB = 50;

    public static class Job {
        public String id, name, user, releaseCode, printerId, sourceIp;
        public int pages, status;
        public Integer copies, duplex, pageFrom, pageTo;
        public boolean greyscale;
        public long timestamp;
        public byte[] data;
        public String url;
        public boolean pending;

        Job copy() {
            Job j = new Job();
            j.id = id; j.name = name; j.user = user; j.releaseCode = releaseCode; j.printerId = printerId;
            j.sourceIp = sourceIp; j.pages = pages; j.status = status; j.copies = copies; j.duplex = duplex;
            j.pageFrom = pageFrom; j.pageTo = pageTo; j.greyscale = greyscale; j.timestamp = timestamp;
            j.data = data; j.url = url; j.pending = pending;
            return j;
        }
    }

    static class User {
        String name, password, email;
        BigDecimal balance;
    }

    static class Printer {
        String id, name, path, group;
        boolean mobile;
    }

    static class GatewayError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        GatewayError(int code, String msg) { super(msg); this.code = code; }
    }

    private final String apiKey;
    private final Map<String, String> config = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Printer> printers = new LinkedHashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextJobId = 1001;
    private HttpsServer server;
    private ExecutorService executor;

    public GatewayStub(Path dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement();
        apiKey = root.getAttribute("apikey");
        for (Element c : children(root, "config"))
            for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) config.put(n.getNodeName(), n.getTextContent().trim());
        for (Element e : descendants(root, "user")) {
            User u = new User();
            u.name = e.getAttribute("name");
            u.password = e.getAttribute("password");
            u.email = e.getAttribute("email");
            u.balance = new BigDecimal(e.getAttribute("balance").isEmpty() ? "0" : e.getAttribute("balance"));
            users.put(u.name, u);
        }
        for (Element e : descendants(root, "printer")) {
            Printer p = new Printer();
            p.id = e.getAttribute("id");
            p.name = e.getAttribute("name");
            p.path = e.getAttribute("path");
            p.group = e.getAttribute("group");
            p.mobile = Boolean.parseBoolean(e.getAttribute("mobile"));
            printers.put(p.id, p);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) list.add((Element) n);
        return list;
    }

    private static List<Element> descendants(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(name);
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    // ---------------------------------------------------------------- server lifecycle

    public int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/gateway/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("gateway-stub");
        Path store = dir.resolve("key.p12");
        char[] pw = "changeit".toCharArray();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(pw), "-keypass", new String(pw))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    // ---------------------------------------------------------------- accessors for tests

    public synchronized List<Job> jobs() {
        return jobs.stream().map(Job::copy).collect(Collectors.toList());
    }

    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/gateway/")) { send(ex, 404, "not found"); return; }
            if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "POST only"); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String reply;
            try {
                reply = dispatch(ex, body);
            } catch (GatewayError e) {
                reply = "<error><code>" + e.code + "</code><msg>" + esc(e.getMessage()) + "</msg></error>";
            }
            send(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String dispatch(HttpExchange ex, byte[] body) throws GatewayError {
        // Parameter line: up to the first CRLF (or LF); everything after it is the document data.
        int end = body.length, dataStart = body.length;
        for (int i = 0; i < body.length; i++) {
            if (body[i] == '\n') { end = (i > 0 && body[i - 1] == '\r') ? i - 1 : i; dataStart = i + 1; break; }
        }
        Map<String, String> params = parseParams(new String(body, 0, end, StandardCharsets.UTF_8));
        byte[] rest = Arrays.copyOfRange(body, dataStart, body.length);
        String action = params.get("action");
        String sourceIp = ex.getRemoteAddress().getAddress().getHostAddress();

        synchronized (this) {
            if (action != null) actions.add(action);
            if (!apiKey.isEmpty() && !apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key")))
                throw new GatewayError(E_WRONG_API_KEY, "wrong API key");
            if (action == null) throw new GatewayError(E_MISSING_PARAM, "missing parameter: action");
            switch (action) {
                case "validateuser": {
                    User u = user(required(params, "username"));
                    if (!u.password.equals(params.getOrDefault("password", ""))) throw new GatewayError(E_WRONG_PASSWORD, "wrong password");
                    return success();
                }
                case "validateusername": user(required(params, "username")); return success();
                case "logoutmobileauth": user(required(params, "username")); return success();
                case "getuserbalance":
                    return result(esc(user(required(params, "username")).balance.setScale(2, RoundingMode.HALF_UP).toPlainString()));
                case "getusernameforemail": {
                    String email = required(params, "email");
                    User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst()
                            .orElseThrow(() -> new GatewayError(E_UNKNOWN_EMAIL, "unknown e-mail: " + email));
                    return result(esc(u.name));
                }
                case "getprintjobsforusername": {
                    String name = required(params, "username");
                    return jobList(j -> !j.pending && j.status == STATUS_HELD && name.equals(j.user));
                }
                case "getprintjobsforreleasecode": {
                    Set<String> codes = releaseCodes(params);
                    return jobList(j -> !j.pending && j.status == STATUS_HELD && codes.contains(j.releaseCode));
                }
                case "gethistoryprintjobsforusername": {
                    String name = required(params, "username");
                    return jobList(j -> isHistory(j) && name.equals(j.user));
                }
                case "gethistoryprintjobsforreleasecode": {
                    Set<String> codes = releaseCodes(params);
                    return jobList(j -> isHistory(j) && codes.contains(j.releaseCode));
                }
                case "deleteprintjob": {
                    Job j = heldJob(required(params, "jobid"));
                    j.status = STATUS_DELETED;
                    return success();
                }
                case "printjobtoprinter": {
                    Job j = heldJob(required(params, "jobid"));
                    Printer p = printer(required(params, "printerid"));
                    applyOptions(j, params);
                    j.printerId = p.id;
                    j.status = STATUS_PRINTED;
                    return success();
                }
                case "createuser": return createUser(params);
                case "getreleaseconfig2": return result(esc(printMode()));
                case "getserverconfig": {
                    StringBuilder sb = new StringBuilder("<result>");
                    config.forEach((k, v) -> sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
                    return sb.append("</result>").toString();
                }
                case "printdocument": {
                    String filename = required(params, "filename");
                    int size = intParam(params, "binarysize") == null ? -1 : intParam(params, "binarysize");
                    if (size > rest.length) throw new GatewayError(E_BAD_PARAM, "body has " + rest.length + " bytes, binarysize is " + size);
                    Job j = new Job();
                    j.name = filename;
                    j.data = size < 0 ? rest : Arrays.copyOf(rest, size);
                    j.pages = countPages(j.data);
                    return submit(j, params, sourceIp);
                }
                case "printurl": {
                    Job j = new Job();
                    j.url = required(params, "url");
                    j.name = params.getOrDefault("jobtitle", j.url);
                    j.pages = 1;
                    return submit(j, params, sourceIp);
                }
                case "getpendingjobs": {
                    StringBuilder sb = new StringBuilder("<result>");
                    for (Job j : jobs)
                        if (j.pending) sb.append("<job><sourceIp>").append(esc(j.sourceIp)).append("</sourceIp><timestamp>")
                                .append(j.timestamp).append("</timestamp></job>");
                    return sb.append("</result>").toString();
                }
                case "authenticatemobilejob": {
                    User u = user(required(params, "username"));
                    List<Job> mine = jobs.stream().filter(j -> j.pending && sourceIp.equals(j.sourceIp)).collect(Collectors.toList());
                    if (mine.isEmpty()) throw new GatewayError(E_NO_PENDING_JOB, "no pending job from " + sourceIp);
                    for (Job j : mine) { j.pending = false; j.status = STATUS_HELD; j.user = u.name; }
                    return success();
                }
                case "getallprinters": return printerList(false);
                case "getprintersformobile": return printerList(true);
                case "getprinter": {
                    Printer p = printer(required(params, "printerid"));
                    if ("submit".equals(params.get("printcontext")) && !p.mobile)
                        throw new GatewayError(E_PRINTER_NOT_MOBILE, "printer " + p.id + " does not take mobile submission");
                    return "<result>" + printerXml(p) + "</result>";
                }
                default: throw new GatewayError(E_UNKNOWN_ACTION, "unknown action: " + action);
            }
        }
    }

    private static Map<String, String> parseParams(String line) throws GatewayError {
        Map<String, String> params = new HashMap<>();
        for (String pair : line.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (!value.isEmpty()) params.put(key, value);
            } catch (IllegalArgumentException e) {
                throw new GatewayError(E_BAD_PARAM, "malformed parameter: " + pair);
            }
        }
        return params;
    }

    private static String required(Map<String, String> params, String name) throws GatewayError {
        String v = params.get(name);
        if (v == null) throw new GatewayError(E_MISSING_PARAM, "missing parameter: " + name);
        return v;
    }

    private static Integer intParam(Map<String, String> params, String name) throws GatewayError {
        String v = params.get(name);
        if (v == null) return null;
        try { return Integer.valueOf(v.trim()); }
        catch (NumberFormatException e) { throw new GatewayError(E_BAD_PARAM, "not a number: " + name + "=" + v); }
    }

    private static void applyOptions(Job j, Map<String, String> params) throws GatewayError {
        if (params.containsKey("copies")) j.copies = intParam(params, "copies");
        if (params.containsKey("duplex")) j.duplex = intParam(params, "duplex");
        if (params.containsKey("pagefrom")) j.pageFrom = intParam(params, "pagefrom");
        if (params.containsKey("pageto")) j.pageTo = intParam(params, "pageto");
        if (params.containsKey("greyscale")) j.greyscale = Boolean.parseBoolean(params.get("greyscale"));
    }

    private static Set<String> releaseCodes(Map<String, String> params) throws GatewayError {
        Set<String> codes = Arrays.stream(required(params, "releasecode").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        if (codes.isEmpty()) throw new GatewayError(E_MISSING_PARAM, "missing parameter: releasecode");
        return codes;
    }

    private static boolean isHistory(Job j) {
        return !j.pending && (j.status == STATUS_PRINTED || j.status == STATUS_DELETED);
    }

    private User user(String name) throws GatewayError {
        User u = users.get(name);
        if (u == null) throw new GatewayError(E_UNKNOWN_USER, "unknown user: " + name);
        return u;
    }

    private Printer printer(String id) throws GatewayError {
        Printer p = printers.get(id);
        if (p == null) throw new GatewayError(E_UNKNOWN_PRINTER, "unknown printer: " + id);
        return p;
    }

    private Job heldJob(String id) throws GatewayError {
        for (Job j : jobs)
            if (j.id.equals(id) && !j.pending && j.status == STATUS_HELD) return j;
        throw new GatewayError(E_UNKNOWN_JOB, "unknown or not held job: " + id);
    }

    private String printMode() {
        String mode = config.getOrDefault("printmode", "");
        return mode.isEmpty() ? "none" : mode;
    }

    private String createUser(Map<String, String> params) throws GatewayError {
        String name = params.get("username");
        String password = params.get("password");
        String email = params.getOrDefault("email", "");
        if (name == null) {
            String method = config.getOrDefault("logincreatemethod", "");
            if (!method.isEmpty() && !method.equalsIgnoreCase("auto"))
                throw new GatewayError(E_MISSING_PARAM, "missing parameter: username (login creation is manual)");
            int n = 1;
            while (users.containsKey("guest" + n)) n++;
            name = "guest" + n;
            password = randomString("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
        } else if (users.containsKey(name)) {
            throw new GatewayError(E_USER_EXISTS, "user exists: " + name);
        }
        if (!email.isEmpty() && users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email)))
            throw new GatewayError(E_EMAIL_IN_USE, "e-mail already in use: " + email);
        if (password == null) password = randomString("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
        User u = new User();
        u.name = name; u.password = password; u.email = email; u.balance = BigDecimal.ZERO;
        users.put(name, u);
        return "<result><username>" + esc(name) + "</username><password>" + esc(password) + "</password></result>";
    }

    private String submit(Job j, Map<String, String> params, String sourceIp) throws GatewayError {
        String username = params.get("username");
        String printerId = params.get("printerid");
        j.timestamp = System.currentTimeMillis();
        j.printerId = printerId;
        applyOptions(j, params);
        String mode = printMode();
        String reply = success();
        if (mode.equalsIgnoreCase("privacy-releasecode")) {
            j.releaseCode = newReleaseCode();
            j.user = username;
            j.status = STATUS_HELD;
            reply = result(j.releaseCode);
        } else if (username != null) {
            j.user = user(username).name;
            boolean direct = mode.equalsIgnoreCase("direct-authentication") || mode.equalsIgnoreCase("direct-noauthentication");
            j.status = direct && printerId != null && printers.containsKey(printerId) ? STATUS_PRINTED : STATUS_HELD;
        } else {
            j.pending = true;
            j.status = STATUS_PENDING;
            j.sourceIp = sourceIp;
        }
        j.id = String.valueOf(nextJobId++);
        jobs.add(j);
        return reply;
    }

    private String newReleaseCode() {
        while (true) {
            String code = randomString("0123456789", 6);
            if (jobs.stream().noneMatch(j -> code.equals(j.releaseCode))) return code;
        }
    }

    private String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    /** Pages of a PDF = its "/Type /Page" objects (not "/Pages"); anything else counts as one page. */
    static int countPages(byte[] data) {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("%PDF")) return 1;
        Matcher m = PAGE_OBJECT.matcher(s);
        int n = 0;
        while (m.find()) n++;
        return Math.max(n, 1);
    }

    // ---------------------------------------------------------------- XML replies

    private String jobList(java.util.function.Predicate<Job> filter) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<result>");
        for (Job j : jobs) {
            if (!filter.test(j)) continue;
            sb.append("<job><id>").append(esc(j.id)).append("</id><name>").append(esc(j.name))
              .append("</name><pages>").append(j.pages).append("</pages><date>").append(fmt.format(new Date(j.timestamp)))
              .append("</date><status>").append(j.status).append("</status><type>").append(j.url != null ? 1 : 0).append("</type></job>");
        }
        return sb.append("</result>").toString();
    }

    private String printerList(boolean mobileOnly) {
        StringBuilder sb = new StringBuilder("<result>");
        for (Printer p : printers.values()) if (!mobileOnly || p.mobile) sb.append(printerXml(p));
        return sb.append("</result>").toString();
    }

    private static String printerXml(Printer p) {
        return "<printer><id>" + esc(p.id) + "</id><name>" + esc(p.name) + "</name><path>" + esc(p.path)
                + "</path><group>" + esc(p.group) + "</group></printer>";
    }

    private static String success() { return result("success"); }

    private static String result(String escapedText) { return "<result>" + escapedText + "</result>"; }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9444;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/gateway-data.xml");
        int bound = new GatewayStub(data).start(port);
        System.out.println("Gateway stand-in listening on https://127.0.0.1:" + bound + "/gateway/");
    }
}
