/*
 * Base class for the app's Robolectric screen tests. Activities are built through Robolectric's
 * full setup, and navigation is followed by reading the intent a screen queued and building that
 * activity in turn. Clicks and dialog buttons drain the main looper afterwards, so work their
 * handlers posted has run before the test reads the screen. waitUntil keeps draining and polling
 * for work done on other threads. A server, when a test starts one, is stopped after that test.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Drives the app's screens as a user would: opens them, types, clicks and follows where they lead. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * Stays null unless startServer is called, which stopServer checks before stopping it.
     */
    protected StandInServer server;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void startServer() throws Exception {
        server = new StandInServer().start();
        // useAsProxy routes the app's network calls through the local server for the rest of the
        // test.
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass overwrites whatever component the intent named, so the caller's intent object
        // now targets screen.
        intent.setClass(app(), screen);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that {@code from} started last, opened as Android would open it. */
    protected Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue. As a result, a second
        // call to follow or startedScreen for the same start finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * Like follow, but only reports which class was started without opening it. It still consumes
     * the queued intent.
     */
    protected Class<?> startedScreen(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return Class.forName(next.getComponent().getClassName());
    }

    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a list row; positions count a list header as Android does. */
    protected void clickRow(ListView list, int position) {
        // A fresh row view is built from the adapter with no recycled view. The row id passed is
        // 0, so the click handler sees the position but no adapter id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    protected String rowLabel(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.label)).getText()
                .toString();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (server calls, image loads) finish and reach the screen. */
    protected void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds. Each pass drains the main looper so results posted from
        // background threads are delivered, then checks done, fails once past the deadline, and
        // otherwise sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    protected AlertDialog dialog() {
        // Returns the last AlertDialog shown in this test. If the click under test showed none,
        // that may be an older dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected void clickDialog(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Registers the barcode scanner app, so a scan button starts it instead of offering to install it. */
    protected void installScanner() {
        // Only the package and activity names are filled in, which is enough for the package
        // manager to report a handler for the SCAN intent.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(scan, scanner);
    }

    /** Taps the scan button and hands back the scanner's answer as an activity result. */
    protected void scan(Activity screen, int button, String code) {
        click(screen, button);
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertNotNull("the scanner was not started", scan);
        // Delivers RESULT_OK with the code under SCAN_RESULT and EAN_13 as its format, so the
        // screen's result handler runs for the scan it started.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idle();
    }

    protected long addItem(String name, String artist, String category, float rating, String format,
            String location, String loaned, String barcode) {
        // Writes straight to the database, passing a random UUID as the second argument and empty
        // strings or -1 for unused fields, and returns the new row's id.
        DbAdapter db = new DbAdapter(app()).open();
        long id = db.createNote(name, java.util.UUID.randomUUID().toString(), category, rating, "", -1, barcode,
                loaned, artist, format, location, "");
        db.close();
        return id;
    }
}
