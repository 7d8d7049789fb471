/*
 * These Robolectric tests cover booking with a red prescription through the real screens, driven
 * by clicks. The flow runs from the service list (PrenotaSSN) and its search (ActvSSN) to the
 * prescription form (PrenotaSSN2), then through availabilities (ListaSSN_Activity), the calendar
 * (OrariActivity) and the summary (RiepilogoPrenotazione). last(program) returns the server's
 * latest request, and server.on(program, task, handler) replaces an answer, often with a thrown
 * exception to simulate a failure. Slots computes expected times from server.state. The helpers
 * chain openRedMenu, addService, toForm, toAvailabilities and confirm, each waiting for its
 * screen, so a test can start at any stage.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import bookingserver.BookingServer;
import bookingserver.Slots;
import bookingserver.State;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.symenex.icup.android.activity.adapters.CalendarAdapter;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.activity.ricetta_rossa.ActvSSN;
import com.symenex.icup.android.activity.ricetta_rossa.ListaSSN_Activity;
import com.symenex.icup.android.activity.ricetta_rossa.OrariActivity;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN2;
import com.symenex.icup.android.activity.ricetta_rossa.RiepilogoPrenotazione;
import com.symenex.icup.android.multi.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: booking with a red prescription (menu 02), run from MainActivity through the real screens. */
public class RedPrescriptionTest extends AppTestBase {

    /**
     * Covers the list's refusals in order: an empty list, a duplicate code, a service of another
     * branch and a ninth service. It also covers deleting a row and proceeding with a full list.
     */
    @Test
    public void addsServicesBySearch() throws Exception {
        openRedMenu();
        click(R.id.btnPrenotaSSN2);
        assertEquals("E' necessario inserire almeno una prestazione", alertMessage());
        addService("cardio", "89.7");
        // The search for "visita" offers the same code 89.7 that is already listed, so the add is
        // refused as a duplicate.
        addService("visita", "89.7");
        assertEquals("La prestazione è già stata inserita", alertMessage());
        // The branch is compared with the services already listed; 95.02 does not match, so it is
        // not added.
        addService("ocul", "95.02");
        assertEquals("La prestazione non è della stessa branca", alertMessage());
        assertEquals(2, activity.countItem_Lista_Prestazione_SSN());
        ListView list = ((PrenotaSSN) current()).getListView();
        // Row 1 is deleted through its own delete button, built from the adapter, leaving 89.7
        // alone at index 0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.dltPrestaz).performClick();
        assertEquals(1, activity.countItem_Lista_Prestazione_SSN());
        assertEquals("89.7", activity.get_Item_Lista_Prestazione_SSN(0).get("id"));
        // Seven rows X1 to X7 of branch "02" bring the list to 8 without searching. Each map is a
        // mutable HashMap copy of Map.of. The next add then hits the cap.
        for (int i = 1; i < 8; i++) activity.add_Lista_Prestazione_SSN(new HashMap<>(Map.of("id", "X" + i, "branca", "02", "label", "X", "value", "X")));
        addService("ecografia", "88.74.1");
        assertEquals("Sono previste al massimo 8 prestazioni", alertMessage());
        assertEquals(8, activity.countItem_Lista_Prestazione_SSN());
        // A full list of 8 is still accepted: after the confirmation alert, the form opens.
        click(R.id.btnPrenotaSSN2);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForScreen(PrenotaSSN2.class);
    }

    @Test
    public void aNewPrescriptionChecksTheBranchAgainstItsOwnServicesOnly() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        addService("ecografia", "88.74.1");
        openMenu("02");
        waitForScreen(PrenotaSSN.class);
        addService("ecografia", "88.74.1");
        // Clears the earlier alerts so alertMessage reads the one raised by the next add.
        ShadowDialog.reset();
        addService("cardio", "89.7");
        assertEquals("La prestazione non è della stessa branca", alertMessage());
    }

    @Test
    public void fillsThePrescriptionForm() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        toForm();
        // The scanner button fills the second number field, as the assertion below checks.
        scan(R.id.btnBC3, "2234567890");
        type(R.id.ednumric1, "050A0");
        assertEquals("2234567890", ((TextView) view(R.id.ednumric2)).getText().toString());
        click(R.id.rbQuesitoSi);
        // The quesito popup refuses to proceed with an empty text, showing a toast, and accepts
        // once text is set.
        View popup = alert().findViewById(R.id.idProcedi);
        popup.performClick();
        assertEquals("E' necessario specificare un quesito diagnostico", ShadowToast.getTextOfLatestToast());
        ((TextView) alert().findViewById(R.id.edQuesito)).setText("DOLORE TORACICO");
        popup.performClick();
        click(R.id.datepickerbutton);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate date = LocalDate.now().minusDays(3);
        // DatePickerDialog months count from 0, hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.rbD);
        click(R.id.btnPrenotaSSN3);
        // Prescription 2234567890 does not include 89.7, so the server's refusal is shown as a
        // toast starting with ATTENZIONE.
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("ATTENZIONE"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("La prestazione VISITA CARDIOLOGICA non è prescritta nella ricetta\n"));
        type(R.id.ednumric2, "1234567890");
        click(R.id.btnPrenotaSSN3);
        waitForScreen(ListaSSN_Activity.class);
        BookingServer.Request sent = last("ssn.pgm");
        assertEquals("DOLORE TORACICO", sent.get("quesitod"));
        // The date travels as separate fields: day and month without leading zeros, and the year
        // minus 2000, so two digits.
        assertEquals(date.getDayOfMonth() + "/" + date.getMonthValue() + "/" + (date.getYear() - 2000),
                sent.get("giorno") + "/" + sent.get("mese") + "/" + sent.get("anno"));
        assertEquals("D", sent.get("prio"));
    }

    @Test
    public void refusesAWrongPrescription() throws Exception {
        openRedMenu();
        addService("ocul", "95.02");
        toForm();
        click(R.id.btnPrenotaSSN3);
        // A missing first number is caught on the form before any request is made.
        assertEquals("Inserire il primo numero della ricetta", ShadowToast.getTextOfLatestToast());
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "9999999999");
        click(R.id.btnPrenotaSSN3);
        // An unknown number comes back from the server as "Ricetta non trovata", and the form
        // stays current.
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast().contains("Ricetta non trovata"));
        assertTrue(current() instanceof PrenotaSSN2);
    }

    @Test
    public void booksTheFirstAvailability() throws Exception {
        ListView rows = toAvailabilities();
        // The first free slot of unit A1 for 89.7 is computed from the server state, so the first
        // row's time is compared with it.
        LocalDateTime first = Slots.first(server.state, "A1", "89.7");
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ore " + Slots.time(first), ((TextView) row.findViewById(R.id.txtOre)).getText().toString());
        row.findViewById(R.id.layout_btnprenota).performClick();
        State.Booking b = confirm(first);
        // The confirmed booking holds both services of the list and the amount the server priced.
        assertEquals(java.util.List.of("89.7", "89.52"), b.services);
        assertEquals("33.60", b.importo);
    }

    @Test
    public void changesDateAndHourOnTheCalendar() throws Exception {
        // The first free slot falls on the 31st of a month followed by a shorter one (month moves must not skip it).
        LocalDate d = LocalDate.now().plusDays(1);
        // The loop starts from tomorrow and finds a 31st whose next month is shorter, falling on a
        // Monday or Wednesday (weekday values 1 and 3).
        while (d.getDayOfMonth() != 31 || d.lengthOfMonth() == YearMonth.from(d).plusMonths(1).lengthOfMonth()
                || (d.getDayOfWeek().getValue() != 1 && d.getDayOfWeek().getValue() != 3)) d = d.plusDays(1);
        // The server's today moves to the day before d.
        server.state.today = d.minusDays(1);
        ListView rows = toAvailabilities();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_btnCambiaData).performClick();
        OrariActivity orari = waitForScreen(OrariActivity.class);
        waitFor("free days", () -> orari.listaDate.size() > 0 && orari.next.isEnabled());
        YearMonth next = YearMonth.from(d).plusMonths(1);
        orari.next.performClick();
        waitFor("next month", () -> orari.listaDate.size() > 0 && orari.next.isEnabled());
        // The server's month field may carry a leading zero, so it is stripped before comparing
        // with getMonthValue.
        assertEquals(String.valueOf(next.getMonthValue()), last("dispope.pgm").get("mese").replaceFirst("^0", ""));
        // Calendar.MONTH counts from 0, so it must equal the next month's value minus one. Moving
        // back and forth must return to d's month and then to the next one.
        assertEquals(next.getMonthValue() - 1, orari.month.get(java.util.Calendar.MONTH));
        orari.previous.performClick();
        waitFor("previous month", () -> orari.listaDate.size() > 0 && orari.next.isEnabled());
        assertEquals(d.getMonthValue() - 1, orari.month.get(java.util.Calendar.MONTH));
        orari.next.performClick();
        waitFor("next month", () -> orari.listaDate.size() > 0 && orari.next.isEnabled());
        // The second free day listed for the next month is the one picked.
        LocalDate day = LocalDate.of(next.getYear(), next.getMonthValue(), Integer.parseInt(orari.listaDate.get(1).get("giorno")));
        GridView grid = view(R.id.gridview);
        CalendarAdapter cells = (CalendarAdapter) grid.getAdapter();
        int pos = 0;
        while (!String.valueOf(day.getDayOfMonth()).equals(cells.getItem(pos))) pos++;
        grid.performItemClick(cells.getView(pos, null, grid), pos, pos);
        idle();
        AdapterView<?> hours = view(R.id.listview);
        waitFor("hours", () -> orari.listaOre.size() > 0 && hours.getAdapter() != null && hours.getAdapter().getCount() > 0);
        // The second free hour of that day, computed from the server state, must match the second
        // entry the screen lists.
        LocalDateTime slot = Slots.free(server.state, "A1", "89.7", day, day).get(1);
        assertEquals(Slots.time(slot), orari.listaOre.get(1).get("orario"));
        hours.performItemClick(hours.getAdapter().getView(1, null, hours), 1, 1);
        idle();
        // A confirmation alert follows the hour choice; its positive button opens the summary.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        State.Booking b = confirm(slot);
        // The end popup's second button opens the booking just made in booking management, so the
        // lookup must carry that booking's number.
        alert().findViewById(R.id.idBtn2).performClick();
        idle();
        waitForScreen(ListaPrenotazioniDetails.class);
        assertEquals("GESTIONEPRENOTAZIONI", activity.getMenuScelto());
        assertEquals(b.num, last("visprest.pgm").get("numpf"));
    }

    @Test
    public void endPopupOffersPdfCalendarAndHome() throws Exception {
        ListView rows = toAvailabilities();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_btnprenota).performClick();
        LocalDateTime first = Slots.first(server.state, "A1", "89.7");
        State.Booking b = confirm(first);
        AlertDialog popup = alert();
        // A PDF viewer and a calendar app handling ACTION_EDIT of events are installed, so both
        // intents from the popup resolve.
        installPdfViewer();
        IntentFilter cal = new IntentFilter(Intent.ACTION_EDIT);
        cal.addDataType("vnd.android.cursor.item/event");
        cal.addCategory(Intent.CATEGORY_DEFAULT);
        installApp("com.example.calendar", cal);
        // Drains the earlier started activity, so each waitForStarted returns the intent from the
        // button just pressed.
        shadowOf(activity).getNextStartedActivity();

        popup.findViewById(R.id.idBtn1).performClick();
        Intent viewer = waitForStarted();
        assertEquals("application/pdf", viewer.getType());
        File file = new File(viewer.getData().getPath());
        assertEquals("riep" + b.num + ".pdf", file.getName());
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be searched for the
        // booking text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Prenotazione numero " + b.num));

        popup.findViewById(R.id.idBtn4).performClick();
        Intent event = waitForStarted();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Prenotazione num. " + b.num, event.getStringExtra(CalendarContract.Events.TITLE));
        // Timestamp.valueOf reads the slot in the default time zone, so the event start must be
        // that instant in milliseconds.
        assertEquals(java.sql.Timestamp.valueOf(first).getTime(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        popup.findViewById(R.id.idBtn3).performClick();
        idle();
        // The third button returns home; the wait polls the current screen's class name.
        waitFor("home", () -> current().getClass().getSimpleName().equals("WelcomePage"));
    }

    @Test
    public void theFormTakesAnyStoredPriorityAndKeepsTypedFieldsAcrossAScan() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        // The priority stored before opening the form selects its toggle, here B.
        activity.setPrioritaRicetta("B");
        toForm();
        assertTrue(((ToggleButton) view(R.id.rbB)).isChecked());
        type(R.id.ednumric1, "050A0");
        type(R.id.codesenz, "E01");
        scanImage("1234567890", BarcodeFormat.CODE_128);
        click(R.id.btnBC3);
        // The scanner covers the app: the result comes back before the screen resumes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // The form is stopped before the scan result arrives and restarted after it. The typed
        // first number and exemption code must survive this, and the scanned number must be filled
        // in.
        controller.pause().stop();
        shadowOf(activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        controller.restart().resume();
        idle();
        assertEquals("050A0", ((TextView) view(R.id.ednumric1)).getText().toString());
        assertEquals("E01", ((TextView) view(R.id.codesenz)).getText().toString());
        assertEquals("1234567890", ((TextView) view(R.id.ednumric2)).getText().toString());
    }

    @Test
    public void refusesADateNotWrittenAsDayMonthYear() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        toForm();
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "1234567890");
        // Dashes instead of slashes are refused on the form with the gg/mm/aaaa hint, without
        // leaving PrenotaSSN2.
        type(R.id.edDataRicetta, "5-3-2024");
        click(R.id.btnPrenotaSSN3);
        assertEquals("Inserire la data della ricetta come gg/mm/aaaa", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof PrenotaSSN2);
    }

    @Test
    public void sendsReservedCharactersOfTheFormWhole() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        addService("elettro", "89.52");
        toForm();
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "1234567890");
        // The ampersand and equals sign, and in the quesito the plus sign, are reserved in form
        // encoding. The server must receive each field whole, and prio must still be the D chosen,
        // not the P written inside codesenz.
        type(R.id.codesenz, "E01&prio=P");
        click(R.id.rbQuesitoSi);
        ((TextView) alert().findViewById(R.id.edQuesito)).setText("DOLORE & FEBBRE = 38+");
        alert().findViewById(R.id.idProcedi).performClick();
        click(R.id.rbD);
        click(R.id.btnPrenotaSSN3);
        waitForScreen(ListaSSN_Activity.class);
        BookingServer.Request sent = last("ssn.pgm");
        assertEquals("E01&prio=P", sent.get("codesenz"));
        assertEquals("D", sent.get("prio"));
        assertEquals("DOLORE & FEBBRE = 38+", sent.get("quesitod"));
    }

    @Test
    public void aFailedCheckOfThePrescriptionStaysOnTheForm() throws Exception {
        openRedMenu();
        addService("cardio", "89.7");
        toForm();
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "1234567890");
        // Only the insJson task of ssn.pgm throws, so the prescription check fails while the
        // earlier requests worked.
        server.on("ssn.pgm", "insJson", r -> { throw new Exception("down"); });
        click(R.id.btnPrenotaSSN3);
        waitFor("error", () -> "ATTENZIONE: Errore di comunicazione con il server, riprovare\n".equals(ShadowToast.getTextOfLatestToast()));
        // settle lets pending work finish, so the check below is not made before a late screen
        // change.
        settle();
        assertTrue(current() instanceof PrenotaSSN2);
    }

    @Test
    public void searchesTheTermAsTyped() throws Exception {
        openRedMenu();
        click(R.id.addPrestaz);
        waitForScreen(ActvSSN.class);
        // The term, with its spaces and ampersand, must reach the server unaltered as the term
        // field.
        type(R.id.edFiltraPresta, "rx & torace");
        waitFor("the search", () -> server.log.stream().anyMatch(r -> r.program.equals("cupautcom.pgm")));
        settle();
        assertEquals("rx & torace", last("cupautcom.pgm").get("term"));
    }

    @Test
    public void aStalledSearchGivesWayToTheNext() throws Exception {
        openRedMenu();
        int[] calls = {0};
        // The handler counts its calls in a one-element array, so the lambda can write to it.
        server.on("CUPAUTCOM.pgm", null, r -> {
            // The first search gets no answer (the wait lets the server's other calls through).
            if (calls[0]++ == 0) r.state.wait(40000);
            return new JSONArray().put(new JSONObject().put("id", "89.7").put("branca", "02")
                    .put("label", "VISITA CARDIOLOGICA").put("value", "VISITA CARDIOLOGICA"));
        });
        click(R.id.addPrestaz);
        ActvSSN search = waitForScreen(ActvSSN.class);
        // Typing twice starts two searches. The list must fill from the second answer while the
        // first is still waiting.
        type(R.id.edFiltraPresta, "car");
        type(R.id.edFiltraPresta, "cardio");
        try {
            waitFor("the second search", () -> search.getListView().getAdapter().getCount() == 1);
        } finally {
            // The finally block wakes the stalled first handler, so the server thread does not sit
            // out its 40 second wait after the test.
            synchronized (server.state) {
                server.state.notifyAll();
            }
        }
    }

    @Test
    public void aFailedSummaryLeadsBackToTheAvailabilities() throws Exception {
        ListView rows = toAvailabilities();
        // With the summary task of dispope.pgm failing, the summary screen opens but offers the
        // way back to the availabilities.
        server.on("dispope.pgm", "riepilogo", r -> { throw new Exception("down"); });
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_btnprenota).performClick();
        waitForScreen(RiepilogoPrenotazione.class);
        waitFor("error", () -> "Torna alle disponibilità".equals(alertMessage()));
    }

    @Test
    public void aFailedConfirmationIsReported() throws Exception {
        ListView rows = toAvailabilities();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_btnprenota).performClick();
        LocalDateTime first = Slots.first(server.state, "A1", "89.7");
        waitForScreen(RiepilogoPrenotazione.class);
        waitFor("summary", () -> ((TextView) view(R.id.ora)).getText().toString().equals(Slots.time(first)));
        // The handler is replaced only after the summary has shown the slot, so only the
        // confirmation call fails.
        server.on("dispope.pgm", "conferma", r -> { throw new Exception("down"); });
        click(R.id.btnEndPrenota);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(alertMessage()));
    }

    @Test
    public void aFailedLookupOfTheNewBookingIsReported() throws Exception {
        ListView rows = toAvailabilities();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_btnprenota).performClick();
        confirm(Slots.first(server.state, "A1", "89.7"));
        // Booking lookup fails after a successful confirmation. A toast reports it and the summary
        // stays current.
        server.on("visprest.pgm", "default", r -> { throw new Exception("down"); });
        alert().findViewById(R.id.idBtn2).performClick();
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(current() instanceof RiepilogoPrenotazione);
    }

    // --- the steps the jobs share ---

    private void openRedMenu() throws Exception {
        logInAsMario();
        openMenu("02");
        waitForScreen(PrenotaSSN.class);
    }

    /** "+" on the list, the term typed, the row of that code tapped once the search is shown; back on the list. */
    private void addService(String term, String code) throws Exception {
        // This helper works from any list state: it returns once PrenotaSSN is current again,
        // whether the add was accepted or refused with an alert.
        click(R.id.addPrestaz);
        ActvSSN search = waitForScreen(ActvSSN.class);
        type(R.id.edFiltraPresta, term);
        settle();
        ListView list = search.getListView();
        // The row index lives in a one-element array so the wait's lambda can set it. The last
        // matching row wins, and the wait ends once any row carries the code.
        int[] row = {-1};
        waitFor(code + " among the matches of " + term, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (code.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) row[0] = i;
            return row[0] >= 0;
        });
        tapRow(list, row[0]);
        waitForScreen(PrenotaSSN.class);
    }

    private void toForm() throws Exception {
        click(R.id.btnPrenotaSSN2);
        // Positive button of the alert that follows the book button; the form opens after it.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForScreen(PrenotaSSN2.class);
    }

    /** Menu 02 with the two services of Mario's first prescription (priority D), on to its availabilities. */
    private ListView toAvailabilities() throws Exception {
        openRedMenu();
        addService("cardiolog", "89.7");
        addService("elettro", "89.52");
        toForm();
        // First number 050A0 with 1234567890 is the prescription the server accepts for 89.7 and
        // 89.52.
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "1234567890");
        click(R.id.rbD);
        click(R.id.btnPrenotaSSN3);
        ListaSSN_Activity list = waitForScreen(ListaSSN_Activity.class);
        // The list screen can be current before its adapter holds rows, so the wait checks for a
        // non-empty adapter.
        waitFor("availabilities", () -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() > 0);
        return list.getListView();
    }

    /** On the summary of that slot: confirms, waits for the end popup and returns the booking it names. */
    private State.Booking confirm(LocalDateTime slot) throws Exception {
        waitForScreen(RiepilogoPrenotazione.class);
        waitFor("summary", () -> ((TextView) view(R.id.ora)).getText().toString().equals(Slots.time(slot)));
        // The date label may carry text before the date, so only its ending is compared.
        assertTrue(((TextView) view(R.id.data)).getText().toString().endsWith(Slots.date(slot)));
        click(R.id.btnEndPrenota);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("end popup", () -> alert().findViewById(R.id.text1) != null);
        // The newest booking in the server state is the one this confirmation made, checked by its
        // slot and by its number appearing in the popup.
        State.Booking b = server.state.bookings.get(server.state.bookings.size() - 1);
        assertEquals(slot, b.when);
        assertTrue(((TextView) alert().findViewById(R.id.text1)).getText().toString().contains(b.num));
        return b;
    }

    /** Scans text with the scanner button: the stand-in decodes a CODE_128 image of it. */
    private void scan(int button, String text) throws Exception {
        scanImage(text, BarcodeFormat.CODE_128);
        click(button);
        // The scanner button starts CaptureActivity for a result. Robolectric records that
        // request, and it is run here by hand.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // setup runs the capture screen to its result, which is passed back to the form. Unlike
        // the test with the paused form, no stop and restart happen.
        shadowOf(activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }
}
