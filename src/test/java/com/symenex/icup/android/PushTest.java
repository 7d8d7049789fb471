/*
 * These Robolectric tests cover push messaging: device registration with the test server,
 * notifications built from incoming messages, and what tapping one opens. The server records
 * registrations in state.cells and every request in log, and the cell and calls helpers read those
 * under their own locks. deliver imitates a GCM arrival: it broadcasts the RECEIVE intent, builds
 * the GcmIntentService the receiver queued, and waits for its notification. tasks fixes whether
 * the host reports MainActivity in front. Tests then fire the notification's contentIntent and
 * check which activity starts and which booking number ends up on screen.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.symenex.icup.android.activity.DetailsPrenotaActivity;
import com.symenex.icup.android.activity.GcmIntentService;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.multi.R;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 13: push registration on login, removal on logout and ente change, messages shown and opened. */
public class PushTest extends AppTestBase {

    /**
     * The Robolectric application: every helper sets and reads the shadows of its system services
     * (ActivityManager, NotificationManager, started services and activities) through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A field of the registration the server holds, or null when it holds none. */
    private String cell(String field) {
        // The server thread writes cells concurrently, so the read holds the same monitor. Only
        // the first registration is read, so the tests rely on there being at most one.
        synchronized (server.state) {
            return server.state.cells.isEmpty() ? null : server.state.cells.values().iterator().next().optString(field);
        }
    }

    /** How many calls of the program (with that task, or any) the server received. */
    private long calls(String program, String task) {
        synchronized (server.log) {
            // A null task counts every call to the program: calls("visprest.pgm", null) counts any
            // booking lookup, whatever its task.
            return server.log.stream().filter(r -> r.program.equals(program) && (task == null || r.get("task").equals(task))).count();
        }
    }

    /**
     * Delivers a message as the GCM service does (the RECEIVE intent to the app's receiver, which starts
     * GcmIntentService), with the host reporting MainActivity's task in front or not; returns the notification.
     */
    private Notification deliver(String msg, String ccup, String nump, boolean appInFront) throws Exception {
        // Passing -1 keeps the service's own random id, and the wait then expects exactly one
        // notification in total, so this form fits one delivery per test.
        return deliver(msg, ccup, nump, tasks(appInFront), -1);
    }

    /** The host's task list: MainActivity's task in front, or the launcher's. */
    private List<ActivityManager.RunningTaskInfo> tasks(boolean appInFront) {
        // Only baseActivity is filled in. A launcher component stands for some other app being in
        // front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = appInFront ? new ComponentName(app, MainActivity.class)
                : new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        return Collections.singletonList(task);
    }

    /** As above, with the tasks the host lists and the service's notification id (its own random one for -1). */
    private Notification deliver(String msg, String ccup, String nump, List<ActivityManager.RunningTaskInfo> tasks, int id)
            throws Exception {
        // The task list is set before the broadcast, so it is already in place when the service
        // runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        // The category is the app's package, which addresses the app's receiver. The tests show
        // msg becomes the notification text, nump the booking number ("Numero: 1002") and ccup the
        // ente, compared with the logged-in one.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("msg", msg).putExtra("ccup", ccup).putExtra("nump", nump));
        // Running the main looper lets the receiver handle the broadcast and queue the service
        // start that the next line reads.
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the controller builds the service with the
        // receiver's intent and drives it by hand.
        ServiceController<GcmIntentService> gcm = Robolectric.buildService(GcmIntentService.class, service).create();
        // The id is set after create and before startCommand, so the notification is posted under
        // it and a second delivery does not replace the first.
        if (id >= 0) gcm.get().notification_id = id;
        // Flags 0 and start id 1, as a first plain start.
        gcm.startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (id >= 0) {
            // With an explicit id, notifications from earlier deliveries may still be listed, so
            // this one is looked up by its id rather than by count.
            waitFor("notification " + id, () -> shadowOf(nm).getNotification(id) != null);
            return shadowOf(nm).getNotification(id);
        }
        waitFor("notification", () -> shadowOf(nm).size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification of the running app: DetailsPrenotaActivity comes in front of MainActivity and goes. */
    private void tapWhileRunning(Notification n) throws Exception {
        // Firing the PendingIntent records the started activity. Here it is read from the running
        // activity's shadow, while the closed-app tests read it from the application's.
        n.contentIntent.send();
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsPrenotaActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity is paused, DetailsPrenotaActivity is created, then MainActivity is resumed.
        // This follows the order Android would use, so MainActivity's resume runs after the
        // details screen has been created.
        controller.pause();
        Robolectric.buildActivity(DetailsPrenotaActivity.class, tap).create();
        idle();
        controller.resume();
        idle();
    }

    /**
     * Returns the booking number label once the details screen is current, for example
     * "Prenotazione numero: 1002" after opening booking 1002.
     */
    private String bookingShown() throws Exception {
        waitForScreen(ListaPrenotazioniDetails.class);
        return ((TextView) view(R.id.tvNumPrenotaz)).getText().toString();
    }

    /**
     * Menu "10" logs out and menu "09" followed by ente "100" changes the ente; each must clear
     * the single registration, and a new login must restore it.
     */
    @Test
    public void loginRegistersTheDeviceAndLogoutOrAnotherEnteRemovesIt() throws Exception {
        logInAsMario();
        waitFor("registration", () -> "RSKOHM81G68G199T".equals(cell("cf")));
        // The registration carries the app id and device type besides the fiscal code of the
        // logged-in user.
        assertEquals("ICUP6", cell("appid"));
        assertEquals("ANDROID", cell("TIPCELL"));
        openMenu("10");
        waitFor("removal on logout", () -> cell("cf") == null);
        logIn("RSKOHM81G68G199T", "Password1");
        waitFor("registration at the next login", () -> "RSKOHM81G68G199T".equals(cell("cf")));
        openMenu("09");
        chooseEnte("100");
        waitFor("removal on ente change", () -> cell("cf") == null);
    }

    /**
     * Title, sub text and text are read from the notification extras. Only nump shows up, in the
     * sub text, with ccup "6" being the logged-in ente.
     */
    @Test
    public void aMessageForABookingShowsANotification() throws Exception {
        logInAsMario();
        Notification n = deliver("Promemoria: visita il 10/03", "6", "1002", true);
        assertEquals("Prenotazione ICUP", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Numero: 1002", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Promemoria: visita il 10/03", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * With the app in front, the tap goes through DetailsPrenotaActivity and ends on the booking
     * details of number 1002.
     */
    @Test
    public void tappingTheNotificationWhileTheAppRunsOpensTheBooking() throws Exception {
        logInAsMario();
        tapWhileRunning(deliver("Prenotazione spostata", "6", "1002", true));
        assertEquals("Prenotazione numero: 1002", bookingShown());
    }

    /**
     * MainActivity is destroyed and the controller dropped, so the tap must start the app anew.
     * The booking opens only after logging in again, which is why the server ends with two
     * sessions.
     */
    @Test
    public void tappingTheNotificationStartsTheAppWhichOpensTheBookingOnceLoggedIn() throws Exception {
        logInAsMario();
        controller.pause().stop().destroy();
        controller = null;
        Notification n = deliver("Prenotazione confermata", "6", "1001", false);
        n.contentIntent.send();
        // No activity is alive, so the start is recorded on the application's shadow.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // launch starts MainActivity with the tap's intent, carrying the booking number through
        // login.
        launch(tap);
        assertEquals("Prenotazione numero: 1001", bookingShown());
        assertEquals(2, server.state.sessions.size());
    }

    @Test
    public void eachNotificationOfTheClosedAppStartsItOnItsOwnBooking() throws Exception {
        // The host lists no task of the app (newer systems list only the caller's own).
        Notification older = deliver("Prenotazione confermata", "6", "1001", Collections.emptyList(), 1);
        Notification newer = deliver("Prenotazione spostata", "6", "1002", Collections.emptyList(), 2);
        newer.contentIntent.send();
        // Reads the booking number the newer tap carries into MainActivity.
        assertEquals("1002", shadowOf(app).getNextStartedActivity().getStringExtra("NUMPRENOTAZIONE"));
        older.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1001", tap.getStringExtra("NUMPRENOTAZIONE"));
    }

    @Test
    public void anOlderNotificationWhileTheAppRunsOpensItsOwnBooking() throws Exception {
        logInAsMario();
        Notification older = deliver("Prenotazione confermata", "6", "1001", tasks(true), 1);
        deliver("Prenotazione spostata", "6", "1002", tasks(true), 2);
        tapWhileRunning(older);
        assertEquals("Prenotazione numero: 1001", bookingShown());
    }

    @Test
    public void aMessageForAnotherEnteIsNotOpened() throws Exception {
        logInAsMario();
        waitFor("registration", () -> cell("cf") != null);
        // A snapshot of the registration calls made so far; the wait below compares against it to
        // detect the home page's reload.
        long sent = calls("servapp.pgm", "addCell");
        // ccup "100" is not the logged-in ente "6", so the app must refuse the booking with an
        // alert instead of opening it.
        tapWhileRunning(deliver("Prenotazione confermata", "100", "1001", true));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Non abilitato ad accedere alla notifica".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        // The home page reloads on resume; a booking load would have been queued before its registration.
        waitFor("home reloaded", () -> calls("servapp.pgm", "addCell") > sent);
        assertTrue(current() instanceof WelcomePage);
        // No booking lookup at all proves the booking of the other ente was never loaded.
        assertEquals(0, calls("visprest.pgm", null));
    }
}
