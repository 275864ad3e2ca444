/*
 * Robolectric tests of the single-tag detail screen, its query screen and the multi-tag screen,
 * built from TagImage memory images turned into tag records by scanned. The detail screen gets its
 * tag as the "NfcTagInfo" extra, and checks read its text views, its list adapter's rows and
 * items, and the pixels the chart stub draws. A query is opened through operate, a choice and the
 * positive button, which starts QueryActivity for a result. The test builds that activity from the
 * request and later hands its result back by hand with sure. Chart reads go through chart() so
 * idle() runs first.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.activity.MultyNFCInfoActivity;
import cn.elbetor.jcnfcscan.activity.NFCTagInfoActivity;
import cn.elbetor.jcnfcscan.activity.QueryActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;
import cn.elbetor.jcnfcscan.wheel.WheelView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class TagScreensTest extends AppTest {

    /**
     * Readings are in tenths: TEMP holds 5.0, 9.5, 1.5 and 7.0 against limits 2..8; HUM holds
     * temperatures 4.0, 5.0, 6.0 and 9.0 with humidities 25.0, 45.0, 50.0 and 75.0.
     */
    static final TagImage TEMP = new TagImage(TagImage.TEMP, new int[]{50, 95, 15, 70}, null);
    static final TagImage HUM = new TagImage(TagImage.HUM, new int[]{40, 50, 60, 90}, new int[]{250, 450, 500, 750});

    static NFCTagInfoActivity tagScreen(NfcTagInfo info) {
        Intent intent = new Intent().putExtra("NfcTagInfo", info);
        return start(NFCTagInfoActivity.class, intent).get();
    }

    static View row(NFCTagInfoActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.dataList);
        // Asks the adapter for the row with no view to recycle, so a row can be checked whether or
        // not the list has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    static int background(View row, int id) {
        // The cast holds only while the row's view has a plain colour as its background; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    static LineChart chart(Activity screen) {
        idle();
        return (LineChart) screen.findViewById(R.id.lineChart);
    }

    /**
     * Pixels of the given colour inside the chart's plot area, where only the lines are drawn.
     */
    static int linePixels(LineChart chart, int color) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        // The margins keep the count a few pixels inside the stub's plot edges (40 dp left, 10 dp
        // top, 45 dp bottom), so axis labels, legend and description text are not counted.
        for (int x = 45; x < chart.getWidth() - 45; x++) {
            for (int y = 12; y < chart.getHeight() - 47; y++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    static void tapFirstPoint(LineChart chart, float value) {
        float min = chart.getAxisLeft().getAxisMinValue();
        float max = chart.getAxisLeft().getAxisMaxValue();
        // Inverts the stub's yPx, whose plot runs from height-45 at the bottom up to 10 at the
        // top, a span of height-55. With min 0, max 10, height 300 and value 4.0, y = 255 - 245 *
        // 0.4 = 157. An x of 41 lies just right of the left edge, where x index 0 sits.
        float y = chart.getHeight() - 45 - (chart.getHeight() - 55) * (value - min) / (max - min);
        long now = SystemClock.uptimeMillis();
        // Both events are sent, but the stub acts only on ACTION_UP, where it picks the entry
        // nearest the touch.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 41, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 41, y, 0));
    }

    @Test
    public void summaryAndListFollowTheUnitAndLimits() {
        // Unit 1 matches Celsius-to-Fahrenheit conversion: the maximum 9.5 gives 9.5 * 1.8 + 32 =
        // 49.1, the upper limit 8 gives 46.4 shown as "46", and row 0's 5.0 gives 41.0.
        PreferenceUtil.commitInt("unit", 1);
        NFCTagInfoActivity screen = tagScreen(scanned(1, TEMP));
        assertEquals("49.1", text(screen, R.id.tagTempMax));
        assertEquals("46", text(screen, R.id.tagTempUpperLimit));
        assertEquals(string(R.string.nfctag_list_temp_hs), text(screen, R.id.tv_temp_unit));
        assertEquals("41.0", ((TextView) row(screen, 0).findViewById(R.id.info_list_item_temp_value)).getText().toString());
        // Colours follow the 2..8 limits: row 1 (9.5) is above them and red, row 2 (1.5) is below
        // them and blue, and row 3 (7.0) is inside them and blank.
        assertEquals(Color.RED, background(row(screen, 1), R.id.info_list_item_temp_value));
        assertEquals(Color.BLUE, background(row(screen, 2), R.id.info_list_item_temp_value));
        assertEquals(screen.getResources().getColor(R.color.blank), background(row(screen, 3), R.id.info_list_item_temp_value));
    }

    @Test
    public void chartDrawsTemperatureAndHumidityAndShowsATappedPoint() {
        NFCTagInfoActivity screen = tagScreen(scanned(1, HUM));
        ((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTabByTag("chart");
        LineChart chart = chart(screen);
        // Black is the temperature line and blue the humidity line; unchecking the humidity box
        // must drop the blue count to zero.
        assertTrue(linePixels(chart, Color.BLACK) > 50);
        assertTrue(linePixels(chart, Color.BLUE) > 50);

        ((CheckBox) screen.findViewById(R.id.nfctag_info_y_hum_cb)).setChecked(false);
        assertTrue(linePixels(chart(screen), Color.BLACK) > 50);
        assertEquals(0, linePixels(chart, Color.BLUE));

        ((RadioButton) screen.findViewById(R.id.nfctag_info_xaxis_type_id)).setChecked(true);
        // 4.0 is HUM's first temperature, so the tapped entry is record 1, with humidity 25.0,
        // stamped at the tag's start time.
        tapFirstPoint(chart(screen), 4.0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chartItemLayout).getVisibility());
        assertEquals(string(R.string.temp_label) + ":4.0" + string(R.string.temp_unit_ss), text(screen, R.id.chartItemTemp));
        assertEquals(string(R.string.hum_label) + ":25.0" + string(R.string.hum_unit), text(screen, R.id.chartItemHum));
        assertEquals("id:1", text(screen, R.id.chartItemId));
        assertTrue(text(screen, R.id.chartItemRecordTime).endsWith("2026-03-01 08:00:00"));
    }

    /**
     * Opens the query screen from operate -> query and returns it with the activity waiting for it.
     */
    static QueryActivity query(NFCTagInfoActivity screen) {
        // Goes through the operate menu, choosing its first entry and confirming.
        screen.operate(null);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The request carries the intent QueryActivity must be built from, so it sees the same
        // extras the screen sent.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        return start(QueryActivity.class, request.intent).get();
    }

    static void sure(NFCTagInfoActivity screen, QueryActivity query) {
        query.onSure(null);
        // Robolectric does not deliver results between activities built on their own, so the
        // query's result code and data are fed to the screen here.
        shadowOf(screen).receiveResult(query.getIntent(), shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
        idle();
    }

    static List<Float> listed(NFCTagInfoActivity screen, boolean humidity) {
        ListView list = (ListView) screen.findViewById(R.id.dataList);
        List<Float> values = new ArrayList<Float>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NfcTagData data = (NfcTagData) list.getAdapter().getItem(i);
            values.add(humidity ? data.getData_value1() : data.getData_value());
        }
        return values;
    }

    @Test
    public void queryPicksRecordsByTimeAndRange() {
        NFCTagInfoActivity screen = tagScreen(scanned(1, TEMP));
        QueryActivity query = query(screen);
        assertEquals("2026-03-01 08:00:00", text(query, R.id.query_start_date));
        // The default range covers all four records, five minutes apart: 08:00, 08:05, 08:10 and
        // 08:15.
        assertEquals("2026-03-01 08:15:00", text(query, R.id.query_end_date));
        assertEquals("9", text(query, R.id.temp_end));

        query.findViewById(R.id.end_date_button).performClick();
        ((WheelView) dialog().findViewById(R.id.minutewheel)).setCurrentItem(10);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2026-03-01 08:10:00", text(query, R.id.query_end_date));
        set(query, R.id.temp_start, "4");
        set(query, R.id.temp_end, "10");
        sure(screen, query);
        // The time window 08:00..08:10 keeps 5.0, 9.5 and 1.5; the range 4..10 then drops 1.5.
        assertEquals(Arrays.asList(5.0f, 9.5f), listed(screen, false));

        query = query(screen);
        set(query, R.id.temp_start, "");
        set(query, R.id.temp_end, "6");
        sure(screen, query);
        // With no lower bound and an upper bound of 6, only 5.0 and 1.5 remain.
        assertEquals(Arrays.asList(5.0f, 1.5f), listed(screen, false));

        query = query(screen);
        query.findViewById(R.id.tv_all).performClick();
        ((RadioButton) query.findViewById(R.id.cx)).setChecked(true);
        sure(screen, query);
        // The result is exactly the two readings outside the 2..8 limits.
        assertEquals(Arrays.asList(9.5f, 1.5f), listed(screen, false));

        query = query(screen);
        set(query, R.id.query_start_date, "2026-03-02 00:00:00");
        // A start after the 08:15 end is refused with a toast before any result is returned.
        query.onSure(null);
        assertEquals(string(R.string.query_starttime_greater), toast());
    }

    @Test
    public void queryOfAHumidityTagUsesTheHumidityRange() {
        NFCTagInfoActivity screen = tagScreen(scanned(1, HUM));
        QueryActivity query = query(screen);
        set(query, R.id.hum_start, "40");
        set(query, R.id.hum_end, "60");
        sure(screen, query);
        // Humidities 25, 45, 50 and 75 against the range 40..60 leave 45.0 and 50.0.
        assertEquals(Arrays.asList(45.0f, 50.0f), listed(screen, true));
    }

    @Test
    public void multiTagScreenChartsEveryTag() {
        List<NfcTagInfo> tags = new ArrayList<NfcTagInfo>();
        tags.add(scanned(1, TEMP));
        tags.add(scanned(2, HUM));
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", (Serializable) tags);
        MultyNFCInfoActivity screen = start(MultyNFCInfoActivity.class, new Intent().putExtras(bundle)).get();
        assertEquals(2, ((ListView) screen.findViewById(R.id.datalistview)).getAdapter().getCount());

        LineChart chart = chart(screen);
        assertTrue(linePixels(chart, Color.BLUE) > 50);
        // Cyan pixels show even while the humidity box is unchecked, so the check after it
        // compares against this count rather than against zero.
        int humidityOff = linePixels(chart, Color.CYAN);
        assertTrue(humidityOff > 50);
        ((CheckBox) screen.findViewById(R.id.nfctag_info_y_hum_cb)).setChecked(true);
        assertTrue(linePixels(chart(screen), Color.CYAN) > humidityOff);

        ((RadioButton) screen.findViewById(R.id.nfctag_info_xaxis_type_id)).setChecked(true);
        assertTrue(linePixels(chart(screen), Color.BLUE) > 50);
    }

    @Test
    public void multiTagChartPlacesEachRecordByItsOwnTime() {
        List<NfcTagInfo> tags = new ArrayList<NfcTagInfo>();
        // Sixty records 10 minutes apart: as float epoch milliseconds (steps of 131 s) some of
        // them share an x index, whatever the zone's alignment.
        tags.add(scanned(1, new TagImage(TagImage.TEMP, new int[60], null).set(1, 10)));
        tags.add(scanned(2, HUM));
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", (Serializable) tags);
        MultyNFCInfoActivity screen = start(MultyNFCInfoActivity.class, new Intent().putExtras(bundle)).get();
        // The stub keeps its data in a private field with no getter, so it is read by reflection.
        LineData data = ReflectionHelpers.getField(chart(screen), "data");
        int last = -1;
        // Strictly rising x indices in the first set show that no two of the sixty records were
        // put on the same index.
        for (Entry e : data.getDataSets().get(0).getYVals()) {
            assertTrue(e.getXIndex() > last);
            last = e.getXIndex();
        }
    }
}
