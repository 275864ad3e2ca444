/*
 * Exports one tag's summary and its recorded readings to an .xls workbook on external storage on a
 * background thread, with a non-cancelable progress dialog shown meanwhile. The constructor fixes
 * the target directory and date format from preferences. doInBackground then builds the file name,
 * writes an info block, a column header and one row per reading, and may add a chart sheet from an
 * image file. Its Message carries a result code in obj: 0 for no data, 1 for written and 2 for
 * failed. onPostExecute turns that code into a toast, notifies the activity on success, and
 * deletes the image file in every case.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 数据导出成Excel
 */
public class ExportXlsTask extends AsyncTask<List<NfcTagData>, Void, Message> {


    /**
     * Activity used for string resources, toasts and the completion callback; it is held for the
     * whole life of the task.
     */
    private BaseActivity context;
    private ProgressDialog progressDialog;
    /**
     * Absolute directory under external storage, ending in a separator; doInBackground appends the
     * .xls file name to it, so afterwards it names the file itself.
     */
    private String filePath = "";//下载文件的路径
    /**
     * Same directory without the external storage root; it gets the same file name appended and is
     * the path shown to the user on success.
     */
    private String relativeFilePath = "";//下载文件的路径
    /**
     * Path of a chart image to embed; null or empty means no chart sheet is added and nothing is
     * deleted afterwards.
     */
    private String imgFileName = "";
    /**
     * Date pattern read once from preferences and used for the start, stop and record time cells.
     */
    private String dateformat = "";
    private NfcTagInfo nfcTagInfo;

    public ExportXlsTask(BaseActivity context, NfcTagInfo nfcTagInfo, String fileName) {
        this.context = context;
        this.nfcTagInfo = nfcTagInfo;
        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.dialog_title);
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_export));
        this.imgFileName = fileName;
        dateformat = PreferenceUtil.getDateTimeStr(context);
        // The folder name comes from the "filepath_value" preference, defaulting to "jcnfc", so
        // with the default this is <external storage>/jcnfc/.
        filePath = Environment.getExternalStorageDirectory() + File.separator +
                PreferenceUtil.getString("filepath_value", "jcnfc") + File.separator;
        relativeFilePath = PreferenceUtil.getString("filepath_value", "jcnfc") + File.separator;
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible for the whole export.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * params[0] is the list of readings; a missing array, null list or empty list gives code 0 and
     * writes no file.
     */
    @Override
    protected Message doInBackground(List<NfcTagData>... params) {
        Message message = new Message();
        if (params == null) {
            message.obj = 0;
            return message;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            // mkdir creates only the last directory level and its result is not checked; if it
            // fails, opening the stream below throws and the result becomes code 2.
            file.mkdir();
        }
        List<NfcTagData> nfcTagDataList = params[0];
        if (nfcTagDataList == null || nfcTagDataList.size() == 0) {
            message.obj = 0;
            return message;
        }
        FileOutputStream os = null;
        try {
            //创建excel文件
            filePath = filePath + nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".xls";
            relativeFilePath = relativeFilePath + nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".xls";

            os = new FileOutputStream(filePath);
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            WritableSheet sheet = workbook.createSheet("数据表", 0);
            // 设置列宽
            sheet.getSettings().setDefaultColumnWidth(12);
            CellView cellView = new CellView();
            cellView.setAutosize(true);
            sheet.setColumnView(1, cellView);
            sheet.setColumnView(3, cellView);
            sheet.setColumnView(5, cellView);
            // Only a tag type of exactly "temp" counts as temperature-only; any other value also
            // gets the humidity rows and columns.
            boolean isTemp = "temp".equals(nfcTagInfo.getTag_type());
            //header
            Label label;
            // The info block places a caption in each even column and its value in the odd column
            // to its right, and curRow advances once per block row.
            int curRow = 0;
            label = new Label(0,curRow,context.getString(R.string.export_content_1));
            sheet.addCell(label);
            label = new Label(1,curRow,nfcTagInfo.getFirm());
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_2));
            sheet.addCell(label);
            label = new Label(3,curRow,nfcTagInfo.getBrand());
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.export_content_3));
            sheet.addCell(label);
            label = new Label(5,curRow,nfcTagInfo.getOrigin());
            sheet.addCell(label);
            label = new Label(6,curRow,context.getString(R.string.export_content_4));
            sheet.addCell(label);
            label = new Label(7,curRow,nfcTagInfo.getSerial_no());
            sheet.addCell(label);
            curRow++;
            //rowtwo
            label = new Label(0,curRow,context.getString(R.string.export_content_5));
            sheet.addCell(label);
            // Limits are appended to the unit string as they are, without float2str, unlike the
            // measured max and min below.
            label = new Label(1,curRow,nfcTagInfo.getTemp_upper_limit()+context.getString(R.string.temp_unit_ss));
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_6));
            sheet.addCell(label);
            label = new Label(3,curRow,nfcTagInfo.getTemp_lower_limit()+context.getString(R.string.temp_unit_ss));
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.export_content_9));
            sheet.addCell(label);
            label = new Label(5,curRow,nfcTagInfo.getUid() + "");
            sheet.addCell(label);
            // Humidity limits get a row of their own, which shifts every later row down by one.
            if(!isTemp){
                curRow++;
                label = new Label(0,curRow,context.getString(R.string.export_content_10));
                sheet.addCell(label);
                label = new Label(1,curRow,nfcTagInfo.getHum_upper_limit()+context.getString(R.string.hum_unit));
                sheet.addCell(label);
                label = new Label(2,curRow,context.getString(R.string.export_content_11));
                sheet.addCell(label);
                label = new Label(3,curRow,nfcTagInfo.getHum_lower_limit()+context.getString(R.string.hum_unit));
                sheet.addCell(label);
            }
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.export_content_13));
            sheet.addCell(label);
            label = new Label(1,curRow,nfcTagInfo.getInterval_time()+context.getString(R.string.minute));
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_14));
            sheet.addCell(label);
            label = new Label(3,curRow,nfcTagInfo.getDelay_time()+context.getString(R.string.minute));
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.export_content_15));
            sheet.addCell(label);
            // 0 selects one caption and any other value the second; the same applies to the
            // read-stop flag below.
            label = new Label(5,curRow,nfcTagInfo.getIs_circle() == 0 ? context.getString(R.string.export_content_16) : context.getString(R.string.export_content_32));
            sheet.addCell(label);
            label = new Label(6,curRow,context.getString(R.string.export_content_17));
            sheet.addCell(label);
            label = new Label(7,curRow,nfcTagInfo.getIs_readstop() == 0 ? context.getString(R.string.export_content_19) : context.getString(R.string.export_content_18));
            sheet.addCell(label);
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.export_content_20));
            sheet.addCell(label);
            label = new Label(1,curRow,("temp".equals(nfcTagInfo.getTag_type()) ?context.getString(R.string.tag_type_temp) : context.getString(R.string.tag_type_hum))+
                    ("单次".equals(nfcTagInfo.getTemp_tagType()) ? context.getString(R.string.tag_type_one) : ""));
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_21));
            sheet.addCell(label);
            label = new Label(3,curRow,DateUtil.formateDate(nfcTagInfo.getStart_time(),dateformat));
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.export_content_22));
            sheet.addCell(label);
            label = new Label(5,curRow,DateUtil.formateDate(nfcTagInfo.getStop_time(),dateformat));
            sheet.addCell(label);
            label = new Label(6,curRow,context.getString(R.string.export_content_23));
            sheet.addCell(label);
            // The battery value is multiplied by 20 to get a percentage, e.g. 4 becomes "80%", so
            // the scale 0 to 5 maps to 0% to 100%.
            label = new Label(7,curRow,nfcTagInfo.getBattery() * 20 + "%");
            sheet.addCell(label);
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.export_content_24));
            sheet.addCell(label);
            label = new Label(1,curRow,FormatUtil.float2str(nfcTagInfo.getMax_temp()) + context.getString(R.string.temp_unit_ss));
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_25));
            sheet.addCell(label);
            label = new Label(3,curRow,FormatUtil.float2str(nfcTagInfo.getMin_temp()) + context.getString(R.string.temp_unit_ss));
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.export_content_26));
            sheet.addCell(label);
            label = new Label(5,curRow,nfcTagInfo.getTempOverCount() + "");
            sheet.addCell(label);
            label = new Label(6,curRow,context.getString(R.string.export_content_30));
            sheet.addCell(label);
            label = new Label(7,curRow,nfcTagInfo.getTempGZCount() + "");
            sheet.addCell(label);
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.export_content_7));
            sheet.addCell(label);
            label = new Label(1,curRow,nfcTagInfo.getTemp_avg()+context.getString(R.string.temp_unit_ss));
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.export_content_8));
            sheet.addCell(label);
            label = new Label(3,curRow,nfcTagInfo.getMkt() + "");
            sheet.addCell(label);
            // The humidity statistics row uses ten columns, 0 to 9, with the average humidity in
            // columns 8 and 9.
            if(!isTemp){
                curRow++;
                label = new Label(0,curRow,context.getString(R.string.export_content_27));
                sheet.addCell(label);
                label = new Label(1,curRow,FormatUtil.float2str(nfcTagInfo.getMax_hum()) + context.getString(R.string.hum_unit));
                sheet.addCell(label);
                label = new Label(2,curRow,context.getString(R.string.export_content_28));
                sheet.addCell(label);
                label = new Label(3,curRow,FormatUtil.float2str(nfcTagInfo.getMin_hum()) + context.getString(R.string.hum_unit));
                sheet.addCell(label);
                label = new Label(4,curRow,context.getString(R.string.export_content_29));
                sheet.addCell(label);
                label = new Label(5,curRow,nfcTagInfo.getHumOverCount() + "");
                sheet.addCell(label);
                label = new Label(6,curRow,context.getString(R.string.export_content_31));
                sheet.addCell(label);
                label = new Label(7,curRow,nfcTagInfo.getHumGZCount() + "");
                sheet.addCell(label);
                label = new Label(8,curRow,context.getString(R.string.export_content_12));
                sheet.addCell(label);
                label = new Label(9,curRow,nfcTagInfo.getHum_avg()+context.getString(R.string.hum_unit));
                sheet.addCell(label);
            }
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.remark));
            sheet.addCell(label);
            label = new Label(1,curRow,nfcTagInfo.getRemark());
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.timezone));
            sheet.addCell(label);
            label = new Label(3,curRow,nfcTagInfo.getTimeZone());
            sheet.addCell(label);
            label = new Label(4,curRow,context.getString(R.string.record_num));
            sheet.addCell(label);
            label = new Label(5,curRow,nfcTagInfo.getRecord_num() + "");
            sheet.addCell(label);
            //表格的标题设置单元格颜色
            WritableCellFormat format = new WritableCellFormat();
            //设置单元格背景色
            format.setBackground(Colour.GRAY_25);
            // The grey fill and thin border are used only on the header row of the readings table.
            format.setBorder(Border.ALL, BorderLineStyle.THIN);

            // For a "temp" tag this header lands on row 7 and the data starts on row 8. For any
            // other tag the two extra humidity rows move them to rows 9 and 10.
            curRow++;
            label = new Label(0,curRow,context.getString(R.string.nfctag_list_num),format);
            sheet.addCell(label);
            label = new Label(1,curRow,context.getString(R.string.nfctag_list_time),format);
            sheet.addCell(label);
            label = new Label(2,curRow,context.getString(R.string.temp) + context.getString(R.string.temp_unit_ss),format);
            sheet.addCell(label);
            // The humidity column exists only for non-"temp" tags, matching the fourth data cell
            // written in the loop.
            if(!isTemp){
                label = new Label(3,curRow,context.getString(R.string.hum) + context.getString(R.string.hum_unit ),format);
                sheet.addCell(label);
            }
            WritableCellFormat dataFormat = new WritableCellFormat();
            dataFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            curRow++;
            // Data row i goes to sheet row curRow + i, and column 0 numbers the readings from 1
            // rather than 0.
            int len = nfcTagDataList.size();
            //data begin
            for(int i = 0; i < len ; i++){
                NfcTagData nfcTagData = nfcTagDataList.get(i);
                label = new Label(0,i + curRow,(i+1) + "",dataFormat);
                sheet.addCell(label);
                label = new Label(1,i + curRow,DateUtil.formateDate(nfcTagData.getRecord_time(),dateformat),dataFormat);
                sheet.addCell(label);
                // data_value fills the temperature column and data_value1 the humidity column.
                label = new Label(2,i + curRow,FormatUtil.float2str(nfcTagData.getData_value()),dataFormat);
                sheet.addCell(label);
                if(!isTemp){
                    label = new Label(3,i + curRow,FormatUtil.float2str(nfcTagData.getData_value1()),dataFormat);
                    sheet.addCell(label);
                }
            }

            //添加图片
            if (!(imgFileName == null || "".equals(imgFileName))) {
                File imgFile = new File(imgFileName);
                if (imgFile.exists()) {
                    sheet = workbook.createSheet("图表", 1);
                    // The image is anchored at column 1, row 1 and scaled to span 10 columns by 20
                    // rows.
                    WritableImage excelImg = new WritableImage(1.0, 1.0, 10.0, 20.0, imgFile);
                    sheet.addImage(excelImg);
                }
            }
            // Nothing is saved until write(). The workbook does not close the stream it was given.
            workbook.write();
            workbook.close();
            os.close();
            // Code 1 is set only after the workbook and stream are both closed, so success means
            // the file is complete on disk.
            message.obj = 1;
        } catch (Exception e) {
            e.printStackTrace();
            message.obj = 2;
            // A failed export closes and removes its file, so no broken file passes for an export.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
                // This runs only when the stream was opened, and at that point filePath already
                // names the .xls file.
                new File(filePath).delete();
            }
        }
        return message;
    }

    /**
     * Runs on the UI thread; the cast is always valid because every path through doInBackground
     * sets obj to 0, 1 or 2.
     */
    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        int result = (Integer) message.obj;
        if (result == 0) {
            context.showToast(context.getString(R.string.nfctag_chart_nodata));
        } else if (result == 1) {
            context.showToastLong(context.getString(R.string.export_3) + relativeFilePath);
            // Only a successful export reaches the activity callback, with code 10 and this
            // Message, whose obj is 1. The file path is shown in the toast and is not in the
            // Message.
            context.onPostExecute(message, 10);
        } else {
            context.showToast(context.getString(R.string.export_2));
        }
        // The image is treated as temporary and deleted whatever the result, including when the
        // data list was empty and the workbook was never built.
        if (!(imgFileName == null || "".equals(imgFileName))) {
            File imgFile = new File(imgFileName);
            imgFile.delete();
        }
    }
}
