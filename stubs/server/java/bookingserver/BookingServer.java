// Stands in for the booking servers the app calls (the ente list and each ente's "<root>/<name>.pgm" programs): an HTTPS server on 127.0.0.1.
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The frame: HTTPS on a free port, one handler for every path. A request is routed by the last segment of its
 * path (lower case, e.g. "servapp.pgm", "privacy.pdf") and its "task" parameter (lower case) to a {@link Call}
 * registered with {@link #on}; a call registered with task null answers any task of that program.
 * A call returns a JSONObject/JSONArray (sent as JSON), a byte[] (sent as application/pdf) or a String (HTML).
 */
public class BookingServer {

    /** One server call: computes its answer from the request and {@link #state}. */
    public interface Call {
        Object answer(Request r) throws Exception;
    }

    public final State state;
    /** Every request received, in order (tests read what the app sent). */
    public final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Call> calls = new HashMap<>();
    private HttpsServer http;

    public BookingServer() {
        state = new State(this);
        NavigationCalls.register(this);
        AccountCalls.register(this);
        FirstAvailabilityCalls.register(this);
        RedPrescriptionCalls.register(this);
        WhitePrescriptionCalls.register(this);
        PrivateVisitCalls.register(this);
        BookingCalls.register(this);
    }

    /** Registers a call for program (e.g. "servApp.pgm") and task (null = any task, or none). */
    public void on(String program, String task, Call call) {
        calls.put(key(program, task), call);
    }

    private static String key(String program, String task) {
        return program.toLowerCase(Locale.ROOT) + "|" + (task == null ? "*" : task.toLowerCase(Locale.ROOT));
    }

    /** Starts on a free port. */
    public BookingServer start() throws Exception {
        return start(0);
    }

    /** Starts on the given port (0 = a free one; tests reuse the first port, since the app keeps the ente list URL in a constant). */
    public BookingServer start(int port) throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/server/keystore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** "https://127.0.0.1:port" (the certificate names 127.0.0.1 and localhost). */
    public String root() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The ente list's address, for the system property icup.enti.url. */
    public String entiUrl() {
        return root() + "/cupweb/servApp.pgm";
    }

    /** The root an ente's calls go to (the ente list gives it to the app; icup.demo.root for codcup 100). */
    public String enteRoot(String codcup) throws org.json.JSONException {
        return root() + state.ente(codcup).getString("path");
    }

    /** A link the app sends back as given: "program?k=v&..." with the values URL-encoded. */
    public static String link(String program, String... keysAndValues) {
        StringBuilder sb = new StringBuilder(program).append('?');
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append('&');
            sb.append(keysAndValues[i]).append('=')
              .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Request r = new Request(this, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
            log.add(r);
            Call call = calls.get(key(r.program, r.get("task")));
            if (call == null) call = calls.get(key(r.program, null));
            if (call == null) {
                send(ex, 404, "text/plain", ("no call " + r.program + " task=" + r.get("task")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object out;
            synchronized (state) {
                out = call.answer(r);
            }
            if (out instanceof byte[]) send(ex, 200, "application/pdf", (byte[]) out);
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A request: its program and its parameters (query string and form body, names case-insensitive). */
    public static class Request {
        public final BookingServer server;
        public final State state;
        public final String method, path, program, body;
        public final Map<String, String> params = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(BookingServer server, String method, String path, String query, String body) {
            this.server = server;
            this.state = server.state;
            this.method = method;
            this.path = path;
            this.program = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            this.body = body;
            parse(query);
            parse(body);
        }

        private void parse(String s) {
            if (s == null) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        /** %XX and '+' decoded; anything else (the app sends most values raw) kept as it is. */
        static String decode(String s) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length()
                        && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (c == '+') {
                    out.write(' ');
                } else {
                    byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                    out.write(b, 0, b.length);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        /** The parameter's value, or "" when absent. */
        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The logged-in user of the request's smurfid, or null. */
        public JSONObject user() {
            return state.session(get("smurfid"));
        }
    }

    /** Starts the server and prints its addresses (for a manual run; stop with Ctrl-C). */
    public static void main(String[] args) throws Exception {
        BookingServer s = new BookingServer().start();
        System.out.println("booking server: " + s.root());
        System.out.println("-Dicup.enti.url=" + s.entiUrl());
        System.out.println("-Dicup.demo.root=" + s.enteRoot("100"));
        JSONArray enti = s.state.list("enti");
        for (int i = 0; i < enti.length(); i++)
            System.out.println("ente " + enti.getJSONObject(i).getString("codcup") + ": " + s.enteRoot(enti.getJSONObject(i).getString("codcup")));
        Thread.currentThread().join();
    }
}
