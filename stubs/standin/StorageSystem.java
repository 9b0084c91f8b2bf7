/*
 * Stand-in for a storage system, the device the relay, usage, SNMP and discovery servlets talk to.
 * It is no rebuilt system: it answers from the little sample data below, on loopback only, at the
 * ports the program fixes.
 * - HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (a self-signed certificate made at start with
 *   keytool), with basic authorization for one user: the XML API (registry-get, registry-set,
 *   system-cli with "node run -node N registry get|set K [V]", system-get-version), the form API
 *   at /api (/registry/getn, /registry/setn), and the /cem web pages behind a login cookie.
 * - SNMP v1 and v2c agents on 127.0.0.1:161 and 127.0.0.2:161 (the two systems of an HA pair)
 *   and 127.0.0.3:161 (a cluster).
 * Start: java -cp 'target/classes:target/lib/*' standin.StorageSystem [user password community]
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StorageSystem {

    public static final String API_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
    private static final String ENVELOPE = "<?xml version='1.0' encoding='UTF-8' ?>\n"
            + "<netapp version='1.7' xmlns='http://www.soltevo.com/filer/admin'>%s</netapp>";
    private static final String COOKIE = "CEMSESSION=";
    private static final String FORM = "application/x-www-form-urlencoded";

    private final String user;
    private final String password;
    private final String community;
    private final Map<String, String> registry = new ConcurrentHashMap<String, String>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger logins = new AtomicInteger();
    private final Map<String, String[]> pages = new HashMap<String, String[]>();
    private final List<Snmp> agents = new ArrayList<Snmp>();
    private HttpServer http;
    private HttpsServer https;

    public StorageSystem(String user, String password, String community) {
        this.user = user;
        this.password = password;
        this.community = community;
        // The pages link from the root of the web pages, which the system serves under /cem.
        pages.put("/cem/index.html", new String[] { "text/html", "<html><head><link href=\"/style.css\"></head>"
                + "<body><img src=\"/logo.png\"><a href=\"/navigation.html\">Menu</a>"
                + "<form action=\"/status\"><input value=\"/status\"></form></body></html>" });
        pages.put("/cem/navigation.html", new String[] { "text/html; charset=UTF-8", "<ul>\n<li><a href=\"/status\">STATUS</a></li>\n"
                + "<li>\n<a href=\"/telnet\">TELNET</a>\n</li>\n<li><a href=\"/logout\">LOG OUT</a></li>\n</ul>" });
        pages.put("/cem/style.css", new String[] { "text/css", "body { background: url(/logo.png); }" });
    }

    public static void main(String[] args) throws Exception {
        new StorageSystem(args.length > 0 ? args[0] : "admin", args.length > 1 ? args[1] : "secret",
                args.length > 2 ? args[2] : "public").start();
        System.out.println("Storage-system stand-in: HTTP 127.0.0.1:80, HTTPS 127.0.0.1:443, SNMP 127.0.0.1-3:161");
    }

    public StorageSystem start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.createContext("/", this::handle);
        https.start();
        agents.add(agent("127.0.0.1", haSystem("sys-a", "127.0.0.2", "1574000001")));
        agents.add(agent("127.0.0.2", haSystem("sys-b", "127.0.0.1", "1574000002")));
        agents.add(agent("127.0.0.3", cluster()));
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        for (Snmp agent : agents) {
            agent.close();
        }
    }

    /** The value the registry holds for the key, or null. */
    public String registryValue(String key) {
        return registry.get(key);
    }

    /** How often the /cem login gave a cookie. */
    public int logins() {
        return logins.get();
    }

    /** Forgets every /cem login, as a system does when its sessions time out. */
    public void dropSessions() {
        sessions.clear();
    }

    private SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "365", "-storepass", "standin",
                    "-keypass", "standin", "-keystore", store.getPath()).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            store.delete();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/cem")) {
            cem(exchange, path, body);
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"storage\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes());
        } else if (path.equals(API_PATH)) {
            send(exchange, 200, "text/xml", String.format(ENVELOPE, api(body)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api") && String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith(FORM)) {
            send(exchange, 200, "text/plain", form(body).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, path.equals("/api") ? 400 : 404, "text/plain", "Bad request".getBytes());
        }
    }

    private boolean authorized(String authorization) {
        String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        return ("Basic " + expected).equals(authorization);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers one XML API call with its results element. */
    private String api(String request) {
        try {
            Element call = firstElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
                    .getChildNodes());
            String name = call.getTagName();
            if (name.equals("system-get-version")) {
                return "<results status=\"passed\"><version>NetApp Release 8.1.2 7-Mode: Tue Oct 30 19:56:51 PDT 2012"
                        + "</version><is-clustered>false</is-clustered></results>";
            } else if (name.equals("registry-get")) {
                String key = text(call, "registry-key");
                String value = registry.get(key);
                return value == null ? "<results status=\"failed\" errno=\"13114\" reason=\"registry key " + escape(key)
                        + " not found\"/>" : "<results status=\"passed\"><registry-value>" + escape(value)
                        + "</registry-value></results>";
            } else if (name.equals("registry-set")) {
                registry.put(text(call, "registry-key"), text(call, "registry-value"));
                return "<results status=\"passed\"/>";
            } else if (name.equals("system-cli")) {
                return cli(call.getElementsByTagName("arg"));
            }
            return "<results status=\"failed\" errno=\"13005\" reason=\"Unable to find API: " + escape(name) + "\"/>";
        } catch (Exception e) {
            return "<results status=\"failed\" errno=\"13001\" reason=\"" + escape(String.valueOf(e.getMessage())) + "\"/>";
        }
    }

    /** The registry commands of the node shell: node run -node N registry get K, or set K V. */
    private String cli(NodeList args) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < args.getLength(); i++) {
            words.add(args.item(i).getTextContent());
        }
        String output;
        if (words.size() == 7 && words.subList(0, 5).equals(List.of("node", "run", "-node", words.get(3), "registry"))
                && words.get(5).equals("get")) {
            String value = registry.get(words.get(6));
            output = value == null ? "" : words.get(6) + " = " + value;
        } else if (words.size() == 8 && words.subList(0, 3).equals(List.of("node", "run", "-node"))
                && words.get(4).equals("registry") && words.get(5).equals("set")) {
            registry.put(words.get(6), words.get(7));
            output = "";
        } else {
            return "<results status=\"failed\" errno=\"13001\" reason=\"Unsupported command\"/>";
        }
        return "<results status=\"passed\"><cli-output>" + escape(output) + "</cli-output><cli-result-value>0"
                + "</cli-result-value></results>";
    }

    /** The form API: api=/registry/getn&key0=K answers key0=K&value0=V; /registry/setn stores. */
    private String form(String body) {
        Map<String, String> fields = fields(body, "&");
        String key = fields.get("key0");
        if ("/registry/setn".equals(fields.get("api")) && key != null && fields.get("value0") != null) {
            registry.put(key, fields.get("value0"));
        } else if (!"/registry/getn".equals(fields.get("api")) || key == null || registry.get(key) == null) {
            return "status=1";
        }
        return "key0=" + encode(key) + "&value0=" + encode(registry.get(key));
    }

    /** The web pages: a POST to /cem/ logs in and sets the cookie that the other pages need. */
    private void cem(HttpExchange exchange, String path, String body) throws IOException {
        if (path.equals("/cem/") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> fields = fields(body, "&");
            if (user.equals(fields.get("PAM_Username: ")) && password.equals(fields.get("PAM_Password: "))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                logins.incrementAndGet();
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + session + "; path=/cem");
                send(exchange, 200, "text/html", "<html><body>Logged in</body></html>".getBytes());
            } else {
                send(exchange, 401, "text/html", "<html><body>Login failed</body></html>".getBytes());
            }
            return;
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        int start = cookie.indexOf(COOKIE);
        String session = start < 0 ? "" : cookie.substring(start + COOKIE.length()).split(";")[0].trim();
        if (!sessions.contains(session)) {
            send(exchange, 401, "text/html", "<html><body>Please log in</body></html>".getBytes());
        } else if (path.equals("/cem/logo.png")) {
            send(exchange, 200, "image/png", logo());
        } else if (pages.containsKey(path)) {
            send(exchange, 200, pages.get(path)[0], pages.get(path)[1].getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes());
        }
    }

    /** The binary file of the pages: every byte value once. */
    public static byte[] logo() {
        // The bytes 0 to 255 in order do not form a PNG image, though /cem/logo.png sends them
        // with the type image/png.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private static Map<String, String> fields(String body, String separator) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : body.split(separator)) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Element firstElement(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("No API call");
    }

    private static String text(Element call, String name) {
        NodeList nodes = call.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The OIDs every system answers. */
    private static Map<String, Variable> system(String name, String model, String version, int cfSettings) {
        Map<String, Variable> mib = new HashMap<String, Variable>();
        mib.put("1.3.6.1.2.1.1.5.0", new OctetString(name));
        mib.put("1.3.6.1.4.1.789.1.1.5.0", new OctetString(model));
        mib.put("1.3.6.1.4.1.789.1.1.2.0", new OctetString(version));
        mib.put("1.3.6.1.4.1.789.1.1.9.0", new OctetString(name + "-serial"));
        mib.put("1.3.6.1.4.1.789.1.1.3.0", new OctetString(name + "-id"));
        mib.put("1.3.6.1.4.1.789.1.8.1.1.0", new Integer32(1));
        mib.put("1.3.6.1.4.1.789.1.2.3.1.0", new Integer32(cfSettings));
        mib.put("1.3.6.1.6.3.1.1.6.1.0", new Integer32(0));
        return mib;
    }

    private static Map<String, Variable> haSystem(String name, String partner, String partnerSysid) {
        Map<String, Variable> mib = system(name, "FAS3240", "NetApp Release 8.1.2 7-Mode: Tue Oct 30 19:56:51 PDT 2012", 2);
        mib.put("1.3.6.1.4.1.789.1.2.3.2.0", new Integer32(2));
        mib.put("1.3.6.1.4.1.789.1.2.3.3.0", new Integer32(1));
        mib.put("1.3.6.1.4.1.789.1.2.3.4.0", new Integer32(2));
        mib.put("1.3.6.1.4.1.789.1.2.3.5.0", new Integer32(0));
        mib.put("1.3.6.1.4.1.789.1.2.3.6.0", new OctetString(partner));
        mib.put("1.3.6.1.4.1.789.1.2.3.7.0", new OctetString(partnerSysid));
        mib.put("1.3.6.1.4.1.789.1.2.3.8.0", new Integer32(4));
        return mib;
    }

    private static Map<String, Variable> cluster() {
        Map<String, Variable> mib = system("clus", "FAS8040", "NetApp Release 8.3: Mon Mar 09 23:01:40 PDT 2015", 1);
        mib.put("1.3.6.1.4.1.789.1.25.1.2.0", new OctetString("clus"));
        mib.put("1.3.6.1.4.1.789.1.25.1.3.0", new OctetString("1-80-000011"));
        String[] versions = { "NetApp Release 8.3: Mon Mar 09 23:01:40 PDT 2015",
                "NetApp Release 8.3.1: Tue Aug 18 21:06:36 PDT 2015" };
        for (int node = 1; node <= versions.length; node++) {
            mib.put("1.3.6.1.4.1.789.1.25.2.1.23." + node, new OctetString(versions[node - 1]));
        }
        String[] lifAddresses = { "127.0.0.31", "127.0.0.3", "127.0.0.32" };
        int[] lifRoles = { 3, 2, 1 };
        for (int lif = 1; lif <= lifAddresses.length; lif++) {
            mib.put("1.3.6.1.4.1.789.1.22.4.1.3." + lif, new Integer32(lifRoles[lif - 1]));
            mib.put("1.3.6.1.4.1.789.1.22.4.1.11." + lif, new IpAddress(lifAddresses[lif - 1]));
        }
        return mib;
    }

    private Snmp agent(String address, Map<String, Variable> table) throws IOException {
        final NavigableMap<OID, Variable> mib = new TreeMap<OID, Variable>();
        for (Map.Entry<String, Variable> entry : table.entrySet()) {
            mib.put(new OID(entry.getKey()), entry.getValue());
        }
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address + "/161")));
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                answer(event, mib);
            }
        });
        snmp.listen();
        return snmp;
    }

    /** GET and GETNEXT from the table; what it lacks is noSuchName in v1, noSuchObject or endOfMibView in v2c. */
    private <A extends Address> void answer(CommandResponderEvent<A> event, NavigableMap<OID, Variable> mib) {
        PDU request = event.getPDU();
        // Only GET and GETNEXT get an answer here, and a SET or GETBULK request is dropped without
        // any reply, as a request with another community is. An agent that follows the SNMP
        // standards answers SET and GETBULK, at least with an error status.
        if (request == null || !community.equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))
                || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding binding = response.get(i);
            Map.Entry<OID, Variable> found = request.getType() == PDU.GETNEXT ? mib.higherEntry(binding.getOid())
                    : mib.containsKey(binding.getOid()) ? Map.entry(binding.getOid(), mib.get(binding.getOid())) : null;
            if (found != null) {
                response.set(i, new VariableBinding(found.getKey(), found.getValue()));
            } else if (v1) {
                response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            } else {
                // For a v2c GET of an OID the table lacks, this stub always gives noSuchObject. A
                // standard agent gives noSuchInstance instead when it implements the object but
                // not that instance.
                response.set(i, new VariableBinding(binding.getOid(),
                        request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView));
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println("SNMP answer failed: " + e);
        }
    }
}
