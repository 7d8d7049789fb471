// Stands in for the booking server's calls of issue 10 (White prescriptions: ssndema.pgm, ssnrilas.pgm).
package bookingserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issue 10's calls. ssndema.pgm: getRiceDema (the user's dematerialised prescription of an NRE), getDispo (first
 * free slot of each ambulatorio of the user's ente that offers every chosen service), cambiaData and cambiaOra (the
 * free days of a month and hours of a day of one ambulatorio), riepilogo (the summary of a slot), conferma (books
 * it and allocates the prescription), stampa (the booking PDF). ssnrilas.pgm: the user's allocated prescriptions;
 * task rilascia releases one. A prescription is allocated while its seed object holds
 * "dtorallo" (set at run time).
 */
final class WhitePrescriptionCalls {

    private WhitePrescriptionCalls() {
    }

    static void register(BookingServer s) {
        s.on("ssndema.pgm", "getRiceDema", r -> {
            JSONObject u = r.user();
            if (u == null) return new JSONObject().put("errore", "Sessione scaduta");
            JSONObject p = prescription(r.state, u, r.get("NUMNRE"));
            if (p == null)
                return new JSONObject().put("errore", "Ricetta " + r.get("NUMNRE") + " non trovata tra le ricette dell'assistito");
            JSONArray prest = new JSONArray();
            JSONArray svc = p.getJSONArray("services");
            for (int i = 0; i < svc.length(); i++) {
                JSONObject sv = svc.getJSONObject(i);
                JSONObject cat = r.state.service(sv.getString("code"));
                // The choices: the catalogue service when an ambulatorio of the user's ente offers it.
                JSONArray scelta = new JSONArray();
                if (!Slots.ambulatori(r.state, u.getString("ente"), sv.getString("code")).isEmpty())
                    scelta.put(new JSONObject().put("CNT", "1").put("CODINTES", cat.getString("code")).put("DESES", cat.getString("desc")));
                prest.put(new JSONObject().put("IDPRE", String.valueOf(i + 1)).put("NTR", sv.getString("ntr"))
                        .put("CVP", sv.getString("cvp")).put("DESC", cat.getString("desc")).put("SCELTA", scelta));
            }
            String dob = u.getString("DataNascita");
            JSONObject ricetta = new JSONObject().put("cognome", u.getString("Cognome")).put("nome", u.getString("Nome"))
                    .put("nascita", dob.substring(6) + "/" + dob.substring(4, 6) + "/" + dob.substring(0, 4))
                    .put("Sesso", u.getString("sesso")).put("codfisca", u.getString("cf")).put("MPI", p.getString("mpi"))
                    .put("ACODICE", p.getString("acodice")).put("NRE", p.getString("nre1") + p.getString("nre2"))
                    .put("DATARICE", p.getString("date")).put("Priorita", p.getString("prio"))
                    .put("Suggerita", p.getString("suggerita")).put("Esenzione", p.getString("esenzione"))
                    .put("Quesitodiagnostico", p.getString("quesito")).put("Medico", p.getString("medico"))
                    .put("TipoMedico", p.getString("tipoMedico")).put("Prestazioni", prest);
            boolean allocated = p.has("dtorallo");
            return new JSONObject().put("errore", "").put("Ricetta", ricetta)
                    .put("Declassamento", p.optString("declassamento"))
                    .put("msgAlloca", allocated ? "S" : "")
                    .put("link", BookingServer.link("SSNDEMA.pgm", "task", "getDispo", "smurfid", r.get("smurfid"),
                            "NUMNRE", r.get("NUMNRE")))
                    .put("msgError", allocated ? "La ricetta è allocata dal " + p.getString("dtorallo")
                            + ": rilasciarla prima di prenotarla di nuovo" : "");
        });
        s.on("ssndema.pgm", "getDispo", r -> {
            JSONObject u = r.user();
            List<String> pre = chosen(r);
            JSONArray data = new JSONArray();
            if (u != null && !pre.isEmpty())
                for (JSONObject a : Slots.ambulatori(r.state, u.getString("ente"), pre.get(0))) {
                    if (!offersAll(r.state, a.getString("id"), pre)) continue;
                    LocalDateTime t = Slots.first(r.state, a.getString("id"), pre.get(0));
                    if (t == null) continue;
                    String[] k = slotKeys(r, a.getString("id"), t, pre);
                    data.put(new JSONObject().put("ambulatorio", a.getString("name")).put("presidio", a.getString("presidio"))
                            .put("ubicazione", a.getString("address") + ", " + a.getString("town"))
                            .put("prima", Slots.prima(t))
                            .put("lnkSel", BookingServer.link("SSNDEMA.pgm", with(k, "task", "riepilogo")))
                            .put("lnkdate", monthLink(r, a.getString("id"), pre, YearMonth.from(t)))
                            .put("lnkdataora", dayLink(r, a.getString("id"), pre, t.toLocalDate())));
                }
            return new JSONObject().put("table", new JSONObject().put("data", data));
        });
        // The calendar of a row ("cambia data"): the free days of a month, then the free hours of a day.
        s.on("ssndema.pgm", "cambiaData", r -> {
            List<String> pre = chosen(r);
            YearMonth m = YearMonth.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")));
            return Slots.calendar(r.state, r.get("amb"), pre.get(0), m, d -> dayLink(r, r.get("amb"), pre, d),
                    other -> monthLink(r, r.get("amb"), pre, other));
        });
        s.on("ssndema.pgm", "cambiaOra", r -> {
            List<String> pre = chosen(r);
            LocalDate d = LocalDate.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")), Integer.parseInt(r.get("giorno")));
            return Slots.hours(r.state, r.get("amb"), pre.get(0), d,
                    t -> BookingServer.link("SSNDEMA.pgm", with(slotKeys(r, r.get("amb"), t, pre), "task", "riepilogo")));
        });
        s.on("ssndema.pgm", "riepilogo", r -> {
            JSONObject err = check(r);
            if (err != null) return err;
            JSONObject a = r.state.ambulatorio(r.get("amb"));
            LocalDateTime t = when(r);
            JSONArray prest = new JSONArray();
            for (String code : chosen(r))
                prest.put(new JSONObject().put("codice", code).put("desc", r.state.service(code).getString("desc")));
            String[] k = slotKeys(r, a.getString("id"), t, chosen(r));
            return new JSONObject().put("errore", "")
                    .put("Appuntamento", new JSONObject().put("Sede", a.getString("presidio"))
                            .put("Presso", a.getString("address") + ", " + a.getString("town"))
                            .put("Ambulatorio", a.getString("name"))
                            .put("Data", Slots.prima(t).substring(0, Slots.prima(t).indexOf(" alle")))
                            .put("Ora", Slots.time(t)).put("Prestazioni", prest).put("Totali", new JSONArray()))
                    .put("Conferma", BookingServer.link("ssndema.pgm", with(k, "task", "conferma")))
                    .put("indietro", BookingServer.link("SSNDEMA.pgm", with(keys(r, a.getString("id"), chosen(r)), "task", "getDispo")));
        });
        s.on("ssndema.pgm", "conferma", r -> {
            JSONObject err = check(r);
            if (err != null) return err;
            JSONObject u = r.user();
            JSONObject p = prescription(r.state, u, r.get("NUMNRE"));
            LocalDateTime t = when(r);
            State.Booking b = r.state.book(u.getString("cf"), u.getString("ente"), r.get("amb"), chosen(r), t);
            LocalDateTime now = r.state.today.atTime(LocalTime.now());
            p.put("dtorallo", Slots.date(now) + " " + Slots.time(now));
            JSONObject a = r.state.ambulatorio(b.resource);
            return new JSONObject().put("Nump", b.num)
                    .put("testo", "Prenotazione numero " + b.num + " confermata")
                    .put("testo2", Slots.prima(t) + " - " + a.getString("name") + ", " + a.getString("presidio"))
                    .put("lnkpdf", BookingServer.link("ssndema.pgm", "task", "stampa", "nump", b.num,
                            "smurfid", r.get("smurfid")))
                    .put("paga", "");
        });
        s.on("ssndema.pgm", "stampa", r -> {
            State.Booking b = r.state.booking(r.get("nump"));
            JSONObject u = r.user();
            if (b == null || u == null || !b.cf.equalsIgnoreCase(u.getString("cf")))
                return new JSONObject().put("errore", "Prenotazione non trovata");
            return Pdf.page("Riepilogo prenotazione", Pdf.booking(r.state, b));
        });
        // The user's allocated prescriptions, each with the link that releases it.
        s.on("ssnrilas.pgm", null, r -> {
            JSONArray out = new JSONArray();
            JSONObject u = r.user();
            if (u == null) return out;
            for (JSONObject p : r.state.where("whitePrescriptions", "cf", u.getString("cf")))
                if (p.has("dtorallo"))
                    out.put(new JSONObject().put("numrip", p.getString("nre1") + p.getString("nre2"))
                            .put("dtrice", p.getString("date")).put("dtorallo", p.getString("dtorallo"))
                            .put("lnkril", BookingServer.link("ssnrilas.pgm", "task", "rilascia", "smurfid", r.get("smurfid"),
                                    "NUMNRE", p.getString("nre1") + p.getString("nre2"))));
            return out;
        });
        s.on("ssnrilas.pgm", "rilascia", r -> {
            JSONObject u = r.user();
            if (u == null) return new JSONObject().put("testo", "Sessione scaduta");
            JSONObject p = prescription(r.state, u, r.get("NUMNRE"));
            if (p == null || !p.has("dtorallo"))
                return new JSONObject().put("testo", "La ricetta " + r.get("NUMNRE") + " non risulta allocata");
            p.remove("dtorallo");
            return new JSONObject().put("testo", "La ricetta " + r.get("NUMNRE") + " del " + p.getString("date")
                    + " è stata rilasciata");
        });
    }

    /** The user's white prescription whose two NRE parts joined make nre, or null. */
    static JSONObject prescription(State st, JSONObject user, String nre) throws JSONException {
        for (JSONObject p : st.where("whitePrescriptions", "cf", user.getString("cf")))
            if ((p.getString("nre1") + p.getString("nre2")).equalsIgnoreCase(nre.trim())) return p;
        return null;
    }

    /** The chosen services: PRE_1, PRE_2, ... as the summary screen appends them. */
    static List<String> chosen(BookingServer.Request r) {
        List<String> out = new ArrayList<>();
        for (int i = 1; !r.get("PRE_" + i).isEmpty(); i++) out.add(r.get("PRE_" + i));
        return out;
    }

    static boolean offersAll(State st, String amb, List<String> services) throws JSONException {
        for (String code : services)
            if (Slots.rows(st, amb, code).isEmpty()) return false;
        return true;
    }

    /** The keys of an ambulatorio's links: session, prescription, ambulatorio and the chosen services. */
    static String[] keys(BookingServer.Request r, String amb, List<String> pre) {
        List<String> k = new ArrayList<>(List.of("smurfid", r.get("smurfid"), "NUMNRE", r.get("NUMNRE"), "amb", amb));
        for (int i = 0; i < pre.size(); i++) {
            k.add("PRE_" + (i + 1));
            k.add(pre.get(i));
        }
        return k.toArray(new String[0]);
    }

    /** The keys of a slot's links: those of its ambulatorio, its day and its time. */
    static String[] slotKeys(BookingServer.Request r, String amb, LocalDateTime t, List<String> pre) {
        return with(keys(r, amb, pre), "data", Slots.date(t), "ora", Slots.time(t));
    }

    static String monthLink(BookingServer.Request r, String amb, List<String> pre, YearMonth m) {
        return BookingServer.link("SSNDEMA.pgm", with(keys(r, amb, pre), "task", "cambiaData",
                "anno", String.valueOf(m.getYear()), "mese", Slots.two(m.getMonthValue())));
    }

    /** A day's link; its query holds anno, mese and giorno, which the list reads to open the calendar. */
    static String dayLink(BookingServer.Request r, String amb, List<String> pre, LocalDate d) {
        return BookingServer.link("SSNDEMA.pgm", with(keys(r, amb, pre), "task", "cambiaOra",
                "anno", String.valueOf(d.getYear()), "mese", Slots.two(d.getMonthValue()), "giorno", Slots.two(d.getDayOfMonth())));
    }

    static String[] with(String[] keys, String... first) {
        String[] out = new String[first.length + keys.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(keys, 0, out, first.length, keys.length);
        return out;
    }

    static LocalDateTime when(BookingServer.Request r) {
        return LocalDate.parse(r.get("data"), Slots.DATE).atTime(LocalTime.parse(r.get("ora")));
    }

    /** An error answer when the session, the prescription or the slot does not hold, else null. */
    static JSONObject check(BookingServer.Request r) throws JSONException {
        JSONObject u = r.user();
        if (u == null) return new JSONObject().put("errore", "Sessione scaduta");
        JSONObject p = prescription(r.state, u, r.get("NUMNRE"));
        if (p == null) return new JSONObject().put("errore", "Ricetta " + r.get("NUMNRE") + " non trovata");
        if (p.has("dtorallo")) return new JSONObject().put("errore", "La ricetta è già allocata");
        // The slot was offered for the first service; the others are booked with it.
        if (chosen(r).isEmpty() || !Slots.isFree(r.state, r.get("amb"), chosen(r).get(0), when(r)))
            return new JSONObject().put("errore", "La disponibilità scelta non è più libera");
        return null;
    }
}
