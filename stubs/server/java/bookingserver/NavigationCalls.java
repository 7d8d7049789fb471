// Stands in for the booking server's calls of issue 6 (ente list, menus, login, push registration, name, notices page).
package bookingserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * servApp.pgm (getazie, getmenu, getmenucen, login, addCell, remCell), profilo.pgm without a task, and the
 * ente's notices page named by "web" (cupavv2.pgm). Each group's file registers its calls the same way:
 * {@code s.on(program, task, r -> answer)}, reading r.get(..), r.user(), r.state and answering JSON from the state.
 */
final class NavigationCalls {

    private NavigationCalls() {
    }

    static void register(BookingServer s) {
        // The ente list: root points back at this server.
        s.on("servApp.pgm", "getazie", r -> {
            JSONArray out = new JSONArray();
            JSONArray enti = r.state.list("enti");
            for (int i = 0; i < enti.length(); i++) {
                String cod = enti.getJSONObject(i).getString("codcup");
                out.put(new JSONObject().put("codcup", cod).put("desc", enti.getJSONObject(i).getString("desc"))
                        .put("web", s.enteRoot(cod) + "/" + BookingServer.link("cupavv2.pgm", "cusl", cod))
                        .put("root", s.enteRoot(cod)));
            }
            return out;
        });
        // The drawer menu: rows shown for a logged-in session ("in"), for none ("out"), or always ("all").
        s.on("servApp.pgm", "getmenu", r -> menu(r.state.list("menu"), r.user() != null));
        // The home page's central menu: only for a logged-in session.
        s.on("servApp.pgm", "getmenucen", r -> r.user() == null ? new JSONArray() : menu(r.state.list("menucen"), true));
        s.on("servApp.pgm", "login", r -> {
            JSONObject u = r.state.user(r.get("username"));
            JSONObject out = new JSONObject().put("LOGES", "NO").put("SMURFID", "");
            if (u == null || !u.getString("pwd").equals(r.get("password")) || !u.getString("ente").equals(r.get("cusl").trim()))
                return out.put("desc", "Codice fiscale o password errati");
            if (!u.getString("active").equals("SI"))
                return out.put("desc", "Utente non ancora attivato: controlla la tua email");
            return out.put("LOGES", "SI").put("desc", "").put("SMURFID", r.state.login(u.getString("cf")));
        });
        s.on("servApp.pgm", "addCell", r -> {
            JSONObject u = r.user();
            r.state.cells.put(r.get("CHIAVECELL"), new JSONObject().put("cf", u == null ? "" : u.getString("cf"))
                    .put("TIPCELL", r.get("TIPCELL")).put("appid", r.get("appid")));
            return new JSONObject().put("esito", "OK");
        });
        s.on("servApp.pgm", "remCell", r ->
                new JSONObject().put("esito", r.state.cells.remove(r.get("CHIAVECELL")) == null ? "NO" : "OK"));
        // The logged-in user's profile (WelcomePage reads Nome and the address; Profilo reads the rest).
        s.on("profilo.pgm", null, r -> {
            JSONObject u = r.user();
            return u == null ? new JSONObject().put("errore", "Sessione scaduta") : profile(r.state, u);
        });
        s.on("cupavv2.pgm", null, r -> {
            JSONObject e = r.state.ente(r.get("cusl"));
            return "<html><body><h2>Avvertenze - " + e.getString("desc") + "</h2><p>" + e.getString("notices")
                    + "</p><p>Call center: " + e.getString("phone") + "</p></body></html>";
        });
    }

    /** Menu rows {id, desc, VISIB}; VISIB "1" when the row's "show" fits the login state. */
    static JSONArray menu(JSONArray rows, boolean logged) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            String show = m.optString("show", "all");
            boolean visible = show.equals("all") || show.equals(logged ? "in" : "out");
            out.put(new JSONObject().put("id", m.getString("id")).put("desc", m.getString("desc")).put("VISIB", visible ? "1" : "0"));
        }
        return out;
    }

    /** The profile answer of profilo.pgm (no task): the user's fields, with names for the coded ones. */
    static JSONObject profile(State st, JSONObject u) throws JSONException {
        JSONObject citt = st.find("citizenships", "id", u.getString("Cittadinanza"));
        return new JSONObject().put("CF", u.getString("cf")).put("Nome", u.getString("Nome"))
                .put("Cognome", u.getString("Cognome")).put("sesso", u.getString("sesso"))
                .put("DataNascita", u.getString("DataNascita")).put("MAIL", u.getString("MAIL"))
                .put("telefono", u.getString("telefono"))
                .put("descCitta", citt == null ? "" : citt.getString("label")).put("Cittadinanza", u.getString("Cittadinanza"))
                .put("descomna", townName(st, u.getString("comnasci"))).put("comnasci", u.getString("comnasci"))
                .put("descResi", townName(st, u.getString("residenza"))).put("residenza", u.getString("residenza"))
                .put("descDomi", townName(st, u.getString("domicilio"))).put("domicilio", u.getString("domicilio"))
                .put("topon", u.getString("topon")).put("descInd", u.getString("descInd")).put("civico", u.getString("civico"))
                .put("testoAgg", u.getString("modificaCampi").equals("SI") ? ""
                        : "I dati anagrafici provengono dall'anagrafe sanitaria e non sono modificabili.")
                .put("modificaCampi", u.getString("modificaCampi"))
                .put("url", BookingServer.link("profilo.pgm", "task", "chgprof"));
    }

    static String townName(State st, String code) throws JSONException {
        JSONObject t = st.town(code);
        return t == null ? "" : t.getString("name");
    }
}
