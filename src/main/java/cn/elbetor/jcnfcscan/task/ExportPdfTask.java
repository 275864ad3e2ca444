/*
 * Runs a background export that writes one tag read into a PDF file. The PDF holds a text block of
 * the tag's settings and statistics, the image at imgFileName scaled to 500 by 500, and a table
 * with one row per recorded sample. The constructor prepares the progress dialog and the target
 * directory paths, and onPreExecute shows the dialog. doInBackground appends the file name to both
 * paths, writes the file and returns a Message whose obj is a state code. onPostExecute dismisses
 * the dialog, reports the state through the activity, and deletes the image file.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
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
import java.util.List;

/**
 * 导出pdf
 */

public class ExportPdfTask extends AsyncTask <List<NfcTagData>, Void, Message> {

    /**
     * Built in the constructor as non-cancelable, so the user cannot dismiss it while the file is
     * being written; only onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    private BaseActivity context;

    private String filePath = "";
    private String relativeFilePath = "";
    private NfcTagInfo nfcTagInfo;
    /**
     * Read once from preferences in the constructor and used for the start and stop times and for
     * every row's record time.
     */
    private String dateformat;
    /**
     * Path of the chart image embedded in the PDF; onPostExecute deletes this file after every
     * outcome.
     */
    private String imgFileName = "";

    /**
     * Both paths come from the preference "filepath_value" (default "jcnfc") and end with a
     * separator, so doInBackground can append the file name directly.
     */
    public ExportPdfTask(BaseActivity context, NfcTagInfo nfcTagInfo,
                         String imgFileName) {
        this.context = context;
        this.nfcTagInfo = nfcTagInfo;
        this.dateformat = PreferenceUtil.getDateTimeStr(context);
        this.imgFileName = imgFileName;

        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.dialog_title);
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_export));

        // With the preference unset and an external storage root R, filePath becomes R/jcnfc/
        // while relativeFilePath is just jcnfc/.
        filePath = Environment.getExternalStorageDirectory() + File.separator
                + PreferenceUtil.getString("filepath_value","jcnfc") + File.separator;
        relativeFilePath = PreferenceUtil.getString("filepath_value", "jcnfc") + File.separator;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Message doInBackground(List<NfcTagData>... params) {
        Message message = new Message();

        // A null argument array returns state 0 before any directory is created.
        if (params == null ) {
            message.obj = 0;
            return message;
        }

        File directory = new File(filePath);
        if(!directory.exists()) {
            // mkdir creates only the last directory level and its result is not checked; if the
            // directory is still missing, the FileOutputStream below throws and the export ends in
            // state 2.
            directory.mkdir();
        }

        // Only the first list passed to execute is used; a null or empty list gives state 0,
        // though the directory may already exist by then.
        List<NfcTagData> list = params[0];
        if(list == null || list.size() == 0) {
            message.obj = 0;
            return message;
        }

        FileOutputStream os = null;
        try {
            // The name is firm, id and the read time's getTime() value joined by underscores; firm
            // "A", id 7 and a time value of 1000 give A_7_1000.pdf.
            filePath += nfcTagInfo.getFirm() + "_"
                    + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".pdf";

            // relativeFilePath repeats the same name without the external storage root, so the
            // success toast shows a path relative to that root.
            relativeFilePath += nfcTagInfo.getFirm() + "_"
                    + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".pdf";

            Document document = new Document();
            // os is declared outside the try block so the catch block can close it and remove the
            // partly written file.
            os = new FileOutputStream(filePath);
            PdfWriter.getInstance(document, os);
            document.open();

            // A "temp" tag type means temperature only: the humidity header lines and the last
            // table column are left out for it.
            boolean isTemp = "temp".equals(nfcTagInfo.getTag_type());

            // Each header line joins label, full-width colon and value, with seven spaces between
            // fields and a newline at the end of each line, so the whole block is added as one
            // paragraph.
            String content = context.getString(R.string.export_content_1)+"："+nfcTagInfo.getFirm()
                    +"       "+context.getString(R.string.export_content_2)+"："+nfcTagInfo.getBrand()
                    +"       "+context.getString(R.string.export_content_3)+"："+nfcTagInfo.getOrigin()
                    +"       "+context.getString(R.string.export_content_4)+"："+nfcTagInfo.getSerial_no()+"\n";

            content = content +context.getString(R.string.export_content_5)+"："+nfcTagInfo.getTemp_upper_limit()+context.getString(R.string.temp_unit_ss)
                    +"       "+context.getString(R.string.export_content_6)+"："+nfcTagInfo.getTemp_lower_limit()+context.getString(R.string.temp_unit_ss)
                    +"       "+context.getString(R.string.export_content_9)+"："+nfcTagInfo.getUid()+"\n";

            if(!isTemp) {
                content = content +context.getString(R.string.export_content_10)+"："+nfcTagInfo.getHum_upper_limit()+context.getString(R.string.hum_unit)
                        +"       "+context.getString(R.string.export_content_11)+"："+nfcTagInfo.getHum_lower_limit()+context.getString(R.string.hum_unit)+"\n";
            }

            content = content +context.getString(R.string.export_content_13)+"："+nfcTagInfo.getInterval_time()+context.getString(R.string.minute)
                    +"       "+context.getString(R.string.export_content_14)+"："+nfcTagInfo.getDelay_time()+context.getString(R.string.minute)
                    +"       "+context.getString(R.string.export_content_15)+"："
                    +(nfcTagInfo.getIs_circle()==0? context.getString(R.string.export_content_16) :context.getString(R.string.export_content_32))
                    +"       "+context.getString(R.string.export_content_17)+"："
                    +(nfcTagInfo.getIs_readstop()==0? context.getString(R.string.export_content_19):context.getString(R.string.export_content_18))+"\n";

            content = content + context.getString(R.string.export_content_20) + "："+
                    ("temp".equals(nfcTagInfo.getTag_type())? context.getString(R.string.tag_type_temp):context.getString(R.string.tag_type_hum));

            // When the temp tag type equals this literal, the tag_type_one label is appended right
            // after the type name; a null tag type throws here and ends the export in state 2.
            if(nfcTagInfo.getTemp_tagType().equals("单次")) {
                content = content+ context.getString(R.string.tag_type_one);
            }
            content = content +"       "+context.getString(R.string.export_content_21)+"："+DateUtil.formateDate(nfcTagInfo.getStart_time(), dateformat)
                    +"       "+context.getString(R.string.export_content_22)+"："+DateUtil.formateDate(nfcTagInfo.getStop_time(), dateformat)
                    +"       "+context.getString(R.string.export_content_23)+"："+nfcTagInfo.getBattery()*20+"%"+"\n";
            content = content +context.getString(R.string.export_content_24)+"："+nfcTagInfo.getMax_temp()+context.getString(R.string.temp_unit_ss)
                    +"       "+context.getString(R.string.export_content_25)+"："+nfcTagInfo.getMin_temp()+context.getString(R.string.temp_unit_ss)
                    +"       "+context.getString(R.string.export_content_7)+"："+nfcTagInfo.getTemp_avg()+context.getString(R.string.temp_unit_ss)
                    +"       "+context.getString(R.string.export_content_8)+"："+nfcTagInfo.getMkt()+"\n";
            content = content +context.getString(R.string.export_content_26)+"："+nfcTagInfo.getTempOverCount()
                    +"       "+context.getString(R.string.export_content_30)+"："+nfcTagInfo.getTempGZCount()+"\n";
            if(!isTemp) {
                content = content +context.getString(R.string.export_content_27)+"："+nfcTagInfo.getMax_hum()+context.getString(R.string.hum_unit)
                        +"       "+context.getString(R.string.export_content_28)+"："+nfcTagInfo.getMin_hum()+context.getString(R.string.hum_unit)
                        +"       "+context.getString(R.string.export_content_12)+"："+nfcTagInfo.getHum_avg()+context.getString(R.string.hum_unit)
                        +"       "+context.getString(R.string.export_content_29)+"："+nfcTagInfo.getHumOverCount()
                        +"       "+context.getString(R.string.export_content_31)+"："+nfcTagInfo.getHumGZCount()+"\n";
            }
            content = content +context.getString(R.string.remark)+"："+nfcTagInfo.getRemark()
                    +"       "+context.getString(R.string.timezone)+"："+nfcTagInfo.getTimeZone()
                    +"       "+context.getString(R.string.record_num)+"："+nfcTagInfo.getRecord_num()+"\n";
            content = content+" ";
            // The header font uses the STSongStd-Light CJK font with the UniGB-UCS2-H encoding,
            // unembedded, so the Chinese header labels render in the PDF.
            BaseFont STSongStd_Light = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
            Font fontheader = new Font(STSongStd_Light);

            // Humidity is the last of the four labels, so lowering colCount for temperature tags
            // drops exactly that column from the header loop.
            String[] tableHeader = new String[]{context.getString(R.string.nfctag_list_num), context.getString(R.string.record_time), context.getString(R.string.temp), context.getString(R.string.hum)};
            int colCount = tableHeader.length;
            if (isTemp) {
                colCount = colCount - 1;
            }
            int border = 2;
            int padding = 2;

            document.add(new Paragraph(content, setChineseFont()));


            // Image.getInstance reads the file at imgFileName, so a missing or unreadable image
            // throws and ends the export in state 2.
            Image image = Image.getInstance(imgFileName);
            image.scaleAbsolute(500, 500);
            document.add(image);

            PdfPTable table = new PdfPTable(colCount);
            // Each column takes 16 percent of the page width: four columns give 64 percent and
            // three give 48.
            table.setWidthPercentage(16 * colCount);
            // These defaults apply to cells added from a Paragraph, which are the data rows; the
            // header cells are built as PdfPCell objects and carry only the gray background set on
            // them.
            table.getDefaultCell().setPadding(padding);
            table.getDefaultCell().setBorderWidth(border);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            //添加表头
            for (int i = 0; i < colCount; i++) {
                PdfPCell cell = new PdfPCell(new Paragraph(tableHeader[i], fontheader));
                cell.setBackgroundColor(BaseColor.GRAY);
                table.addCell(cell);
            }
            //添加表内容
            int size = list.size();
            for (int i = 0; i < size; i++) {
                NfcTagData nfcTagData = list.get(i);
                // Row numbers start at 1: i + 1 is added as a number before the empty string turns
                // it into text, so index 0 prints "1".
                table.addCell(new Paragraph(i + 1 + ""));
                table.addCell(new Paragraph(DateUtil.formateDate(nfcTagData.getRecord_time(), dateformat)));
                // The cells that carry units use setChineseFont, while the number and time cells
                // keep the default font.
                table.addCell(new Paragraph(FormatUtil.float2str(nfcTagData.getData_value().floatValue())+context.getString(R.string.temp_unit_ss), setChineseFont()));
                if (!isTemp) {
                    table.addCell(new Paragraph(FormatUtil.float2str(nfcTagData.getData_value1().floatValue())+context.getString(R.string.hum_unit), setChineseFont()));
                }
            }


            // state 1 is set only after close succeeds, so an error while the table is written
            // still yields state 2.
            document.add(table);
            document.close();
            message.obj = 1;
        } catch (Exception e){
            e.printStackTrace();
            message.obj = 2;
            // A failed export closes and removes its file, so no broken file passes for an export.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
                // The file is deleted only when os was opened, because no file exists on disk
                // before that point.
                new File(filePath).delete();
            }
        }

        return message;
    }

    /**
     * Builds a new 12-point STSong-Light font on every call, so each table row creates its own; if
     * font creation fails, the trace is printed and null is returned.
     */
    public static Font setChineseFont() {
        BaseFont bf = null;
        Font fontChinese = null;
        try {
            bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            //字体大小
            fontChinese = new Font(bf, 12, Font.NORMAL);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return fontChinese;
    }

    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);
        // Checking isShowing avoids dismissing a dialog that is no longer on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The state codes are 0 for no data, 1 for a written file and 2 for any exception in
        // doInBackground; only 1 reports relativeFilePath and forwards the message to the activity
        // with code 10.
        int state = (int) message.obj;
        // obj holds the Integer set in doInBackground, so the cast unboxes one of the three state
        // codes.
        if (state == 0) {
            context.showToast(context.getString(R.string.nfctag_chart_nodata));
        }else if(state == 1) {
            context.showToastLong(context.getString(R.string.export_1)+ relativeFilePath);
            context.onPostExecute(message, 10);
        }else{
            context.showToast(context.getString(R.string.export_2));
        }
        // 删除图片
        if(imgFileName!=null && !"".equals(imgFileName)){
            File file = new File(imgFileName);
            file.delete();
        }
    }
}
