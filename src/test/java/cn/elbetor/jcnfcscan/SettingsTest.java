/*
 * Drives each entry of the settings screen and checks both the label it shows and its effect
 * elsewhere: units, server, file path, mail, record handling, time zone and formats, language,
 * help document, clearing exports, the update action and the location service. Dialogs are
 * answered in the order the screen opens them, by choosing a list index or filling an edit field
 * and then pressing positive. Some results are checked on other screens, such as the tag screen's
 * start time or the strings of a freshly started scan screen.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;

import cn.elbetor.jcnfcscan.activity.MoreActivity;
import cn.elbetor.jcnfcscan.activity.ScanActivity;
import cn.elbetor.jcnfcscan.dao.DatabaseHelper;
import cn.elbetor.jcnfcscan.service.LocationService;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class SettingsTest extends AppTest {

    static MoreActivity more() {
        return start(MoreActivity.class, null).get();
    }

    /**
     * Fills a field inside the currently shown dialog, so a dialog must already be open.
     */
    static void edit(int id, String value) {
        ((EditText) dialog().findViewById(id)).setText(value);
    }

    @Test
    public void eachSettingIsSavedAndShown() {
        MoreActivity more = more();
        // The version label joins its prefix to the app's version name.
        assertEquals(string(R.string.app_version) + "1.0", text(more, R.id.appversion));
        more.configUnit(null);
        // List index 1 in the unit dialog is Fahrenheit.
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Fahrenheit (℉)", text(more, R.id.unit_textview));

        more.configServer(null);
        edit(R.id.dialog_server_ip, "127.0.0.1");
        edit(R.id.dialog_server_port, "9000");
        press(DialogInterface.BUTTON_POSITIVE);
        // The server label shows the address and port joined by a colon.
        assertEquals("127.0.0.1:9000", text(more, R.id.server_textview));

        more.configFilePath(null);
        edit(R.id.dialog_filepath_value, "logs");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("logs", text(more, R.id.filepath_textview));

        more.configMail(null);
        edit(R.id.dialog_mail, "a@example.com");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a@example.com", text(more, R.id.mail_textview));

        more.setRecordType(null);
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Index 2 in the record dialog is Append, stored as recordType 2, the value ScanTest uses
        // to append without asking.
        assertEquals("Append", text(more, R.id.record_textview));
        assertEquals(2, PreferenceUtil.getInt("recordType", 0));

        more.setTimeZone(null);
        // Index 20 in the time zone list is GMT+08:00.
        choose(20);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("GMT+08:00", text(more, R.id.timezone_textview));

        more.configDateFormat(null);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        more.configTimeFormat(null);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("dd/MM/yyyy", text(more, R.id.dateformat_textview));
        assertEquals("hh:mm:ss a", text(more, R.id.timeformat_textview));
        NfcTagInfo info = scanned(1, TagScreensTest.TEMP);
        // The tag screen formats its start time with the chosen date format, time format and zone,
        // so these settings reach other screens.
        assertEquals("01/03/2026 08:00:00 AM", text(TagScreensTest.tagScreen(info), R.id.start_time));
    }

    @Test
    public void languageRestartsTheScreenAndStays() {
        MoreActivity more = more();
        more.configLanguage(null);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Changing the language finishes the screen and starts a new copy so that the new locale
        // applies.
        assertTrue(more.isFinishing());
        MoreActivity chinese = next(more, MoreActivity.class);
        assertEquals("中文", text(chinese, R.id.language_textview));
        assertEquals("摄氏度(℃)", text(chinese, R.id.unit_textview));
        ScanActivity scan = start(ScanActivity.class, null).get();
        // A scan screen started afterwards also uses Chinese, so the choice holds beyond the
        // restarted screen.
        assertEquals("扫描", scan.getResources().getString(R.string.footer_scan));

        chinese.configLanguage(null);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing index 1 switches back to English, again through a restart.
        assertEquals("Celsius (℃)", text(next(chinese, MoreActivity.class), R.id.unit_textview));
    }

    @Test
    public void helpDocumentOpensFromTheDatabaseFolder() {
        MoreActivity more = more();
        more.onHelpDoc(null);
        // Index 1 picks the English help PDF, which is opened as a view intent with the pdf type.
        choose(1);
        Intent view = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File help = new File(view.getData().getPath());
        assertEquals(new File(DatabaseHelper.DATABASE_PATH, "help_en.pdf"), help);
        assertTrue(help.length() > 0);
        // DATABASE_PATH must be the app's own database directory, the parent of any path
        // getDatabasePath returns.
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("x").getParent(), DatabaseHelper.DATABASE_PATH);
    }

    @Test
    public void clearFilesAndUpdate() throws Exception {
        MoreActivity more = more();
        // With no exported files, clearing reports that there is nothing to clear.
        more.onClearFile(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_clear_no_file), toast());

        File folder = new File(Environment.getExternalStorageDirectory(), "jcnfc");
        // One file in the export folder is enough for clearing to succeed and delete it.
        folder.mkdirs();
        File exported = new File(folder, "a.xls");
        exported.createNewFile();
        more.onClearFile(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_clear_file_success), toast());
        assertFalse(exported.exists());

        // Update only shows a toast here.
        more.onUpdateApp(null);
        assertEquals(string(R.string.toast_update), toast());
    }

    @Test
    public void locationServiceStartsWithTheAppAndTagReadsCarryTheLastPosition() {
        // The app starts the location service by itself at launch, so the service intent is
        // already queued.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known fix before the service is created,
        // and the next tag read must carry that fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(121.47);
        location.setLatitude(31.23);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();

        NfcTagInfo info = scanned(1, TagScreensTest.TEMP);
        // Coordinates are stored as text in their decimal form.
        assertEquals("121.47", info.getLongitude());
        assertEquals("31.23", info.getLatitude());
        // Destroying the service must unregister every location listener it added.
        service.destroy();
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }
}
