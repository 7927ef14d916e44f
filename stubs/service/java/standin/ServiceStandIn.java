// Stand-in for the app's SOAP web service: every *.asmx endpoint under Conf.sehatyUrl and Conf.AdUrl
// (Sehaty, identity, lists, Appointment, Profile, Medication, medicationrefill, PushNotification, Allergy, ...)
// and the literal ad.asmx / AD.asmx / Profile.asmx addresses, none of which can be reached from here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A local HTTP server that answers SOAP 1.1 posts on any path. It dispatches on the local name of the
 * first element in soap:Body and reads parameters by local name. Replies are computed from an in-memory
 * store loaded from data.json; changes last for the run only.
 */
public final class ServiceStandIn {

    /** One operation (or one GetPatientData ID): returns the XML inside the result element; "" = empty result. */
    public interface Handler {
        String reply(Call c);
    }

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Map<String, Handler> ops = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Handler> patientData = new HashMap<>();
    private final Map<String, Handler> gets = new TreeMap<>();
    private final Map<String, Function<String, byte[]>> files = new TreeMap<>();
    private final JsonObject data;
    private HttpServer server;

    private ServiceStandIn(JsonObject data) {
        this.data = data;
        op("GetPatientData", c -> patientData(c));
        // Domain classes: one line each.
        LoginOps.register(this);
        ProfileOps.register(this);
        AppointmentOps.register(this);
        ReportOps.register(this);
        LabOps.register(this);
        ConditionOps.register(this);
        MedicationOps.register(this);
        SupplyOps.register(this);
    }

    /** Starts on 127.0.0.1 (port 0 = a free one) with the store read from dataFile. */
    public static ServiceStandIn start(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("patients").entrySet()) {
            e.getValue().getAsJsonObject().addProperty("mrn", e.getKey());
        }
        data.add("log", new JsonArray());
        ServiceStandIn s = new ServiceStandIn(data);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::exchange);
        s.server.start();
        return s;
    }

    /** Args: port [dataFile]; prints the port and runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/service/data.json");
        System.out.println(start(port, file).port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live store; tests may read and change it (lock on this object while the server runs). */
    public JsonObject data() {
        return data;
    }

    /** LogTabEntry / LogNotification entries, in arrival order. */
    public JsonArray log() {
        return data.getAsJsonArray("log");
    }

    /** Registers an operation; a later registration of the same name replaces the earlier one, which it returns. */
    public Handler op(String name, Handler h) {
        return ops.put(name, h);
    }

    /** Registers a GetPatientData reply for one ID (the IDs are unique across the app). */
    public void patientData(String id, Handler h) {
        patientData.put(id, h);
    }

    /**
     * Registers a plain HTTP GET on paths starting with prefix (longest wins): the query's parameters, "path" and
     * Accept-Language as "Locale" are the call's parameters; the handler's text is the text/plain reply.
     */
    public void get(String prefix, Handler h) {
        gets.put(prefix, h);
    }

    /** Registers a plain HTTP GET of files (e.g. images) under prefix: the bytes for the path, or null when none. */
    public void file(String prefix, Function<String, byte[]> h) {
        files.put(prefix, h);
    }

    /** Sends a registered file (content type from its name) and says whether it did. */
    private synchronized boolean file(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        for (Map.Entry<String, Function<String, byte[]>> f : files.entrySet()) {
            byte[] bytes = path.startsWith(f.getKey()) ? f.getValue().apply(path) : null;
            if (bytes != null) {
                String type = URLConnection.guessContentTypeFromName(path);
                x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                x.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(bytes);
                }
                return true;
            }
        }
        return false;
    }

    private String get(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Handler h = null;
        for (Map.Entry<String, Handler> e : gets.entrySet()) {
            h = path.startsWith(e.getKey()) ? e.getValue() : h;
        }
        if (h == null || !"GET".equalsIgnoreCase(x.getRequestMethod())) {
            throw new Call.HttpError(405, "POST a SOAP envelope");
        }
        Map<String, String> params = new LinkedHashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        params.put("path", path);
        params.putIfAbsent("Locale", String.valueOf(x.getRequestHeaders().getFirst("Accept-Language")));
        synchronized (this) {
            return h.reply(new Call("GET", params, data));
        }
    }

    private String patientData(Call c) {
        Handler h = patientData.get(c.p("ID").trim());
        if (h == null) {
            throw new Call.Fault("Unknown GetPatientData ID " + c.p("ID"));
        }
        return h.reply(c);
    }

    private void exchange(HttpExchange x) throws IOException {
        if ("GET".equalsIgnoreCase(x.getRequestMethod()) && file(x)) {
            return;
        }
        int status = 200;
        String type = "text/xml; charset=utf-8";
        String body;
        Call c = null;
        try {
            if (!"POST".equalsIgnoreCase(x.getRequestMethod())) {
                throw new Call.HttpError(200, get(x)); // a plain GET registered with get(), else 405
            }
            Element op = child(child(parse(x.getRequestBody()), "Body"), null);
            c = new Call(op.getLocalName().trim(), params(op), data);
            String ns = op.getNamespaceURI() == null ? "" : " xmlns=\"" + Call.esc(op.getNamespaceURI()) + "\"";
            String result;
            synchronized (this) {
                Handler h = ops.get(c.op);
                if (h == null) {
                    throw new Call.Fault("Unknown operation " + c.op);
                }
                try {
                    result = h.reply(c);
                } catch (Call.NoSession e) {
                    result = "";
                }
            }
            body = envelope("<" + c.op + "Response" + ns + ">" + Call.wrap(c.op + "Result", result)
                    + "</" + c.op + "Response>");
        } catch (Call.HttpError e) {
            status = e.status;
            type = "text/plain; charset=utf-8";
            body = e.getMessage();
        } catch (Exception e) {
            if (!(e instanceof Call.Fault)) {
                e.printStackTrace();
            }
            status = 500;
            body = envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
                    + Call.el("faultstring", e instanceof Call.Fault ? e.getMessage() : e.toString()) + "</soap:Fault>");
        }
        if (c != null && status == 200) {
            for (Map.Entry<String, String> h : c.replyHeaders.entrySet()) {
                x.getResponseHeaders().add(h.getKey(), h.getValue());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(String xml) {
        return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + xml + "</soap:Body></soap:Envelope>";
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        try {
            return b.parse(in).getDocumentElement();
        } catch (SAXException e) {
            throw new Call.Fault("The request is not XML: " + e.getMessage());
        }
    }

    /** First child element with this local name (null name = any). */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new Call.Fault("No " + (localName == null ? "operation" : localName) + " element in the request");
    }

    /** Child elements by local name, first wins; nil="true" counts as "". */
    private static Map<String, String> params(Element op) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String value = n.getTextContent();
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    if ("nil".equals(a.getLocalName()) && ("true".equals(a.getNodeValue()) || "1".equals(a.getNodeValue()))) {
                        value = "";
                    }
                }
                out.putIfAbsent(n.getLocalName(), value);
            }
        }
        return out;
    }
}
