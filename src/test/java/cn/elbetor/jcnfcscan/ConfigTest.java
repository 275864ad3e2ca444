/*
 * Tests of the tag configuration screen, using simulated tags and the database. They cover reading
 * a tag into the form and writing the form back, including long Chinese text, which is checked by
 * parsing the tag again. They check that invalid input, single-use tags and a tag leaving the
 * field are refused, and that memory is unchanged where the test checks it. They also manage
 * templates in the spinner, store Fahrenheit limits as Celsius, and pick a time zone.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.activity.ConfigActivity;
import cn.elbetor.jcnfcscan.util.ByteDataUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.tag.SimulatedTag;

public class ConfigTest extends AppTest {

    /**
     * Fills every field with values that pass validation. An interval of 1 h 15 min becomes 75
     * minutes on the tag, and a delay of 0 h 30 min becomes 30.
     */
    static void fillForm(ConfigActivity config) {
        set(config, R.id.tagFirm, "Acme");
        set(config, R.id.tagBrand, "Frost");
        set(config, R.id.tagOrigin, "Ningbo");
        set(config, R.id.tagSerialNo, "SN-0042");
        set(config, R.id.tagRemark, "batch seven");
        set(config, R.id.tagTempUpperLimit, "6");
        set(config, R.id.tagTempLowerLimit, "-4");
        set(config, R.id.tagHumUpperLimit, "80");
        set(config, R.id.tagHumLowerLimit, "20");
        set(config, R.id.tagIntervalTimeHour, "1");
        set(config, R.id.tagIntervalTime, "15");
        set(config, R.id.tagDelayTimeHour, "0");
        set(config, R.id.tagDelayTime, "30");
    }

    static SimulatedTag humTag(byte type) {
        // Builds a tag from TagImage with the given type, two entries in each of its two value
        // arrays, and the standard test UID.
        return SimulatedTag.create(ScanTest.UID, new TagImage(type, new int[]{50, 60}, new int[]{400, 500}).bytes);
    }

    @Test
    public void readModeFillsTheFormFromTheTag() {
        ActivityController<ConfigActivity> controller = start(ConfigActivity.class, null);
        ConfigActivity config = controller.get();
        ((CheckBox) config.findViewById(R.id.opt_type)).setChecked(true);
        humTag(TagImage.HUM).touch(controller);
        idle();
        // The form was never filled, so these values can only have come from the simulated tag's
        // image.
        assertEquals("Elbetor", text(config, R.id.tagFirm));
        assertEquals("SN-0001", text(config, R.id.tagSerialNo));
        assertEquals("8", text(config, R.id.tagTempUpperLimit));
        assertEquals("70", text(config, R.id.tagHumUpperLimit));
        assertEquals("5", text(config, R.id.tagIntervalTime));
    }

    @Test
    public void writeModeWritesTheFormToTheTag() {
        ActivityController<ConfigActivity> controller = start(ConfigActivity.class, null);
        fillForm(controller.get());
        SimulatedTag tag = humTag(TagImage.HUM);
        tag.touch(controller);
        // The first touch's confirmation is cancelled, and the second touch must raise a new
        // dialog that is showing.
        dialog().cancel();
        idle();
        tag.touch(controller);
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_nfc_write_success), toast());

        // Parsing the tag memory back checks the whole round trip through the tag's byte layout,
        // not just the form.
        NfcTagInfo written = ByteDataUtil.parseInfo(tag.tag());
        assertEquals("Acme", written.getFirm());
        assertEquals("Frost", written.getBrand());
        assertEquals("Ningbo", written.getOrigin());
        assertEquals("SN-0042", written.getSerial_no());
        assertEquals("batch seven", written.getRemark());
        assertEquals(6f, written.getTemp_upper_limit(), 0);
        assertEquals(-4f, written.getTemp_lower_limit(), 0);
        assertEquals(80f, written.getHum_upper_limit(), 0);
        assertEquals(20f, written.getHum_lower_limit(), 0);
        assertEquals(75, written.getInterval_time());
        assertEquals(30, written.getDelay_time());
        // A fresh configuration must leave the tag cyclic, with no records yet.
        assertEquals(1, written.getIs_circle());
        assertEquals(0, written.getRecord_num());
        // The start time must lie within 120 000 ms of the test's clock.
        assertTrue(Math.abs(written.getStart_time().getTime() - System.currentTimeMillis()) < 120000);

        set(controller.get(), R.id.tagOrigin, "浙江省宁波市北仑区冷链物流园区三号仓库");
        set(controller.get(), R.id.tagRemark, "第七批次疫苗冷藏");
        // Written again to show that multi-byte UTF-8 text survives encoding into the tag and
        // parsing back.
        tag.touch(controller);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_nfc_write_success), toast());
        written = ByteDataUtil.parseInfo(tag.tag());
        assertEquals("浙江省宁波市北仑区冷链物流园区三号仓库", written.getOrigin());
        assertEquals("第七批次疫苗冷藏", written.getRemark());
    }

    @Test
    public void invalidFormOrSingleUseTagWritesNothing() {
        ActivityController<ConfigActivity> controller = start(ConfigActivity.class, null);
        fillForm(controller.get());
        set(controller.get(), R.id.tagHumUpperLimit, "");
        SimulatedTag tag = humTag(TagImage.HUM);
        byte[] before = tag.memory().clone();
        tag.touch(controller);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.validate_humUpperLimit), toast());
        assertArrayEquals(before, tag.memory());

        set(controller.get(), R.id.tagHumUpperLimit, "80");
        // A single-use image with one byte changed. The screen must refuse it with the
        // write-inhibit message and leave its memory untouched.
        SimulatedTag used = SimulatedTag.create(ScanTest.UID, new TagImage(TagImage.HUM_SINGLE, new int[]{50}, new int[]{400}).set(24, 0x55).bytes);
        before = used.memory().clone();
        used.touch(controller);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_nfc_write_inhibit), toast());
        assertArrayEquals(before, used.memory());

        SimulatedTag leaving = humTag(TagImage.HUM);
        // leaveFieldAfter(6) makes the simulated tag drop out after a set count, and the screen
        // must report that the tag left.
        leaving.leaveFieldAfter(6);
        leaving.touch(controller);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_nfc_write_leave), toast());
    }

    static Spinner templates(ConfigActivity config) {
        return (Spinner) config.findViewById(R.id.sp_template);
    }

    static void saveTemplate(ConfigActivity config) {
        // saveBtn opens the name dialog, and the positive button stores the template under the
        // entered name.
        config.saveBtn(null);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void templatesAreSavedUpdatedChosenAndDeleted() {
        ConfigActivity config = start(ConfigActivity.class, null).get();
        fillForm(config);
        config.saveBtn(null);
        // The template name is prefilled from the serial number.
        assertEquals("SN-0042", ((EditText) dialog().findViewById(R.id.dialog_temp_name)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.nfctaginfo_template_save_success), toast());
        // After one save the spinner has two entries: the new template and the entry at position
        // 0.
        assertEquals(2, templates(config).getCount());

        set(config, R.id.tagRemark, "batch eight");
        // Saving again under the same serial number updates that template instead of adding one,
        // so the count stays 2.
        saveTemplate(config);
        assertEquals(string(R.string.nfctaginfo_template_update_success), toast());
        assertEquals(2, templates(config).getCount());

        set(config, R.id.tagFirm, "");
        set(config, R.id.tagRemark, "");
        // Selecting 0 and then 1 forces a real selection change. Reselecting the current item
        // would not fire the listener that refills the form.
        templates(config).setSelection(0);
        idle();
        templates(config).setSelection(1);
        idle();
        assertEquals("Acme", text(config, R.id.tagFirm));
        assertEquals("batch eight", text(config, R.id.tagRemark));

        // A long press asks to delete the selected template. Once confirmed, the spinner shrinks
        // and the database no longer has a template with that number.
        templates(config).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, templates(config).getCount());
        assertEquals(null, infoDao().getNfcTagInfoTemplateByNo("SN-0042"));
    }

    @Test
    public void invalidTemplatesAreRefusedAndFahrenheitIsStoredAsCelsius() {
        ConfigActivity config = start(ConfigActivity.class, null).get();
        fillForm(config);
        set(config, R.id.tagTempLowerLimit, "7");
        config.saveBtn(null);
        assertEquals(string(R.string.validate_temp_limit), toast());
        set(config, R.id.tagTempLowerLimit, "-4");
        set(config, R.id.tagIntervalTimeHour, "4");
        config.saveBtn(null);
        assertEquals(string(R.string.validate_intervalTime_toolength), toast());
        set(config, R.id.tagIntervalTimeHour, "1");
        set(config, R.id.tagFirm, "An exporter name of over thirty-two bytes");
        config.saveBtn(null);
        assertEquals(string(R.string.validate_firm_toolength), toast());
        // None of the three refused saves may have stored a template.
        assertEquals(0, infoDao().getAllNfcTagInfoTemplate().size());

        // Unit 1 makes the screen take temperatures in Fahrenheit, so a fresh screen is started to
        // pick it up. 77 °F and 32 °F must be stored as 25 °C and 0 °C.
        PreferenceUtil.commitInt("unit", 1);
        config = start(ConfigActivity.class, null).get();
        fillForm(config);
        set(config, R.id.tagTempUpperLimit, "77");
        set(config, R.id.tagTempLowerLimit, "32");
        saveTemplate(config);
        NfcTagInfo template = infoDao().getNfcTagInfoTemplateByNo("SN-0042");
        assertEquals(25f, template.getTemp_upper_limit(), 0.01);
        assertEquals(0f, template.getTemp_lower_limit(), 0.01);
    }

    @Test
    public void timeZoneChooserSetsTheFormsZone() {
        ConfigActivity config = start(ConfigActivity.class, null).get();
        config.configTimeZone(null);
        // Item 20 of the list is GMT+08:00; it matches TimeZoneUtil id 21, since ids start at 1.
        choose(20);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("GMT+08:00", ((TextView) config.findViewById(R.id.tagTimeZone)).getText().toString());
    }
}
