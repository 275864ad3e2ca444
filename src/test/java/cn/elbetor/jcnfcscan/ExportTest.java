/*
 * Drives the single-tag and multi-tag screens through their export and send dialogs, then opens
 * the written files with jxl and iText to check their contents. Each test stores tags through the
 * shared scan helpers, opens a screen for them and replays the dialog presses in the order the
 * screens show them: the operate menu, then the action list, then the file-type list. Exported
 * files are found by rebuilding the name the app is expected to give them under the jcnfc folder
 * of external storage.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import cn.elbetor.jcnfcscan.activity.MultyNFCInfoActivity;
import cn.elbetor.jcnfcscan.activity.NFCTagInfoActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

public class ExportTest extends AppTest {

    /**
     * The export folder the app writes to, under the emulated external storage root.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "jcnfc");
    }

    /**
     * Expected export name: firm, tag id and read time in milliseconds joined by underscores, plus
     * the extension, so a tag of firm Elbetor with id 1 gets a name like Elbetor_1_<millis>.xls.
     */
    static File file(NfcTagInfo info, String type) {
        return new File(folder(), info.getFirm() + "_" + info.getId() + "_" + info.getRead_time().getTime() + "." + type);
    }

    /**
     * operate -> export (or send), then the file type.
     */
    static void operate(NFCTagInfoActivity screen, int action, int type) {
        // Each positive press confirms the item just chosen. The action list comes first (1
        // exports, 2 sends) and the type list second (0 is xls, 1 is pdf), as the tests below use
        // them.
        screen.operate(null);
        choose(action);
        press(DialogInterface.BUTTON_POSITIVE);
        choose(type);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * jxl addresses cells as column then row, both counted from zero.
     */
    static String cell(Sheet sheet, int column, int row) {
        return sheet.getCell(column, row).getContents();
    }

    @Test
    public void exportsATagToXlsAndAsksBeforeOverwriting() throws Exception {
        NfcTagInfo temp = scanned(1, TagScreensTest.TEMP);
        NFCTagInfoActivity screen = TagScreensTest.tagScreen(temp);
        operate(screen, 1, 0);
        File file = file(temp, "xls");
        // The toast reports the path relative to external storage, which also proves the file
        // landed in the jcnfc folder under the expected name.
        assertEquals(string(R.string.export_3) + "jcnfc/" + file.getName(), toast());
        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        // The workbook holds the data sheet plus a second sheet that carries the chart as its
        // single image.
        assertEquals(2, book.getNumberOfSheets());
        assertEquals(1, book.getSheet(1).getNumberOfImages());
        assertEquals("Elbetor", cell(sheet, 1, 0));
        assertEquals("E002080102030401", cell(sheet, 5, 1));
        assertEquals("9.5℃", cell(sheet, 1, 4));
        // The last row is the final record: its index, then the reading in column 2. It has only
        // three cells because a temperature tag has no humidity column.
        assertEquals("4", cell(sheet, 0, sheet.getRows() - 1));
        assertEquals("7.0", cell(sheet, 2, sheet.getRows() - 1));
        assertEquals(3, sheet.getRow(sheet.getRows() - 1).length);

        // Exporting the same tag again finds the file already there, and the screen must ask
        // before overwriting it.
        operate(screen, 1, 0);
        assertEquals(string(R.string.alert_export_exist), shadowOf(dialog()).getMessage());

        NfcTagInfo hum = scanned(2, TagScreensTest.HUM);
        operate(TagScreensTest.tagScreen(hum), 1, 0);
        sheet = Workbook.getWorkbook(file(hum, "xls")).getSheet(0);
        // For a humidity tag the last row gains a fourth cell, column 3, which holds the humidity
        // reading.
        assertEquals("75.0", cell(sheet, 3, sheet.getRows() - 1));
    }

    @Test
    public void exportsATagToPdfWithItsChineseSummaryChartAndTable() throws Exception {
        // Switching the language preference to Chinese must change the PDF labels, which the
        // full-width colon in the firm line checks.
        PreferenceUtil.commitString("yuyan", "zh");
        NfcTagInfo temp = scanned(1, TagScreensTest.TEMP);
        operate(TagScreensTest.tagScreen(temp), 1, 1);
        PdfReader pdf = new PdfReader(file(temp, "pdf").getPath());
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(text, text.contains("厂家：Elbetor"));
        assertTrue(text, text.contains("9.5℃"));
        // An XObject dictionary on page one means an image, here the chart, was embedded in the
        // page.
        assertNotNull(pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
    }

    @Test
    public void sendExportsAMissingFileThenOpensTheMailChooser() {
        // Addresses are stored as one comma-separated string and must reach the mail intent split
        // into an array.
        PreferenceUtil.commitString("mail", "a@example.com,b@example.com");
        NfcTagInfo temp = scanned(1, TagScreensTest.TEMP);
        NFCTagInfoActivity screen = TagScreensTest.tagScreen(temp);
        operate(screen, 2, 0);
        // No file existed before sending, so send must export it first and then attach that same
        // file.
        assertTrue(file(temp, "xls").exists());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(string(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(file(temp, "xls")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void multiTagScreenExportsEveryTag() throws Exception {
        List<NfcTagInfo> tags = new ArrayList<NfcTagInfo>();
        tags.add(scanned(1, TagScreensTest.TEMP));
        tags.add(scanned(2, TagScreensTest.HUM));
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", (Serializable) tags);
        MultyNFCInfoActivity screen = start(MultyNFCInfoActivity.class, new Intent().putExtras(bundle)).get();
        // Pressing positive without choosing a type keeps the default, which yields an xls here.
        screen.onExport(null);
        press(DialogInterface.BUTTON_POSITIVE);
        // The filter finds the workbook without knowing its name, and the test takes the first
        // match.
        File[] xls = folder().listFiles((dir, name) -> name.endsWith(".xls"));
        Workbook book = Workbook.getWorkbook(xls[0]);
        // Two tags give three sheets, and the second of them is the chart sheet.
        assertEquals(3, book.getNumberOfSheets());
        assertEquals("图表", book.getSheet(1).getName());

        screen.onExport(null);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The multi-tag PDF is told apart by its mult_ prefix.
        File[] pdf = folder().listFiles((dir, name) -> name.startsWith("mult_") && name.endsWith(".pdf"));
        PdfReader reader = new PdfReader(pdf[0].getPath());
        String text = "";
        // iText numbers pages from one, and the text of every page is joined, so a tag listed on a
        // later page still counts.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text += PdfTextExtractor.getTextFromPage(reader, page);
        }
        assertTrue(text, text.contains("E002080102030401") && text.contains("E002080102030402"));
    }

    @Test
    public void aTagWithoutRecordsExportsNothing() {
        // A tag with no data rows: only its type, firm and read time are set before it is stored.
        NfcTagInfo empty = new NfcTagInfo();
        empty.setTag_type("temp");
        empty.setTemp_tagType("多次");
        empty.setFirm("Elbetor");
        empty.setRead_time(new Date());
        infoDao().addItem(empty);
        operate(TagScreensTest.tagScreen(empty), 1, 0);
        // Export must stop at the no-data check, so no file is written.
        assertEquals(string(R.string.nfctag_chart_nodata), toast());
        assertFalse(file(empty, "xls").exists());
    }
}
