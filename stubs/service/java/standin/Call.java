// Stand-in helper: one request to the stand-in SOAP service, and the pieces every reply is built from
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One request (operation, parameters, the store) with the helpers the domain classes share:
 * locale pick, session and patient lookup, store paths, and the XML reply builders.
 */
public final class Call {

    /** Ends the call with a SOAP Fault, sent with HTTP 500. */
    public static class Fault extends RuntimeException {
        public Fault(String message) {
            super(message);
        }
    }

    /** Ends the call with a plain HTTP error and no SOAP body; the client then throws an IOException. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Unknown session (or a record it may not open): the reply is an empty result, which callers treat as not logged in. */
    public static class NoSession extends RuntimeException {
    }

    public final String op;
    public final JsonObject data;
    final Map<String, String> params;
    final Map<String, String> replyHeaders = new LinkedHashMap<>();

    Call(String op, Map<String, String> params, JsonObject data) {
        this.op = op;
        this.params = params;
        this.data = data;
    }

    /** A request parameter by local name; "" when absent or nil. */
    public String p(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public boolean ar() {
        return "ar".equalsIgnoreCase(p("Locale").trim());
    }

    /** Text of a store value: a plain value as is, an {"en","ar"} object in the request's language, else "". */
    public String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonObject()) {
            return text(e.getAsJsonObject().get(ar() ? "ar" : "en"));
        }
        return e.isJsonPrimitive() ? e.getAsString() : "";
    }

    public String text(JsonObject o, String key) {
        return o == null ? "" : text(o.get(key));
    }

    public List<String> texts(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(text(e));
        }
        return out;
    }

    /** A sentence from the store's "messages", in the request's language, formatted with args. */
    public String msg(String key, Object... args) {
        return String.format(text(obj("messages").get(key)), args);
    }

    public void header(String name, String value) {
        replyHeaders.put(name, value);
    }

    // ---- store paths -------------------------------------------------------------------------

    /** The object at the path, or null. */
    public JsonObject find(String... path) {
        JsonElement e = data;
        for (String k : path) {
            e = e.isJsonObject() ? e.getAsJsonObject().get(k) : null;
            if (e == null) {
                return null;
            }
        }
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The object at the path, created when absent. */
    public JsonObject obj(String... path) {
        JsonObject o = data;
        for (String k : path) {
            if (!o.has(k) || !o.get(k).isJsonObject()) {
                o.add(k, new JsonObject());
            }
            o = o.getAsJsonObject(k);
        }
        return o;
    }

    /** The array at the path, created when absent. */
    public JsonArray list(String... path) {
        JsonObject o = obj(Arrays.copyOf(path, path.length - 1));
        String k = path[path.length - 1];
        if (!o.has(k) || !o.get(k).isJsonArray()) {
            o.add(k, new JsonArray());
        }
        return o.getAsJsonArray(k);
    }

    public static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    // ---- sessions and patients ---------------------------------------------------------------

    /** MRN of the logged-in patient of parameter SessionKey, or null. */
    public String sessionMrn() {
        JsonElement m = obj("sessions").get(p("SessionKey").trim());
        return m == null ? null : m.getAsString();
    }

    /** Like sessionMrn, but an unknown session ends the call as not authenticated. */
    public String userMrn() {
        String m = sessionMrn();
        if (m == null) {
            throw new NoSession();
        }
        return m;
    }

    public JsonObject patient(String mrn) {
        return find("patients", mrn);
    }

    /** MRN of the patient with this user ID, or null. */
    public String mrnOfUser(String userId) {
        for (Map.Entry<String, JsonElement> e : obj("patients").entrySet()) {
            if (!userId.isEmpty() && userId.equals(text(e.getValue().getAsJsonObject(), "userId"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Records this patient may open: the own one, its "accounts", and owners of access granted to it. */
    public Set<String> accounts(String mrn) {
        Set<String> out = new LinkedHashSet<>();
        out.add(mrn);
        JsonObject me = patient(mrn);
        if (me != null && me.has("accounts")) {
            for (JsonElement e : me.getAsJsonArray("accounts")) {
                out.add(e.getAsString());
            }
        }
        String userId = text(me, "userId");
        for (JsonObject g : objects(list("access", "grants"))) {
            if (!userId.isEmpty() && userId.equals(text(g, "user"))) {
                out.add(text(g, "owner"));
            }
        }
        return out;
    }

    /** The record the request names in MRN ("" or "NO" = the user's own); one it may not open counts as no session. */
    public String mrn() {
        String own = userMrn();
        String m = p("MRN").trim();
        if (m.isEmpty() || m.equals("NO")) {
            return own;
        }
        if (accounts(own).contains(m)) {
            return m;
        }
        throw new NoSession();
    }

    public String newSession(String mrn) {
        String key = "SK-" + UUID.randomUUID().toString().replace("-", "");
        obj("sessions").addProperty(key, mrn);
        return key;
    }

    public static String today() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    // ---- XML ---------------------------------------------------------------------------------

    public static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    /** A text element; empty text gives an empty element (read as "anyType{}"). */
    public static String el(String name, String text) {
        return text == null || text.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    /** An element around ready XML; no XML gives an empty element. */
    public static String wrap(String name, String xml) {
        return xml == null || xml.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + xml + "</" + name + ">";
    }

    /** Values/Table/Columns/Rows; cells are read by position, so their names are C0, C1, ... */
    public static String table(List<String> columns, List<List<String>> rows) {
        StringBuilder cols = new StringBuilder();
        for (String c : columns) {
            cols.append(el("Column", c));
        }
        StringBuilder rs = new StringBuilder();
        for (List<String> row : rows) {
            StringBuilder cells = new StringBuilder();
            for (int i = 0; i < row.size(); i++) {
                cells.append(el("C" + i, row.get(i)));
            }
            rs.append(wrap("Row", cells.toString()));
        }
        return wrap("Values", wrap("Table", wrap("Columns", cols.toString()) + wrap("Rows", rs.toString())));
    }

    /** One-row table from fields [{"label", "field"}] of a record; no record gives empty Rows. */
    public String recordTable(JsonArray fields, JsonObject record) {
        List<String> labels = new ArrayList<>();
        List<String> row = new ArrayList<>();
        for (JsonObject f : objects(fields)) {
            labels.add(text(f, "label"));
            row.add(text(record, text(f, "field")));
        }
        List<List<String>> rows = new ArrayList<>();
        if (record != null) {
            rows.add(row);
        }
        return table(labels, rows);
    }
}
