// Stands in for the booking server's calls of issue 12 (Booking management: visprest.pgm, cancel, move, reprint).
package bookingserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * visprest.pgm: the user's bookings (task default, by month and year or by number), and the links each booking
 * carries: preann (the cancel confirm link), annulla (cancels, frees the slot), ricevuta and ristampa (PDFs),
 * cambiadata (the calendar link), calendario (free days of a month), orari (free hours of a day).
 * dispope.pgm task sposta: the hour link, which moves the booking (the app sends no later confirm); esitosposta:
 * the outcome of a moved booking, for its Conferma/indietro links.
 * Every link carries the smurfid; a booking is answered only to the session of its owner.
 */
final class BookingCalls {

    private BookingCalls() {
    }

    static void register(BookingServer s) {
        s.on("visprest.pgm", "default", r -> {
            JSONObject u = r.user();
            if (u == null) return new JSONObject().put("errore", "Sessione scaduta");
            List<State.Booking> found = new ArrayList<>();
            for (State.Booking b : r.state.bookingsOf(u.getString("cf"))) {
                boolean match = r.get("numpf").isEmpty()
                        ? String.valueOf(b.when.getYear()).equals(r.get("aaaa")) && String.valueOf(b.when.getMonthValue()).equals(r.get("mm"))
                        : b.num.equals(r.get("numpf").trim());
                if (match) found.add(b);
            }
            found.sort(Comparator.comparing(b -> b.when));
            JSONArray out = new JSONArray();
            for (State.Booking b : found) out.put(booking(r.state, b, r.get("smurfid")));
            return new JSONObject().put("prenotazioni", out);
        });
        s.on("visprest.pgm", "preann", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non annullabile");
            return new JSONObject().put("linkConf", BookingServer.link("visprest.pgm", "task", "annulla", "num", b.num, "smurfid", r.get("smurfid")));
        });
        s.on("visprest.pgm", "annulla", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("testoConferma", "Prenotazione non annullabile").put("pdf", "");
            b.stato = "ANNULLATA";
            return new JSONObject()
                    .put("testoConferma", "La prenotazione numero " + b.num + " del " + Slots.date(b.when) + " alle ore "
                            + Slots.time(b.when) + " è stata annullata.")
                    .put("pdf", BookingServer.link("visprest.pgm", "task", "ricevuta", "num", b.num, "smurfid", r.get("smurfid")));
        });
        s.on("visprest.pgm", "ricevuta", r -> pdf(r, "Ricevuta di annullamento"));
        s.on("visprest.pgm", "ristampa", r -> pdf(r, "Promemoria della prenotazione"));
        s.on("visprest.pgm", "cambiadata", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non spostabile");
            return new JSONObject().put("cambiaDataDate", calendarLink(b, r.get("smurfid"), YearMonth.from(b.when)));
        });
        // The month calendar: its free days, each with the link of its hours, and the links of the months around it.
        s.on("visprest.pgm", "calendario", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non spostabile");
            YearMonth month = YearMonth.of(Integer.parseInt(r.get("anno")), Integer.parseInt(r.get("mese")));
            return Slots.calendar(r.state, b.resource, b.services.get(0), month,
                    d -> BookingServer.link("visprest.pgm", "task", "orari", "num", b.num, "smurfid", r.get("smurfid"),
                            "giorno", Slots.DATE.format(d)),
                    other -> calendarLink(b, r.get("smurfid"), other));
        });
        s.on("visprest.pgm", "orari", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non spostabile");
            LocalDate d = LocalDate.parse(r.get("giorno"), Slots.DATE);
            return Slots.hours(r.state, b.resource, b.services.get(0), d,
                    t -> BookingServer.link("dispope.pgm", "task", "sposta", "num", b.num, "smurfid", r.get("smurfid"),
                            "giorno", Slots.date(t), "ora", Slots.time(t)));
        });
        // The chosen hour: the booking moves there if the slot is still free (the calendar's slots are its first service's).
        s.on("dispope.pgm", "sposta", r -> {
            State.Booking b = changeable(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non spostabile");
            LocalDateTime t = LocalDate.parse(r.get("giorno"), Slots.DATE).atTime(LocalTime.parse(r.get("ora")));
            if (!Slots.isFree(r.state, b.resource, b.services.get(0), t)) return new JSONObject().put("errore", "L'orario scelto non è più disponibile");
            b.when = t;
            JSONObject place = place(r.state, b);
            JSONArray services = new JSONArray();
            for (String code : b.services)
                services.put(new JSONObject().put("codice", code).put("desc", r.state.service(code).getString("desc"))
                        .put("costo", cost(r.state, b, code)));
            String esito = BookingServer.link("dispope.pgm", "task", "esitosposta", "num", b.num, "smurfid", r.get("smurfid"));
            return new JSONObject()
                    .put("Appuntamento", new JSONObject().put("Sede", place.getString("presidio"))
                            .put("Presso", place.getString("address") + ", " + place.getString("town"))
                            .put("Ambulatorio", place.getString("name")).put("Data", Slots.date(t)).put("Ora", Slots.time(t))
                            .put("Prestazioni", services)
                            .put("Totali", new JSONArray().put(new JSONObject().put("desc", "Totale").put("costo", b.importo))))
                    .put("Conferma", esito).put("indietro", esito)
                    .put("title", "La prenotazione numero " + b.num + " è stata spostata al " + Slots.date(t) + " alle ore " + Slots.time(t));
        });
        s.on("dispope.pgm", "esitosposta", r -> {
            State.Booking b = own(r);
            if (b == null) return new JSONObject().put("errore", "Prenotazione non trovata");
            return new JSONObject().put("Nump", b.num).put("testo", "Prenotazione numero " + b.num)
                    .put("testo2", "Appuntamento il " + Slots.date(b.when) + " alle ore " + Slots.time(b.when))
                    .put("lnkpdf", BookingServer.link("visprest.pgm", "task", "ristampa", "num", b.num, "smurfid", r.get("smurfid")))
                    .put("paga", "");
        });
    }

    /** One element of "prenotazioni": the booking, its place, its services and the links that apply to it. */
    static JSONObject booking(State st, State.Booking b, String smurfid) throws JSONException {
        JSONObject place = place(st, b);
        JSONArray services = new JSONArray();
        for (String code : b.services) {
            JSONObject svc = st.service(code);
            services.put(new JSONObject().put("prestazione", svc.getString("desc")).put("branca", svc.getString("branca"))
                    .put("localita", place.getString("town")).put("luogo", place.getString("presidio") + " - " + place.getString("name"))
                    .put("Indirizzo", place.getString("address")).put("preparazione", svc.getString("prep"))
                    .put("avvertenze", svc.optString("warn")));
        }
        boolean changeable = b.active() && b.when.toLocalDate().isAfter(st.today);
        return new JSONObject().put("numerop", b.num).put("data", Slots.date(b.when)).put("ora", Slots.time(b.when))
                .put("desAmbul", place.getString("name")).put("importo", b.importo).put("pagato", b.pagato).put("stato", b.stato)
                .put("dettaglio", new JSONObject()
                        .put("ristampa", BookingServer.link("visprest.pgm", "task", "ristampa", "num", b.num, "smurfid", smurfid))
                        .put("mappa", place.getString("address") + ", " + place.getString("town"))
                        .put("codiceBarre", b.num)
                        .put("annullamento", changeable ? BookingServer.link("visprest.pgm", "task", "preann", "num", b.num, "smurfid", smurfid) : "")
                        .put("cambiaData", changeable ? BookingServer.link("visprest.pgm", "task", "cambiadata", "num", b.num, "smurfid", smurfid) : "")
                        .put("Pagamento", "").put("DatiPagamento", "")
                        .put("prestazioni", services));
    }

    /** The booking named by "num" if it belongs to the request's session, else null. */
    static State.Booking own(BookingServer.Request r) throws JSONException {
        JSONObject u = r.user();
        State.Booking b = r.state.booking(r.get("num"));
        return u == null || b == null || !b.cf.equalsIgnoreCase(u.getString("cf")) ? null : b;
    }

    /** The request's own booking if it is active and still to come (it can be cancelled or moved), else null. */
    static State.Booking changeable(BookingServer.Request r) throws JSONException {
        State.Booking b = own(r);
        return b == null || !b.active() || !b.when.toLocalDate().isAfter(r.state.today) ? null : b;
    }

    static Object pdf(BookingServer.Request r, String title) throws JSONException {
        State.Booking b = own(r);
        if (b == null) return new JSONObject().put("errore", "Prenotazione non trovata");
        return Pdf.page(title, Pdf.booking(r.state, b));
    }

    static String calendarLink(State.Booking b, String smurfid, YearMonth month) {
        return BookingServer.link("visprest.pgm", "task", "calendario", "num", b.num, "smurfid", smurfid,
                "anno", String.valueOf(month.getYear()), "mese", String.valueOf(month.getMonthValue()));
    }

    /** The ambulatorio or doctor the booking is with (both have name, presidio, address, town). */
    static JSONObject place(State st, State.Booking b) throws JSONException {
        JSONObject amb = st.ambulatorio(b.resource);
        return amb != null ? amb : st.doctor(b.resource);
    }

    /** A doctor's price for the service; for an ambulatorio, the service's ticket ("" where the seed has none). */
    static String cost(State st, State.Booking b, String code) throws JSONException {
        JSONObject doc = st.doctor(b.resource);
        if (doc == null) {
            JSONObject ticket = st.find("redTickets", "code", code);
            return ticket == null ? "" : ticket.getString("ticket");
        }
        JSONArray a = doc.getJSONArray("services");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("code").equalsIgnoreCase(code)) return a.getJSONObject(i).getString("cost");
        return "";
    }
}
