/*
 * Robolectric tests of the private-visit booking flow: drawer entry 03, specialities, doctors, the
 * services dialog, the summary with adding and deleting, confirmation, and the end popup's PDF,
 * calendar and details buttons. The helpers chain together: cardiologia logs in and reaches the
 * doctors, tapDoctor presses a row button, chooseServices ticks rows in the dialog and confirms,
 * and summary waits for the summary to fill. Expected times, dates and bookings are read from the
 * server's own state through Slots, so the assertions follow whatever data it holds. The failure
 * tests make chosen lib.pgm or visprest.pgm tasks throw and then expect the ERRORE toast while the
 * current screen stays.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import bookingserver.Slots;
import bookingserver.State;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.activity.libera_professione.Medico;
import com.symenex.icup.android.activity.libera_professione.ModificaPrestazioniPrenotazione;
import com.symenex.icup.android.activity.libera_professione.Specialita;
import com.symenex.icup.android.activity.ricetta_rossa.OrariActivity;
import com.symenex.icup.android.multi.R;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: private visit booking (menu 03), run from MainActivity through the real screens. */
public class PrivateVisitTest extends AppTestBase {

    /**
     * Toast text expected after every failed request.
     */
    private static final String ERRORE = "Errore di comunicazione con il server, riprovare";

    /** Logs in, opens menu 03 and picks Cardiologia: the doctors' list. */
    private Medico cardiologia() throws Exception {
        logInAsMario();
        openMenu("03");
        Specialita sp = waitForScreen(Specialita.class);
        // Two specialities are expected; row 0 is the cardiology one that leads to two doctors.
        waitFor("specialities", () -> sp.getListAdapter() != null && sp.getListAdapter().getCount() == 2);
        tapRow(sp.getListView(), 0);
        Medico m = waitForScreen(Medico.class);
        waitFor("doctors", () -> m.getListAdapter() != null && m.getListAdapter().getCount() == 2);
        return m;
    }

    /** Taps a button area (layout_btnprenota / layout_btnCambiaData) of a doctor's row. */
    private void tapDoctor(Medico m, int row, int area) {
        ListView lv = m.getListView();
        // The row is built fresh by the adapter, so clicking it runs the listener that getView
        // attaches.
        lv.getAdapter().getView(row, null, lv).findViewById(area).performClick();
        idle();
    }

    /** Waits for a showing AlertDialog whose title starts with the text. */
    private AlertDialog waitAlert(String title) throws Exception {
        // Compared with startsWith because titles end with a doctor's name.
        waitFor("dialog " + title, () -> alert() != null && alert().isShowing()
                && String.valueOf(shadowOf(alert()).getTitle()).startsWith(title));
        return alert();
    }

    /** In the services dialog: ticks the rows and taps Aggiungi. */
    private void chooseServices(int... rows) throws Exception {
        AlertDialog d = waitAlert("Seleziona le prestazioni di : ");
        ListView lv = d.getListView();
        // Clicking a row by position ticks it; position and id are both i.
        for (int i : rows) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the summary with n services and returns its screen. */
    private ModificaPrestazioniPrenotazione summary(int n) throws Exception {
        ModificaPrestazioniPrenotazione s = waitForScreen(ModificaPrestazioniPrenotazione.class);
        // Waits for the row count and a non-empty hour together, so the summary has fully loaded.
        waitFor(n + " services", () -> ((ListView) view(R.id.listViewPrestazioni)).getAdapter().getCount() == n
                && !((TextView) view(R.id.ora)).getText().toString().isEmpty());
        return s;
    }

    @SuppressWarnings("unchecked")
    private String item(int list, int row, String key) {
        // Summary adapter items are maps keyed by names such as desc and costo.
        return ((Map<String, String>) ((ListView) view(list)).getAdapter().getItem(row)).get(key);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private LocalDateTime firstSlotOfD1() throws Exception {
        // First free slot of resource D1 for service 89.7, computed from the server state.
        return Slots.first(server.state, "D1", "89.7");
    }

    @Test
    public void doctorsFirstSlotAndServicesDialogLeadToTheSummary() throws Exception {
        Medico m = cardiologia();
        LocalDateTime first = firstSlotOfD1();
        View row = m.getListView().getAdapter().getView(0, null, m.getListView());
        assertEquals("DOTT. BIANCHI LUCA", ((TextView) row.findViewById(R.id.val1)).getText().toString());
        // The doctor's row shows the hour of that first slot.
        assertEquals("Ore " + Slots.time(first), ((TextView) row.findViewById(R.id.txtOre)).getText().toString());
        tapDoctor(m, 0, R.id.layout_btnprenota);
        AlertDialog d = waitAlert("Seleziona le prestazioni di : DOTT. BIANCHI LUCA");
        assertEquals(2, d.getListView().getAdapter().getCount());
        // Each dialog row holds the description with its cost on the next line.
        assertTrue(d.getListView().getAdapter().getItem(1).toString().contains("ELETTROCARDIOGRAMMA\nCosto:    40.00"));
        chooseServices(1);
        summary(1);
        assertEquals("ELETTROCARDIOGRAMMA", item(R.id.listViewPrestazioni, 0, "desc"));
        assertEquals(Slots.time(first), text(R.id.ora));
        // The date field ends with the slot's date, after any prefix.
        assertTrue(text(R.id.data).endsWith(Slots.date(first)));
    }

    @Test
    public void otherDatesCalendarLeadsToTheServicesForTheChosenHour() throws Exception {
        Medico m = cardiologia();
        tapDoctor(m, 0, R.id.layout_btnCambiaData);
        OrariActivity o = waitForScreen(OrariActivity.class);
        waitFor("free days and hours", () -> !o.listaDate.isEmpty() && !o.listaOre.isEmpty());
        // Picks the last free day offered.
        HashMap<String, String> day = o.listaDate.get(o.listaDate.size() - 1);
        GridView grid = view(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            String n = ((TextView) cell.findViewById(R.id.date)).getText().toString();
            // Blank grid cells are skipped; the cell whose day number matches the chosen day is
            // clicked.
            if (!n.isEmpty() && Integer.parseInt(n) == Integer.parseInt(day.get("giorno"))) {
                grid.performItemClick(cell, i, i);
                break;
            }
        }
        // Hours are reloaded for the chosen day, so this waits until the first hour carries that
        // day.
        waitFor("hours of the day", () -> !o.listaOre.isEmpty() && o.listaOre.get(0).get("giorno").equals(day.get("giorno")));
        AdapterView<?> hours = view(R.id.listview);
        int last = o.listaOre.size() - 1;
        String hour = o.listaOre.get(last).get("orario");
        // The last free hour is chosen and must become the summary's hour.
        hours.performItemClick(hours.getAdapter().getView(last, null, hours), last, last);
        ok(waitAlert("Vai al riepilogo della prenotazione"));
        chooseServices(0);
        summary(1);
        assertEquals(hour, text(R.id.ora));
        assertTrue(text(R.id.data).endsWith(day.get("giorno") + "/" + day.get("mese") + "/" + day.get("anno")));
        assertEquals("VISITA CARDIOLOGICA", item(R.id.listViewPrestazioni, 0, "desc"));
    }

    @Test
    public void summaryAddsAServiceAndDeletesOneAfterConfirming() throws Exception {
        tapDoctor(cardiologia(), 0, R.id.layout_btnprenota);
        chooseServices(0);
        summary(1);
        // Row 1 of the totals holds the overall cost: 120.00 for the visit alone.
        assertEquals("120.00", item(R.id.listViewTotali, 1, "costo"));
        click(R.id.addPrestaz);
        AlertDialog d = waitAlert("Seleziona le prestazioni di : DOTT. BIANCHI LUCA");
        // Only the service not yet booked is offered.
        assertEquals(1, d.getListView().getAdapter().getCount());
        chooseServices(0);
        summary(2);
        assertEquals("ELETTROCARDIOGRAMMA", item(R.id.listViewPrestazioni, 1, "desc"));
        // The two services give 120.00 + 40.00 = 160.00.
        assertEquals("160.00", item(R.id.listViewTotali, 1, "costo"));
        ListView lv = view(R.id.listViewPrestazioni);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.dltPrestaz).performClick();
        idle();
        assertEquals("Confermi la cancellazione della prestazione?", alertMessage());
        ok(alert());
        summary(1);
        assertEquals("ELETTROCARDIOGRAMMA", item(R.id.listViewPrestazioni, 0, "desc"));
        // Deleting row 0, the 120.00 visit, leaves 40.00.
        assertEquals("40.00", item(R.id.listViewTotali, 1, "costo"));
    }

    @Test
    public void confirmingBooksItAndTheEndPopupChoicesWork() throws Exception {
        tapDoctor(cardiologia(), 0, R.id.layout_btnprenota);
        // Both services are ticked, so the booking's amount must be 160.00.
        chooseServices(0, 1);
        summary(2);
        LocalDateTime first = firstSlotOfD1();
        click(R.id.btnEndPrenota);
        ok(waitAlert("ATTENZIONE"));
        AlertDialog popup = waitAlert("COMPLIMENTI");
        // The newest booking in server state is the one just confirmed.
        State.Booking b = server.state.bookings.get(server.state.bookings.size() - 1);
        assertEquals("D1", b.resource);
        assertEquals(first, b.when);
        assertEquals("160.00", b.importo);
        assertTrue(((TextView) popup.findViewById(R.id.text1)).getText().toString().contains(b.num));

        // A PDF viewer must be installed for the view intent to resolve.
        installPdfViewer();
        popup.findViewById(R.id.idBtn1).performClick();
        waitFor("PDF viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals("riep" + b.num + ".pdf", file.getName());
        // Read as ISO-8859-1 so each byte maps to one char, and the booking-number text can be
        // found in the file.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Prenotazione numero " + b.num));

        IntentFilter cal = new IntentFilter(Intent.ACTION_EDIT);
        cal.addCategory(Intent.CATEGORY_DEFAULT);
        cal.addDataType("vnd.android.cursor.item/event");
        // A calendar app that handles ACTION_EDIT on event items lets the calendar intent resolve.
        installApp("com.example.calendar", cal);
        popup.findViewById(R.id.idBtn4).performClick();
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals("Prenotazione num. " + b.num, event.getStringExtra(CalendarContract.Events.TITLE));
        // Begin time is the slot in epoch milliseconds, taken in the system time zone.
        assertEquals(b.when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("OSPEDALE DI PADOVA", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        popup.findViewById(R.id.idBtn2).performClick();
        waitForScreen(ListaPrenotazioniDetails.class);
        // The details screen shows the same booking number.
        waitFor("booking details", () -> text(R.id.tvNumPrenotaz).contains(b.num));
    }

    @Test
    public void specialitiesLeftWhileLoadingAndAFailedLoadShowAnError() throws Exception {
        logInAsMario();
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the latch so the speciality request is still pending when the user
        // leaves.
        server.on("lib.pgm", "", r -> {
            answer.await();
            return new JSONObject().put("specia", new JSONArray());
        });
        openMenu("03");
        waitFor("specialities request", () -> server.log.stream().anyMatch(q -> q.program.equals("lib.pgm")));
        // The drawer selects home while the specialities are still loading.
        activity.selectItem(row("00"), "", true);
        idle();
        answer.countDown();
        // The late answer arrives after leaving and must not disturb the app.
        settle();
        server.on("lib.pgm", "", r -> { throw new Exception("down"); });
        openMenu("03");
        waitForScreen(Specialita.class);
        // Reopening with a failing handler shows the error toast on the specialities screen.
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject doctor(String name, String prima, JSONArray presta) throws Exception {
        // Builds the doctor fields the list reads; every doctor shares the same summary, hours and
        // dates links.
        return new JSONObject().put("presta", presta).put("Seleziona", "lib.pgm?task=riepilogo&doc=D1")
                .put("Specialista", name).put("Presidio", "OSPEDALE DI PADOVA").put("Ubicazione", "VIA GIUSTINIANI 2, PADOVA")
                .put("Prima disponibilita'", prima).put("CambioDataOre", "lib.pgm?task=orari").put("CambioDataDate", "lib.pgm?task=giorni");
    }

    @Test
    public void doctorsAfterOneWithoutServicesAreKeptAndAFailedSummaryGoesBack() throws Exception {
        String prima = Slots.prima(firstSlotOfD1());
        JSONArray presta = new JSONArray()
                .put(new JSONObject().put("checkPresta", "89.7").put("desc", "VISITA CARDIOLOGICA").put("costo", "120.00"))
                .put(new JSONObject().put("checkPresta", "89.52").put("desc", "ELETTROCARDIOGRAMMA").put("costo", "40.00"));
        // The first doctor has no services and the second has two.
        server.on("lib.pgm", "medici", r -> new JSONObject().put("table", new JSONObject().put("data", new JSONArray()
                .put(doctor("DOTT. VERDI ANNA", prima, new JSONArray())).put(doctor("DOTT. BIANCHI LUCA", prima, presta)))));
        server.on("lib.pgm", "riepilogo", r -> { throw new Exception("down"); });
        Medico m = cardiologia();
        tapDoctor(m, 1, R.id.layout_btnprenota);
        // The doctor after the one with no services keeps both of his services.
        assertEquals(2, waitAlert("Seleziona le prestazioni di : DOTT. BIANCHI LUCA").getListView().getAdapter().getCount());
        chooseServices(0);
        settle();
        assertTrue(current() instanceof Medico);
        // A failed summary leaves the user on the doctors' list with the error toast.
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAddDeleteAndConfirmShowAnErrorOnTheSummary() throws Exception {
        tapDoctor(cardiologia(), 0, R.id.layout_btnprenota);
        chooseServices(0);
        summary(1);
        // Adding, deleting and confirming all fail from here on.
        for (String task : new String[] {"altre", "elimina", "conferma"})
            server.on("lib.pgm", task, r -> { throw new Exception("down"); });
        click(R.id.addPrestaz);
        settle();
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion sees only a toast from the next failure.
        ShadowToast.reset();
        ListView lv = view(R.id.listViewPrestazioni);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.dltPrestaz).performClick();
        idle();
        ok(alert());
        settle();
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
        // The failed delete keeps the summary open.
        assertTrue(current() instanceof ModificaPrestazioniPrenotazione);
        ShadowToast.reset();
        click(R.id.btnEndPrenota);
        ok(waitAlert("ATTENZIONE"));
        settle();
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
        // The confirmation failure never shows the success popup.
        assertFalse(String.valueOf(shadowOf(alert()).getTitle()).startsWith("COMPLIMENTI"));
    }

    @Test
    public void failedBookingDetailsAfterConfirmingShowAnError() throws Exception {
        tapDoctor(cardiologia(), 0, R.id.layout_btnprenota);
        chooseServices(0);
        summary(1);
        click(R.id.btnEndPrenota);
        ok(waitAlert("ATTENZIONE"));
        AlertDialog popup = waitAlert("COMPLIMENTI");
        // Only the details request fails, after the booking itself succeeded.
        server.on("visprest.pgm", "default", r -> { throw new Exception("down"); });
        popup.findViewById(R.id.idBtn2).performClick();
        settle();
        assertEquals(ERRORE, ShadowToast.getTextOfLatestToast());
        // A failed details load keeps the summary screen with the error toast.
        assertTrue(current() instanceof ModificaPrestazioniPrenotazione);
    }
}
