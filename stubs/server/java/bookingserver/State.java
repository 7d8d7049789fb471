// Stands in for the booking server's data: the seed (stubs/server/data/seed.json) plus what the app changes, kept in memory.
package bookingserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's state. Seed lists are read as they are in seed.json ({@link #list}, {@link #find}, {@link #where});
 * users, sessions, push registrations, bookings and pending flows change at run time.
 */
public class State {

    public final BookingServer server;
    public final JSONObject seed;
    /** Users by tax code (upper case); seed users plus registered ones. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** SMURFID to tax code. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Push registrations: CHIAVECELL to {cf, TIPCELL, appid}. */
    public final Map<String, JSONObject> cells = new LinkedHashMap<>();
    public final List<Booking> bookings = new ArrayList<>();
    /** Scratch space for flows that span several calls (e.g. a validated prescription per smurfid). */
    public final Map<String, JSONObject> pending = new HashMap<>();
    /** Mails the server sent (e.g. password recovery): {to, subject, text}. */
    public final List<JSONObject> mails = new ArrayList<>();
    /** Reports (segnalazioni) received: {tipo, mail, cf, text, pgm, logged}. */
    public final List<JSONObject> reports = new ArrayList<>();
    /** The day the server counts as today; slots start the day after. */
    public LocalDate today = LocalDate.now();
    private int nextSession = 1, nextBooking = 2001;

    State(BookingServer server) {
        this.server = server;
        try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray u = seed.getJSONArray("users");
            for (int i = 0; i < u.length(); i++)
                users.put(u.getJSONObject(i).getString("cf").toUpperCase(Locale.ROOT), u.getJSONObject(i));
            JSONArray b = seed.getJSONArray("bookings");
            for (int i = 0; i < b.length(); i++) {
                JSONObject o = b.getJSONObject(i);
                Booking k = new Booking(o.getString("num"), o.getString("cf"), o.getString("ente"), o.getString("amb"),
                        strings(o.getJSONArray("services")),
                        today.plusDays(o.getInt("days")).atTime(Integer.parseInt(o.getString("time").substring(0, 2)),
                                Integer.parseInt(o.getString("time").substring(3))));
                k.importo = o.getString("importo");
                k.pagato = o.getString("pagato");
                bookings.add(k);
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    /** A seed list, e.g. list("services"). */
    public JSONArray list(String name) throws JSONException {
        return seed.getJSONArray(name);
    }

    /** The first element of a seed list whose field equals value (ignoring case), or null. */
    public JSONObject find(String list, String field, String value) throws JSONException {
        for (JSONObject o : where(list, field, value)) return o;
        return null;
    }

    /** The elements of a seed list whose field equals value (ignoring case). */
    public List<JSONObject> where(String list, String field, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(field).equalsIgnoreCase(value)) out.add(a.getJSONObject(i));
        return out;
    }

    public JSONObject ente(String codcup) throws JSONException {
        return find("enti", "codcup", codcup.trim());
    }

    public JSONObject service(String code) throws JSONException {
        return find("services", "code", code);
    }

    public JSONObject ambulatorio(String id) throws JSONException {
        return find("ambulatori", "id", id);
    }

    public JSONObject doctor(String id) throws JSONException {
        return find("doctors", "id", id);
    }

    public JSONObject town(String code) throws JSONException {
        return find("towns", "code", code);
    }

    public JSONObject user(String cf) {
        return users.get(cf.toUpperCase(Locale.ROOT));
    }

    /** Opens a session for the user and returns its SMURFID. */
    public String login(String cf) {
        String id = "SMURF" + (nextSession++) + "X" + Long.toHexString(System.nanoTime());
        sessions.put(id, cf.toUpperCase(Locale.ROOT));
        return id;
    }

    /** The user of a session, or null when the smurfid is not a logged-in session. */
    public JSONObject session(String smurfid) {
        String cf = sessions.get(smurfid);
        return cf == null ? null : user(cf);
    }

    public Booking booking(String num) {
        for (Booking b : bookings) if (b.num.equals(num)) return b;
        return null;
    }

    /** Records a new booking with the next number. resource is an ambulatorio id or a doctor id. */
    public Booking book(String cf, String ente, String resource, List<String> services, LocalDateTime when) {
        Booking b = new Booking(String.valueOf(nextBooking++), cf, ente, resource, services, when);
        bookings.add(b);
        return b;
    }

    public List<Booking> bookingsOf(String cf) {
        List<Booking> out = new ArrayList<>();
        for (Booking b : bookings) if (b.cf.equalsIgnoreCase(cf)) out.add(b);
        return out;
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    /** A booking held by the server. */
    public static class Booking {
        public final String num, cf, ente;
        /** An ambulatorio id (A..) or a doctor id (D..). */
        public String resource;
        public final List<String> services;
        public LocalDateTime when;
        public String importo = "0.00", pagato = "SI";
        /** "" = active, "ANNULLATA" = cancelled. */
        public String stato = "";

        public Booking(String num, String cf, String ente, String resource, List<String> services, LocalDateTime when) {
            this.num = num;
            this.cf = cf;
            this.ente = ente;
            this.resource = resource;
            this.services = services;
            this.when = when;
        }

        public boolean active() {
            return stato.isEmpty();
        }
    }
}
