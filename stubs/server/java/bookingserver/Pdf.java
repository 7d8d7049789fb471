// Stands in for the booking server's PDF documents: writes a one-page PDF of text lines.
package bookingserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** A minimal real PDF (one page, Helvetica, WinAnsi text). */
public final class Pdf {

    private Pdf() {
    }

    /** One page: the title, then one line per entry. */
    public static byte[] page(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (").append(escape(title)).append(") Tj /F1 11 Tf");
        for (String l : lines) text.append(" 0 -18 Td (").append(escape(l)).append(") Tj");
        text.append(" ET");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            null,
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] != null) write(out, objects[i]);
            else {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.write(content, 0, content.length);
                write(out, "\nendstream");
            }
            write(out, "\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) write(out, String.format("%010d 00000 n \n", o));
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /** The lines of a booking: number, date and time, place and each service with its preparation note. */
    public static List<String> booking(State s, State.Booking b) throws org.json.JSONException {
        List<String> l = new ArrayList<>();
        l.add("Prenotazione numero " + b.num + (b.active() ? "" : " - ANNULLATA"));
        l.add("Data " + Slots.date(b.when) + " ore " + Slots.time(b.when));
        JSONObject amb = s.ambulatorio(b.resource);
        JSONObject doc = s.doctor(b.resource);
        JSONObject place = amb != null ? amb : doc;
        if (place != null)
            l.add((amb != null ? amb.getString("name") : doc.getString("name")) + " - " + place.getString("presidio")
                    + ", " + place.getString("address") + ", " + place.getString("town"));
        for (String code : b.services) {
            JSONObject svc = s.service(code);
            l.add(code + " " + svc.getString("desc"));
            l.add("  Preparazione: " + svc.getString("prep"));
        }
        l.add("Importo: " + b.importo + " euro - pagato: " + b.pagato);
        return l;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
