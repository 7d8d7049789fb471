/*
 * Drives the white-prescription flows end to end against the local booking server. Each test logs
 * in through the base class, opens menu 20 to book or menu 21 to release, and works the screens
 * with the type, click and wait helpers. It then checks both the views and what the server holds.
 * Tests that need an allocated prescription set dtorallo on the server's record before logging in,
 * and failure tests replace one server task with a handler that throws or blocks. The private
 * helpers at the end chain the shared steps, and each returns only once the next screen is
 * current.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import bookingserver.BookingServer;
import bookingserver.Slots;
import bookingserver.State;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.ricetta_bianca.DeallocaRicettaBianca;
import com.symenex.icup.android.activity.ricetta_bianca.ListaSSNBianca_Activity;
import com.symenex.icup.android.activity.ricetta_bianca.PrenotaSSN_BIANCA;
import com.symenex.icup.android.activity.ricetta_bianca.RiepilogoRicettaBianca;
import com.symenex.icup.android.activity.ricetta_rossa.RiepilogoPrenotazione;
import com.symenex.icup.android.multi.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: the white (dematerialised) prescription, booked (menu 20) and released (menu 21), from MainActivity. */
public class WhitePrescriptionTest extends AppTestBase {

    @Test
    public void codesAreTypedOrScannedAndAMissingOneIsRefused() throws Exception {
        openWhiteMenu();
        // With only the first NRE part typed, booking is refused with a toast and the screen stays
        // on PrenotaSSN_BIANCA.
        type(R.id.edNre1, "050A0");
        click(R.id.btnPrenotaSSN3);
        assertEquals("Inserire i numeri NRE della ricetta", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof PrenotaSSN_BIANCA);

        // The second part arrives by scan: btnBC2 must request action BTN_NRE2, the decoded text
        // fills edNre2, and edNre1 keeps what was typed.
        scan(R.id.btnBC2, "BTN_NRE2", "3234567890");
        assertEquals("050A0", this.<EditText>view(R.id.edNre1).getText().toString());
        assertEquals("3234567890", this.<EditText>view(R.id.edNre2).getText().toString());
        click(R.id.btnPrenotaSSN3);
        waitForScreen(RiepilogoRicettaBianca.class);
        // The summary shows the two parts joined, 050A0 + 3234567890 = 050A03234567890, and that
        // joined value is the NUMNRE of the app's last ssndema.pgm request.
        waitFor("summary", () -> text(R.id.nre).equals("050A03234567890"));
        assertEquals("050A03234567890", last("ssndema.pgm").get("NUMNRE"));
    }

    @Test
    public void summaryShowsThePatientThePrescriptionAndItsServices() throws Exception {
        toSummary("050A0", "4234567890");
        // The expected texts are the patient, prescription and doctor data that the server state
        // holds for prescription 4234567890.
        assertEquals("ROSSI", text(R.id.cognome));
        assertEquals("MARIO", text(R.id.nome));
        assertEquals("RSSMRA80A01L736X", text(R.id.codfisc));
        assertEquals("05/12/2026", text(R.id.datarice));
        assertEquals("D", text(R.id.prio));
        assertEquals("048", text(R.id.esenzione));
        assertEquals("DOLORE TORACICO", text(R.id.quesito));
        assertEquals("DOTT. GIALLI MARCO", text(R.id.medico));
        LinearLayout services = view(R.id.prestazRicettaBianca);
        // Service lines are read by their position in prestazRicettaBianca, so any change in the
        // number of lines per service moves these indexes.
        assertEquals("NTR: 1 - CVP: 897", ((TextView) services.getChildAt(0)).getText().toString());
        assertEquals("VISITA CARDIOLOGICA", ((TextView) services.getChildAt(1)).getText().toString());
        assertEquals("ELETTROCARDIOGRAMMA", ((TextView) services.getChildAt(5)).getText().toString());
        // A prescription that is not allocated keeps lytAlloca hidden and btnProcedi enabled; the
        // allocated case below expects the opposite.
        assertEquals(View.GONE, view(R.id.lytAlloca).getVisibility());
        assertTrue(view(R.id.btnProcedi).isEnabled());
    }

    @Test
    public void anUnknownPrescriptionShowsTheServersMessageAndStaysOnTheCodes() throws Exception {
        openWhiteMenu();
        type(R.id.edNre1, "050A0");
        type(R.id.edNre2, "9999999999");
        click(R.id.btnPrenotaSSN3);
        // The toast is awaited rather than asserted at once, because it appears only after the
        // server answers; its text names the joined NRE the server could not find.
        waitFor("message", () -> "Ricetta 050A09999999999 non trovata tra le ricette dell'assistito".equals(ShadowToast.getTextOfLatestToast()));
        waitForScreen(PrenotaSSN_BIANCA.class);
    }

    @Test
    public void anAllocatedPrescriptionShowsTheServersWarningAndCannotProceed() throws Exception {
        // A dtorallo value on the server's record makes the prescription allocated, so the summary
        // shows the server's warning in an alert, shows lytAlloca and disables btnProcedi.
        prescription("4234567890").put("dtorallo", "10/12/2026 09:30");
        toSummary("050A0", "4234567890");
        assertEquals("La ricetta è allocata dal 10/12/2026 09:30: rilasciarla prima di prenotarla di nuovo", alertMessage());
        assertEquals(View.VISIBLE, view(R.id.lytAlloca).getVisibility());
        assertTrue(!view(R.id.btnProcedi).isEnabled());
    }

    @Test
    public void aServiceThatNoClinicOffersIsNotBookableAndCannotProceed() throws Exception {
        // For 5234567890 the summary toasts that the prescription cannot be booked by phone and
        // shows txtMsg; btnProcedi then only toasts, and the screen does not change.
        toSummary("050A0", "5234567890");
        assertEquals("Ricetta NON PRENOTABILE tramite smartphone, rivolgersi direttamente allo SPORTELLO CUP", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.txtMsg).getVisibility());
        click(R.id.btnProcedi);
        assertEquals("Controllare abbinamento prestazioni prima di procedere.", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof RiepilogoRicettaBianca);
    }

    @Test
    public void bookingARowGoesThroughSummaryAndConfirmationToTheBookingNumber() throws Exception {
        toSummary("050A0", "4234567890");
        click(R.id.btnProcedi);
        ListaSSNBianca_Activity list = waitForScreen(ListaSSNBianca_Activity.class);
        waitFor("availabilities", () -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() > 0);
        ListView rows = list.getListView();
        // Slots.first works out, from the same server state, the earliest slot for A1 and 89.7;
        // the row, the booking summary and the stored booking must all match it.
        LocalDateTime first = Slots.first(server.state, "A1", "89.7");
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("AMBULATORIO CARDIOLOGIA", ((TextView) row.findViewById(R.id.val1)).getText().toString());
        assertEquals("Ore " + Slots.time(first), ((TextView) row.findViewById(R.id.txtOre)).getText().toString());
        // Exactly one availability row is expected.
        assertEquals(1, rows.getAdapter().getCount());

        row.findViewById(R.id.layout_btnprenota).performClick();
        waitForScreen(RiepilogoPrenotazione.class);
        waitFor("summary", () -> text(R.id.ora).equals(Slots.time(first)));
        // The date view holds more than the date, so only its end is compared.
        assertTrue(text(R.id.data).endsWith(Slots.date(first)));
        click(R.id.btnEndPrenota);
        // btnEndPrenota first asks for confirmation; the positive button sends the booking, and
        // the end popup is recognised by its text1 view.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("end popup", () -> alert().findViewById(R.id.text1) != null);
        // The newest booking is the last one in server.state.bookings. It must be at the first
        // slot, hold both services in the order 89.7 then 89.52, and carry the number shown in the
        // popup.
        State.Booking b = server.state.bookings.get(server.state.bookings.size() - 1);
        assertEquals(first, b.when);
        assertEquals(List.of("89.7", "89.52"), b.services);
        assertTrue(((TextView) alert().findViewById(R.id.text1)).getText().toString().contains(b.num));
        // Booking also allocates the prescription on the server.
        assertTrue(prescription("4234567890").has("dtorallo"));

        // A PDF viewer is installed before idBtn1 is tapped, because that tap ends in an
        // application/pdf view intent.
        installPdfViewer();
        alert().findViewById(R.id.idBtn1).performClick();
        // A one-element array lets the lambda keep the intent it finds; getNextStartedActivity
        // removes each intent it returns, so it cannot simply be called again after the wait.
        Intent[] viewer = new Intent[1];
        waitFor("PDF viewer", () -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/pdf", viewer[0].getType());
        File file = new File(viewer[0].getData().getPath());
        // The PDF bytes are read as ISO-8859-1 so that every byte maps to one char and the booking
        // number can be found as plain text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Prenotazione numero " + b.num));
    }

    @Test
    public void releasingAnAllocatedPrescriptionTakesItOffTheList() throws Exception {
        // Two prescriptions are allocated, and the release list is expected to show
        // 050A03234567890 first.
        prescription("4234567890").put("dtorallo", "10/12/2026 09:30");
        prescription("3234567890").put("dtorallo", "11/12/2026 10:00");
        logInAsMario();
        ListView list = openReleaseList(2);
        assertEquals("050A03234567890", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.riga1)).getText().toString());

        tapRow(list, 0);
        // tapRow opens a confirmation that names the joined NRE and the prescription's date.
        assertEquals("Rilascio la ricetta: 050A03234567890 del 01/12/2026 ?", alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The outcome comes in a second AlertDialog, so every shown dialog is searched rather than
        // only the latest. String.valueOf gives text even for a null message, which then fails the
        // match.
        waitFor("release text", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "La ricetta 050A03234567890 del 01/12/2026 è stata rilasciata".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        waitForScreen(WelcomePage.class);
        // After the release the app returns to WelcomePage, and menu 21 must now list only the
        // other prescription.
        list = openReleaseList(1);
        assertEquals("050A04234567890", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.riga1)).getText().toString());
    }

    @Test
    public void aSummaryThatCannotBeLoadedSaysSoAndStaysOnTheCodes() throws Exception {
        // getRiceDema of ssndema.pgm now throws, so loading the summary fails; the app must toast
        // the communication error and stay on the code screen.
        server.on("ssndema.pgm", "getRiceDema", r -> { throw new Exception("down"); });
        openWhiteMenu();
        type(R.id.edNre1, "050A0");
        type(R.id.edNre2, "4234567890");
        click(R.id.btnPrenotaSSN3);
        waitFor("message", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        waitForScreen(PrenotaSSN_BIANCA.class);
    }

    @Test
    public void leavingTheSummaryWhileItLoadsIgnoresTheLateAnswer() throws Exception {
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // The handler blocks on the latch and holds back a session error until the test has left
        // the summary.
        server.on("ssndema.pgm", "getRiceDema", r -> {
            answer.await();
            return new org.json.JSONObject().put("errore", "Sessione scaduta");
        });
        openWhiteMenu();
        type(R.id.edNre1, "050A0");
        type(R.id.edNre2, "4234567890");
        click(R.id.btnPrenotaSSN3);
        waitFor("summary", () -> current() instanceof RiepilogoRicettaBianca);
        // Popping the back stack leaves the summary while its request is still pending; idle lets
        // the pop finish before the answer is released.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        // The late error now arrives. After settle the app must still show PrenotaSSN_BIANCA, so
        // the answer was not acted on for a screen that is gone.
        answer.countDown();
        settle();
        assertTrue(current() instanceof PrenotaSSN_BIANCA);
    }

    @Test
    public void aReleaseListThatCannotBeLoadedSaysSoInsteadOfShowingNone() throws Exception {
        server.on("ssnrilas.pgm", null, r -> { throw new Exception("down"); });
        logInAsMario();
        openMenu("21");
        waitForScreen(DeallocaRicettaBianca.class);
        // The release list request fails; the alert must report it and empty_list_view must stay
        // hidden, so the failure is not shown as an empty list.
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(alertMessage()));
        assertEquals(View.GONE, view(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void availabilitiesThatCannotBeLoadedSaySoInsteadOfShowingNone() throws Exception {
        toSummary("050A0", "4234567890");
        // The failing getDispo handler is set only after the summary has loaded, so only the
        // availability request fails.
        server.on("ssndema.pgm", "getDispo", r -> { throw new Exception("down"); });
        click(R.id.btnProcedi);
        waitForScreen(ListaSSNBianca_Activity.class);
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void aFailedReleaseSaysSoAndKeepsThePrescriptionListed() throws Exception {
        prescription("4234567890").put("dtorallo", "10/12/2026 09:30");
        // Only the rilascia task fails, so the list still loads with its one row.
        server.on("ssnrilas.pgm", "rilascia", r -> { throw new Exception("down"); });
        logInAsMario();
        ListView list = openReleaseList(1);
        tapRow(list, 0);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("error", () -> "Errore di comunicazione con il server, riprovare".equals(alertMessage()));
        // After the error the screen must stay on the release list, and the server must still hold
        // dtorallo.
        settle();
        assertTrue(current() instanceof DeallocaRicettaBianca);
        assertTrue(prescription("4234567890").has("dtorallo"));
    }

    // --- the steps the jobs share ---

    private void openWhiteMenu() throws Exception {
        // Every white-prescription test starts here: log in, open menu 20, and wait for the code
        // entry screen.
        logInAsMario();
        openMenu("20");
        waitForScreen(PrenotaSSN_BIANCA.class);
    }

    private void toSummary(String nre1, String nre2) throws Exception {
        openWhiteMenu();
        type(R.id.edNre1, nre1);
        type(R.id.edNre2, nre2);
        click(R.id.btnPrenotaSSN3);
        waitForScreen(RiepilogoRicettaBianca.class);
        // Waiting for nre to show nre1 + nre2 confirms that the server's answer has filled the
        // summary, not only that the screen exists.
        waitFor("summary", () -> text(R.id.nre).equals(nre1 + nre2));
    }

    private ListView openReleaseList(int rows) throws Exception {
        openMenu("21");
        DeallocaRicettaBianca screen = waitForScreen(DeallocaRicettaBianca.class);
        // The count must equal rows exactly, so a list that is still loading, or still holds a
        // released row, keeps the wait going.
        waitFor(rows + " prescriptions", () -> screen.getListView().getAdapter() != null
                && screen.getListView().getAdapter().getCount() == rows);
        return screen.getListView();
    }

    /** Taps a scan button; the scanner stand-in decodes a CODE_128 image of text, while the app is paused behind it. */
    private void scan(int button, String action, String text) throws Exception {
        // The image is prepared before the tap, because CaptureActivity decodes it in onCreate.
        scanImage(text, BarcodeFormat.CODE_128);
        click(button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request's action tells which field the result fills, and CaptureActivity copies it
        // into its result intent.
        assertEquals(action, request.intent.getAction());
        // The app is paused and stopped while the scanner runs, then restarted, handed the
        // scanner's result code and intent, and resumed. As on Android, the result therefore
        // arrives before onResume.
        controller.pause().stop();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        controller.restart();
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        controller.resume();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private org.json.JSONObject prescription(String nre2) throws Exception {
        // Tests change dtorallo on the object returned here and later read it back to see what a
        // booking or release did on the server.
        return server.state.find("whitePrescriptions", "nre2", nre2);
    }
}
