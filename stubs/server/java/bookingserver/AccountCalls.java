// Stands in for the booking server's calls of issue 7 (Account: register.pgm, profilo.pgm tasks, cupauto.pgm, segnal.pgm, the privacy PDF).
package bookingserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cupauto.pgm (f_comuni, getind), register.pgm (regiPass1, register, recPwd, lst_cittad, lst_topon),
 * profilo.pgm (chgprof, the "url" the profile gives; chgpass1), segnal.pgm / segnal2.pgm and
 * ecup/cup_N/documenti/privacy.pdf. Errors are arrays of {idshow, classe}; an empty array is success.
 */
final class AccountCalls {

    private AccountCalls() {
    }

    /** Report types by the index the app sends (tipS). */
    private static final String[] REPORT_TYPES = {"", "Malfunzionamento", "Segnalazione", "Altro"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BookingServer s) {
        // Towns whose name starts with the typed text (birth, residence and domicile searches).
        s.on("cupauto.pgm", "f_comuni", r -> {
            JSONArray out = new JSONArray();
            String term = r.get("term").trim().toUpperCase(Locale.ROOT);
            JSONArray towns = r.state.list("towns");
            for (int i = 0; i < towns.length(); i++) {
                JSONObject t = towns.getJSONObject(i);
                if (t.getString("name").startsWith(term))
                    out.put(new JSONObject().put("id", t.getString("code")).put("label", t.getString("name"))
                            .put("prov", t.getString("prov")).put("value", t.getString("name")));
            }
            return out;
        });
        // Streets of the town "com" whose name starts with the typed text.
        s.on("cupauto.pgm", "getind", r -> {
            JSONArray out = new JSONArray();
            String term = r.get("term").trim().toUpperCase(Locale.ROOT);
            for (JSONObject st : r.state.where("streets", "town", r.get("com")))
                if (st.getString("name").startsWith(term))
                    out.put(new JSONObject().put("id", st.getString("name")).put("label", st.getString("name"))
                            .put("value", st.getString("name")));
            return out;
        });
        s.on("register.pgm", "lst_cittad", r -> {
            JSONArray out = new JSONArray();
            JSONArray c = r.state.list("citizenships");
            for (int i = 0; i < c.length(); i++)
                out.put(new JSONObject().put("id", c.getJSONObject(i).getString("id"))
                        .put("label", c.getJSONObject(i).getString("label")).put("value", c.getJSONObject(i).getString("label")));
            return out;
        });
        s.on("register.pgm", "lst_topon", r -> {
            JSONArray out = new JSONArray();
            JSONArray t = r.state.list("streetTypes");
            for (int i = 0; i < t.length(); i++)
                out.put(new JSONObject().put("id", t.getString(i)).put("label", t.getString(i)).put("value", t.getString(i)));
            return out;
        });
        // Step 1: the tax code must be new and fit the personal data; a person in the registry gets its record back.
        s.on("register.pgm", "regiPass1", r -> {
            String cf = r.get("X1CODFISCA").trim().toUpperCase(Locale.ROOT);
            if (r.state.user(cf) != null) return error("errormsg_X1CODFISCA_1", "Codice fiscale gia' registrato");
            String d = r.get("datanascita");
            if (d.length() != 8 || !cf.equals(taxCode(r.state, r.get("cognome"), r.get("nome"), r.get("sesso"),
                    d.substring(4) + d.substring(2, 4) + d.substring(0, 2), r.get("COMNAS"))))
                return error("errormsg_X1CODFISCA_2", "Il codice fiscale non corrisponde ai dati anagrafici");
            JSONObject p = r.state.find("registry", "cf", cf);
            if (p == null) return new JSONArray();
            JSONObject citt = r.state.find("citizenships", "id", p.getString("Cittadinanza"));
            return new JSONArray().put(new JSONObject().put("modificaCampi", "NO")
                    .put("descCitta", citt == null ? "" : citt.getString("label")).put("Cittadinanza", p.getString("Cittadinanza"))
                    .put("descResi", NavigationCalls.townName(r.state, p.getString("residenza"))).put("residenza", p.getString("residenza"))
                    .put("descDomi", NavigationCalls.townName(r.state, p.getString("domicilio"))).put("domicilio", p.getString("domicilio"))
                    .put("indirizzo", p.getString("descInd")).put("descInd", p.getString("descInd"))
                    .put("topon", p.getString("topon")).put("civico", p.getString("civico"))
                    .put("testoAgg", "I dati di residenza provengono dall'anagrafe sanitaria e non sono modificabili."));
        });
        // Creates the account; refuses without privacy consent (the app's step-1 dry run relies on that).
        s.on("register.pgm", "register", r -> {
            String cf = r.get("X1CODFISCA").trim().toUpperCase(Locale.ROOT);
            if (r.state.user(cf) != null) return error("errormsg_X1CODFISCA_1", "Codice fiscale gia' registrato");
            if (!r.get("privacy").equals("SI")) return error("errormsg_privacy", "EPRIVACY");
            String birth = r.get("datanaa") + r.get("datanmm") + r.get("datangg");
            JSONArray errors = new JSONArray();
            if (!cf.equals(taxCode(r.state, r.get("cognome"), r.get("nome"), r.get("sesso"), birth, r.get("COMNAS"))))
                add(errors, "errormsg_X1CODFISCA_2", "Il codice fiscale non corrisponde ai dati anagrafici");
            if (!EMAIL.matcher(r.get("X1EMAIL")).matches()) add(errors, "errormsg_X1EMAIL_1", "Indirizzo email non corretto");
            else if (!r.get("X1EMAIL").equals(r.get("CX1EMAIL"))) add(errors, "errormsg_X1EMAIL_2", "Gli indirizzi email non coincidono");
            if (r.get("PW").length() < 8 || !r.get("PW").equals(r.get("CPW")))
                add(errors, "errormsg_gen", "La password deve avere almeno 8 caratteri e coincidere con la conferma");
            if (r.state.ente(r.get("cusl")) == null) add(errors, "errormsg_gen", "Ente sconosciuto");
            JSONObject p = r.state.find("registry", "cf", cf);
            JSONObject u = new JSONObject().put("cf", cf).put("pwd", r.get("PW")).put("ente", r.get("cusl").trim())
                    .put("active", "SI").put("Nome", r.get("nome").trim().toUpperCase(Locale.ROOT))
                    .put("Cognome", r.get("cognome").trim().toUpperCase(Locale.ROOT)).put("sesso", r.get("sesso"))
                    .put("DataNascita", birth).put("MAIL", r.get("X1EMAIL")).put("telefono", r.get("telefono"))
                    .put("comnasci", r.get("COMNAS")).put("modificaCampi", p == null ? "SI" : "NO");
            if (p != null) {
                for (String k : new String[] {"Cittadinanza", "residenza", "domicilio", "topon", "descInd", "civico"})
                    u.put(k, p.getString(k));
            } else {
                u.put("Cittadinanza", r.get("codcitta")).put("residenza", r.get("COMRES")).put("domicilio", r.get("COMDOM"))
                        .put("topon", r.get("X1TOPONOMA")).put("descInd", r.get("X1DESSTRAD").trim().toUpperCase(Locale.ROOT))
                        .put("civico", r.get("X1CIVICO").trim());
                checkAddress(r.state, u, errors);
            }
            if (r.get("telefono").trim().isEmpty()) add(errors, "errormsg_gen", "Inserire il numero di telefono");
            if (errors.length() == 0) r.state.users.put(cf, u);
            return errors;
        });
        // Password recovery: a new password is set and mailed to the registered address.
        s.on("register.pgm", "recPwd", r -> {
            JSONObject u = r.state.user(r.get("CODFISCA").trim());
            if (u == null || !u.getString("ente").equals(r.get("cusl").trim()))
                return error("errormsg_X1CODFISCA_3", "Codice fiscale non registrato");
            if (!u.getString("MAIL").equalsIgnoreCase(r.get("EMAIL").trim()))
                return error("errormsg_X1EMAIL_1", "L'indirizzo email non corrisponde a quello registrato");
            String pwd = "Pw" + (10000000 + RANDOM.nextInt(90000000));
            u.put("pwd", pwd);
            r.state.mails.add(new JSONObject().put("to", u.getString("MAIL")).put("subject", "Recupero password")
                    .put("text", "La nuova password per " + u.getString("cf") + " e': " + pwd));
            return new JSONArray();
        });
        // The profile update sent to the profile's "url" (profilo.pgm?task=chgprof): the current password confirms it.
        s.on("profilo.pgm", "chgprof", r -> {
            JSONObject u = r.user();
            if (u == null) return error("errormsg_sessione", "Sessione scaduta");
            if (!u.getString("pwd").equals(r.get("pw"))) return error("errormsg_pw", "Password non corretta");
            JSONArray errors = new JSONArray();
            if (!EMAIL.matcher(r.get("X1EMAIL")).matches()) add(errors, "errormsg_X1EMAIL_1", "Indirizzo email non corretto");
            if (r.get("telefono").trim().isEmpty()) add(errors, "errormsg_gen", "Inserire il numero di telefono");
            JSONObject n = new JSONObject(u.toString());
            if (u.getString("modificaCampi").equals("SI")) {
                n.put("Cittadinanza", r.get("codcitta")).put("comnasci", r.get("COMNAS")).put("residenza", r.get("comres"))
                        .put("domicilio", r.get("comdom")).put("topon", r.get("X1TOPONOMA"))
                        .put("descInd", r.get("X1DESSTRAD").trim().toUpperCase(Locale.ROOT)).put("civico", r.get("X1CIVICO").trim());
                checkAddress(r.state, n, errors);
                if (r.state.town(n.getString("comnasci")) == null) add(errors, "errormsg_gen", "Comune di nascita sconosciuto");
            }
            if (errors.length() > 0) return errors;
            for (String k : new String[] {"Cittadinanza", "comnasci", "residenza", "domicilio", "topon", "descInd", "civico"})
                u.put(k, n.getString(k));
            u.put("MAIL", r.get("X1EMAIL")).put("telefono", r.get("telefono").trim());
            return errors;
        });
        s.on("profilo.pgm", "chgpass1", r -> {
            JSONObject u = r.user();
            if (u == null) return error("errormsg_sessione", "Sessione scaduta");
            String np = r.get("newpsw");
            if (!u.getString("pwd").equals(r.get("oldpsw"))) return error("errormsg_oldpsw", "La password attuale non e' corretta");
            if (!np.equals(r.get("newpsw1"))) return error("errormsg_newpsw", "Le due nuove password non coincidono");
            if (np.length() < 8 || np.equals(r.get("oldpsw")))
                return error("errormsg_newpsw", "La nuova password deve avere almeno 8 caratteri ed essere diversa dalla attuale");
            u.put("pwd", np);
            return new JSONArray();
        });
        // A report from a logged-in user (segnal.pgm) or from anyone with email and tax code (segnal2.pgm).
        s.on("segnal.pgm", null, r -> {
            JSONObject u = r.user();
            if (u == null) return error("errormsg_sessione", "Sessione scaduta");
            return report(r, u.getString("MAIL"), u.getString("cf"), true);
        });
        s.on("segnal2.pgm", null, r -> {
            if (!EMAIL.matcher(r.get("mailS").trim()).matches()) return error("errormsg_mailS", "Indirizzo email non corretto");
            if (r.get("codfiS").trim().isEmpty()) return error("errormsg_codfiS", "Inserire il codice fiscale");
            return report(r, r.get("mailS").trim(), r.get("codfiS").trim().toUpperCase(Locale.ROOT), false);
        });
        // root + "/ecup/cup_<codcup>/documenti/privacy.pdf": the ente's privacy notice.
        s.on("privacy.pdf", null, r -> {
            Matcher m = Pattern.compile("/cup_([^/]+)/").matcher(r.path);
            JSONObject e = m.find() ? r.state.ente(m.group(1)) : null;
            if (e == null) throw new IllegalArgumentException("no ente in " + r.path);
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String w : r.state.seed.getString("privacy").split(" ")) {
                if (line.length() + w.length() > 80) {
                    lines.add(line.toString().trim());
                    line.setLength(0);
                }
                line.append(w).append(' ');
            }
            lines.add(line.toString().trim());
            return Pdf.page("Informativa sulla privacy - " + e.getString("desc"), lines);
        });
    }

    private static JSONArray report(BookingServer.Request r, String mail, String cf, boolean logged) throws JSONException {
        int tipo = r.get("tipS").matches("[1-3]") ? Integer.parseInt(r.get("tipS")) : 0;
        if (tipo == 0) return error("errormsg_tipS", "Specificare il tipo di richiesta");
        if (r.get("txtS").trim().isEmpty()) return error("errormsg_txtS", "Inserire una descrizione del problema");
        r.state.reports.add(new JSONObject().put("tipo", REPORT_TYPES[tipo]).put("mail", mail).put("cf", cf)
                .put("text", r.get("txtS")).put("pgm", r.get("pgmS")).put("logged", logged));
        return new JSONArray();
    }

    /** Citizenship, towns, street type and street of a user being saved. */
    private static void checkAddress(State st, JSONObject u, JSONArray errors) throws JSONException {
        if (st.find("citizenships", "id", u.getString("Cittadinanza")) == null) add(errors, "errormsg_gen", "Cittadinanza sconosciuta");
        if (st.town(u.getString("residenza")) == null) add(errors, "errormsg_gen", "Comune di residenza sconosciuto");
        if (st.town(u.getString("domicilio")) == null) add(errors, "errormsg_gen", "Comune di domicilio sconosciuto");
        boolean topon = false;
        JSONArray t = st.list("streetTypes");
        for (int i = 0; i < t.length(); i++) topon |= t.getString(i).equals(u.getString("topon"));
        if (!topon) add(errors, "errormsg_gen", "Tipo di via sconosciuto");
        if (u.getString("descInd").isEmpty() || u.getString("civico").isEmpty()) add(errors, "errormsg_gen", "Inserire indirizzo e numero civico");
    }

    private static JSONArray error(String idshow, String classe) throws JSONException {
        return add(new JSONArray(), idshow, classe);
    }

    private static JSONArray add(JSONArray errors, String idshow, String classe) throws JSONException {
        return errors.put(new JSONObject().put("idshow", idshow).put("classe", classe));
    }

    /**
     * The Italian tax code of the data (birth yyyyMMdd, town code), with its check letter; null when the date or
     * the town is not valid.
     */
    static String taxCode(State st, String surname, String name, String sex, String birth, String town) throws JSONException {
        if (!birth.matches("\\d{8}") || st.town(town) == null) return null;
        int month = Integer.parseInt(birth.substring(4, 6)), day = Integer.parseInt(birth.substring(6));
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        // Only the base code is built. The variants that the tax-code rules give when two people's
        // base codes collide, with some digits replaced by letters, are never produced, so such a
        // code never matches in regiPass1 or register.
        String s = letters(surname, false) + letters(name, true) + birth.substring(2, 4) + "ABCDEHLMPRST".charAt(month - 1)
                + String.format("%02d", day + (sex.equalsIgnoreCase("F") ? 40 : 0)) + town.toUpperCase(Locale.ROOT);
        int[] odd = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = Character.isDigit(c) ? c - '0' : c - 'A';
            sum += i % 2 == 0 ? odd[v] : v;
        }
        return s + (char) ('A' + sum % 26);
    }

    /** Three letters of a surname or name: consonants, then vowels, then X (a name with 4+ consonants: 1st, 3rd, 4th). */
    private static String letters(String word, boolean isName) {
        StringBuilder cons = new StringBuilder(), vow = new StringBuilder();
        for (char c : word.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c < 'A' || c > 'Z') continue;
            ("AEIOU".indexOf(c) >= 0 ? vow : cons).append(c);
        }
        if (isName && cons.length() >= 4) return "" + cons.charAt(0) + cons.charAt(2) + cons.charAt(3);
        return (cons.toString() + vow + "XXX").substring(0, 3);
    }
}
