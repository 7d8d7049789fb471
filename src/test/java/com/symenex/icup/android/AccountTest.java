package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.help.FlipHelpActivity;
import com.symenex.icup.android.activity.help.HelpActivity;
import com.symenex.icup.android.activity.login.LoginActivity;
import com.symenex.icup.android.activity.login.Profilo;
import com.symenex.icup.android.activity.login.RicordaPwd;
import com.symenex.icup.android.activity.registrazione.Avvertenze;
import com.symenex.icup.android.activity.registrazione.Registrazione1;
import com.symenex.icup.android.activity.registrazione.Registrazione2;
import com.symenex.icup.android.activity.registrazione.Registrazione3;
import com.symenex.icup.android.activity.registrazione.Segnalazione;
import com.symenex.icup.android.activity.ricetta_rossa.ActvSSN;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN2;
import com.symenex.icup.android.multi.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the account jobs, each from MainActivity through the real screens against the server replacement. */
public class AccountTest extends AppTestBase {

    private static final String MARIO = "RSSMRA80A01L736X";

    @Test
    public void registersInThreeStepsThenLogsIn() throws Exception {
        String cf = "BNCGLI90C55G224Y";
        step1(cf, "Giulia", "Bianchi", false, 1990, 3, 15);
        assertEquals("15/03/1990", text(R.id.edDataNascita));
        click(R.id.btnRegistra2);

        waitForScreen(Registrazione2.class);
        Spinner citt = view(R.id.cbocittadinanza);
        waitFor("citizenships", () -> citt.getAdapter() != null && "ITALIA".equals(citt.getSelectedItem()));
        pickFromSearch(R.id.edCResidenza, "pad", "PADOVA");
        pickFromSearch(R.id.edCDomicilio, "pad", "PADOVA");
        pickFromSearch(R.id.edVia, "rom", "ROMA");
        Spinner topo = view(R.id.cbotopo);
        waitFor("street types", () -> "VIA".equals(topo.getSelectedItem()));
        type(R.id.edTelefono, "3401234567");
        type(R.id.edCivico, "7");
        click(R.id.btnRegistra3);

        waitForScreen(Registrazione3.class);
        step3("giulia.bianchi@mail.example");
        assertTrue(alertMessage().startsWith("Per completare la registrazione"));
        installPdfViewer();
        click(R.id.chkPrivacy);
        Intent[] viewed = new Intent[1];
        waitFor("PDF viewer", () -> (viewed[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/pdf", viewed[0].getType());
        byte[] pdf = Files.readAllBytes(new File(viewed[0].getData().getPath()).toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("Informativa sulla privacy - AZIENDA ULSS 6 EUGANEA"));
        assertEquals("Ho letto le norme sulla privacy", ((TextView) view(R.id.tvPrivacy)).getText().toString());
        click(R.id.btnFine);
        waitFor("registered", () -> alert().isShowing() && alertMessage().startsWith("Registrazione completata"));

        JSONObject u = server.state.user(cf);
        assertEquals("GIULIA F 19900315 G224 100", u.getString("Nome") + " " + u.getString("sesso") + " "
                + u.getString("DataNascita") + " " + u.getString("comnasci") + " " + u.getString("Cittadinanza"));
        assertEquals("G224 G224 VIA ROMA 7 3401234567", u.getString("residenza") + " " + u.getString("domicilio") + " "
                + u.getString("topon") + " " + u.getString("descInd") + " " + u.getString("civico") + " " + u.getString("telefono"));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForScreen(LoginActivity.class);
        logIn(cf, "Segreta123");
        assertTrue(activity.getSupportActionBar().getTitle().toString().contains("GIULIA"));
    }

    @Test
    public void registersAPersonOfTheRegistryWithItsAddress() throws Exception {
        String cf = "VRDLCU75C10G224R";
        step1(cf, "Luca", "Verdi", true, 1975, 3, 10);
        click(R.id.btnRegistra2);
        waitForScreen(Registrazione2.class);
        waitFor("registry notice", () -> shown("I dati di residenza provengono dall'anagrafe sanitaria e non sono modificabili.") != null);
        waitFor("locked lists", () -> "NON MODIFICABILE".equals(((Spinner) view(R.id.cbotopo)).getSelectedItem()));
        assertEquals("NON MODIFICABILE", text(R.id.edVia));
        assertFalse(view(R.id.edCResidenza).isEnabled() || view(R.id.cbocittadinanza).isEnabled());
        type(R.id.edTelefono, "3331112222");
        click(R.id.btnRegistra3);
        waitForScreen(Registrazione3.class);
        installPdfViewer();
        step3("luca.verdi@mail");
        click(R.id.chkPrivacy);
        waitFor("PDF", () -> "SI".equals(activity.registra.getPrivacy()));
        click(R.id.btnFine);
        waitFor("bad email", () -> "Indirizzo email non corretto".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.state.user(cf));
        type(R.id.edEmail, "luca.verdi@mail.example");
        type(R.id.edConfEmail, "luca.verdi@mail.example");
        click(R.id.btnFine);
        waitFor("registered", () -> shown("Registrazione completata con successo - Verrà inviata una email di conferma"
                + " all'indirizzo configurato") != null);
        JSONObject u = server.state.user(cf);
        assertEquals("NO 100 G224 VIA GIUSTINIANI 5 3331112222", u.getString("modificaCampi") + " " + u.getString("Cittadinanza") + " "
                + u.getString("residenza") + " " + u.getString("topon") + " " + u.getString("descInd") + " "
                + u.getString("civico") + " " + u.getString("telefono"));
    }

    @Test
    public void registrationAfterTheProfileListsEachCitizenshipAndStreetTypeOnce() throws Exception {
        logInAsMario();
        openProfile();
        openMenu("09");
        step1("BNCGLI90C55G224Y", "Giulia", "Bianchi", false, 1990, 3, 15);
        click(R.id.btnRegistra2);
        waitForScreen(Registrazione2.class);
        Spinner citt = view(R.id.cbocittadinanza), topo = view(R.id.cbotopo);
        waitFor("lists", () -> "ITALIA".equals(citt.getSelectedItem()) && "VIA".equals(topo.getSelectedItem()));
        assertEquals(server.state.list("citizenships").length(), citt.getAdapter().getCount());
        assertEquals(server.state.list("streetTypes").length(), topo.getAdapter().getCount());
        citt.setSelection(citt.getAdapter().getCount() - 1);
        idle();
        assertEquals("216", activity.registra.getCodcittadinanza());
    }

    @Test
    public void registrationRefusesABadOrTakenTaxCode() throws Exception {
        chooseEnte("6");
        click(R.id.idRegistra);
        waitForScreen(Registrazione1.class);
        type(R.id.edNome, "Mario");
        type(R.id.edCognome, "Rossi");
        type(R.id.edDataNascita, "01/01/1980");
        type(R.id.edCNascita, "VENEZIA");
        type(R.id.edCodFiscale, "RSSMRA80A01L73");
        int before = server.log.size();
        click(R.id.btnRegistra2);
        assertEquals("Codice fiscale non corretto", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.log.size());
        type(R.id.edCodFiscale, MARIO);
        click(R.id.btnRegistra2);
        waitFor("taken toast", () -> "Codice Fiscale già registrato".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof Registrazione1);
        assertEquals(2, server.state.users.size());
    }

    @Test
    public void recoversThePassword() throws Exception {
        chooseEnte("6");
        installApp("org.mail.app", new IntentFilter(Intent.ACTION_MAIN));
        click(R.id.idRicorda);
        waitForScreen(RicordaPwd.class);
        type(R.id.edCodFiscale, MARIO);
        type(R.id.edEmail, "mario.rossi@mail.example");
        click(R.id.btnRicorda);
        waitFor("sent", () -> alert() != null && alert().isShowing() && "Verifica la tua email".equals(alertMessage()));
        assertEquals(1, server.state.mails.size());
        String mail = server.state.mails.get(0).getString("text");
        String pwd = mail.substring(mail.lastIndexOf(' ') + 1);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        waitForScreen(LoginActivity.class);
        logIn(MARIO, pwd);
    }

    @Test
    public void showsAndEditsTheProfileTwice() throws Exception {
        logInAsMario();
        openProfile();
        assertEquals("ROSSI 01/01/1980 PADOVA ROMA 3331234567", text(R.id.edCognome) + " " + text(R.id.edDataNascita) + " "
                + text(R.id.edCResidenza) + " " + text(R.id.edVia) + " " + text(R.id.edTelefono));
        type(R.id.edTelefono, "3479999999");
        type(R.id.edEmail, "mario@mail.example");
        click(R.id.idModificaProfilo);
        waitFor("saved", () -> shown("Il profilo è stato aggiornato con successo.") != null);
        assertEquals("3479999999", server.state.user(MARIO).getString("telefono"));
        waitForHome();

        openProfile();
        assertEquals("3479999999 mario@mail.example", text(R.id.edTelefono) + " " + text(R.id.edEmail));
        Spinner citt = view(R.id.cbocittadinanza);
        assertEquals(server.state.list("citizenships").length(), citt.getAdapter().getCount());
        citt.setSelection(citt.getAdapter().getCount() - 1);
        idle();
        assertEquals("216", activity.modificaProfilo.getCodcittadinanza());
    }

    @Test
    public void changesThePasswordTwice() throws Exception {
        logInAsMario();
        openProfile();
        click(R.id.idCambiaPwd);
        assertEquals("La password attuale NON è corretta", changePassword("Sbagliata1", "Nuova12345"));
        changePassword("Password1", "Nuova12345");
        waitFor("changed", () -> shown("La password è stata modificata con successo.") != null);
        assertEquals("Nuova12345", server.state.user(MARIO).getString("pwd"));
        shown("La password è stata modificata con successo.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForHome();

        openProfile();
        click(R.id.idCambiaPwd);
        changePassword("Nuova12345", "Terza12345");
        waitFor("changed again", () -> shown("La password è stata modificata con successo.") != null);
        assertEquals("Terza12345", server.state.user(MARIO).getString("pwd"));
        waitForHome();
        openMenu("10");
        waitForScreen(LoginActivity.class);
        logIn(MARIO, "Terza12345");
    }

    @Test
    public void sendsReportsLoggedOutAndIn() throws Exception {
        chooseEnte("6");
        openMenu("07");
        waitForScreen(Segnalazione.class);
        type(R.id.edEmail, "anna@mail.example");
        type(R.id.edCodFiscale, "VRDNNA70A41G224X");
        report(1, "La app si chiude");
        waitFor("thanks", () -> shown("Grazie per la segnalazione") != null);
        shown("Grazie per la segnalazione").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForHome();

        openMenu("10");
        waitForScreen(LoginActivity.class);
        logIn(MARIO, "Password1");
        openMenu("07");
        waitForScreen(Segnalazione.class);
        assertFalse(view(R.id.edEmail).isShown());
        report(3, "");
        assertEquals("Inserire una descrizione del problema", ShadowToast.getTextOfLatestToast());
        report(3, "Vorrei un promemoria");
        waitFor("second thanks", () -> shown("Grazie per la segnalazione") != null);

        JSONObject out = server.state.reports.get(0), in = server.state.reports.get(1);
        assertEquals("Malfunzionamento anna@mail.example VRDNNA70A41G224X false",
                out.getString("tipo") + " " + out.getString("mail") + " " + out.getString("cf") + " " + out.getBoolean("logged"));
        assertTrue(out.getString("text").startsWith("La app si chiude - Telefono: "));
        assertEquals("Altro mario.rossi@mail.example RSSMRA80A01L736X true",
                in.getString("tipo") + " " + in.getString("mail") + " " + in.getString("cf") + " " + in.getBoolean("logged"));
    }

    // --- registration and reports: failed calls, typed symbols, a row tapped during a search (issue 26) ---

    private static final String FAILED = "Errore di comunicazione con il server, riprovare";
    private static final String REGISTERED = "Registrazione completata con successo - Verrà inviata una email di conferma"
            + " all'indirizzo configurato";

    @Test
    public void registrationStopsAtStep1WhenACallFails() throws Exception {
        server.on("register.pgm", "register", r -> { throw new Exception("down"); });
        step1("BNCGLI90C55G224Y", "Giulia", "Bianchi", false, 1990, 3, 15);
        click(R.id.btnRegistra2);
        waitFor("check error", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(current() instanceof Registrazione1);

        server.on("register.pgm", "regiPass1", r -> { throw new Exception("down"); });
        ShadowToast.reset();
        click(R.id.btnRegistra2);
        waitFor("step 1 error", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(current() instanceof Registrazione1);
    }

    @Test
    public void registrationTakesACorrectedTaxCodeAndShowsAFailedSending() throws Exception {
        String cf = "VRDLCU75C10G224R";
        step1("VRDLCU75C10G224Q", "Luca", "Verdi", true, 1975, 3, 10);
        type(R.id.edCodFiscale, cf);
        view(R.id.edCodFiscale).requestFocus();
        view(R.id.edNome).requestFocus();
        idle();
        click(R.id.btnRegistra2);
        waitForScreen(Registrazione2.class);
        waitFor("locked lists", () -> "NON MODIFICABILE".equals(((Spinner) view(R.id.cbotopo)).getSelectedItem()));
        type(R.id.edTelefono, "3331112222");
        click(R.id.btnRegistra3);
        waitForScreen(Registrazione3.class);
        installPdfViewer();
        step3("luca.verdi@mail.example");
        click(R.id.chkPrivacy);
        waitFor("PDF", () -> "SI".equals(activity.registra.getPrivacy()));
        server.on("register.pgm", "register", r -> { throw new Exception("down"); });
        click(R.id.btnFine);
        waitFor("error", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shown(REGISTERED));
        assertEquals(null, server.state.user(cf));
    }

    @Test
    public void registrationSendsPasswordAndEmailAsTypedThenOffersTheMailApps() throws Exception {
        String cf = "VRDLCU75C10G224R";
        step1(cf, "Luca", "Verdi", true, 1975, 3, 10);
        click(R.id.btnRegistra2);
        waitForScreen(Registrazione2.class);
        waitFor("locked lists", () -> "NON MODIFICABILE".equals(((Spinner) view(R.id.cbotopo)).getSelectedItem()));
        type(R.id.edTelefono, "3331112222");
        click(R.id.btnRegistra3);
        waitForScreen(Registrazione3.class);
        installPdfViewer();
        for (int id : new int[] {R.id.edPassword, R.id.edConfPassword}) type(id, "Segreta+1&2");
        for (int id : new int[] {R.id.edEmail, R.id.edConfEmail}) type(id, "luca+cup@mail.example");
        click(R.id.chkPrivacy);
        waitFor("PDF", () -> "SI".equals(activity.registra.getPrivacy()));
        click(R.id.btnFine);
        waitFor("registered", () -> shown(REGISTERED) != null);
        JSONObject u = server.state.user(cf);
        assertEquals("Segreta+1&2 luca+cup@mail.example", u.getString("pwd") + " " + u.getString("MAIL"));

        shadowOf(activity).clearNextStartedActivities();
        shown(REGISTERED).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSearchRowTappedWhileTheNextSearchRunsIsTaken() throws Exception {
        chooseEnte("6");
        click(R.id.idRegistra);
        waitForScreen(Registrazione1.class);
        view(R.id.edCNascita).requestFocus();
        idle();
        waitFor("search screen", () -> current() instanceof ListFragment && current().getView() != null);
        ListView list = ((ListFragment) current()).getListView();
        type(R.id.edFiltra, "pad");
        settle();
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        type(R.id.edFiltra, "pado");
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("back on the form", () -> current() instanceof Registrazione1 && current().getView() != null
                && "PADOVA".equals(text(R.id.edCNascita)));
        settle();
    }

    @Test
    public void reportSendsTheTextAsTypedAndKeepsTheFormWhenRefusedOrFailed() throws Exception {
        chooseEnte("6");
        openMenu("07");
        waitForScreen(Segnalazione.class);
        type(R.id.edEmail, "anna+cup@mail.example");
        type(R.id.edCodFiscale, "VRDNNA70A41G224X");
        report(1, "Prenota & disdici: 50%+1 non va");
        waitFor("thanks", () -> shown("Grazie per la segnalazione") != null);
        JSONObject out = server.state.reports.get(0);
        assertEquals("anna+cup@mail.example", out.getString("mail"));
        assertTrue(out.getString("text").startsWith("Prenota & disdici: 50%+1 non va - Telefono: "));
        shown("Grazie per la segnalazione").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        openMenu("07");
        waitForScreen(Segnalazione.class);
        type(R.id.edEmail, "anna@mail");
        type(R.id.edCodFiscale, "VRDNNA70A41G224X");
        report(2, "Seconda segnalazione");
        waitFor("refused", () -> "Indirizzo email non corretto".equals(ShadowToast.getTextOfLatestToast()));
        server.on("segnal2.pgm", null, r -> { throw new Exception("down"); });
        click(R.id.btnSegnala);
        waitFor("error", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof Segnalazione);
        assertEquals("Seconda segnalazione", text(R.id.edDescrizione));
        assertEquals(1, server.state.reports.size());
    }

    @Test
    public void showsTheNoticesOfTheEnte() throws Exception {
        chooseEnte("6");
        openMenu("06");
        waitForScreen(Avvertenze.class);
        String url = shadowOf((WebView) view(R.id.avvertenzeWeb)).getLastLoadedUrl();
        assertEquals(prefs().getString("web", ""), url);
    }

    @Test
    public void turnsTheGuidePagesAndTheFormHelp() throws Exception {
        logInAsMario();
        int[] buttons = {R.id.idhlpInizio, R.id.idhlpPD, R.id.idhlpRR, R.id.idhlpLP, R.id.idhlpGestionePren,
            R.id.idhlpProfilo, R.id.idhlpRegistrazione};
        int[] pages = {4, 7, 8, 5, 7, 3, 3};
        openMenu("08");
        for (int i = 0; i < buttons.length; i++) {
            waitForScreen(HelpActivity.class);
            click(buttons[i]);
            waitForScreen(FlipHelpActivity.class);
            ViewFlipper vf = view(R.id.view_flipper);
            assertEquals(pages[i], vf.getChildCount());
            for (int k = 0; k < pages[i]; k++) swipe(vf, 300, 50);
            assertEquals(pages[i] - 1, vf.getDisplayedChild());
            swipe(vf, 50, 300);
            assertEquals(pages[i] - 2, vf.getDisplayedChild());
            activity.getSupportFragmentManager().popBackStack();
            idle();
        }

        openMenu("02");
        waitForScreen(PrenotaSSN.class);
        click(R.id.addPrestaz);
        ActvSSN search = waitForScreen(ActvSSN.class);
        type(R.id.edFiltraPresta, "cardio");
        waitFor("services", () -> search.getListView().getAdapter() != null && search.getListView().getAdapter().getCount() > 0);
        tapRow(search.getListView(), 0);
        waitForScreen(PrenotaSSN.class);
        click(R.id.btnPrenotaSSN2);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForScreen(PrenotaSSN2.class);
        click(R.id.btnHelp1);
        Dialog help = dialogWith(R.id.cm_main);
        assertTrue(help.isShowing());
        help.findViewById(R.id.cm_main).performClick();
        idle();
        assertFalse(help.isShowing());
    }

    // --- steps the jobs share ---

    /** Login's "Registrati", then step 1 filled: birth date by the picker, birth town PADOVA by search. */
    private void step1(String cf, String name, String surname, boolean male, int year, int month, int day) throws Exception {
        chooseEnte("6");
        click(R.id.idRegistra);
        waitForScreen(Registrazione1.class);
        type(R.id.edCodFiscale, cf);
        type(R.id.edNome, name);
        type(R.id.edCognome, surname);
        if (male) click(R.id.rbmaschio);
        click(R.id.datepickerbutton);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pickFromSearch(R.id.edCNascita, "pad", "PADOVA");
    }

    /** Step 3: password twice, email twice, then Fine (refused while the privacy box is unticked). */
    private void step3(String email) {
        type(R.id.edPassword, "Segreta123");
        type(R.id.edConfPassword, "Segreta123");
        type(R.id.edEmail, email);
        type(R.id.edConfEmail, email);
        click(R.id.btnFine);
    }

    /**
     * Focus on the field opens its search screen; the text is typed and, once the search is shown (the screen keeps
     * the last search's rows until then), the row with that label tapped.
     */
    private void pickFromSearch(int field, String term, String label) throws Exception {
        Class<?> form = current().getClass();
        view(field).requestFocus();
        idle();
        waitFor("search screen", () -> current() instanceof ListFragment && current().getView() != null);
        ListFragment search = (ListFragment) current();
        type(R.id.edFiltra, term);
        settle();
        waitFor("rows of " + term, () -> search.getListView().getAdapter() != null && search.getListView().getAdapter().getCount() > 0);
        ListView list = search.getListView();
        int i = 0;
        while (!label.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("label"))) i++;
        tapRow(list, i);
        waitFor("back on the form", () -> form.isInstance(current()) && current().getView() != null
                && label.equals(text(field)));
    }

    /** The home page shown and loaded (its central menu, then "Ciao <name>" for a logged-in user). */
    private void waitForHome() throws Exception {
        waitFor("home page", () -> current() instanceof WelcomePage && current().getView() != null
                && shown("Attendere prego") == null && (activity.getSupportActionBar().getTitle().toString().startsWith("Ciao")
                        || !"LOGGED".equals(prefs().getString("LOGGED", ""))));
    }

    private void openProfile() throws Exception {
        openMenu("05");
        waitForScreen(Profilo.class);
        waitFor("profile", () -> "MARIO".equals(text(R.id.edNome))
                && ((Spinner) view(R.id.cbocittadinanza)).getAdapter() != null && ((Spinner) view(R.id.cbotopo)).getAdapter() != null);
    }

    /** Fills the change-password popup, taps Cambia and returns the popup's message. */
    private String changePassword(String old, String neu) {
        Dialog popup = dialogWith(R.id.msgCambio);
        ((EditText) popup.findViewById(R.id.edvecchiaPwd)).setText(old);
        ((EditText) popup.findViewById(R.id.ednuovaPwd)).setText(neu);
        ((EditText) popup.findViewById(R.id.ednuovaPwd2)).setText(neu);
        popup.findViewById(R.id.idCambia).performClick();
        idle();
        return ((TextView) popup.findViewById(R.id.msgCambio)).getText().toString();
    }

    private void report(int type, String text) {
        ((Spinner) view(R.id.cboTipo)).setSelection(type);
        type(R.id.edDescrizione, text);
        click(R.id.btnSegnala);
    }

    /** The shown AlertDialog with that message (progress dialogs of the next screen may come after it), or null. */
    private AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    // --- issue 27: failures of password recovery and profile ---

    private static final String NO_SERVER = "Errore di comunicazione con il server, riprovare";

    @Test
    public void passwordRecoveryShowsARefusalOrAFailureAndStays() throws Exception {
        chooseEnte("6");
        click(R.id.idRicorda);
        waitForScreen(RicordaPwd.class);
        type(R.id.edCodFiscale, MARIO);
        type(R.id.edEmail, "altro@mail.example");
        click(R.id.btnRicorda);
        waitFor("refusal", () -> shown("L'indirizzo email non corrisponde a quello registrato") != null);
        shown("L'indirizzo email non corrisponde a quello registrato").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        server.on("register.pgm", "recPwd", r -> { throw new Exception("down"); });
        click(R.id.btnRicorda);
        waitFor("failure", () -> shown(NO_SERVER) != null);
        assertTrue(current() instanceof RicordaPwd);
        assertTrue(server.state.mails.isEmpty());
    }

    @Test
    public void aProfileThatFailsToLoadIsReportedAndNotSent() throws Exception {
        logInAsMario();
        server.on("profilo.pgm", null, r -> { throw new Exception("down"); });
        openMenu("05");
        waitForScreen(Profilo.class);
        waitFor("load error", () -> shown(NO_SERVER) != null);
        click(R.id.idModificaProfilo);
        waitFor("not loaded", () -> shown("Profilo non caricato, riaprire la pagina e riprovare") != null);
        assertTrue(server.log.stream().noneMatch(r -> r.get("task").equals("chgprof")));
    }

    @Test
    public void aFailedProfileUpdateOrPasswordChangeIsNotShownAsDone() throws Exception {
        logInAsMario();
        openProfile();
        server.on("profilo.pgm", "chgprof", r -> { throw new Exception("down"); });
        server.on("profilo.pgm", "chgpass1", r -> { throw new Exception("down"); });
        type(R.id.edTelefono, "3479999999");
        click(R.id.idModificaProfilo);
        waitFor("update error", () -> shown(NO_SERVER) != null);
        shown(NO_SERVER).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(current() instanceof Profilo);
        click(R.id.idCambiaPwd);
        changePassword("Password1", "Nuova12345");
        waitFor("change error", () -> shown(NO_SERVER) != null);
        assertEquals("Password1", prefs().getString("PWD", ""));
        assertTrue(current() instanceof Profilo);
    }

    @Test
    public void aStreetSearchShowsOnlyTheRowsOfItsLastTerm() throws Exception {
        logInAsMario();
        openProfile();
        CountDownLatch typed = new CountDownLatch(1);
        server.on("cupauto.pgm", "getind", r -> {
            if (r.get("term").equals("gi")) typed.await(10, TimeUnit.SECONDS);
            String street = r.get("term").toUpperCase();
            return new JSONArray().put(new JSONObject().put("id", street).put("label", street).put("value", street));
        });
        view(R.id.edVia).requestFocus();
        idle();
        waitFor("street search", () -> current() instanceof ListFragment && current().getView() != null);
        ListFragment search = (ListFragment) current();
        type(R.id.edFiltra, "gi");
        waitFor("first lookup sent", () -> server.log.stream().anyMatch(r -> r.get("term").equals("gi")));
        type(R.id.edFiltra, "rom");
        typed.countDown();
        settle();
        ListView list = search.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ROM", ((Map<?, ?>) list.getAdapter().getItem(0)).get("label"));
    }
}
