/*
 * Drives the booking-management screens end to end under Robolectric against an in-process booking
 * server, and checks what each screen shows against the server's own state. The helpers chain
 * together: openBookings logs in and opens the list, find types a number and submits it, and
 * openBooking then taps the single remaining row to reach the details screen. Any step that sends
 * a request goes through loads, which waits until the server log has grown and the progress dialog
 * is hidden. List checks compare the rows' "numerop" values with held(), which reads server.state
 * for the month shown in the filter fields. Tests change server.state or install failing handlers
 * with server.on before the step those changes are meant to affect.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import bookingserver.Slots;
import bookingserver.State;
import com.devsmart.android.ui.HorizontalListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.common.BitMatrix;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.gestione_prenotazioni.FiltraListaPrenotazioni;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.activity.gestione_prenotazioni.RiepilogoSpostamento;
import com.symenex.icup.android.activity.ricetta_rossa.OrariActivity;
import com.symenex.icup.android.multi.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: booking management (menu 04), each job from MainActivity through the real screens. */
public class BookingManagementTest extends AppTestBase {

    /**
     * The key held() uses to pick this user's bookings out of server.state. It must belong to the
     * user the tests log in as, or held() comes back empty while the screen shows rows.
     */
    private static final String CF = "RSSMRA80A01L736X";

    /** Logs in as the seed user and opens menu 04 with its first list loaded. */
    private void openBookings() throws Exception {
        logInAsMario();
        reopenBookings();
        // reopenBookings only waits for the answer. This also makes sure the list screen is
        // current before callers read its views.
        waitForScreen(FiltraListaPrenotazioni.class);
    }

    /** Opens booking management (menu 04) from the drawer and waits for its list to load. */
    private void reopenBookings() throws Exception {
        // A Runnable cannot throw openMenu's checked exception, so the exception is rethrown as an
        // AssertionError and still fails the test instead of being lost.
        loads(() -> {
            try {
                openMenu("04");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs an action that sends a request with a progress dialog, and waits until the answer is handled. */
    private void loads(Runnable action) throws Exception {
        // The log size taken before the action is how a new request is recognised. The wait ends
        // only once at least one more call has reached the server and the latest dialog is hidden,
        // so a dialog that closed before the request went out cannot end it early.
        int sent = server.log.size();
        action.run();
        idle();
        waitFor("answer", () -> server.log.size() > sent && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Looks up android.R.id.list on whichever screen current() returns, so the same helper serves
     * both the bookings list and the details screen's service list.
     */
    private ListView list() {
        return current().getView().findViewById(android.R.id.list);
    }

    @SuppressWarnings("unchecked")
    private List<String> numbers() {
        List<String> out = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        // Each adapter item is a map of strings, and only "numerop" is kept. A null adapter,
        // before the first answer, gives an empty list instead of a NullPointerException.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(((HashMap<String, String>) a.getItem(i)).get("numerop"));
        return out;
    }

    /** The user's bookings of a month as the server holds them, in time order. */
    private List<String> held(YearMonth m) {
        List<String> out = new ArrayList<>();
        // Keeps the bookings whose time falls in month m and sorts them by time. For example,
        // bookings on the 20th and the 3rd of the shown month come back as [3rd, 20th], the order
        // the screen list must match.
        server.state.bookingsOf(CF).stream().filter(b -> YearMonth.from(b.when).equals(m))
                .sorted((a, b) -> a.when.compareTo(b.when)).forEach(b -> out.add(b.num));
        return out;
    }

    /**
     * Parses the year and month filter fields. The month field must hold 1 to 12, otherwise
     * YearMonth.of throws.
     */
    private YearMonth shown() {
        return YearMonth.of(Integer.parseInt(this.<TextView>view(R.id.txtAnnoFiltro).getText().toString()),
                Integer.parseInt(this.<TextView>view(R.id.txtMeseFiltro).getText().toString()));
    }

    private void clickAndLoad(int id) throws Exception {
        loads(() -> view(id).performClick());
        // Every navigation click is also a check: after the reload, the rows must equal the
        // server's bookings for the newly shown period.
        assertEquals(held(shown()), numbers());
    }

    /** Types a booking number and presses Done, as the keyboard does. */
    private void find(String num) throws Exception {
        type(R.id.edNumPrenotazione, num);
        // Calling onEditorAction with IME_ACTION_DONE fires the field's action the way the
        // keyboard's Done key does. It runs inside loads so the search request is awaited.
        loads(() -> this.<EditText>view(R.id.edNumPrenotazione).onEditorAction(EditorInfo.IME_ACTION_DONE));
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works for positions that are not on screen.
        return list().getAdapter().getView(position, null, list());
    }

    /** Finds the booking by number and opens its details. */
    private ListaPrenotazioniDetails openBooking(String num) throws Exception {
        find(num);
        // Position 0 is enough because find has already narrowed the list to the one matching
        // booking.
        row(0).findViewById(R.id.layout_prenotaz).performClick();
        idle();
        return waitForScreen(ListaPrenotazioniDetails.class);
    }

    /** The text of a view in a row that the list has laid out on the screen. */
    private String cell(int list, int row, int id) {
        // Unlike row, this reads getChildAt, so the row must already be laid out, and the index
        // counts on-screen children, not adapter positions.
        return ((TextView) this.<ListView>view(list).getChildAt(row).findViewById(id)).getText().toString();
    }

    private void press(int button) {
        alert().getButton(button).performClick();
        // Idling after the click lets the button's handler and anything it posts run before the
        // test goes on.
        idle();
    }

    private Intent started() throws Exception {
        Intent[] out = new Intent[1];
        // The one-element array carries the value out of the lambda. getNextStartedActivity
        // consumes what it returns, so each call yields the next started intent, and two calls
        // need two starts.
        waitFor("started activity", () -> (out[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return out[0];
    }

    /** The PDF the viewer was handed: its text, read from the file the app saved. */
    private String viewedPdf(String name) throws Exception {
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals(name, file.getName());
        // ISO_8859_1 maps every byte to one char, so binary PDF content decodes without errors and
        // plain ASCII text inside it can still be searched.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        return text;
    }

    @Test
    public void listsTheBookingsOfAMonthAndReloadsOnMonthAndYear() throws Exception {
        openBookings();
        // The list opens on the current month, and its first load must already match the server.
        assertEquals(YearMonth.now(), shown());
        assertEquals(held(shown()), numbers());
        // The month to reach is taken from the server's record of booking 1002. Months are stepped
        // forward until they match, and the year gets a single nextYear click only if it still
        // differs, so the target can be at most one year ahead.
        YearMonth target = YearMonth.from(server.state.booking("1002").when);
        while (shown().getMonthValue() != target.getMonthValue()) clickAndLoad(R.id.nextMonth);
        if (shown().getYear() != target.getYear()) clickAndLoad(R.id.nextYear);
        assertTrue(numbers().contains("1002"));
        View r = row(numbers().indexOf("1002"));
        assertEquals("ECOGRAFIA ADDOME SUPERIORE", ((TextView) r.findViewById(R.id.riga1)).getText().toString());
        assertEquals("ELETTROCARDIOGRAMMA", ((TextView) r.findViewById(R.id.riga2)).getText().toString());
        // This equals the two services' prices in the move summary below: 36.15 + 11.60 = 47.75.
        assertEquals("47.75 €", ((TextView) r.findViewById(R.id.importo)).getText().toString());
        // One year back from the target keeps the month and lowers only the year.
        clickAndLoad(R.id.prevYear);
        assertEquals(target.minusYears(1), shown());
    }

    @Test
    public void findsABookingByTypedAndByScannedNumber() throws Exception {
        openBookings();
        find("1002");
        assertEquals(List.of("1002"), numbers());

        scanImage("1001", BarcodeFormat.CODE_39);

        click(R.id.btnNumPre);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The capture activity is built from the very intent the app started. Its result code and
        // intent are then handed back through receiveResult, as the system would deliver them.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        System.clearProperty("icup.scan.image");
        // This is wrapped in loads because receiving the scanned number starts a search, and the
        // list must hold only that booking afterwards.
        loads(() -> shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent()));
        assertEquals("1001", this.<EditText>view(R.id.edNumPrenotazione).getText().toString());
        assertEquals(List.of("1001"), numbers());
    }

    @Test
    public void detailsShowTheServicesAndATappedServiceItsWarnings() throws Exception {
        openBookings();
        openBooking("1001");
        State.Booking b = server.state.booking("1001");
        assertEquals("Prenotazione numero: 1001", this.<TextView>view(R.id.tvNumPrenotaz).getText().toString());
        // Only the end of the text is checked, formatted with Slots so the date and time agree
        // with the server's record.
        assertTrue(this.<TextView>view(R.id.tvDataOra).getText().toString().endsWith(Slots.date(b.when) + " alle ore " + Slots.time(b.when)));
        assertEquals("Importo: 25.00 €", this.<TextView>view(R.id.tvImporto).getText().toString());
        assertEquals("NON PAGATO", this.<TextView>view(R.id.tvPagato).getText().toString());
        View service = row(0);
        assertEquals("VISITA CARDIOLOGICA", ((TextView) service.findViewById(R.id.prestazione)).getText().toString());
        assertEquals("PADOVA", ((TextView) service.findViewById(R.id.localita)).getText().toString());
        // Tapping a service row shows that service's warning from the server's catalogue as a
        // toast.
        tapRow(list(), 0);
        assertEquals(server.state.service("89.7").getString("warn"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsABookingWithItsReceiptAndItNoLongerShowsAsActive() throws Exception {
        installPdfViewer();
        openBookings();
        openBooking("1001");
        State.Booking b = server.state.booking("1001");
        click(R.id.btnAnnulla);
        // Cancelling first asks for confirmation. The positive button sends the request, the
        // outcome message names the booking and its date, and the negative button then leads to
        // the receipt PDF.
        waitFor("confirm", () -> "Sei sicuro di proseguire?".equals(alertMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("outcome", () -> alertMessage().contains("annullata"));
        assertTrue(alertMessage().startsWith("La prenotazione numero 1001 del " + Slots.date(b.when)));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(viewedPdf("ann1001.pdf").contains("Prenotazione numero 1001 - ANNULLATA"));
        // The cancelled booking's slot must be free again in the server state.
        assertFalse(Slots.taken(server.state, b.resource, b.when));
        waitForScreen(WelcomePage.class);

        reopenBookings();
        find("1001");
        // After cancelling, the row still lists the booking, with its status in riga3.
        assertEquals("ANNULLATA", ((TextView) row(0).findViewById(R.id.riga3)).getText().toString());
        row(0).findViewById(R.id.layout_prenotaz).performClick();
        // A cancelled booking does not open its details. The tap only shows this toast.
        assertEquals("Nessuna informazione per questa prenotazione in quanto ANNULLATA", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reprintsTheBookingPdf() throws Exception {
        installPdfViewer();
        openBookings();
        openBooking("1002");
        click(R.id.btnRistampa);
        String pdf = viewedPdf("rist1002.pdf");
        assertTrue(pdf.contains("Prenotazione numero 1002") && pdf.contains(Slots.date(server.state.booking("1002").when)));
    }

    @Test
    public void changesDateAndHourOnTheCalendarOfFreeSlots() throws Exception {
        openBookings();
        openBooking("1002");
        State.Booking b = server.state.booking("1002");
        click(R.id.btnCambiodata);
        waitFor("confirm", () -> "Sei sicuro di proseguire?".equals(alertMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        OrariActivity orari = waitForScreen(OrariActivity.class);
        // Free days arrive asynchronously, so the test waits for both a non-empty list and a
        // hidden progress dialog.
        waitFor("free days", () -> !orari.listaDate.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        List<String> days = new ArrayList<>();
        orari.listaDate.forEach(d -> days.add(d.get("giorno") + "/" + d.get("mese") + "/" + d.get("anno")));
        List<String> free = new ArrayList<>();
        // The server's free days for the booking's first service and month, formatted with
        // Slots.DATE, must match the screen's days in the same order.
        Slots.days(server.state, b.resource, b.services.get(0), YearMonth.from(b.when)).forEach(d -> free.add(Slots.DATE.format(d)));
        assertEquals(free, days);
        HashMap<String, String> day = orari.listaDate.get(orari.listaDate.size() - 1);
        GridView grid = orari.gridview;
        // Walks the grid until a cell's text equals the day number. Integer.parseInt drops a
        // leading zero, so "05" is looked up as "5".
        int cell = 0;
        while (!grid.getAdapter().getItem(cell).equals(String.valueOf(Integer.parseInt(day.get("giorno"))))) cell++;
        // A free day carries a visible marker in the calendar grid.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(cell, null, grid).findViewById(R.id.dateMarker).getVisibility());
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        waitFor("free hours", () -> !orari.listaOre.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        String when = day.get("giorno") + "/" + day.get("mese") + "/" + day.get("anno");
        LocalDate chosen = LocalDate.parse(when, Slots.DATE);
        // Passing the chosen day as both start and end counts that day's free slots alone, which
        // must equal the hours offered.
        assertEquals(Slots.free(server.state, b.resource, b.services.get(0), chosen, chosen).size(), orari.listaOre.size());
        HorizontalListView hours = orari.getView().findViewById(R.id.listview);
        hours.performItemClick(hours.getAdapter().getView(0, null, hours), 0, 0);
        idle();
        // The hour is read after the first one was clicked, so it names the slot the confirmation
        // books.
        String hour = orari.listaOre.get(0).get("orario");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(RiepilogoSpostamento.class);
        waitFor("moved", () -> this.<TextView>view(R.id.msgSpostamento).getText().toString().contains(when));
        assertEquals(when, this.<TextView>view(R.id.data).getText().toString());
        // b is the object the server holds, so once the move succeeds its time equals the chosen
        // date and hour.
        assertEquals(when + " " + hour, Slots.date(b.when) + " " + Slots.time(b.when));
        // getChildCount works here because the summary lists are laid out on screen. There is one
        // row per booked service.
        assertEquals(2, this.<ListView>view(R.id.listViewPrestazioni).getChildCount());
        assertEquals("ECOGRAFIA ADDOME SUPERIORE 36.15", cell(R.id.listViewPrestazioni, 0, R.id.descPrestaPrenotata) + " " + cell(R.id.listViewPrestazioni, 0, R.id.costoPrestaPrenotata));
        assertEquals("ELETTROCARDIOGRAMMA 11.60", cell(R.id.listViewPrestazioni, 1, R.id.descPrestaPrenotata) + " " + cell(R.id.listViewPrestazioni, 1, R.id.costoPrestaPrenotata));
        assertEquals("Totale 47.75", cell(R.id.listViewTotali, 0, R.id.descTotali) + " " + cell(R.id.listViewTotali, 0, R.id.costoTotali));

        click(R.id.btnBackToMenu);
        waitForScreen(WelcomePage.class);
        reopenBookings();
        openBooking("1002");
        // Reopening from the menu shows the new date and hour, so the move reached the server and
        // not just the summary screen.
        assertTrue(this.<TextView>view(R.id.tvDataOra).getText().toString().endsWith(when + " alle ore " + hour));
    }

    @Test
    public void showsTheBookingNumberAsACode39Barcode() throws Exception {
        openBookings();
        openBooking("1002");
        click(R.id.btnBarcode);
        Intent encode = started();
        assertEquals(EncodeActivity.class.getName(), encode.getComponent().getClassName());
        // The booking number goes to the encoder as CODE_39 data.
        assertEquals("CODE_39", encode.getStringExtra("ENCODE_FORMAT"));
        assertEquals("1002", encode.getStringExtra("ENCODE_DATA"));
    }

    @Test
    public void directionsHandTheVenueAddressToTheMapsApp() throws Exception {
        IntentFilter maps = new IntentFilter(Intent.ACTION_VIEW);
        maps.addCategory(Intent.CATEGORY_DEFAULT);
        maps.addDataScheme("http");
        maps.addDataAuthority("maps.google.com", null);
        // With an app registered for map view intents, the directions button has something to
        // start.
        installApp("org.example.maps", maps);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.40);
        here.setLongitude(11.87);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Map keeps its last location in a static and asks GPS again only when it has none: the network fix opens the map.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        openBookings();
        openBooking("1001");
        click(R.id.btnMappa);
        // The positive answer starts the route from the residence address stored in preferences.
        assertEquals("Da dove vuoi partire ?", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Start and destination are joined into the query unencoded, so the expected value is
        // built by the same concatenation.
        assertEquals("http://maps.google.com/maps?&saddr=" + prefs().getString("indirizzo", "") + "&daddr=Via Giustiniani 2, PADOVA",
                map.getData().toString());
    }

    @Test
    public void addsTheBookingToTheCalendarApp() throws Exception {
        IntentFilter calendar = new IntentFilter(Intent.ACTION_EDIT);
        calendar.addCategory(Intent.CATEGORY_DEFAULT);
        calendar.addDataType("vnd.android.cursor.item/event");
        installApp("org.example.calendar", calendar);
        openBookings();
        openBooking("1001");
        click(R.id.btnAgenda);
        Intent event = started();
        State.Booking b = server.state.booking("1001");
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Prenotazione numero: 1001", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Via Giustiniani 2, PADOVA", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin time is the booking's local time in the system default zone, converted to
        // epoch milliseconds.
        assertEquals(b.when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The description begins with the first service's name on its own line.
        assertTrue(event.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("VISITA CARDIOLOGICA\n"));
    }

    /**
     * The message the app shows for a failed server call. Tests compare it exactly with a toast or
     * a dialog title.
     */
    private static final String DOWN = "Errore di comunicazione con il server, riprovare";

    @Test
    public void highlightsABookingOfTodayInRed() throws Exception {
        // This is set before the list loads, so the first answer already carries it. At 23:00 the
        // booking stays on today's date and in the current month, which the list opens on.
        server.state.booking("1001").when = LocalDate.now().atTime(23, 0);
        openBookings();
        View today = row(numbers().indexOf("1001")).findViewById(R.id.layout_prenotaz);
        // The red-bordered background is recognised by the drawable resource it was created from.
        assertEquals(R.drawable.button_gray_border_red, shadowOf(today.getBackground()).getCreatedFromResId());
    }

    @Test
    public void keepsTheShownPeriodInTheMonthPickerAndOnResume() throws Exception {
        openBookings();
        clickAndLoad(R.id.nextMonth);
        // A month and a year step move the filter away from the current month, so keeping the
        // period is actually observable.
        clickAndLoad(R.id.nextYear);
        YearMonth period = shown();
        click(R.id.txtMeseFiltro);
        DatePicker picker = ((DatePickerDialog) dialog()).getDatePicker();
        // DatePicker months run from 0, so picker month 0 is January and 1 is added.
        assertEquals(period, YearMonth.of(picker.getYear(), picker.getMonth() + 1));
        dialog().dismiss();
        // After pause and resume, the filter and the rows must still show the same period, not
        // fall back to the current month.
        controller.pause().resume();
        idle();
        assertEquals(period, shown());
        assertEquals(held(period), numbers());
    }

    @Test
    public void keepsTheShownRowsUntilTheNextListArrives() throws Exception {
        openBookings();
        find("1002");
        loads(() -> {
            view(R.id.nextMonth).performClick();
            // This runs inside the action, right after the click and before the answer is handled,
            // so the previous filtered row must still be shown.
            assertEquals(List.of("1002"), numbers());
        });
        assertEquals(held(shown()), numbers());
    }

    @Test
    public void aBookingTappedTwiceStillShowsItsServices() throws Exception {
        openBookings();
        find("1001");
        View r = row(0).findViewById(R.id.layout_prenotaz);
        r.performClick();
        // The second tap arrives before idle, while the first is still pending.
        r.performClick();
        idle();
        waitForScreen(ListaPrenotazioniDetails.class);
        // Exactly one service row means the double tap neither emptied nor duplicated the
        // services.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("VISITA CARDIOLOGICA", ((TextView) row(0).findViewById(R.id.prestazione)).getText().toString());
    }

    @Test
    public void cancelAndDateChangeShowTheirErrorInsteadOfGoingOn() throws Exception {
        openBookings();
        openBooking("1001");
        // The booking is changed on the server while its details are open, so both requests are
        // refused and each shows a toast instead of a confirmation.
        server.state.booking("1001").stato = "ANNULLATA";
        click(R.id.btnAnnulla);
        waitFor("error", () -> "Prenotazione non annullabile".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.btnCambiodata);
        waitFor("error", () -> "Prenotazione non spostabile".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(alert() == null || !alert().isShowing());

        // Clearing the status makes the booking cancellable again, so this time the confirmation
        // appears.
        server.state.booking("1001").stato = "";
        // Every "annulla" call to this program now fails, so the failure comes only after
        // confirmation. The app must close the alert and stay on the details screen.
        server.on("visprest.pgm", "annulla", r -> { throw new Exception("down"); });
        click(R.id.btnAnnulla);
        waitFor("confirm", () -> "Sei sicuro di proseguire?".equals(alertMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("error", () -> DOWN.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alert().isShowing());
        assertTrue(current() instanceof ListaPrenotazioniDetails);
    }

    @Test
    public void aMoveThatFailsShowsTheErrorInsteadOfAnEmptySummary() throws Exception {
        openBookings();
        openBooking("1002");
        click(R.id.btnCambiodata);
        waitFor("confirm", () -> "Sei sicuro di proseguire?".equals(alertMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        OrariActivity orari = waitForScreen(OrariActivity.class);
        waitFor("free days", () -> !orari.listaDate.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        GridView grid = orari.gridview;
        // Finds the grid cell of the first free day, matched without a leading zero as in the move
        // test above.
        int cell = 0;
        while (!grid.getAdapter().getItem(cell).equals(String.valueOf(Integer.parseInt(orari.listaDate.get(0).get("giorno"))))) cell++;
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        waitFor("free hours", () -> !orari.listaOre.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        HorizontalListView hours = orari.getView().findViewById(R.id.listview);
        hours.performItemClick(hours.getAdapter().getView(0, null, hours), 0, 0);
        idle();
        // The failure is installed only after the hour is picked, so only the move request fails.
        // The summary screen must then show an alert titled with DOWN.
        server.on("dispope.pgm", "sposta", r -> { throw new Exception("down"); });
        press(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(RiepilogoSpostamento.class);
        waitFor("error", () -> alert().isShowing() && DOWN.equals(shadowOf(alert()).getTitle().toString()));
    }

    @Test
    public void directionsFromAnEmptyResidenceStartHereAndStopLocating() throws Exception {
        IntentFilter maps = new IntentFilter(Intent.ACTION_VIEW);
        maps.addCategory(Intent.CATEGORY_DEFAULT);
        maps.addDataScheme("http");
        maps.addDataAuthority("maps.google.com", null);
        installApp("org.example.maps", maps);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The same fix is given to both providers, so the result does not depend on which one the
        // app asks.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.40);
        here.setLongitude(11.87);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        openBookings();
        openBooking("1001");
        // The residence address as read back from storage: empty, but not the "" literal.
        prefs().edit().putString("indirizzo", new String("")).commit();
        // Two rounds check that the first lookup leaves nothing behind that changes or breaks the
        // second.
        for (int i = 0; i < 2; i++) {
            click(R.id.btnMappa);
            press(AlertDialog.BUTTON_POSITIVE);
            // With no residence address, the route starts from the current coordinates. The double
            // 45.40 prints as 45.4.
            assertEquals("http://maps.google.com/maps?&saddr=45.4,11.87&daddr=Via Giustiniani 2, PADOVA", started().getData().toString());
            // No location listener may stay registered after a round.
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
    }
}
