// Stands in for the booking server's calls of issue 11 (Private visits: lib.pgm).
package bookingserver;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lib.pgm: the specialities (no task), a speciality's doctors with their first free slot (medici), a doctor's
 * calendar of free days (giorni) and hours (orari), an hour's summary link (ora), the pending booking's summary
 * (riepilogo), the services still to add (altre), deleting one (elimina), leaving it (indietro), confirming it
 * (conferma) and its PDF (pdf). The pending booking is the user's doctor and time ("doc", "quando" in every link)
 * with the services chosen, kept in State.pending under those.
 */
final class PrivateVisitCalls {

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private PrivateVisitCalls() {
    }

    static void register(BookingServer s) {
        s.on("lib.pgm", "", r -> {
            JSONArray out = new JSONArray();
            JSONArray spec = r.state.list("specialities");
            for (int i = 0; i < spec.length(); i++)
                out.put(new JSONObject().put("codice", spec.getJSONObject(i).getString("code"))
                        .put("desc", spec.getJSONObject(i).getString("desc"))
                        .put("link", BookingServer.link("lib.pgm", "task", "medici", "smurfid", r.get("smurfid"),
                                "spec", spec.getJSONObject(i).getString("code"))));
            return new JSONObject().put("specia", r.user() == null ? new JSONArray() : out);
        });
        // Each doctor of the speciality with a free slot: the first one, the links to book it or to see other dates.
        s.on("lib.pgm", "medici", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject d : r.state.where("doctors", "speciality", r.get("spec"))) {
                LocalDateTime first = Slots.first(r.state, d.getString("id"), firstService(d));
                if (first == null) continue;
                JSONArray presta = new JSONArray();
                JSONArray svc = d.getJSONArray("services");
                for (int i = 0; i < svc.length(); i++)
                    presta.put(new JSONObject().put("checkPresta", svc.getJSONObject(i).getString("code"))
                            .put("desc", r.state.service(svc.getJSONObject(i).getString("code")).getString("desc"))
                            .put("costo", svc.getJSONObject(i).getString("cost")));
                data.put(new JSONObject().put("presta", presta)
                        .put("Seleziona", link(r, "riepilogo", d, first))
                        .put("Specialista", d.getString("name")).put("Presidio", d.getString("presidio"))
                        .put("Ubicazione", d.getString("address") + ", " + d.getString("town"))
                        .put("Prima disponibilita'", Slots.prima(first))
                        .put("CambioDataOre", hoursLink(r, d, first))
                        .put("CambioDataDate", daysLink(r, d, YearMonth.from(first))));
            }
            return new JSONObject().put("table", new JSONObject().put("data", data));
        });
        s.on("lib.pgm", "giorni", r -> {
            JSONObject d = r.state.doctor(r.get("doc"));
            YearMonth month = YearMonth.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")));
            return Slots.calendar(r.state, d.getString("id"), firstService(d), month,
                    day -> hoursLink(r, d, day.atStartOfDay()), other -> daysLink(r, d, other));
        });
        s.on("lib.pgm", "orari", r -> {
            JSONObject d = r.state.doctor(r.get("doc"));
            java.time.LocalDate day = java.time.LocalDate.of(Integer.parseInt(r.get("anno")),
                    Integer.parseInt(r.get("mese")), Integer.parseInt(r.get("giornoarr")));
            return Slots.hours(r.state, d.getString("id"), firstService(d), day, t -> link(r, "ora", d, t));
        });
        // The hour chosen on the calendar: the summary link for that time.
        s.on("lib.pgm", "ora", r ->
                new JSONObject().put("indir", link(r, "riepilogo", r.state.doctor(r.get("doc")), when(r))));
        // The summary: without aggiungi=SI the checked services are the booking's, with it they are added to it.
        s.on("lib.pgm", "riepilogo", r -> {
            JSONArray services = r.get("aggiungi").equals("SI") ? pending(r) : new JSONArray();
            for (String code : checked(r))
                if (!contains(services, code)) services.put(code);
            r.state.pending.put(key(r), new JSONObject().put("services", services));
            return summary(r, services);
        });
        s.on("lib.pgm", "altre", r -> {
            JSONObject d = r.state.doctor(r.get("doc"));
            JSONArray presta = new JSONArray();
            JSONArray svc = d.getJSONArray("services");
            for (int i = 0; i < svc.length(); i++)
                if (!contains(pending(r), svc.getJSONObject(i).getString("code")))
                    presta.put(new JSONObject().put("checkPresta", svc.getJSONObject(i).getString("code"))
                            .put("desc", r.state.service(svc.getJSONObject(i).getString("code")).getString("desc"))
                            .put("costo", svc.getJSONObject(i).getString("cost")));
            return new JSONObject().put("indir", link(r, "riepilogo", d, when(r))).put("presta", presta);
        });
        s.on("lib.pgm", "elimina", r -> {
            JSONArray services = pending(r);
            for (int i = services.length() - 1; i >= 0; i--)
                if (services.getString(i).equals(r.get("codice"))) services.remove(i);
            return new JSONObject().put("esito", "OK");
        });
        s.on("lib.pgm", "indietro", r -> {
            r.state.pending.remove(key(r));
            return new JSONObject().put("esito", "OK");
        });
        s.on("lib.pgm", "conferma", r -> {
            JSONObject u = r.user();
            JSONObject d = r.state.doctor(r.get("doc"));
            List<String> services = State.strings(pending(r));
            JSONObject out = new JSONObject().put("Nump", "").put("lnkpdf", "").put("paga", "");
            if (u == null)
                return out.put("testo", "Sessione scaduta: la prenotazione non è stata effettuata.").put("testo2", "");
            if (services.isEmpty())
                return out.put("testo", "Nessuna prestazione scelta: la prenotazione non è stata effettuata.")
                        .put("testo2", "Scegli almeno una prestazione.");
            if (!Slots.isFree(r.state, d.getString("id"), firstService(d), when(r)))
                return out.put("testo", "L'orario scelto non è più disponibile: la prenotazione non è stata effettuata.")
                        .put("testo2", "Scegli un'altra data.");
            State.Booking b = r.state.book(u.getString("cf"), u.getString("ente"), d.getString("id"), services, when(r));
            b.importo = total(d, services).toPlainString();
            b.pagato = "NO";
            r.state.pending.remove(key(r));
            return out.put("Nump", b.num)
                    .put("testo", "La prenotazione numero " + b.num + " è stata registrata.")
                    .put("testo2", "Appuntamento: " + Slots.prima(b.when) + " con " + d.getString("name") + ", "
                            + d.getString("presidio") + ". Importo da pagare: " + b.importo + " €.")
                    .put("lnkpdf", BookingServer.link("lib.pgm", "task", "pdf", "numpf", b.num, "smurfid", r.get("smurfid")));
        });
        s.on("lib.pgm", "pdf", r -> {
            State.Booking b = r.state.booking(r.get("numpf"));
            if (b == null || r.user() == null || !b.cf.equalsIgnoreCase(r.user().getString("cf")))
                throw new IllegalArgumentException("no booking " + r.get("numpf") + " for this session");
            return Pdf.page("Riepilogo prenotazione visita privata", Pdf.booking(r.state, b));
        });
    }

    /** The pending booking's summary and its links. */
    private static JSONObject summary(BookingServer.Request r, JSONArray services) throws JSONException {
        JSONObject d = r.state.doctor(r.get("doc"));
        LocalDateTime t = when(r);
        JSONArray presta = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            String code = services.getString(i);
            presta.put(new JSONObject().put("codice", code).put("desc", r.state.service(code).getString("desc"))
                    .put("costo", cost(d, code))
                    .put("elimina", BookingServer.link("lib.pgm", "task", "elimina", "smurfid", r.get("smurfid"),
                            "doc", d.getString("id"), "quando", WHEN.format(t), "codice", code)));
        }
        JSONArray totali = new JSONArray()
                .put(new JSONObject().put("desc", "Prestazioni: " + services.length()).put("costo", ""))
                .put(new JSONObject().put("desc", "Totale da pagare").put("costo", total(d, State.strings(services)).toPlainString()));
        return new JSONObject()
                .put("Appuntamento", new JSONObject().put("Sede", d.getString("presidio"))
                        .put("Presso", d.getString("address") + ", " + d.getString("town"))
                        .put("Ambulatorio", d.getString("name"))
                        .put("Data", Slots.DAYS[t.getDayOfWeek().getValue() - 1] + " " + Slots.date(t))
                        .put("Ora", Slots.time(t)).put("Prestazioni", presta).put("Totali", totali))
                .put("Conferma", link(r, "conferma", d, t)).put("indietro", link(r, "indietro", d, t))
                .put("AggiungiAltre", link(r, "altre", d, t)).put("Pagamento", "");
    }

    private static String link(BookingServer.Request r, String task, JSONObject d, LocalDateTime t) throws JSONException {
        return BookingServer.link("lib.pgm", "task", task, "smurfid", r.get("smurfid"), "doc", d.getString("id"),
                "quando", WHEN.format(t));
    }

    /** The free days of a doctor's month. */
    private static String daysLink(BookingServer.Request r, JSONObject d, YearMonth m) throws JSONException {
        return BookingServer.link("lib.pgm", "task", "giorni", "smurfid", r.get("smurfid"), "doc", d.getString("id"),
                "anno", String.valueOf(m.getYear()), "mese", Slots.two(m.getMonthValue()));
    }

    /** The free hours of a doctor's day (anno, mese, giornoarr also place the app's calendar). */
    private static String hoursLink(BookingServer.Request r, JSONObject d, LocalDateTime t) throws JSONException {
        return BookingServer.link("lib.pgm", "task", "orari", "smurfid", r.get("smurfid"), "doc", d.getString("id"),
                "anno", String.valueOf(t.getYear()), "mese", Slots.two(t.getMonthValue()),
                "giornoarr", Slots.two(t.getDayOfMonth()));
    }

    private static LocalDateTime when(BookingServer.Request r) {
        return LocalDateTime.parse(r.get("quando"), WHEN);
    }

    private static String key(BookingServer.Request r) {
        return "lp:" + r.get("smurfid") + ":" + r.get("doc") + ":" + r.get("quando");
    }

    /** The pending booking's service codes (empty when none is pending). */
    private static JSONArray pending(BookingServer.Request r) throws JSONException {
        JSONObject p = r.state.pending.get(key(r));
        return p == null ? new JSONArray() : p.getJSONArray("services");
    }

    /** Every checkPresta of the body, in order (the form repeats the name). */
    private static List<String> checked(BookingServer.Request r) {
        List<String> out = new ArrayList<>();
        for (String pair : r.body.split("&"))
            if (pair.startsWith("checkPresta=")) out.add(BookingServer.Request.decode(pair.substring(12)));
        return out;
    }

    private static boolean contains(JSONArray a, String code) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(code)) return true;
        return false;
    }

    /** The doctor's timetable serves all the doctor's services: slots are counted on the first one. */
    private static String firstService(JSONObject d) throws JSONException {
        return d.getJSONArray("services").getJSONObject(0).getString("code");
    }

    private static String cost(JSONObject d, String code) throws JSONException {
        JSONArray svc = d.getJSONArray("services");
        for (int i = 0; i < svc.length(); i++)
            if (svc.getJSONObject(i).getString("code").equals(code)) return svc.getJSONObject(i).getString("cost");
        throw new JSONException("service " + code + " not offered by " + d.getString("id"));
    }

    private static BigDecimal total(JSONObject d, List<String> services) throws JSONException {
        BigDecimal sum = new BigDecimal("0.00");
        for (String code : services) sum = sum.add(new BigDecimal(cost(d, code)));
        return sum;
    }
}
