// Stands in for the booking server's calls of issue 8 (First availabilities: visPrDisp.pgm, preparation PDFs).
package bookingserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * visPrDisp.pgm without a task (the services whose name holds ww_fpresta, 20 a page, each bookable on a channel
 * when an ambulatorio of the ente open on that channel has a free slot), task prtTabPrime (per ambulatorio, the
 * first free slot within the priority's days), task prenota (the lnkpren link: holds the slot for the user as
 * pending "hold:"+rrntt and answers preRic); preparazione.pgm (a service's preparation note as a PDF).
 * Channels per ambulatorio are the seed's "channels" rows (icup, sportello, tel: SI/NO).
 */
final class FirstAvailabilityCalls {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final int PAGE = 20;

    private FirstAvailabilityCalls() {
    }

    static void register(BookingServer s) {
        s.on("visPrDisp.pgm", null, r -> {
            String term = r.get("ww_fpresta").trim().toLowerCase(Locale.ROOT);
            String ente = r.get("cusl").trim();
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = r.state.list("services");
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("desc").toLowerCase(Locale.ROOT).contains(term)) found.add(all.getJSONObject(i));
            found.sort(Comparator.comparing(o -> o.optString("desc")));
            int page = Integer.parseInt(r.get("ww_pagea"));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, found.size()); i++) {
                String code = found.get(i).getString("code");
                JSONObject channels = new JSONObject();
                for (String c : new String[] {"icup", "sportello", "tel"})
                    channels.put(c, first(r, ente, code, c, Slots.DAYS_AHEAD) == null ? "NO" : "SI");
                data.put(new JSONObject().put("CODPRE", code).put("Prestazione", found.get(i).getString("desc"))
                        .put("link", BookingServer.link("visPrDisp.pgm", "task", "prtTabPrime", "codpre", code, "cusl", ente))
                        .put("Prenotabilita", channels));
            }
            return new JSONObject().put("table", new JSONObject().put("data", data)
                    .put("prec", page > 1 ? "S" : "N").put("succ", page * PAGE < found.size() ? "S" : "N"));
        });
        s.on("visPrDisp.pgm", "prtTabPrime", r -> {
            String code = r.get("codpre");
            JSONObject svc = r.state.service(code);
            int days = r.get("prio").equals("B") ? 10 : r.get("prio").equals("D") ? 30 : Slots.DAYS_AHEAD;
            List<Object[]> found = new ArrayList<>();
            for (JSONObject a : Slots.ambulatori(r.state, r.get("cusl").trim(), code)) {
                LocalDateTime t = firstFree(r, a.getString("id"), code, days);
                if (t != null) found.add(new Object[] {t, a});
            }
            found.sort(Comparator.comparing(o -> (LocalDateTime) o[0]));
            JSONArray data = new JSONArray();
            for (Object[] f : found) {
                LocalDateTime t = (LocalDateTime) f[0];
                JSONObject a = (JSONObject) f[1];
                boolean icup = open(r.state, a.getString("id"), "icup");
                data.put(new JSONObject().put("icup", icup ? "SI" : "NO")
                        .put("preparazioni", svc.getString("prep").isEmpty() ? "" : "/" + BookingServer.link("preparazione.pgm", "codpre", code))
                        .put("ambulatorio", a.getString("name")).put("presidio", a.getString("presidio"))
                        .put("ubicazione", a.getString("address") + ", " + a.getString("town")).put("prima", Slots.prima(t))
                        .put("lnkpren", r.user() == null || !icup ? "" : BookingServer.link("visPrDisp.pgm", "task", "prenota",
                                "codpre", code, "prio", r.get("prio"), "amb", a.getString("id"), "quando", STAMP.format(t),
                                "smurfid", r.get("smurfid"))));
            }
            return new JSONObject().put("table", new JSONObject().put("data", data));
        });
        // The slot is held for the user unless it was booked or held by another meanwhile; then RRNTT is empty.
        s.on("visPrDisp.pgm", "prenota", r -> {
            JSONObject u = r.user();
            JSONObject svc = r.state.service(r.get("codpre"));
            LocalDateTime t = LocalDateTime.parse(r.get("quando"), STAMP);
            String rrntt = RedPrescriptionCalls.rrntt(r.get("amb"), t);
            boolean held = u != null && Slots.isFree(r.state, r.get("amb"), r.get("codpre"), t) && !heldByOther(r, rrntt);
            if (held) r.state.pending.put("hold:" + rrntt, new JSONObject().put("cf", u.getString("cf")));
            return new JSONObject().put("preRic", new JSONObject().put("prio", r.get("prio")).put("RRNTT", held ? rrntt : "")
                    .put("presta", new JSONObject().put("codice", svc.getString("code")).put("desc", svc.getString("desc"))
                            .put("branca", svc.getString("branca"))));
        });
        s.on("preparazione.pgm", null, r -> {
            JSONObject svc = r.state.service(r.get("codpre"));
            List<String> lines = new ArrayList<>();
            lines.add(svc.getString("code") + " " + svc.getString("desc"));
            lines.add(svc.getString("prep"));
            return Pdf.page("Preparazione all'esame", lines);
        });
    }

    /** The first slot of the service on the channel among the ente's ambulatori, within days from today; or null. */
    private static LocalDateTime first(BookingServer.Request r, String ente, String code, String channel, int days) throws JSONException {
        LocalDateTime best = null;
        for (JSONObject a : Slots.ambulatori(r.state, ente, code)) {
            if (!open(r.state, a.getString("id"), channel)) continue;
            LocalDateTime t = firstFree(r, a.getString("id"), code, days);
            if (t != null && (best == null || t.isBefore(best))) best = t;
        }
        return best;
    }

    /** The first free slot of the ambulatorio within days from today that no other user holds; or null. */
    private static LocalDateTime firstFree(BookingServer.Request r, String amb, String code, int days) throws JSONException {
        LocalDate from = r.state.today.plusDays(1);
        for (LocalDateTime t : Slots.free(r.state, amb, code, from, r.state.today.plusDays(days)))
            if (!heldByOther(r, RedPrescriptionCalls.rrntt(amb, t))) return t;
        return null;
    }

    private static boolean heldByOther(BookingServer.Request r, String rrntt) throws JSONException {
        JSONObject h = r.state.pending.get("hold:" + rrntt);
        JSONObject u = r.user();
        return h != null && (u == null || !h.getString("cf").equalsIgnoreCase(u.getString("cf")));
    }

    /** Whether the ambulatorio takes bookings on the channel (seed "channels"; open when it has no row). */
    private static boolean open(State st, String amb, String channel) throws JSONException {
        JSONObject c = st.find("channels", "amb", amb);
        return c == null || c.getString(channel).equals("SI");
    }
}
