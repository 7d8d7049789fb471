/*
 * Runs the first-availability flow end to end against the in-process booking server: searching
 * services by term, paging results 20 at a time, opening a service's availabilities, switching
 * priority, opening a preparation PDF, calling by phone and booking a slot. details builds on
 * search by tapping a row of its result, and tests that need specific pages or failures first call
 * pages, which replaces the server's search answer. pages shares a one-element boolean array with
 * its test so the test can switch failures on and off between steps. last(program) returns the
 * parameters of the latest request, which is how page numbers and priorities sent to the server
 * are checked.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import bookingserver.BookingServer;
import bookingserver.Slots;
import bookingserver.State;
import com.symenex.icup.android.activity.prime_disponibilita.DetailsPrimeDispoActivity;
import com.symenex.icup.android.activity.prime_disponibilita.PrestazioniPrenotabiliActivity;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN2;
import com.symenex.icup.android.activity.ricetta_rossa.RiepilogoPrenotazione;
import com.symenex.icup.android.multi.R;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: first availabilities (menu 01), run from MainActivity through the real screens. */
public class FirstAvailabilityTest extends AppTestBase {

    @Test
    public void searchListsMatchesWithChannelsAndLoadsMore() throws Exception {
        ListView list = search("rx");
        // The first page holds 20 rows. Scrolling to row 19, the last one, reveals the load-more
        // button.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("RX ANCA", row(list, 0).get("Prestazione"));
        // Channel flags come through as drawable ids in string form, and an unavailable channel
        // maps to the empty drawable.
        assertEquals(String.valueOf(R.drawable.empty), row(list, 0).get("icup"));
        list.setSelection(19);
        idle();
        assertEquals(View.VISIBLE, view(R.id.btnLoadDisponib).getVisibility());
        click(R.id.btnLoadDisponib);
        // The second page adds two rows, 22 in all, and since no further page exists the button is
        // gone afterwards.
        waitFor("page 2", () -> list.getAdapter().getCount() == 22);
        assertEquals("2", last("visprdisp.pgm").get("ww_pagea"));
        Map<?, ?> torace = row(list, 21);
        assertEquals("RX TORACE", torace.get("Prestazione"));
        assertEquals(String.valueOf(R.drawable.ic_action_hardware_keyboard), torace.get("icup"));
        assertEquals(String.valueOf(R.drawable.ic_action_hardware_headset), torace.get("sportello"));
        assertEquals(String.valueOf(R.drawable.empty), torace.get("tel"));
        assertEquals(View.GONE, view(R.id.btnLoadDisponib).getVisibility());
    }

    @Test
    public void searchWithoutMatchesSaysSo() throws Exception {
        logInAsMario();
        openMenu("01");
        waitForScreen(PrestazioniPrenotabiliActivity.class);
        type(R.id.edFiltraPresta, "tac cranio");
        click(R.id.btnSearch);
        waitFor("toast", () -> "Non sono state trovate prestazioni con il criterio richiesto".equals(ShadowToast.getTextOfLatestToast()));
        // The term is sent unchanged, space included, and with no matches the load-more button
        // stays hidden.
        assertEquals("tac cranio", last("visprdisp.pgm").get("ww_fpresta"));
        assertEquals(View.GONE, view(R.id.btnLoadDisponib).getVisibility());
    }

    @Test
    public void switchingPriorityReloadsTheAvailabilities() throws Exception {
        // Every slot of the eye visit in the next 10 days is taken: priority B (10 days) has none, P has a later one.
        for (LocalDateTime t : Slots.free(server.state, "A2", "95.02", server.state.today, server.state.today.plusDays(10)))
            server.state.book("XXXXXX00A00X000X", "6", "A2", List.of("95.02"), t);
        // Opens the second match of "visita", the service whose slots were filled above.
        ListView rows = details("visita", 1);
        assertEquals("VISITA OCULISTICA", ((TextView) activity.findViewById(R.id.descpresta)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.icup).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.telefonica).getVisibility());
        View row = rows.getAdapter().getView(0, null, rows);
        LocalDateTime first = Slots.first(server.state, "A2", "95.02");
        // Since every slot in the next ten days is taken, the first free slot falls after that
        // window.
        assertTrue(first.isAfter(server.state.today.plusDays(10).atStartOfDay()));
        assertEquals("Ore " + Slots.time(first), ((TextView) row.findViewById(R.id.txtOre)).getText().toString());
        assertEquals("AMBULATORIO OCULISTICA", ((TextView) row.findViewById(R.id.val3)).getText().toString());
        // This availability offers no booking icon, only the phone channel.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iPrenota).getVisibility());
        activity.findViewById(R.id.bntPrioB).performClick();
        // Priority B sends "B" and gets no rows, so the empty view must be the one visible.
        waitFor("priority B", () -> "B".equals(last("visprdisp.pgm").get("prio")) && rows.getAdapter().getCount() == 0
                && activity.findViewById(R.id.empty_list_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void preparationNoteGoesToThePdfViewer() throws Exception {
        ListView rows = details("cardiolog", 0);
        View prep = rows.getAdapter().getView(0, null, rows).findViewById(R.id.iPreparazioni);
        prep.performClick();
        // Without an app for PDFs, the tap only shows this alert and starts nothing.
        assertEquals("Non è stata trovata alcuna applicazione che possa aprire documenti PDF", alertMessage());
        installPdfViewer();
        prep.performClick();
        Intent viewer = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File file = new File(viewer.getData().getPath());
        assertEquals("prep0.pdf", file.getName());
        // ISO-8859-1 maps every byte to one char, so the binary PDF decodes and its ASCII text can
        // be searched.
        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF") && text.contains("Portare gli esami cardiologici precedenti."));
    }

    @Test
    public void bookingAFirstAvailabilityCompletesOnThatSlot() throws Exception {
        ListView rows = details("cardiolog", 0);
        activity.findViewById(R.id.bntPrioD).performClick();
        // Priority D narrows the list to one availability before the booking starts.
        waitFor("priority D", () -> "D".equals(last("visprdisp.pgm").get("prio")) && rows.getAdapter().getCount() == 1);
        settle();
        // The expected slot is computed from the server state at this point, before anything is
        // booked.
        LocalDateTime first = Slots.first(server.state, "A1", "89.7");
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.iPrenota).performClick();
        waitForScreen(PrenotaSSN2.class);
        // The value joins the resource and the slot's time as yyyyMMddHHmm, so a slot at 09:30
        // ends in "0930" after "A1_" and eight date digits.
        assertEquals("A1_" + first.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm")), activity.getRrntt());
        assertEquals("89.7", activity.get_Item_Lista_Prestazione_SSN(0).get("codice"));
        assertEquals("D", activity.get_Item_Lista_Prestazione_SSN(0).get("prio"));
        type(R.id.ednumric1, "050A0");
        type(R.id.ednumric2, "1234567890");
        click(R.id.btnPrenotaSSN3);
        waitForScreen(RiepilogoPrenotazione.class);
        waitFor("summary", () -> ((TextView) view(R.id.ora)).getText().toString().equals(Slots.time(first)));
        click(R.id.btnEndPrenota);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("end popup", () -> alert().findViewById(R.id.text1) != null);
        // The newest booking in the server list must be on the resource, time and service chosen.
        State.Booking b = server.state.bookings.get(server.state.bookings.size() - 1);
        assertEquals("A1", b.resource);
        assertEquals(first, b.when);
        assertEquals(List.of("89.7"), b.services);
    }

    @Test
    public void phoneBookingDialsTheEnteNumber() throws Exception {
        IntentFilter dial = new IntentFilter(Intent.ACTION_CALL);
        dial.addDataScheme("tel");
        installApp("com.example.dialer", dial);
        details("visita", 1);
        click(R.id.telefonica);
        assertEquals("Questa disponibilità è prenotabile telefonicamente", alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = waitForStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number dialled comes from the ente data, passed as a tel: URI.
        assertEquals(Uri.parse("tel:+39-000-0000-001"), call.getData());
    }

    @Test
    public void loadingMoreKeepsEveryPageUpToTheTenth() throws Exception {
        boolean[] down = {false};
        // With 250 made-up services, ten pages of 20 fill 200 rows while more remain.
        pages(250, down);
        ListView list = search("rx");
        for (int page = 2; page <= 10; page++) {
            int rows = page * 20;
            click(R.id.btnLoadDisponib);
            waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
        }
        // Row 199 comes from index 199, which is on page 10 (indices 180 to 199) at 199 % 20 = 19,
        // hence "P10-19".
        assertEquals("P10-19", row(list, 199).get("CODPRE"));
    }

    @Test
    public void aFailedSearchOrPageSaysSoAndTheNextPressAsksForThatPageAgain() throws Exception {
        boolean[] down = {true};
        // With 45 services, page 1 holds 20 rows, page 2 brings the total to 40, and a third page
        // would hold 5.
        pages(45, down);
        logInAsMario();
        openMenu("01");
        PrestazioniPrenotabiliActivity screen = waitForScreen(PrestazioniPrenotabiliActivity.class);
        type(R.id.edFiltraPresta, "rx");
        click(R.id.btnSearch);
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        down[0] = false;
        click(R.id.btnSearch);
        ListView list = screen.getListView();
        waitFor("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        down[0] = true;
        // The toast is reset so the wait below can see a new failure message and not the earlier
        // one.
        ShadowToast.reset();
        click(R.id.btnLoadDisponib);
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        // A failed page keeps the rows already shown.
        assertEquals(20, list.getAdapter().getCount());
        down[0] = false;
        click(R.id.btnLoadDisponib);
        waitFor("page 2", () -> list.getAdapter().getCount() == 40);
        // The retry asks for page 2 again, not page 3, so a failed page does not advance the
        // counter.
        assertEquals("2", last("visprdisp.pgm").get("ww_pagea"));
    }

    @Test
    public void backFromADetailShowsTheSameRowsAndFilter() throws Exception {
        ListView list = search("rx");
        click(R.id.btnLoadDisponib);
        waitFor("page 2", () -> list.getAdapter().getCount() == 22);
        tapRow(list, 0);
        waitForScreen(DetailsPrimeDispoActivity.class);
        click(R.id.backtoList);
        PrestazioniPrenotabiliActivity screen = waitForScreen(PrestazioniPrenotabiliActivity.class);
        // Coming back restores both pages and the typed filter, not just the first page.
        assertEquals(22, screen.getListView().getAdapter().getCount());
        assertEquals("RX TORACE", row(screen.getListView(), 21).get("Prestazione"));
        assertEquals("rx", ((TextView) view(R.id.edFiltraPresta)).getText().toString());
    }

    @Test
    public void aFailedBookingRequestOrPriorityLoadSaysSoAndStaysOnTheAvailabilities() throws Exception {
        ListView rows = details("cardiolog", 0);
        activity.findViewById(R.id.bntPrioD).performClick();
        waitFor("priority D", () -> "D".equals(last("visprdisp.pgm").get("prio")) && rows.getAdapter().getCount() == 1);
        settle();
        // Only the booking request fails here. The toast must appear and the availabilities screen
        // must stay current.
        server.on("visPrDisp.pgm", "prenota", r -> { throw new Exception("down"); });
        ShadowToast.reset();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.iPrenota).performClick();
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(current() instanceof DetailsPrimeDispoActivity);

        server.on("visPrDisp.pgm", "prtTabPrime", r -> { throw new Exception("down"); });
        ShadowToast.reset();
        activity.findViewById(R.id.bntPrioB).performClick();
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // A failed priority load must not show the empty view as if no slots existed.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_view).getVisibility());
    }

    // --- the steps the jobs share ---

    /** Answers the services search with total made-up services, 20 a page (CODPRE "P<page>-<row>"), or fails while down[0]. */
    private void pages(int total, boolean[] down) {
        // The null action makes this answer every call to the program. For page p it returns
        // indices (p - 1) * 20 up to min(p * 20, total) - 1, so with total 45, page 3 returns
        // indices 40 to 44, and a page past the end returns an empty array.
        server.on("visPrDisp.pgm", null, r -> {
            if (down[0]) throw new Exception("down");
            int page = Integer.parseInt(r.get("ww_pagea"));
            org.json.JSONArray data = new org.json.JSONArray();
            for (int i = (page - 1) * 20; i < Math.min(page * 20, total); i++)
                data.put(new org.json.JSONObject().put("CODPRE", "P" + page + "-" + (i % 20)).put("Prestazione", "RX " + i).put("link", "")
                        .put("Prenotabilita", new org.json.JSONObject().put("icup", "SI").put("sportello", "NO").put("tel", "NO")));
            return new org.json.JSONObject().put("table", new org.json.JSONObject().put("data", data));
        });
    }

    /** Logged in as Mario (ente 6), menu 01, the term searched; returns the list once it holds rows. */
    private ListView search(String term) throws Exception {
        logInAsMario();
        openMenu("01");
        PrestazioniPrenotabiliActivity screen = waitForScreen(PrestazioniPrenotabiliActivity.class);
        type(R.id.edFiltraPresta, term);
        click(R.id.btnSearch);
        // Waits for at least one row, so this cannot serve a term without matches. The no-match
        // test opens the screen inline for that reason.
        waitFor("matches of " + term, () -> screen.getListView().getAdapter() != null && screen.getListView().getAdapter().getCount() > 0);
        return screen.getListView();
    }

    /** The term searched, the row tapped; returns the availabilities list once it holds rows. */
    private ListView details(String term, int position) throws Exception {
        tapRow(search(term), position);
        DetailsPrimeDispoActivity screen = waitForScreen(DetailsPrimeDispoActivity.class);
        // Availabilities load after the details screen opens, so the wait covers both a null
        // adapter and an empty one.
        waitFor("availabilities", () -> screen.getListView().getAdapter() != null && screen.getListView().getAdapter().getCount() > 0);
        return screen.getListView();
    }

    private static Map<?, ?> row(ListView list, int i) {
        // Adapter items are maps keyed as in the server's JSON rows, such as "Prestazione" and
        // "CODPRE".
        return (Map<?, ?>) list.getAdapter().getItem(i);
    }
}
