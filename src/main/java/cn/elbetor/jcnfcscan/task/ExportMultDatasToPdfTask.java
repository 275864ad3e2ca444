/*
 * Writes one PDF into a folder under external storage. For each given NFC tag device it holds a
 * paragraph of the device's settings and summary figures, an optional picture, and a table of
 * every recorded reading. The folder name comes from the filepath_value preference, and
 * doInBackground appends a timestamped file name to filePath so that onPostExecute can show the
 * full path. Temperature-only devices, with tag_type "temp", drop the humidity lines and the
 * humidity column. The result code travels in Message.obj, and onPostExecute dismisses the dialog,
 * shows a toast for that code, and deletes the picture file.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * ClassName: ExportMultDatasToPdfTask <br/>
 * Description: 将单个或多个NFC Tag数据导出PDF任务类<br/>
 */
public class ExportMultDatasToPdfTask extends AsyncTask<Void, Void, Message> {

    private BaseActivity context;
    private List<NfcTagInfo> nfcTagInfos;
    /**
     * Pattern passed to DateUtil.formateDate for the start, stop and record times.
     */
    private String dateformat = "";
    /**
     * Holds the folder path after construction and the full .pdf path once doInBackground has run.
     */
    private String filePath = "";
    private ProgressDialog progressDialog;
    /**
     * Path of an image to embed; null or empty means no image, and onPostExecute deletes the file
     * after the export.
     */
    private String imgFileName = "";

    /**
     * @param context        上下文
     * @param nfcTagInfos    多组NFC Tag设备
     * @param imgFileName    插入PDF的图片文件，导出后删除
     */
    public ExportMultDatasToPdfTask(BaseActivity context, List<NfcTagInfo> nfcTagInfos, String imgFileName) {
        this.context = context;
        this.nfcTagInfos = nfcTagInfos;
        this.imgFileName = imgFileName;

        // Example: with the preference unset, this is the external storage root followed by jcnfc
        // and a trailing separator.
        filePath = Environment.getExternalStorageDirectory() + File.separator
                + PreferenceUtil.getString("filepath_value", "jcnfc") + File.separator;

        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_export));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    protected Message doInBackground(Void... voids) {
        Message msg = new Message();
        File path = new File(filePath);
        // mkdir creates only the last folder level; if the folder still does not exist, opening
        // the FileOutputStream below throws and the task reports code 2.
        if (!path.exists()) {
            path.mkdir();
        }

        // Declared outside the try so the catch block can tell whether the file was opened.
        FileOutputStream os = null;
        try {
            NfcTagDataDao nfcTagDataDao = new NfcTagDataDao(context);

            // The name is mult_ followed by 14 digits of year, month, day, hour, minute and
            // second, then .pdf.
            filePath += "mult_" + DateUtil.formateDate(new Date(), "yyyyMMddHHmmss") + ".pdf";

            // Used only for the gray header cells; paragraphs and value cells use setChineseFont
            // instead.
            Font font = new Font(BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED));
            String[] titles = {context.getString(R.string.nfctag_list_num), context.getString(R.string.record_time),
                    context.getString(R.string.temp), context.getString(R.string.hum)};
            int width = 2;
            int padding = 2;

            Document document = new Document();
            os = new FileOutputStream(filePath);
            // The writer must be attached before document.open so that everything added later is
            // written to os.
            PdfWriter.getInstance(document, os);
            document.open();

            // Each device becomes its own section in the same document, one after another.
            for (NfcTagInfo nfcTagInfo : nfcTagInfos) {
                // The humidity title is last in titles, so dropping the final entry for
                // temperature devices removes exactly that column: 3 columns instead of 4.
                boolean isTemp = ("temp".equals(nfcTagInfo.getTag_type()));
                // 仅温度型设备不输出湿度列
                int colNumber = isTemp ? titles.length - 1 : titles.length;
                //写入数据信息
                String content = context.getString(R.string.export_content_1) + "：" + nfcTagInfo.getFirm()
                        + "       " + context.getString(R.string.export_content_2) + "：" + nfcTagInfo.getBrand()
                        + "       " + context.getString(R.string.export_content_3) + "：" + nfcTagInfo.getOrigin()
                        + "       " + context.getString(R.string.export_content_4) + "：" + nfcTagInfo.getSerial_no()
                        + "\n";
                // Limits carry the temperature unit string; the humidity limits follow only for
                // devices that are not temperature-only.
                content += context.getString(R.string.export_content_5) + "："
                        + nfcTagInfo.getTemp_upper_limit() + context.getString(R.string.temp_unit_ss)
                        + "       " + context.getString(R.string.export_content_6) + "："
                        + nfcTagInfo.getTemp_lower_limit() + context.getString(R.string.temp_unit_ss)
                        + "       " + context.getString(R.string.export_content_9) + "："
                        + nfcTagInfo.getUid() + "\n";
                if (!isTemp) {
                    content += context.getString(R.string.export_content_10) + "："
                            + nfcTagInfo.getHum_upper_limit() + context.getString(R.string.hum_unit)
                            + "       " + context.getString(R.string.export_content_11) + "："
                            + nfcTagInfo.getHum_lower_limit() + context.getString(R.string.hum_unit) + "\n";
                }

                // is_circle and is_readstop are treated as flags: 0 picks one label and any other
                // value picks the other.
                content += context.getString(R.string.export_content_13) + "：" + nfcTagInfo.getInterval_time() + context.getString(R.string.minute) + "       " +
                        context.getString(R.string.export_content_14) + "：" + nfcTagInfo.getDelay_time() +
                        context.getString(R.string.minute)
                        + "       " + context.getString(R.string.export_content_15) + "："
                        + (nfcTagInfo.getIs_circle() == 0 ? context.getString(R.string.export_content_16) : context.getString(R.string.export_content_32))
                        + "       " + context.getString(R.string.export_content_17) + "："
                        + (nfcTagInfo.getIs_readstop() == 0 ? context.getString(R.string.export_content_19) : context.getString(R.string.export_content_18))
                        + "\n";

                content += context.getString(R.string.export_content_20) + "：" +
                        ("temp".equals(nfcTagInfo.getTag_type()) ? context.getString(R.string.tag_type_temp) :
                                context.getString(R.string.tag_type_hum));
                // When getTemp_tagType matches the literal shown, tag_type_one is appended
                // directly after the type name.
                if (nfcTagInfo.getTemp_tagType().equals("单次"))
                    content += context.getString(R.string.tag_type_one);
                // Battery is multiplied by 20 before printing, so a stored 4 prints as 80% and a 5
                // as 100%.
                content += "       " + context.getString(R.string.export_content_21) + "："
                        + DateUtil.formateDate(nfcTagInfo.getStart_time(), dateformat)
                        + "       " + context.getString(R.string.export_content_22) + "："
                        + DateUtil.formateDate(nfcTagInfo.getStop_time(), dateformat)
                        + "       " + context.getString(R.string.export_content_23) + "："
                        + nfcTagInfo.getBattery() * 20 + "%\n";

                content += context.getString(R.string.export_content_24) + "："
                        + nfcTagInfo.getMax_temp() + context.getString(R.string.temp_unit_ss)
                        + "       " + context.getString(R.string.export_content_25) + "："
                        + nfcTagInfo.getMin_temp() + context.getString(R.string.temp_unit_ss)
                        + "       " + context.getString(R.string.export_content_7) + "："
                        + nfcTagInfo.getTemp_avg() + context.getString(R.string.temp_unit_ss)
                        + "       " + context.getString(R.string.export_content_8) + "："
                        + nfcTagInfo.getMkt()
                        + "\n";
                // Temperature over-limit and GZ counts are printed for every device; the humidity
                // counts appear only in the block below.
                content += context.getString(R.string.export_content_26) + "："
                        + nfcTagInfo.getTempOverCount() + "       "
                        + context.getString(R.string.export_content_30) + "："
                        + nfcTagInfo.getTempGZCount() + "\n";
                if (!isTemp) {
                    content += context.getString(R.string.export_content_27) + "："
                            + nfcTagInfo.getMax_hum() + context.getString(R.string.hum_unit)
                            + "       " + context.getString(R.string.export_content_28) + "："
                            + nfcTagInfo.getMin_hum() + context.getString(R.string.hum_unit)
                            + "       " + context.getString(R.string.export_content_12) + "："
                            + nfcTagInfo.getHum_avg() + context.getString(R.string.hum_unit)
                            + "       " + context.getString(R.string.export_content_29) + "："
                            + nfcTagInfo.getHumOverCount() + "       "
                            + context.getString(R.string.export_content_31) + "："
                            + nfcTagInfo.getHumGZCount() + "\n";
                }
                content += context.getString(R.string.remark) + "：" + nfcTagInfo.getRemark()
                        + "       " + context.getString(R.string.timezone) + "："
                        + nfcTagInfo.getTimeZone()
                        + "       " + context.getString(R.string.record_num) + "："
                        + nfcTagInfo.getRecord_num()
                        + "\n";
                content += " ";
                document.add(new Paragraph(content, setChineseFont()));

                // The same image is added after the text of every device section, forced to 500 by
                // 500 points whatever its aspect ratio.
                if (imgFileName != null && !imgFileName.equals("")) {
                    Image image = Image.getInstance(imgFileName);
                    image.scaleAbsolute(500, 500);
                    document.add(image);
                }

                //添加表格与数据
                PdfPTable table = new PdfPTable(colNumber);
                // Width grows with the column count: 3 columns take 48% of the available width and
                // 4 take 64%.
                table.setWidthPercentage(colNumber * 16);

                // These default-cell settings apply to cells added from plain content; the header
                // cells are built as PdfPCell objects and keep their own settings.
                table.getDefaultCell().setPadding(padding);
                table.getDefaultCell().setBorderWidth(width);
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                for (int i = 0; i < colNumber; i++) {
                    PdfPCell cell = new PdfPCell(new Paragraph(titles[i], font));
                    cell.setBackgroundColor(BaseColor.GRAY);
                    table.addCell(cell);
                }

                // Declared inside the device loop, so row numbers restart at 1 for each device's
                // table.
                int i = 0;
                // Readings are loaded by device id; an empty list leaves a table with only the
                // header row.
                List<NfcTagData> nfcTagDatas = nfcTagDataDao.getAllItems(nfcTagInfo.getId());
                for (NfcTagData data : nfcTagDatas) {
                    table.addCell(new Paragraph((i + 1) + ""));
                    table.addCell(new Paragraph(DateUtil.formateDate(data.getRecord_time(), dateformat)));
                    // data_value is printed with the temperature unit and data_value1 with the
                    // humidity unit, both through FormatUtil.float2str.
                    table.addCell(new Paragraph(FormatUtil.float2str(data.getData_value().floatValue())
                            + context.getString(R.string.temp_unit_ss), setChineseFont()));
                    // Each row must add exactly colNumber cells or later readings shift across
                    // rows; this check matches the isTemp column count.
                    if (!isTemp) {
                        table.addCell(new Paragraph(FormatUtil.float2str(data.getData_value1().floatValue())
                                + context.getString(R.string.hum_unit), setChineseFont()));
                    }
                    i++;
                }
                document.add(table);
            }

            // Closing the document finishes the PDF; only after that is code 1 set.
            document.close();
            msg.obj = 1;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing font, folder, image or reading value, reports code 2.
            msg.obj = 2;
            // A failed export closes and removes its file, so no broken file passes for an export.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
                new File(filePath).delete();
            }
        }

        return msg;
    }

    /**
     * Builds a 12-point normal STSong-Light font with the UniGB-UCS2-H encoding, not embedded. On
     * failure it prints the stack trace and returns null. A new font object is built on each call,
     * including once for every temperature and humidity cell.
     */
    public static Font setChineseFont() {
        BaseFont bf = null;
        Font fontChinese = null;
        try {
            bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese = new Font(bf, 12, Font.NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fontChinese;
    }

    @Override
    protected void onPostExecute(Message msg) {
        super.onPostExecute(msg);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // msg.obj is unboxed from Integer. 0 shows the no-data message, 1 shows the saved path,
        // and any other value, such as 2 from a failed export, shows the error message.
        int obj = (Integer) msg.obj;
        if (obj == 0) {
            context.showToast(context.getString(R.string.nfctag_chart_nodata));
        } else if (obj == 1) {
            // filePath now holds the full file name set in doInBackground.
            context.showToastLong(context.getString(R.string.export_1) + filePath);
        } else {
            context.showToast(context.getString(R.string.export_2));
        }

        // The picture is removed on success and on failure alike, once the export has finished.
        if (imgFileName != null && !"".equals(imgFileName)) {
            File file = new File(imgFileName);
            file.delete();
        }
    }
}
