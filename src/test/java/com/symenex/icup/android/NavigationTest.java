/*
 * End-to-end Robolectric tests that start the app from MainActivity against the local booking
 * server and walk its real screens. They cover the first enti list, choosing an ente, login and
 * logout, each drawer entry, back-press dialogs, the inactivity timeout, a lost network, lifecycle
 * races and restoring a guide page. Every test shares the activity, controller, server and prefs
 * fields. Helpers such as launch, chooseEnte and logInAsMario set the starting point, and waitFor
 * then polls until a condition holds. Replacing a handler with server.on for a program and task
 * makes the server fail or hold back one answer.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.help.FlipHelpActivity;
import com.symenex.icup.android.activity.help.HelpActivity;
import com.symenex.icup.android.activity.lista_enti.EntiActivity;
import com.symenex.icup.android.activity.login.LoginActivity;
import com.symenex.icup.android.multi.R;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: the start and navigation jobs, each from MainActivity through the real screens. */
public class NavigationTest extends AppTestBase {

    /**
     * Looked up again on every call, because current() changes with each screen shown.
     */
    private ListView list() {
        return current().getView().findViewById(android.R.id.list);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void firstStartListsTheEntiWithLogosAndRetriesAFailedLoad() throws Exception {
        // With the server stopped before launch, the first enti load fails and the list shows its
        // retry placeholder.
        server.stop();
        launch();
        waitForScreen(EntiActivity.class);
        // An attached adapter together with a visible empty view marks a load that has ended in
        // failure, not one still running.
        waitFor("retry placeholder", () -> list().getAdapter() != null
                && current().getView().findViewById(R.id.empty_list_view).isShown());
        // Restarts the server on the same port, parsed from everything after the last colon of
        // root(), so the address the app already holds reaches it again.
        server = new bookingserver.BookingServer().start(Integer.parseInt(server.root().replaceAll(".*:", "")));
        // Tapping the placeholder starts the reload.
        click(R.id.empty_list_view);
        // The attached adapter's rows change only when the load ends, and the list is told of it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.sleep(20);
        // Once the AsyncTask pool is drained, the list's own count must match its adapter's count,
        // which proves the list was notified of the new rows.
        assertEquals(list().getCount(), list().getAdapter().getCount());
        // Two enti are expected: codes 6 and 100 are the ones the other tests use.
        waitFor("two enti", () -> list().getAdapter().getCount() == 2);
        // Each row's logo is checked by the drawable resource it was created from, so row 0 must
        // use logo006 and row 1 logo100.
        ImageView logo = list().getAdapter().getView(0, null, list()).findViewById(R.id.pathimg);
        assertEquals(R.drawable.logo006, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ImageView logo100 = list().getAdapter().getView(1, null, list()).findViewById(R.id.pathimg);
        assertEquals(R.drawable.logo100, shadowOf(logo100.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void choosingAnEnteShowsLoginAndTheDrawerOpensEachScreen() throws Exception {
        chooseEnte("6");
        // Choosing an ente stores its root and its code in prefs.
        assertEquals(server.enteRoot("6"), prefs().getString("root", ""));
        assertEquals("6", prefs().getString("codcup", ""));
        // row() returns a drawer position, with a negative value for a code that is absent, so
        // this waits for entry 09 to appear.
        waitFor("logged-out drawer", () -> row("09") >= 0);
        // Pairs of drawer code and screen simple class name, consumed two at a time by opensEach.
        List<String> screens = Arrays.asList("01", "PrestazioniPrenotabiliActivity", "06", "Avvertenze",
                "07", "Segnalazione", "08", "HelpActivity", "10", "LoginActivity", "09", "EntiActivity");
        // The logged-out drawer has exactly the six entries listed above.
        assertEquals(6, activity.listaVociMenu.size());
        opensEach(screens);
    }

    @Test
    public void loginShowsHomeWithCentralMenuAndName() throws Exception {
        logInAsMario();
        // The action bar title greets the user once login succeeds.
        assertEquals("Ciao MARIO", title());
        waitFor("central menu", () -> list().getAdapter() != null && list().getAdapter().getCount() == 5);
        assertEquals("LOGGED", prefs().getString("LOGGED", ""));
        // Entry 05 and a 13-entry drawer appear only after login; the logout test checks that 05
        // disappears again.
        waitFor("logged-in drawer", () -> row("05") >= 0 && activity.listaVociMenu.size() == 13);
    }

    @Test
    public void loggedInDrawerOpensEachScreen() throws Exception {
        logInAsMario();
        waitFor("logged-in drawer", () -> activity.listaVociMenu.size() == 13);
        // Entry 00 comes last, so the walk ends back on the home page.
        List<String> screens = Arrays.asList("02", "PrenotaSSN", "20", "PrenotaSSN_BIANCA", "21", "DeallocaRicettaBianca",
                "03", "Specialita", "04", "FiltraListaPrenotazioni", "05", "Profilo", "00", "WelcomePage");
        opensEach(screens);
    }

    @Test
    public void wrongPasswordShowsTheReasonAndStaysOnLogin() throws Exception {
        chooseEnte("6");
        type(R.id.edCodFiscale, "RSSMRA80A01L736X");
        type(R.id.edPasswd, "sbagliata");
        click(R.id.idLogin);
        // A refused login puts the server's reason into msgLogin.
        waitFor("reason", () -> ((TextView) view(R.id.msgLogin)).getText().toString().equals("Codice fiscale o password errati"));
        assertTrue(current() instanceof LoginActivity);
        // LOGGED is not set, so the next start does not count as logged in.
        assertNotEquals("LOGGED", prefs().getString("LOGGED", ""));
    }

    @Test
    public void savedPasswordLogsInAgainAtTheNextStart() throws Exception {
        logInAsMario();
        // restart() rebuilds the app, and the saved password must log in again with no user input.
        restart();
        waitFor("home", () -> current() instanceof WelcomePage && title().equals("Ciao MARIO"));
        // Two sessions: one from the first login and one from the automatic login at restart.
        assertEquals(2, server.state.sessions.size());
    }

    @Test
    public void demoAccountLogsInAgainstTheDemoRoot() throws Exception {
        chooseEnte("6");
        // This code with the DEMO password, entered under ente 6, moves the app to ente 100's
        // root.
        logIn("tsqzvy31g20q332s", "DEMO");
        assertEquals("Ciao UTENTE", title());
        assertEquals(server.enteRoot("100"), prefs().getString("root", ""));
        // The login must go to the demo program path with task login and cusl 100.
        assertTrue(server.log.stream().anyMatch(r -> r.path.equals("/demo/servApp.pgm") && r.get("task").equals("login")
                && r.get("cusl").equals("100")));
    }

    @Test
    public void logoutClearsTheSessionAndShowsLoginWithTheLoggedOutMenu() throws Exception {
        logInAsMario();
        waitFor("logged-in drawer", () -> row("05") >= 0);
        // When logged in, drawer entry 10 logs out instead of only opening the login screen.
        openMenu("10");
        waitForScreen(LoginActivity.class);
        // The default "x" makes an absent key fail; the keys must still exist but hold empty
        // strings.
        assertEquals("", prefs().getString("SMURFID", "x"));
        assertEquals("", prefs().getString("PWD", "x"));
        assertEquals("LOGIN", prefs().getString("LOGGED", ""));
        // The drawer falls back to the logged-out set: 09 present and 05 gone.
        waitFor("logged-out drawer", () -> row("09") >= 0 && row("05") < 0);
    }

    @Test
    public void backOnTheFirstScreenAsksToEndTheApp() throws Exception {
        launch();
        waitForScreen(EntiActivity.class);
        // Back on the first screen asks for confirmation instead of closing at once.
        activity.onBackPressed();
        idle();
        assertEquals("Sei sicuro di terminare l'applicazione?", alertMessage());
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button cancels, so the activity keeps running.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void backFromACentralMenuScreenOffersTheHomePage() throws Exception {
        logInAsMario();
        waitFor("central menu and drawer", () -> list().getAdapter() != null && list().getAdapter().getCount() == 5
                && activity.listaVociMenu.size() == 13);
        // Row 0 of the home menu opens the first-availability screen.
        tapRow(list(), 0);
        waitFor("Prime disponibilita", () -> current().getClass().getSimpleName().equals("PrestazioniPrenotabiliActivity"));
        activity.onBackPressed();
        idle();
        assertEquals("Cosa vuoi fare?", alertMessage());
        // On this dialog the negative button leads to the home page rather than staying.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForScreen(WelcomePage.class);
    }

    @Test
    public void sevenIdleMinutesShowTheSessionTimeoutAndLeadToLogin() throws Exception {
        logInAsMario();
        // A touch starts the inactivity count from the current looper time.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Six idle minutes are still under the limit, so no dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(alert() == null || !alert().isShowing());
        // One more minute, seven in all, reaches the limit and shows the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("È stato superato il tempo di inattività della sessione.", alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(LoginActivity.class);
    }

    @Test
    public void networkDownDialogRetriesOnceTheNetworkIsBack() throws Exception {
        // Prefs are preset as logged out with ente 6 chosen, so the start skips the enti list.
        prefs().edit().putString("codcup", "6").putString("root", server.enteRoot("6")).putString("LOGGED", "LOGIN").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the app show its network-down dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        launch();
        Dialog down = dialogWith(R.id.cm_main);
        assertTrue(down.isShowing());
        down.findViewById(R.id.cm_main).performClick();
        idle();
        // Retrying while still offline closes that dialog and shows a new instance.
        assertTrue(dialogWith(R.id.cm_main) != down && dialogWith(R.id.cm_main).isShowing());
        server = new bookingserver.BookingServer().start(Integer.parseInt(server.root().replaceAll(".*:", "")));
        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast lets the app notice the network is back before the retry.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        dialogWith(R.id.cm_main).findViewById(R.id.cm_main).performClick();
        waitForScreen(LoginActivity.class);
        waitFor("logged-out drawer", () -> row("09") >= 0);
        // The app's network flag is set again after the successful retry.
        assertTrue(activity.bNetworkActive);
    }

    @Test
    public void aFailedReloadOfTheHomeMenuKeepsItsRowsWorking() throws Exception {
        logInAsMario();
        waitFor("central menu", () -> list().getAdapter() != null && list().getAdapter().getCount() == 5);
        // From here on, every home-menu reload fails.
        server.on("servApp.pgm", "getmenucen", r -> {
            throw new Exception("down");
        });
        // Pausing and resuming reloads the home menu.
        controller.pause().resume();
        settle();
        // The rows kept from the earlier load must still open their screen after the failed
        // reload.
        tapRow(list(), 0);
        waitFor("Prime disponibilita", () -> current().getClass().getSimpleName().equals("PrestazioniPrenotabiliActivity"));
    }

    @Test
    public void theHomeMenuLoadEndingAfterTheAppClosedDoesNoHarm() throws Exception {
        logInAsMario();
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the latch, so the menu answer arrives only after the activity is
        // gone.
        server.on("servApp.pgm", "getmenucen", r -> {
            answer.await();
            return new JSONArray().put(new JSONObject().put("id", "01").put("desc", "Prime disponibilit\u00e0").put("VISIB", "1"));
        });
        controller.pause().resume();
        // Destroyed while the reload started by the resume above is still waiting.
        controller.pause().stop().destroy();
        controller = null;
        answer.countDown();
        // The late answer is released; the test passes if handling it throws nothing.
        settle();
    }

    @Test
    public void pausesAndResumesLeaveOneReceiverOfEachBroadcast() throws Exception {
        launch();
        waitForScreen(EntiActivity.class);
        // Two pause and resume cycles; the check below shows each pause removes what its resume
        // registered.
        controller.pause().resume().pause().resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SET_NOTIFICATION_TASK")
                .putExtra("NUMPRENOTAZIONE", "1001").putExtra("CODENTE", "100"));
        idle();
        // Exactly one refusal dialog, so only one receiver of this broadcast was left registered.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Non abilitato ad accedere alla notifica".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    public void theSessionTimerEndsWithTheActivity() throws Exception {
        logInAsMario();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        controller = null;
        // Eight minutes is past the seven-minute timeout, yet no dialog may appear after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aGuidePageKeepsItsPageWhenShownAgainAndIsRestoredAfterTheProcessDied() throws Exception {
        chooseEnte("6");
        openMenu("08");
        waitForScreen(HelpActivity.class);
        click(R.id.idhlpInizio);
        waitForScreen(FlipHelpActivity.class);
        // A swipe from x 300 to 50 moves one page forward, so two swipes reach page 2.
        swipe(view(R.id.view_flipper), 300, 50);
        swipe(view(R.id.view_flipper), 300, 50);
        // Back from another screen: the page is made again on the page left.
        openMenu("08");
        waitForScreen(HelpActivity.class);
        // Popping the back stack shows the guide page again, on the page where it was left.
        activity.getSupportFragmentManager().popBackStack();
        waitForScreen(FlipHelpActivity.class);
        ViewFlipper vf = view(R.id.view_flipper);
        assertEquals(2, vf.getDisplayedChild());
        // A swipe in the opposite direction goes back one page.
        swipe(vf, 50, 300);
        assertEquals(1, vf.getDisplayedChild());
        // The process killed and the page restored by the system (the statics start empty) before the app
        // shows its start screen.
        Bundle state = new Bundle();
        // State is saved and the activity destroyed, as the system does before killing the
        // process.
        controller.pause().saveInstanceState(state).stop().destroy();
        // The three statics are reset by reflection to an empty string and zero, as a new process
        // would start with them.
        for (String name : new String[] {"iTipoHlp", "inumImages", "imgDisplayed"}) {
            Field f = FlipHelpActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            // The cast to Object lets the conditional return either the String or the boxed 0 for
            // Field.set.
            f.set(null, name.equals("iTipoHlp") ? "" : (Object) 0);
        }
        // Rebuilt from the saved bundle; the app must show its start screen without failing on the
        // empty statics.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        waitForScreen(EntiActivity.class);
    }

    private static void swipe(View v, float fromX, float toX) {
        // Both events share one down time; the up event comes 100 ms later, always at y 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Each drawer entry of the list (code, then the screen's class name) opened in turn; waits for its screen. */
    private void opensEach(List<String> screens) throws Exception {
        // Steps by two over code and class-name pairs; an odd-length list would make get(i + 1)
        // throw.
        for (int i = 0; i < screens.size(); i += 2) {
            openMenu(screens.get(i));
            String screen = screens.get(i + 1);
            waitFor(screen, () -> current().getClass().getSimpleName().equals(screen));
        }
    }

    // --- issue 27: login failures and the activation dialog ---

    @Test
    public void aLoginThatGetsNoAnswerSaysSoAndStaysOnLogin() throws Exception {
        chooseEnte("6");
        // Every login request fails, as if the server gave no answer.
        server.on("servApp.pgm", "login", r -> { throw new Exception("down"); });
        type(R.id.edCodFiscale, "RSSMRA80A01L736X");
        type(R.id.edPasswd, "Password1");
        click(R.id.idLogin);
        // Such a failure shows the communication error, not a credentials reason.
        waitFor("message", () -> ((TextView) view(R.id.msgLogin)).getText().toString()
                .equals("Errore di comunicazione con il server, riprovare"));
        assertTrue(current() instanceof LoginActivity);
    }

    @Test
    public void activatingAnAccountOpensTheMailAppsOnlyThroughTheChooser() throws Exception {
        // The user is marked as not active, so the login ends in the activation dialog.
        server.state.user("RSSMRA80A01L736X").put("active", "NO");
        chooseEnte("6");
        type(R.id.edCodFiscale, "RSSMRA80A01L736X");
        type(R.id.edPasswd, "Password1");
        click(R.id.idLogin);
        waitFor("activation dialog", () -> alert() != null && alert().isShowing() && alertMessage().contains("non ancora attivato"));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent of the email-app category.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasCategory(Intent.CATEGORY_APP_EMAIL));
        // No second started activity: no mail app was opened directly.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
