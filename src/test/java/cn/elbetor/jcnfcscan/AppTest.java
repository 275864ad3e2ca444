/*
 * Base for Robolectric tests of the app. Before each test it reports NFC hardware and the NFC
 * feature as present, and it runs AsyncTask work inline. The static helpers drive screens, fields,
 * the latest dialog and the latest toast, and they drain the main looper after each action. They
 * also read the database through fresh DAOs, so tests check what the app really stored.
 */
package cn.elbetor.jcnfcscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.activity.ScanActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.tag.SimulatedTag;

/**
 * What the job tests share: a phone with NFC, background tasks run in order, and the app's DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void phone() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // With Runnable::run as the executor, doInBackground runs at once on the test thread. Its
        // result is posted to the main looper, which idle() then drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs posted work until a background thread of the app has called back (or 10 s pass).
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to 200 rounds of a 50 ms sleep plus a looper drain, about 10 s in all. It
        // returns without failing when the time runs out, leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so NFCActivity's
        // foreground dispatch is enabled before a tag touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(type, intent).get();
    }

    static NfcTagInfoDao infoDao() {
        return new NfcTagInfoDao(RuntimeEnvironment.getApplication());
    }

    static NfcTagDataDao dataDao() {
        return new NfcTagDataDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads a tag through the scan screen, as a user stores a record; returns the stored record.
     */
    static NfcTagInfo scanned(int uidByte, TagImage image) {
        ActivityController<ScanActivity> scan = start(ScanActivity.class, null);
        byte[] uid = ScanTest.UID.clone();
        // Only byte 7 of the shared test UID is changed, so callers can make tags with different
        // UIDs.
        uid[7] = (byte) uidByte;
        SimulatedTag.create(uid, image.bytes).touch(scan);
        idle();
        // Returns the first entry of the stored list, so it throws if the scan stored nothing.
        return stored().get(0);
    }

    static List<NfcTagInfo> stored() {
        return infoDao().getAllItems();
    }
}
