/*
 * Exercises the records list screen over three stored tags: row contents and order, opening a
 * record, select-all, the over-limit filter, deleting, and opening one or several records.
 * threeStored must run before the screen starts so that the list loads those tags. Rows are built
 * straight from the list adapter, and selection is set through the adapter's selected items rather
 * than by tapping rows.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.activity.MultyNFCInfoActivity;
import cn.elbetor.jcnfcscan.activity.NFCTagInfoActivity;
import cn.elbetor.jcnfcscan.activity.RecordActivity;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import org.junit.Test;

public class RecordsTest extends AppTest {

    /**
     * Filled by threeStored; each name says which case its readings cover.
     */
    NfcTagInfo inLimits, overLimit, humidity;

    void threeStored() {
        // Raw readings are tenths: 50 and 60 give 5.0 and 6.0, while overLimit's 95 gives 9.5, the
        // reading the filter and highlight checks rely on.
        inLimits = scanned(1, new TagImage(TagImage.TEMP, new int[]{50, 60}, null));
        overLimit = scanned(2, new TagImage(TagImage.TEMP, new int[]{50, 95}, null));
        humidity = scanned(3, new TagImage(TagImage.HUM, new int[]{40, 60}, new int[]{500, 550}));
    }

    static RecordActivity records() {
        return start(RecordActivity.class, null).get();
    }

    static ListView list(RecordActivity records) {
        return (ListView) records.findViewById(R.id.nfcTagInfoList);
    }

    static View row(RecordActivity records, int position) {
        ListView list = list(records);
        // Asking the adapter for a fresh view gives the row as it would be drawn, without layout
        // or scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(RecordActivity records, int position, int id) {
        return ((TextView) row(records, position).findViewById(id)).getText().toString();
    }

    static void select(RecordActivity records, int... positions) {
        for (int position : positions) {
            // Positions index the list as shown, so 0 is the newest record.
            records.recordListAdapter.addSelectedItem(position);
        }
    }

    @Test
    public void listShowsRecordsNewestFirstAndFilters() {
        threeStored();
        RecordActivity records = records();
        assertEquals(3, list(records).getAdapter().getCount());
        // Newest first: row 0 is the humidity tag, which was scanned last, and serial numbers
        // start at 1.
        assertEquals("1", rowText(records, 0, R.id.list_record_xh));
        assertEquals(string(R.string.Temp_hum), rowText(records, 0, R.id.list_record_tag_type));
        assertEquals(string(R.string.not_upload), rowText(records, 0, R.id.update_type));
        assertTrue(rowText(records, 1, R.id.list_record_temp).contains(string(R.string.max_value) + ":9.5"));
        int highlight = records.getResources().getColor(R.color.nfct_info_cx);
        // The over-limit record at row 1 must be drawn with the highlight color.
        assertEquals(highlight, ((ColorDrawable) row(records, 1).findViewById(R.id.list_record_layout).getBackground()).getColor());

        // Row 2 is the oldest record, inLimits; clicking it must open the tag screen with that
        // record passed as the NfcTagInfo extra.
        list(records).performItemClick(row(records, 2), 2, 0);
        NFCTagInfoActivity opened = next(records, NFCTagInfoActivity.class);
        assertEquals(inLimits.getId(), ((NfcTagInfo) opened.getIntent().getSerializableExtra("NfcTagInfo")).getId());

        // The select control toggles: the first press selects all three records, the second clears
        // them.
        records.findViewById(R.id.record_select).performClick();
        assertEquals(3, records.recordListAdapter.selectedItems.size());
        records.findViewById(R.id.record_select).performClick();
        assertEquals(0, records.recordListAdapter.selectedItems.size());

        // The filter keeps only records with readings outside their limits, which here is
        // overLimit alone. Pressing it again restores the full list.
        records.findViewById(R.id.record_filter).performClick();
        assertEquals(1, list(records).getAdapter().getCount());
        assertEquals(overLimit.getId(), ((NfcTagInfo) list(records).getAdapter().getItem(0)).getId());
        records.findViewById(R.id.record_filter).performClick();
        assertEquals(3, list(records).getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTheSelectedRecordsAndTheirData() {
        threeStored();
        RecordActivity records = records();
        // With nothing selected, delete only shows a hint.
        records.onDelectSelectedItems(null);
        assertEquals(string(R.string.record_handler_after_select), toast());

        // Rows 0 and 1 are the humidity and over-limit records, so inLimits is the one left. Both
        // deleted tags must also lose their data rows.
        select(records, 0, 1);
        records.onDelectSelectedItems(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.record_delete_success), toast());
        assertEquals(1, list(records).getAdapter().getCount());
        assertEquals(1, stored().size());
        assertEquals(inLimits.getId(), stored().get(0).getId());
        assertEquals(0, dataDao().getAllItems(humidity.getId()).size());
        assertEquals(0, dataDao().getAllItems(overLimit.getId()).size());
    }

    @Test
    public void viewOpensOneTagOrSeveralOrRefusesTooMany() {
        threeStored();
        RecordActivity records = records();
        select(records, 1);
        // A single selection opens the single-tag screen.
        records.onShowDatas(null);
        assertEquals(NFCTagInfoActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());

        // Adding rows to the selection opens the multi-tag screen instead.
        select(records, 0, 2);
        records.onShowDatas(null);
        assertEquals(MultyNFCInfoActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());

        // Eight more empty records make eleven in all. After reloading, selecting all of them
        // exceeds the view limit, and only a toast appears.
        for (int i = 0; i < 8; i++) {
            NfcTagInfo empty = new NfcTagInfo();
            empty.setRead_time(new java.util.Date());
            infoDao().addItem(empty);
        }
        records = records();
        records.findViewById(R.id.record_select).performClick();
        records.onShowDatas(null);
        assertEquals(string(R.string.select_item_max), toast());
    }
}
