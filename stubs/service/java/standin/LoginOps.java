// Stand-in operations of the service's launch, login, session, settings, category and logging calls
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static standin.Call.el;
import static standin.Call.wrap;

/** getAppStatus, Authenticate2, SecondKeyAuthentication, accounts, device info, session checks, categories, logs. */
final class LoginOps {

    private LoginOps() {
    }

    static void register(ServiceStandIn s) {
        s.op("getAppStatus", LoginOps::appStatus);
        s.op("Authenticate2", LoginOps::authenticate);
        s.op("SecondKeyAuthentication", LoginOps::secondKey);
        s.op("GetPatientAccessAccounts", LoginOps::accounts);
        s.op("UpdateDeviceInfo", LoginOps::deviceInfo);
        s.op("IsAuthenticated", c -> String.valueOf(c.sessionMrn() != null));
        s.op("IsSupported", c -> c.text(c.obj("app"), "supported"));
        s.op("LogOut", LoginOps::logOut);
        s.op("GetCategories", LoginOps::categories);
        s.op("CanBookAppointment", LoginOps::canBook);
        s.op("LogTabEntry", LoginOps::logTab);
        s.op("LogNotification", LoginOps::logNotification);
    }

    /** The nine status fields, each as a text child, in store order. */
    static String appStatus(Call c) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : c.obj("app", "status").entrySet()) {
            b.append(el(e.getKey(), c.text(e.getValue())));
        }
        return b.toString();
    }

    /** Wrong credentials: Result false (never a fault). A second-key patient gets a pending login key, no session yet. */
    static String authenticate(Call c) {
        // The cookie value here is a random UUID's 32 hex digits, unlike ASP.NET, whose own
        // session IDs are 24 characters long.
        c.header("Set-Cookie", "ASP.NET_SessionId=" + UUID.randomUUID().toString().replace("-", "") + "; path=/; HttpOnly");
        String user = c.p("Username").trim();
        String mrn = null;
        for (Map.Entry<String, JsonElement> e : c.obj("patients").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (!user.isEmpty() && user.equalsIgnoreCase(c.text(p, "login")) && c.p("Password").equals(c.text(p, "password"))) {
                mrn = e.getKey();
            }
        }
        if (mrn == null) {
            return el("Result", "false") + el("SessionKey", "") + el("Msg", c.msg("loginFailed"))
                    + el("RequireSecondKeyAuthentication", "false");
        }
        JsonObject p = c.patient(mrn);
        boolean second = !c.text(p, "secondKey").isEmpty();
        String key = second ? "PK-" + UUID.randomUUID().toString().replace("-", "") : c.newSession(mrn);
        JsonObject device = c.obj("devices", mrn);
        device.addProperty("os", c.p("DeviceOS"));
        device.addProperty("id", c.p("DeviceID"));
        if (second) {
            c.obj("pendingSecondKey").addProperty(key, mrn);
        }
        return el("Result", "true") + el("SessionKey", key)
                + el("Msg", second ? c.msg("secondKeySent") : c.msg("welcome", c.text(p, "name")))
                + el("RequireSecondKeyAuthentication", String.valueOf(second));
    }

    /** Username and Key against the pending second-key logins: a new session; a wrong key fails at HTTP level so the app shows it. */
    static String secondKey(Call c) {
        String user = c.p("Username").trim();
        String key = c.p("Key").trim();
        JsonObject pending = c.obj("pendingSecondKey");
        for (Map.Entry<String, JsonElement> e : pending.entrySet()) {
            String mrn = e.getValue().getAsString();
            JsonObject p = c.patient(mrn);
            if (!key.isEmpty() && key.equals(c.text(p, "secondKey")) && user.equalsIgnoreCase(c.text(p, "login"))) {
                pending.remove(e.getKey());
                return el("SessionKey", c.newSession(mrn));
            }
        }
        throw new Call.HttpError(401, "Invalid key");
    }

    /** The records the session's patient may open, own first: PatientAccount(Name, MRN). */
    static String accounts(Call c) {
        StringBuilder b = new StringBuilder();
        for (String mrn : c.accounts(c.userMrn())) {
            JsonObject p = c.patient(mrn);
            if (p != null) {
                b.append(wrap("PatientAccount", el("Name", c.text(p, "name")) + el("MRN", mrn)));
            }
        }
        return b.toString();
    }

    static String deviceInfo(Call c) {
        JsonObject device = c.obj("devices", c.userMrn());
        device.addProperty("os", c.p("DeviceOS"));
        device.addProperty("id", c.p("DeviceID"));
        device.addProperty("language", c.p("SessionLanguage"));
        return el("Success", "true");
    }

    static String logOut(Call c) {
        String key = c.p("SessionKey").trim();
        c.obj("pendingSecondKey").remove(key);
        return String.valueOf(c.obj("sessions").remove(key) != null);
    }

    /** Categories under ParentName: title in the request's language and icon; a title missing in that language is left out. */
    static String categories(Call c) {
        c.userMrn();
        JsonObject cat = c.obj("categories");
        JsonArray rows = c.list("categories", "groups", c.p("ParentName").trim());
        List<List<String>> out = new ArrayList<>();
        for (JsonObject r : Call.objects(rows)) {
            String title = c.text(r, "title");
            if (!title.isEmpty()) {
                out.add(Arrays.asList(title, c.text(r, "icon")));
            }
        }
        return Call.table(c.texts(cat.getAsJsonArray("columns")), out);
    }

    static String canBook(Call c) {
        if (c.sessionMrn() == null) {
            return "false";
        }
        return String.valueOf("true".equals(c.text(c.patient(c.mrn()), "canBookAppointment")));
    }

    static String logTab(Call c) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "tab");
        e.addProperty("sessionKey", c.p("SessionKey"));
        e.addProperty("mrn", c.sessionMrn());
        e.addProperty("category", c.p("Category"));
        e.addProperty("locale", c.p("Locale"));
        c.list("log").add(e);
        return "true";
    }

    static String logNotification(Call c) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "notification");
        e.addProperty("pnnumber", c.p("pnnumber"));
        c.list("log").add(e);
        return "true";
    }
}
