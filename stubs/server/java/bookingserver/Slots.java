// Stands in for the booking server's agenda: free slots from the seed's weekly timetables less the bookings held.
package bookingserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timetable rows: seed "timetables" {amb, service, day (1 = Monday .. 7), from, to, step (minutes)} and each
 * doctor's "timetable" {day, from, to, step} (any of the doctor's services). A resource is an ambulatorio id
 * or a doctor id. Slots are counted from the day after {@link State#today}.
 */
public final class Slots {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final String[] DAYS = {"Lunedi", "Martedi", "Mercoledi", "Giovedi", "Venerdi", "Sabato", "Domenica"};
    /** How far ahead the agenda is open. */
    public static final int DAYS_AHEAD = 120;

    private Slots() {
    }

    /** The timetable rows of a resource for a service. */
    static List<JSONObject> rows(State s, String resource, String service) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : s.where("timetables", "amb", resource))
            if (t.getString("service").equalsIgnoreCase(service)) out.add(t);
        JSONObject doc = s.doctor(resource);
        if (doc != null && offers(doc, service)) {
            JSONArray t = doc.getJSONArray("timetable");
            for (int i = 0; i < t.length(); i++) out.add(t.getJSONObject(i));
        }
        return out;
    }

    static boolean offers(JSONObject doctor, String service) throws JSONException {
        JSONArray a = doctor.getJSONArray("services");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("code").equalsIgnoreCase(service)) return true;
        return false;
    }

    /** Makes the link of a day, a slot or a month. */
    interface Link<T> {
        String to(T t) throws JSONException;
    }

    /** The month calendar that OrariActivity reads: the free days, each with the link of its hours, and the months around it. */
    static JSONObject calendar(State s, String resource, String service, YearMonth month, Link<LocalDate> day,
            Link<YearMonth> other) throws JSONException {
        JSONArray date = new JSONArray();
        for (LocalDate d : days(s, resource, service, month))
            date.put(day(d).put("link", day.to(d)));
        return new JSONObject().put("succ", other.to(month.plusMonths(1))).put("prec", other.to(month.minusMonths(1)))
                .put("date", date);
    }

    /** The free hours of a day that OrariActivity reads, each with the link of its slot. */
    static JSONObject hours(State s, String resource, String service, LocalDate d, Link<LocalDateTime> slot) throws JSONException {
        JSONArray orari = new JSONArray();
        for (LocalDateTime t : free(s, resource, service, d, d))
            orari.put(day(d).put("orario", time(t)).put("link", slot.to(t)));
        return new JSONObject().put("orari", orari);
    }

    private static JSONObject day(LocalDate d) throws JSONException {
        return new JSONObject().put("anno", String.valueOf(d.getYear())).put("mese", two(d.getMonthValue()))
                .put("giorno", two(d.getDayOfMonth()));
    }

    /** A month or day number in two digits. */
    static String two(int n) {
        return String.format("%02d", n);
    }

    /** Free slots of the resource for the service on the days from..to (inclusive), in order. */
    public static List<LocalDateTime> free(State s, String resource, String service, LocalDate from, LocalDate to) throws JSONException {
        TreeSet<LocalDateTime> out = new TreeSet<>();
        LocalDate first = from.isAfter(s.today) ? from : s.today.plusDays(1);
        LocalDate last = to.isBefore(s.today.plusDays(DAYS_AHEAD)) ? to : s.today.plusDays(DAYS_AHEAD);
        List<JSONObject> rows = rows(s, resource, service);
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1))
            for (JSONObject t : rows) {
                if (t.getInt("day") != d.getDayOfWeek().getValue()) continue;
                LocalTime end = LocalTime.parse(t.getString("to"));
                for (LocalTime h = LocalTime.parse(t.getString("from")); h.isBefore(end); h = h.plusMinutes(t.getInt("step")))
                    if (!taken(s, resource, d.atTime(h))) out.add(d.atTime(h));
            }
        return new ArrayList<>(out);
    }

    /** Whether an active booking holds the resource at that time. */
    public static boolean taken(State s, String resource, LocalDateTime when) throws JSONException {
        for (State.Booking b : s.bookings)
            if (b.active() && b.resource.equalsIgnoreCase(resource) && b.when.equals(when)) return true;
        return false;
    }

    /** Whether the slot is one the timetable offers and no booking holds. */
    public static boolean isFree(State s, String resource, String service, LocalDateTime when) throws JSONException {
        return free(s, resource, service, when.toLocalDate(), when.toLocalDate()).contains(when);
    }

    /** The first free slot, or null. */
    public static LocalDateTime first(State s, String resource, String service) throws JSONException {
        List<LocalDateTime> f = free(s, resource, service, s.today.plusDays(1), s.today.plusDays(DAYS_AHEAD));
        return f.isEmpty() ? null : f.get(0);
    }

    /** The days of a month with at least one free slot. */
    public static List<LocalDate> days(State s, String resource, String service, YearMonth month) throws JSONException {
        TreeSet<LocalDate> out = new TreeSet<>();
        for (LocalDateTime t : free(s, resource, service, month.atDay(1), month.atEndOfMonth())) out.add(t.toLocalDate());
        return new ArrayList<>(out);
    }

    /** The ambulatori of an ente that have a timetable for the service. */
    public static List<JSONObject> ambulatori(State s, String ente, String service) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : s.where("ambulatori", "ente", ente))
            if (!rows(s, a.getString("id"), service).isEmpty()) out.add(a);
        return out;
    }

    /** "Lunedi 05/03/2024 alle ore 08:30", the shape the availability lists split on spaces. */
    public static String prima(LocalDateTime t) {
        return DAYS[t.getDayOfWeek().getValue() - 1] + " " + DATE.format(t) + " alle ore " + TIME.format(t);
    }

    public static String date(LocalDateTime t) {
        return DATE.format(t);
    }

    public static String time(LocalDateTime t) {
        return TIME.format(t);
    }
}
