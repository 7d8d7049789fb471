/*
 * Gives each Robolectric test a fresh booking server and app state, and drives the app's real
 * screens the way a user would. Each test gets a new server, bound to the port remembered from the
 * first test, with system properties pointing the app at it. Statics are cleared and MainActivity
 * is launched through a controller. Helpers then type, tap, open menus and wait on the main looper
 * until screens, lists or dialogs appear. Because AsyncTasks run on real threads, settle() must
 * run before each next action and before teardown, so no posted result lands on a later screen or
 * test.
 */
package com.symenex.icup.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import bookingserver.BookingServer;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.login.LoginActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.symenex.icup.android.multi.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Base of the app's tests: a fresh booking server per test (the properties icup.enti.url and icup.demo.root
 * point at it), MainActivity launched through Robolectric, and helpers that drive the real screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // Each test's server is a new one on the same port: no connection may outlive it.
        System.setProperty("http.keepAlive", "false");
    }

    /** EntiActivity keeps the ente list URL in a constant, so every test's server takes the first one's port. */
    private static int port;

    /**
     * Replaced in every startServer, so each test's requests are logged apart from the others.
     */
    protected BookingServer server;
    /**
     * Null until launch() runs; stopAll uses that to skip teardown for tests that never started
     * the app.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // On the first test port is still 0; later tests pass the port that the first server
        // reported.
        server = new BookingServer().start(port);
        // Takes the digits after the last colon of the root, so a root ending in ":8123" stores
        // 8123 for the next test.
        port = Integer.parseInt(server.root().substring(server.root().lastIndexOf(':') + 1));
        System.setProperty("icup.enti.url", server.entiUrl());
        System.setProperty("icup.demo.root", server.enteRoot("100"));
        // Must come after the properties are set, so any screen built later reads this test's
        // server.
        resetStatics();
    }

    @After
    public void stopAll() throws Exception {
        // A load still running would end in the next test, on this test's screens.
        if (controller != null) settle();
        // Done only after settle, so no onPostExecute runs on a destroyed activity.
        if (controller != null) controller.pause().stop().destroy();
        // The server stops last, because the settle above may still be waiting on a request it is
        // answering.
        server.stop();
    }

    /** The app's SharedPreferences "LOGINDATA" (fresh in each test). */
    protected SharedPreferences prefs() {
        // Reads the same file name and mode as the app, so tests can seed or check the stored
        // login.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as the launcher does and waits for its first screen. */
    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** A next start: the activity is destroyed, the process's statics cleared, and MainActivity launched again. */
    protected MainActivity restart() throws Exception {
        // The old activity is fully destroyed before statics are cleared, so its fragments cannot
        // be picked up again.
        controller.pause().stop().destroy();
        resetStatics();
        return launch();
    }

    /** A start in a fresh process by an intent (e.g. a notification's tap), after the app was closed. */
    protected MainActivity launch(android.content.Intent intent) throws Exception {
        // Statics are cleared before the intent is delivered, as in a process that was killed.
        resetStatics();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Points the scanner stand-in at an image of text as a barcode of that format, the frame the camera would see. */
    protected static void scanImage(String text, BarcodeFormat format) throws Exception {
        // Encodes the text into a 400 by 120 module matrix of the chosen format.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 120);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File png = File.createTempFile("barcode", ".png");
        ImageIO.write(img, "png", png);
        // The scanner reads this property, so the image path stays in effect for later scans in
        // the same JVM.
        System.setProperty("icup.scan.image", png.getPath());
    }

    /** Installs a PDF viewer as the app looks one up: ACTION_VIEW of application/pdf, default category. */
    protected void installPdfViewer() throws Exception {
        // Type and category must match the app's lookup, or the package manager will not resolve
        // the viewer.
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        installApp("org.example.pdfviewer", f);
    }

    /** Waits for the app to start another activity and returns its intent. */
    protected Intent waitForStarted() throws Exception {
        // A one-slot array lets the lambda hand the intent back out.
        Intent[] got = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a second call waits for a later
        // start.
        waitFor("started activity", () -> (got[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return got[0];
    }

    /** The last request the server received for program. */
    protected BookingServer.Request last(String program) {
        // Walks from the newest entry, so repeated calls to the same program return the latest.
        for (int i = server.log.size() - 1; i >= 0; i--)
            if (server.log.get(i).program.equals(program)) return server.log.get(i);
        throw new AssertionError("no " + program);
    }

    /** Runs the main looper's pending work. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the app's AsyncTasks run on real threads); fails after 30 s. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once; every check below compares against it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper runs before each check, so results the background threads have posted get
            // delivered.
            idle();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                // A condition that throws, for example on a screen whose view is still null,
                // counts as not yet true.
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            // The timeout is checked only after the condition has failed, so a condition that
            // comes true right at the deadline still passes. The message names the current
            // fragment's class to show where the app got stuck.
            assertTrue("timed out waiting for " + what + " (screen: " + (activity == null || current() == null ? null
                    : current().getClass().getSimpleName()) + ")", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until no AsyncTask of the app is running or queued and the main looper has run what they posted. The app
     * fills some lists from doInBackground and its onPostExecute needs the screen that started it: as a user waits for
     * the progress dialog to go, the tests wait for this before the next tap or screen.
     */
    protected void settle() throws Exception {
        // The cast relies on AsyncTask's default pool being a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // execute() runs through the serial executor, whose task is "active" from its hand-over until it has posted its
        // result: the pool alone misses a task whose worker thread has not started yet.
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        // Private fields of the serial executor: the task handed over and the tasks still waiting.
        Field active = serial.getClass().getDeclaredField("mActive");
        Field queued = serial.getClass().getDeclaredField("mTasks");
        active.setAccessible(true);
        queued.setAccessible(true);
        waitFor("background loads", () -> {
            // Both fields are read under the executor's own monitor, so a hand-over between them
            // is not seen half done.
            synchronized (serial) {
                if (active.get(serial) != null || !((java.util.Collection<?>) queued.get(serial)).isEmpty()) return false;
            }
            // Quiet only when the pool has no running or queued work and the main looper has
            // nothing left to run.
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** The fragment shown in R.id.content_frame. */
    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until R.id.content_frame shows a fragment of the class, with its view, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(Class<T> type) throws Exception {
        // Needs both the class and a created view, since view() and its callers dereference
        // getView().
        waitFor(type.getSimpleName(), () -> type.isInstance(current()) && current().getView() != null);
        T screen = (T) current();
        // The screen's own loads finish before the caller touches it.
        settle();
        return screen;
    }

    /** A view of the current screen. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment.
        return (T) current().getView().findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        // Runs whatever the click posted, for example a fragment transaction.
        idle();
    }

    /** Taps row position of a list (as a touch does, through the list's item click listener). */
    protected void tapRow(ListView list, int position) {
        // Builds a fresh row view for the position and passes the adapter's id, as the list does
        // on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** First start to Login: launches the app on the ente list and picks the ente with that codcup. */
    protected void chooseEnte(String codcup) throws Exception {
        // Reuses an activity that is already running, so a test can launch with an intent first.
        if (activity == null) launch();
        ListView list = waitForListRows();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> row = (HashMap<String, String>) list.getAdapter().getItem(i);
            // Rows are maps keyed by column name; only "codcup" is compared.
            if (codcup.equals(row.get("codcup"))) {
                tapRow(list, i);
                waitForScreen(LoginActivity.class);
                return;
            }
        }
        // Reached only when no row matches, after every row of the loaded list has been checked.
        throw new AssertionError("no ente " + codcup);
    }

    private ListView waitForListRows() throws Exception {
        // Waits for at least one row, because an adapter can be set before its data has arrived.
        waitFor("ente list", () -> current() != null && current().getView() != null
                && ((ListView) current().getView().findViewById(android.R.id.list)).getAdapter() != null
                && ((ListView) current().getView().findViewById(android.R.id.list)).getAdapter().getCount() > 0);
        settle();
        return current().getView().findViewById(android.R.id.list);
    }

    /** On the Login screen: types the tax code and password and taps Login, then waits for the home page. */
    protected void logIn(String cf, String pwd) throws Exception {
        type(R.id.edCodFiscale, cf);
        type(R.id.edPasswd, pwd);
        click(R.id.idLogin);
        // The title check tells the loaded home page apart from a WelcomePage whose greeting is
        // not yet set.
        waitFor("home page", () -> current() instanceof WelcomePage
                && activity.getSupportActionBar().getTitle().toString().startsWith("Ciao"));
        settle();
    }

    /** Chooses ente 6 and logs in as its seed user. */
    protected void logInAsMario() throws Exception {
        chooseEnte("6");
        logIn("RSKOHM81G68G199T", "Password1");
    }

    /** Waits for the drawer menu to hold the id, then opens it as a tap on its drawer row does. */
    protected void openMenu(String id) throws Exception {
        settle();
        // The drawer rows come from a load, so the id may appear only after a while.
        waitFor("drawer row " + id, () -> row(id) >= 0);
        // Passes the row position and the same arguments a drawer tap passes.
        activity.selectItem(row(id), "", true);
        idle();
    }

    /** The drawer row position of a menu id, or -1. */
    protected int row(String id) {
        // A linear scan by the "id" key; the first matching row wins.
        for (int i = 0; i < activity.listaVociMenu.size(); i++)
            if (id.equals(activity.listaVociMenu.get(i).get("id"))) return i;
        return -1;
    }

    /** The latest AlertDialog shown, or null. */
    protected AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest AlertDialog. */
    protected String alertMessage() {
        // Throws if no AlertDialog has been shown yet, since alert() then returns null.
        return shadowOf(alert()).getMessage().toString();
    }

    /** The latest dialog of any kind, or null. */
    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog shown that holds a view with the id (e.g. R.id.cm_main: the network-down dialog), or null. */
    protected Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched newest first, so an older dialog that reuses the same id loses to a newer one.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(id) != null) return shown.get(i);
        return null;
    }

    /** Installs another app with an activity answering the filter (a PDF viewer, the dialer, maps, calendar, mail). */
    protected ComponentName installApp(String pkg, IntentFilter filter) throws Exception {
        // The activity's class name is the package plus ".Main", for example
        // "org.example.pdfviewer.Main".
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The "IfNotPresent" form lets a test install the same package twice without failing.
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, filter);
        return c;
    }

    /** Nulls the app's static fragment singletons and MainActivity's notification statics, which outlive a test. */
    private static void resetStatics() throws Exception {
        // Two levels up from MainActivity's class file is the package root
        // "com.symenex.icup.android". This works only while classes are plain files on disk.
        File top = new File(MainActivity.class.getResource("MainActivity.class").toURI()).getParentFile().getParentFile();
        reset(top, "com.symenex.icup.android");
        // These notification and login flags survive between tests in the same JVM, so each is set
        // back to its empty value.
        MainActivity.paramNotif = "";
        MainActivity.paramPrenotaz = null;
        MainActivity.bPendingNotification = false;
        MainActivity.wasLogged = false;
    }

    private static void reset(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            // Subdirectories become subpackages, so every class under the root is visited.
            if (f.isDirectory()) reset(f, pkg + "." + f.getName());
            else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                // The class is loaded without initializing it, through the loader that holds the
                // app's classes.
                Class<?> c = Class.forName(pkg + "." + f.getName().replace(".class", ""), false, MainActivity.class.getClassLoader());
                for (Field fl : c.getDeclaredFields())
                    if (Modifier.isStatic(fl.getModifiers()) && !Modifier.isFinal(fl.getModifiers())
                            && Fragment.class.isAssignableFrom(fl.getType())) {
                        fl.setAccessible(true);
                        fl.set(null, null);
                    }
            }
        }
    }
}
