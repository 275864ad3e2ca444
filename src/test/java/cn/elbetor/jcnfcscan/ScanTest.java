/*
 * Simulates NFC tags touching the scan screen and checks what gets stored and shown. Each tag is a
 * SimulatedTag built from a UID and the bytes of a TagImage, whose readings are raw tenths.
 * Touching a tag hands it to the activity and then runs the looper so the read and any follow-up
 * screen finish. The tests cover new temperature and humidity tags, a tag read again after gaining
 * records (either prompted or settled by the recordType preference), an unchanged tag, unsupported
 * or lost tags, and a log that has wrapped around.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.elbetor.jcnfcscan.activity.NFCTagInfoActivity;
import cn.elbetor.jcnfcscan.activity.ScanActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.tag.SimulatedTag;

public class ScanTest extends AppTest {

    static final byte[] UID = {(byte) 0xE0, 0x02, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05};

    static ActivityController<ScanActivity> scan() {
        return start(ScanActivity.class, null);
    }

    /**
     * idle lets the posted read work and its toast, dialog or next screen happen before the test
     * asserts.
     */
    static void touch(ActivityController<ScanActivity> scan, SimulatedTag tag) {
        tag.touch(scan);
        idle();
    }

    @Test
    public void newTemperatureTagIsStoredAndShown() {
        ActivityController<ScanActivity> scan = scan();
        // Readings 50, 95, 15 and -20 mean 5.0, 9.5, 1.5 and -2.0. That gives max 9.5, min -2.0
        // and average 14.0 / 4 = 3.5, and with only 5.0 inside the limits there are three
        // over-limit readings.
        touch(scan, SimulatedTag.create(UID, new TagImage(TagImage.TEMP, new int[]{50, 95, 15, -20}, null).bytes));
        assertEquals(string(R.string.read_nfc_success), toast());

        NfcTagInfo info = stored().get(0);
        // The UID is stored as upper-case hex of its eight bytes.
        assertEquals("E002080102030405", info.getUid());
        assertEquals(4, info.getRecord_num());
        assertEquals(3, info.getTempOverCount());
        assertEquals(9.5f, info.getMax_temp(), 0.01);
        assertEquals(-2.0f, info.getMin_temp(), 0.01);
        assertEquals(3.5f, info.getTemp_avg(), 0.01);
        // MKT must fall between the average and the maximum, so only a range is checked.
        assertTrue(info.getMkt() > 3.5 && info.getMkt() < 9.5);
        List<NfcTagData> data = dataDao().getAllItems(info.getId());
        assertEquals(-2.0f, data.get(3).getData_value(), 0.01);
        assertEquals(2, data.get(3).getTempOverType());
        // The fourth record is stamped three five-minute intervals after the log start.
        assertEquals(TagImage.start() + 3 * 5 * 60000, data.get(3).getRecord_time().getTime());

        NFCTagInfoActivity screen = next(scan.get(), NFCTagInfoActivity.class);
        assertEquals("4", text(screen, R.id.record_num));
        assertEquals("9.5", text(screen, R.id.tagTempMax));
        assertEquals(4, ((ListView) screen.findViewById(R.id.dataList)).getAdapter().getCount());
    }

    @Test
    public void newHumidityTagIsStoredWithItsHumidity() {
        ActivityController<ScanActivity> scan = scan();
        // Humidity raw values are also tenths: 500, 755 and 250 are 50.0, 75.5 and 25.0, and two
        // of them fall outside the limits.
        touch(scan, SimulatedTag.create(UID, new TagImage(TagImage.HUM, new int[]{50, 60, 70}, new int[]{500, 755, 250}).bytes));
        NfcTagInfo info = stored().get(0);
        assertEquals("hum", info.getTag_type());
        assertEquals(2, info.getHumOverCount());
        assertEquals(75.5f, info.getMax_hum(), 0.01);
        assertEquals(25.0f, dataDao().getAllItems(info.getId()).get(2).getData_value1(), 0.01);
        NFCTagInfoActivity screen = next(scan.get(), NFCTagInfoActivity.class);
        // The humidity section of the tag screen must be visible for a humidity tag.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hum_layout).getVisibility());
    }

    /**
     * The same tag with two more records than the stored one.
     */
    static SimulatedTag grown(ActivityController<ScanActivity> scan) {
        // Five readings are built, but the first copy of the image reports only three.
        TagImage image = new TagImage(TagImage.TEMP, new int[]{50, 60, 70, 80, 90}, null);
        SimulatedTag tag = SimulatedTag.create(UID, image.recordCount(3).bytes);
        touch(scan, tag);
        // Draining the tag screen started by the first read keeps later getNextStartedActivity
        // calls about the second read.
        shadowOf(scan.get()).getNextStartedActivity();
        // Copying the leading bytes of the five-record image into the live tag memory makes the
        // same UID report two more records on its next touch.
        System.arraycopy(image.recordCount(5).bytes, 0, tag.memory(), 0, 192);
        return tag;
    }

    @Test
    public void moreRecordsAskToAppendOverrideOrCancel() {
        ActivityController<ScanActivity> scan = scan();
        SimulatedTag tag = grown(scan);
        // Cancelling the prompt must store nothing and must still let the next touch prompt again.
        touch(scan, tag);
        dialog().cancel();
        idle();
        touch(scan, tag);
        assertTrue(dialog().isShowing());
        // The positive button leaves the stored record alone.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored().size());

        touch(scan, tag);
        // The neutral button keeps the old record and stores a second one with all five readings.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, stored().size());
        assertEquals(5, stored().get(0).getRecord_num());

        // This raises the reported count to six. The negative button then leaves a single record
        // holding all six readings.
        tag.memory()[19] = 6;
        touch(scan, tag);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stored().size());
        assertEquals(6, dataDao().getAllItems(stored().get(0).getId()).size());
    }

    @Test
    public void recordTypeSettingOverridesOrAppendsWithoutAsking() {
        ActivityController<ScanActivity> scan = scan();
        SimulatedTag tag = grown(scan);
        // recordType 2 acts without a dialog and keeps both records, as the neutral button did.
        PreferenceUtil.commitInt("recordType", 2);
        touch(scan, tag);
        assertEquals(2, stored().size());

        PreferenceUtil.commitInt("recordType", 1);
        // With recordType 1 and a count of four, the stored records are replaced by one record
        // with four readings.
        tag.memory()[19] = 4;
        touch(scan, tag);
        assertEquals(1, stored().size());
        assertEquals(4, stored().get(0).getRecord_num());
    }

    @Test
    public void sameRecordCountShowsTheStoredRecord() {
        ActivityController<ScanActivity> scan = scan();
        SimulatedTag tag = SimulatedTag.create(UID, new TagImage(TagImage.TEMP, new int[]{50, 60}, null).bytes);
        touch(scan, tag);
        int id = stored().get(0).getId();
        shadowOf(scan.get()).getNextStartedActivity();

        // A touch with an unchanged record count stores nothing new and reopens the record already
        // stored, with the same id.
        touch(scan, tag);
        assertEquals(1, stored().size());
        Intent shown = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals(id, ((NfcTagInfo) shown.getSerializableExtra("NfcTagInfo")).getId());
    }

    @Test
    public void unsupportedOrLostTagsStoreNothing() {
        ActivityController<ScanActivity> scan = scan();
        // A TagImage with an unknown type byte is rejected with the wrong-type toast.
        touch(scan, SimulatedTag.create(UID, new TagImage((byte) 0x40, new int[]{50}, null).bytes));
        assertEquals(string(R.string.read_nfc_error_type), toast());

        SimulatedTag leaving = SimulatedTag.create(UID, new TagImage(TagImage.TEMP, new int[]{50, 60}, null).bytes);
        // The tag leaves the field partway through the read, which must produce the read-error
        // toast and leave the database empty.
        leaving.leaveFieldAfter(7);
        touch(scan, leaving);
        assertEquals(string(R.string.read_nfc_error), toast());
        assertEquals(0, stored().size());
    }

    @Test
    public void aWrappedLogIsStoredOldestFirst() {
        // The 4000 slots hold i % 100, so slot i reads (i % 100) / 10.
        int[] slots = new int[4000];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i % 100;
        }
        ActivityController<ScanActivity> scan = scan();
        // A count of 4010 on a 4000-slot log means it has wrapped: 4000 readings are kept, and the
        // oldest sits at slot 4010 - 4000 = 10.
        touch(scan, SimulatedTag.create(UID, new TagImage(TagImage.TEMP, slots, null).recordCount(4010).bytes));
        NfcTagInfo info = stored().get(0);
        assertEquals(4000, info.getRecord_num());
        List<NfcTagData> data = dataDao().getAllItems(info.getId());
        assertEquals(4000, data.size());
        // Slot 10 reads 1.0 and comes first. The newest, slot 9, reads 0.9 and comes last, and the
        // first time is ten intervals after the log start.
        assertEquals(1.0f, data.get(0).getData_value(), 0.01);
        assertEquals(0.9f, data.get(3999).getData_value(), 0.01);
        assertEquals(TagImage.start() + 10 * 5 * 60000, data.get(0).getRecord_time().getTime());
    }
}
