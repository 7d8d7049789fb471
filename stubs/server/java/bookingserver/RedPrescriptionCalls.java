// Stands in for the booking server's calls of issue 9 (Red prescription booking: CUPAUTCOM.pgm, ssn.pgm, dispope.pgm, the calendar links).
package bookingserver;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CUPAUTCOM.pgm (services matching a term), ssn.pgm task insJson (checks a red prescription and keeps it for the
 * session as pending "red:"+smurfid), dispope.pgm without a task (first free slot per ambulatorio for the kept
 * prescription) and with the tasks of the links it hands out: giorni (free days of a month), orari (free hours of a
 * day), riepilogo (summary of a slot), conferma (books it), pdf (the booking's PDF); visprest.pgm for one booking.
 * A slot offered from elsewhere (first availabilities) comes to ssn.pgm as rrntt = {@link #rrntt}.
 */
final class RedPrescriptionCalls {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private RedPrescriptionCalls() {
    }

    /** The token for a slot ("A1_202612211030") that ssn.pgm takes as rrntt. */
    static String rrntt(String amb, LocalDateTime when) {
        return amb + "_" + STAMP.format(when);
    }

    static void register(BookingServer s) {
        s.on("CUPAUTCOM.pgm", null, r -> {
            String term = r.get("term").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            JSONArray all = r.state.list("services");
            for (int i = 0; i < all.length(); i++) {
                JSONObject svc = all.getJSONObject(i);
                if (svc.getString("desc").toLowerCase(Locale.ROOT).contains(term) || svc.getString("code").startsWith(term))
                    out.put(new JSONObject().put("id", svc.getString("code")).put("branca", svc.getString("branca"))
                            .put("label", svc.getString("desc")).put("value", svc.getString("desc")));
            }
            return out;
        });
        s.on("ssn.pgm", "insJson", RedPrescriptionCalls::check);
        s.on("dispope.pgm", null, r -> {
            JSONObject p = r.state.pending.get("red:" + r.get("smurfid"));
            JSONArray rows = new JSONArray();
            if (p != null)
                for (JSONObject a : ambulatori(r.state, p.getString("ente"), p)) {
                    LocalDateTime t = Slots.first(r.state, a.getString("id"), lead(p));
                    if (t == null) continue;
                    String amb = a.getString("id");
                    rows.put(new JSONObject().put("Ambulatorio", a.getString("name")).put("Presidio", a.getString("presidio"))
                            .put("Ubicazione", a.getString("address") + ", " + a.getString("town"))
                            .put("Prima disponibilita'", Slots.prima(t))
                            .put("Seleziona", slotLink(r, "riepilogo", amb, t))
                            .put("CambioDataDate", monthLink(r, amb, YearMonth.from(t)))
                            .put("CambioDataOre", BookingServer.link("dispope.pgm", "task", "orari", "amb", amb,
                                    "smurfid", r.get("smurfid"), "anno", String.valueOf(t.getYear()),
                                    "mese", Slots.two(t.getMonthValue()), "giornoarr", Slots.two(t.getDayOfMonth()))));
                }
            return new JSONObject().put("table", new JSONObject().put("data", rows));
        });
        s.on("dispope.pgm", "giorni", r -> {
            JSONObject p = r.state.pending.get("red:" + r.get("smurfid"));
            if (p == null) return new JSONObject().put("errore", "Sessione scaduta: ripetere la prenotazione");
            YearMonth m = YearMonth.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")));
            return Slots.calendar(r.state, r.get("amb"), lead(p), m,
                    d -> BookingServer.link("dispope.pgm", "task", "orari", "amb", r.get("amb"),
                            "smurfid", r.get("smurfid"), "anno", String.valueOf(d.getYear()),
                            "mese", Slots.two(d.getMonthValue()), "giornoarr", Slots.two(d.getDayOfMonth())),
                    other -> monthLink(r, r.get("amb"), other));
        });
        s.on("dispope.pgm", "orari", r -> {
            JSONObject p = r.state.pending.get("red:" + r.get("smurfid"));
            if (p == null) return new JSONObject().put("orari", new JSONArray());
            LocalDate d = LocalDate.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")),
                    Integer.parseInt(r.get("giornoarr")));
            return Slots.hours(r.state, r.get("amb"), lead(p), d, t -> slotLink(r, "riepilogo", r.get("amb"), t));
        });
        s.on("dispope.pgm", "riepilogo", r -> {
            JSONObject p = r.state.pending.get("red:" + r.get("smurfid"));
            JSONObject a = r.state.ambulatorio(r.get("amb"));
            LocalDateTime t = slot(r);
            if (p == null || a == null || !Slots.isFree(r.state, a.getString("id"), lead(p), t))
                return new JSONObject().put("errore", "La disponibilità scelta non è più libera");
            JSONArray lines = new JSONArray();
            for (String code : State.strings(p.getJSONArray("services")))
                lines.put(new JSONObject().put("codice", code).put("desc", r.state.service(code).getString("desc"))
                        .put("costo", ticket(r.state, p, code)));
            JSONObject app = new JSONObject().put("Sede", a.getString("address") + ", " + a.getString("town"))
                    .put("Presso", a.getString("presidio")).put("Ambulatorio", a.getString("name"))
                    .put("Data", Slots.prima(t).substring(0, Slots.prima(t).indexOf(" alle"))).put("Ora", Slots.time(t))
                    .put("Prestazioni", lines)
                    .put("Totali", new JSONArray().put(new JSONObject().put("desc", "Totale ticket").put("costo", total(r.state, p))));
            return new JSONObject().put("errore", "").put("Appuntamento", app).put("Conferma", slotLink(r, "conferma", a.getString("id"), t))
                    .put("indietro", BookingServer.link("dispope.pgm", "task", "indietro", "smurfid", r.get("smurfid")));
        });
        s.on("dispope.pgm", "conferma", r -> {
            JSONObject p = r.state.pending.get("red:" + r.get("smurfid"));
            JSONObject u = r.user();
            LocalDateTime t = slot(r);
            if (p == null || u == null || !Slots.isFree(r.state, r.get("amb"), lead(p), t))
                return new JSONObject().put("errore", "La disponibilità scelta non è più libera");
            State.Booking b = r.state.book(u.getString("cf"), u.getString("ente"), r.get("amb"),
                    State.strings(p.getJSONArray("services")), t);
            b.importo = total(r.state, p);
            b.pagato = Double.parseDouble(b.importo) == 0 ? "SI" : "NO";
            r.state.pending.remove("red:" + r.get("smurfid"));
            r.state.pending.put("redUsed:" + p.getString("numric1") + p.getString("numric2"), new JSONObject().put("num", b.num));
            JSONObject a = r.state.ambulatorio(b.resource);
            return new JSONObject().put("Nump", b.num)
                    .put("testo", "Prenotazione n. " + b.num + " registrata per il " + Slots.date(t) + " alle ore " + Slots.time(t))
                    .put("testo2", a.getString("name") + " - " + a.getString("presidio") + ", " + a.getString("address")
                            + ", " + a.getString("town") + (b.pagato.equals("NO") ? ". Ticket da pagare: " + b.importo + " euro" : ""))
                    .put("lnkpdf", BookingServer.link("dispope.pgm", "task", "pdf", "num", b.num))
                    .put("paga", b.pagato.equals("NO") ? "SI" : "NO");
        });
        s.on("dispope.pgm", "pdf", r -> {
            State.Booking b = r.state.booking(r.get("num"));
            return Pdf.page("Promemoria di prenotazione", Pdf.booking(r.state, b));
        });
    }

    /** ssn.pgm: the form's prescription against the ones held; kept for the session when it passes. */
    private static JSONObject check(BookingServer.Request r) throws JSONException {
        JSONArray errori = new JSONArray();
        JSONObject out = new JSONObject().put("url", "").put("errori", errori);
        JSONObject u = r.user();
        JSONObject ric = null;
        for (JSONObject o : r.state.where("redPrescriptions", "numric1", r.get("numric1")))
            if (o.getString("numric2").equalsIgnoreCase(r.get("numric2"))) ric = o;
        if (u == null) return out.put("errori", errori.put(error("1", "Sessione scaduta: ripetere l'accesso")));
        if (ric == null || !ric.getString("cf").equalsIgnoreCase(u.getString("cf")))
            return out.put("errori", errori.put(error("1", "Ricetta non trovata: controllare i numeri della ricetta")));
        if (r.state.pending.containsKey("redUsed:" + ric.getString("numric1") + ric.getString("numric2")))
            return out.put("errori", errori.put(error("1", "La ricetta è già stata usata per una prenotazione")));
        try {
            LocalDate d = LocalDate.of(2000 + Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")), Integer.parseInt(r.get("giorno")));
            if (d.isAfter(r.state.today)) errori.put(error("2", "La data della ricetta non può essere futura"));
        } catch (NumberFormatException | DateTimeException e) {
            errori.put(error("2", "Data della ricetta non valida"));
        }
        if (!ric.getString("prio").equals(r.get("prio")))
            errori.put(error("3", "La priorità indicata non corrisponde a quella della ricetta"));
        JSONArray codes = new JSONArray();
        List<String> prescribed = State.strings(ric.getJSONArray("services"));
        for (int i = 1; !r.get("CICODI" + i).isEmpty(); i++) {
            if (!prescribed.contains(r.get("CICODI" + i)))
                errori.put(error("3", "La prestazione " + r.get("CIDESC" + i) + " non è prescritta nella ricetta"));
            codes.put(r.get("CICODI" + i));
        }
        if (errori.length() > 0) return out;
        JSONObject p = new JSONObject().put("numric1", ric.getString("numric1")).put("numric2", ric.getString("numric2"))
                .put("services", codes).put("esente", !r.get("codesenz").trim().isEmpty()).put("ente", u.getString("ente"));
        r.state.pending.put("red:" + r.get("smurfid"), p);
        String rrntt = r.get("rrntt");
        if (rrntt.isEmpty()) return out.put("url", BookingServer.link("dispope.pgm", "isjson", "S"));
        int cut = rrntt.lastIndexOf('_');
        return out.put("url", slotLink(r, "riepilogo", rrntt.substring(0, cut),
                LocalDateTime.parse(rrntt.substring(cut + 1), STAMP)));
    }

    private static JSONObject error(String id, String msg) throws JSONException {
        return new JSONObject().put("id", id).put("msg", msg);
    }

    /** The service whose timetable gives the slots: the first one of the prescription. */
    private static String lead(JSONObject p) throws JSONException {
        return p.getJSONArray("services").getString(0);
    }

    /** The ambulatori of the ente with a timetable for every service of the prescription. */
    private static List<JSONObject> ambulatori(State st, String ente, JSONObject p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : Slots.ambulatori(st, ente, lead(p))) {
            boolean all = true;
            for (String code : State.strings(p.getJSONArray("services")))
                all &= !Slots.rows(st, a.getString("id"), code).isEmpty();
            if (all) out.add(a);
        }
        return out;
    }

    /** A service's ticket: none with an exemption code, else the seed's redTickets rate. */
    private static String ticket(State st, JSONObject p, String code) throws JSONException {
        return p.getBoolean("esente") ? "0.00" : st.find("redTickets", "code", code).getString("ticket");
    }

    private static String total(State st, JSONObject p) throws JSONException {
        double sum = 0;
        for (String code : State.strings(p.getJSONArray("services"))) sum += Double.parseDouble(ticket(st, p, code));
        return String.format(Locale.ROOT, "%.2f", sum);
    }

    private static LocalDateTime slot(BookingServer.Request r) {
        return LocalDate.parse(r.get("data"), Slots.DATE).atTime(LocalTime.parse(r.get("ora")));
    }

    private static String slotLink(BookingServer.Request r, String task, String amb, LocalDateTime t) {
        return BookingServer.link("dispope.pgm", "task", task, "amb", amb, "smurfid", r.get("smurfid"),
                "data", Slots.date(t), "ora", Slots.time(t));
    }

    private static String monthLink(BookingServer.Request r, String amb, YearMonth m) {
        return BookingServer.link("dispope.pgm", "task", "giorni", "amb", amb, "smurfid", r.get("smurfid"),
                "anno", String.valueOf(m.getYear()), "mese", Slots.two(m.getMonthValue()));
    }
}
