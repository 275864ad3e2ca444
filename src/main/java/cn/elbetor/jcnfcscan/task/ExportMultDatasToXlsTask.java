/*
 * Exports one or more recorded tags to a single Excel workbook in external storage on a background
 * thread, with one sheet per tag and an optional chart sheet. The constructor builds the progress
 * dialog and works out the target folder. doInBackground writes each tag's summary block and then
 * its readings through the jxl API, and reports the outcome as a code in Message.obj.
 * onPostExecute turns that code into a toast and deletes the chart image file. filePath and
 * relativeFilePath are extended with the file name during the run, so each instance supports only
 * one export, as AsyncTask already enforces.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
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
 * Runs the export off the UI thread: onPreExecute shows the dialog, doInBackground produces a
 * Message whose obj is 1 on success or 2 on any exception, and onPostExecute reads that code on
 * the UI thread.
 */
public class ExportMultDatasToXlsTask extends AsyncTask<Void, Void, Message> {
	/**
	 * Supplies string resources, the DAO's context and the toast helpers; it is used from both
	 * threads.
	 */
	private BaseActivity context;
	/**
	 * One sheet is written per entry, and the entry's id selects its readings from the DAO.
	 */
	private List<NfcTagInfo> nfcTagInfos;
	private ProgressDialog progressDialog;
	/**
	 * Pattern from preferences, used to format start and stop times and each reading's timestamp.
	 */
	private String dateformat = "";
	private String filePath = "";
	private String relativeFilePath = "";
	/**
	 * Path of a chart image. When it is non-empty and the file exists, the image is embedded in
	 * its own sheet, and the file is deleted after the run either way.
	 */
	private String imgFileName = "";

	/**
	 * Reads the folder name from the "filepath_value" preference, falling back to "jcnfc", so a
	 * change to that preference applies only to tasks built afterwards.
	 */
	public ExportMultDatasToXlsTask(BaseActivity context, List<NfcTagInfo> nfcTagInfos, String imgFileName) {
		this.context = context;
		this.nfcTagInfos = nfcTagInfos;
		this.progressDialog = new ProgressDialog(context, R.style.dialognew);
		progressDialog.setMessage(context.getString(R.string.dialog_nfc_export));
		progressDialog.setCancelable(false);
		this.imgFileName = imgFileName;
		this.dateformat = PreferenceUtil.getDateTimeStr(context);
		// filePath is the absolute path the workbook is written to; relativeFilePath is the same
		// location relative to external storage and is only shown to the user in the success toast.
		filePath = Environment.getExternalStorageDirectory() + java.io.File.separator + PreferenceUtil.getString("filepath_value", "jcnfc") + java.io.File.separator;
		relativeFilePath = PreferenceUtil.getString("filepath_value", "jcnfc") + java.io.File.separator;
	}

	/**
	 * Shows the non-cancelable dialog before work starts, which blocks the UI until onPostExecute
	 * dismisses it.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressDialog != null)
			progressDialog.show();
	}

	/**
	 * Creates the workbook, adds the sheets, writes and closes it. Any exception in that sequence,
	 * including one from a tag or reading with missing data, ends the whole export with code 2.
	 */
	@Override
	protected Message doInBackground(Void... arg0) {
		Message msg = new Message();
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdir();
		}
		OutputStream os = null;
		try {
			// Timestamp to the second, for example a name like yyyyMMddHHmmss.xls. It is appended
			// to both path fields so that the toast can show the same file that was written.
			String fileName = DateUtil.formateDate(new Date(), "yyyyMMddHHmmss") + ".xls";
			filePath += fileName;
			relativeFilePath += fileName;
			os = new FileOutputStream(filePath);
			// The workbook buffers all cells in memory and sends them to os only when write() is
			// called.
			WritableWorkbook wwb = Workbook.createWorkbook(os);
			NfcTagDataDao ntdd = new NfcTagDataDao(context);
			for (NfcTagInfo nfcTagInfo : nfcTagInfos) {
				// Inserting at index 0 puts each new sheet in front, so for tags A, B, C the tabs
				// end up in the order C, B, A.
				WritableSheet sheet = wwb.createSheet("数据表" + nfcTagInfo.getSerial_no(), 0);
				sheet.getSettings().setDefaultColumnWidth(12);
				// Value columns 1, 3 and 5 autosize to their text, and every other column keeps
				// the default width of 12.
				CellView cv = new CellView();
				cv.setAutosize(true);
				sheet.setColumnView(1, cv);
				sheet.setColumnView(3, cv);
				sheet.setColumnView(5, cv);
				// Readings for this tag only. An empty list still yields a sheet holding the
				// summary block and the column titles.
				List<NfcTagData> ntds = ntdd.getAllItems(nfcTagInfo.getId());
				// Any tag type other than "temp" is treated as temperature plus humidity and gets
				// the extra humidity rows and column.
				boolean isTemp = "temp".equals(nfcTagInfo.getTag_type());
				// Row layout for a "temp" tag: rows 0–5 hold the summary, row 6 the titles and row
				// 7 the first reading. Any other type adds two humidity rows, which moves the
				// titles to row 8 and the data to row 9.
				int row = 0;
				Label lab_firm = new Label(0, row, context.getString(R.string.export_content_1));
				sheet.addCell(lab_firm);
				Label lab_firm_value = new Label(1, row, nfcTagInfo.getFirm());
				sheet.addCell(lab_firm_value);
				Label lab_brand = new Label(2, row, context.getString(R.string.export_content_2));
				sheet.addCell(lab_brand);
				Label lab_brand_value = new Label(3, row, nfcTagInfo.getBrand());
				sheet.addCell(lab_brand_value);
				Label lab_origin = new Label(4, row, context.getString(R.string.export_content_3));
				sheet.addCell(lab_origin);
				Label lab_origin_value = new Label(5, row, nfcTagInfo.getOrigin());
				sheet.addCell(lab_origin_value);
				Label lab_serial_no = new Label(6, row, context.getString(R.string.export_content_4));
				sheet.addCell(lab_serial_no);
				Label lab_serial_no_value = new Label(7, row, nfcTagInfo.getSerial_no());
				sheet.addCell(lab_serial_no_value);
				row++;
				
				Label lab_temp_up_limit = new Label(0, row, context.getString(R.string.export_content_5));
				sheet.addCell(lab_temp_up_limit);
				Label lab_temp_up_limit_value = new Label(1, row, nfcTagInfo.getTemp_upper_limit()+context.getString(R.string.temp_unit_ss));
				sheet.addCell(lab_temp_up_limit_value);
				Label lab_temp_low_limit = new Label(2, row, context.getString(R.string.export_content_6));
				sheet.addCell(lab_temp_low_limit);
				Label lab_temp_low_limit_value = new Label(3, row, nfcTagInfo.getTemp_lower_limit()+context.getString(R.string.temp_unit_ss));
				sheet.addCell(lab_temp_low_limit_value);
				Label lab_uid = new Label(4, row, context.getString(R.string.export_content_9));
				sheet.addCell(lab_uid);
				Label lab_uid_value = new Label(5, row, "" + nfcTagInfo.getUid());
				sheet.addCell(lab_uid_value);
				
				// The humidity limits share a row only for non-"temp" tags. Otherwise row stays
				// put and the next block moves up one row.
				if (!isTemp) {
					row++;
					Label lab_hum_up_limit = new Label(0, row, context.getString(R.string.export_content_10));
					sheet.addCell(lab_hum_up_limit);
					Label lab_hum_up_limit_value = new Label(1, row, nfcTagInfo.getHum_upper_limit()+context.getString(R.string.hum_unit));
					sheet.addCell(lab_hum_up_limit_value);
					Label lab_hum_low_limit = new Label(2, row, context.getString(R.string.export_content_11));
					sheet.addCell(lab_hum_low_limit);
					Label lab_hum_low_limit_value = new Label(3, row, nfcTagInfo.getHum_lower_limit()+context.getString(R.string.hum_unit));
					sheet.addCell(lab_hum_low_limit_value);
				}
				
				row++;
				Label lab_intervals = new Label(0, row, context.getString(R.string.export_content_13));
				sheet.addCell(lab_intervals);
				Label lab_intervals_value = new Label(1, row, nfcTagInfo.getInterval_time()+context.getString(R.string.minute));
				sheet.addCell(lab_intervals_value);
				Label lab_delay = new Label(2, row, context.getString(R.string.export_content_14));
				sheet.addCell(lab_delay);
				Label lab_delay_value = new Label(3, row, nfcTagInfo.getDelay_time()+context.getString(R.string.minute));
				sheet.addCell(lab_delay_value);
				Label lab_reset = new Label(4, row, context.getString(R.string.export_content_15));
				sheet.addCell(lab_reset);
				// is_circle 0 selects export_content_16 and any other value selects
				// export_content_32; is_readstop below follows the same pattern with its own pair.
				Label lab_reset_value = new Label(5, row, nfcTagInfo.getIs_circle()==0 ? context.getString(R.string.export_content_16) : context.getString(R.string.export_content_32));
				sheet.addCell(lab_reset_value);
				Label lab_reit = new Label(6, row, context.getString(R.string.export_content_17));
				sheet.addCell(lab_reit);
				Label lab_reit_value = new Label(7, row, nfcTagInfo.getIs_readstop()==0 ? context.getString(R.string.export_content_19) : context.getString(R.string.export_content_18));
				sheet.addCell(lab_reit_value);
				
				row++;
				Label lab_tag_type = new Label(0, row, context.getString(R.string.export_content_20));
				sheet.addCell(lab_tag_type);
				// Repeats the isTemp test to pick the label for the tag type.
				Label lab_tag_type_value = new Label(1, row, "temp".equals(nfcTagInfo.getTag_type()) ? context.getString(R.string.tag_type_temp) : context.getString(R.string.tag_type_hum));
				sheet.addCell(lab_tag_type_value);
				Label lab_start_time = new Label(2, row, context.getString(R.string.export_content_21));
				sheet.addCell(lab_start_time);
				Label lab_start_time_value = new Label(3, row, DateUtil.formateDate(nfcTagInfo.getStart_time(), dateformat));
				sheet.addCell(lab_start_time_value);
				Label lab_end_time = new Label(4, row, context.getString(R.string.export_content_22));
				sheet.addCell(lab_end_time);
				Label lab_end_time_value = new Label(5, row, DateUtil.formateDate(nfcTagInfo.getStop_time(), dateformat));
				sheet.addCell(lab_end_time_value);
				Label lab_power = new Label(6, row, context.getString(R.string.export_content_23));
				sheet.addCell(lab_power);
				// The stored battery value is multiplied by 20, so a level of 4 becomes "80%".
				Label lab_power_value = new Label(7, row, nfcTagInfo.getBattery()*20 + "%");
				sheet.addCell(lab_power_value);
				
				row++;
				Label lab_max_temp = new Label(0, row, context.getString(R.string.export_content_24));
				sheet.addCell(lab_max_temp);
				Label lab_max_temp_value = new Label(1, row, FormatUtil.float2str(nfcTagInfo.getMax_temp()) + context.getString(R.string.temp_unit_ss));
				sheet.addCell(lab_max_temp_value);
				Label lab_min_temp = new Label(2, row, context.getString(R.string.export_content_25));
				sheet.addCell(lab_min_temp);
				Label lab_min_temp_value = new Label(3, row, FormatUtil.float2str(nfcTagInfo.getMin_temp()) + context.getString(R.string.temp_unit_ss));
				sheet.addCell(lab_min_temp_value);
				Label lab_overtemp = new Label(4, row, context.getString(R.string.export_content_26));
				sheet.addCell(lab_overtemp);
				Label lab_tag_type_value1 = new Label(5, row, "" +nfcTagInfo.getTempOverCount());
				sheet.addCell(lab_tag_type_value1);
				Label lab_tempgz = new Label(6, row, context.getString(R.string.export_content_30));
				sheet.addCell(lab_tempgz);
				Label lab_tag_type_value2 = new Label(7, row, "" + nfcTagInfo.getTempGZCount());
				sheet.addCell(lab_tag_type_value2);
				// The temperature summary row runs out to column 11, further than any other row.
				Label lab_temp_avg = new Label(8, row, context.getString(R.string.export_content_7));
				sheet.addCell(lab_temp_avg);
				Label lab_temp_avg_value = new Label(9, row, nfcTagInfo.getTemp_avg() + context.getString(R.string.temp_unit_ss));
				sheet.addCell(lab_temp_avg_value);
				Label lab_mkt = new Label(10, row, context.getString(R.string.export_content_8));
				sheet.addCell(lab_mkt);
				Label lab_mkt_value = new Label(11, row, "" + nfcTagInfo.getMkt());
				sheet.addCell(lab_mkt_value);
				
				// Humidity statistics get a row of their own that mirrors the temperature row,
				// without an MKT column.
				if (!isTemp) {
					row++;
					Label lab_max_hum = new Label(0, row, context.getString(R.string.export_content_27));
					sheet.addCell(lab_max_hum);
					Label lab_max_hum_value = new Label(1, row, FormatUtil.float2str(nfcTagInfo.getMax_hum()) + context.getString(R.string.hum_unit));
					sheet.addCell(lab_max_hum_value);
					Label lab_min_hum = new Label(2, row, context.getString(R.string.export_content_28));
					sheet.addCell(lab_min_hum);
					Label lab_min_hum_value = new Label(3, row, FormatUtil.float2str(nfcTagInfo.getMin_hum()) + context.getString(R.string.hum_unit));
					sheet.addCell(lab_min_hum_value);
					Label lab_overhum = new Label(4, row, context.getString(R.string.export_content_29));
					sheet.addCell(lab_overhum);
					Label lab_hum_over_value = new Label(5, row, "" +nfcTagInfo.getHumOverCount());
					sheet.addCell(lab_hum_over_value);
					Label lab_humgz = new Label(6, row, context.getString(R.string.export_content_31));
					sheet.addCell(lab_humgz);
					Label lab_hum_over_value1 = new Label(7, row, "" + nfcTagInfo.getHumGZCount());
					sheet.addCell(lab_hum_over_value1);
					Label lab_hum_avg = new Label(8, row, context.getString(R.string.export_content_12));
					sheet.addCell(lab_hum_avg);
					Label lab_hum_avg_value = new Label(9, row, nfcTagInfo.getHum_avg() + context.getString(R.string.hum_unit));
					sheet.addCell(lab_hum_avg_value);
				}
				
				row++;
				Label lab_remark = new Label(0, row, context.getString(R.string.remark));
				sheet.addCell(lab_remark);
				Label lab_remark_value = new Label(1, row, nfcTagInfo.getRemark());
				sheet.addCell(lab_remark_value);
				Label lab_timezone = new Label(2, row, context.getString(R.string.timezone));
				sheet.addCell(lab_timezone);
				Label lab_timezone_value = new Label(3, row, nfcTagInfo.getTimeZone());
				sheet.addCell(lab_timezone_value);
				Label lab_recordcount = new Label(4, row, context.getString(R.string.record_num));
				sheet.addCell(lab_recordcount);
				Label lab_recordcount_value = new Label(5, row, "" +nfcTagInfo.getRecord_num());
				sheet.addCell(lab_recordcount_value);
				//建立标题栏 
				WritableCellFormat wcf_currency=new WritableCellFormat();
				// Title cells use a light grey background with a thin border on all sides, and
				// only the header row uses this format.
				wcf_currency.setBackground(Colour.GRAY_25);
				wcf_currency.setBorder(Border.ALL, BorderLineStyle.THIN);
				row++;
				Label lab_num = new Label(0, row, context.getString(R.string.nfctag_list_num),wcf_currency);
				sheet.addCell(lab_num);
				Label lab_readTime = new Label(1, row, context.getString(R.string.nfctag_list_time),wcf_currency);
				sheet.addCell(lab_readTime);
				Label lab_temp = new Label(2, row, context.getString(R.string.temp)+context.getString(R.string.temp_unit_ss),wcf_currency);
				sheet.addCell(lab_temp);
				// The humidity header appears only when the data loop also fills column 3, which
				// keeps headers and values aligned.
				if (!isTemp) {
					Label lab_hum = new Label(3, row, context.getString(R.string.hum)+context.getString(R.string.hum_unit),wcf_currency);
					sheet.addCell(lab_hum);
				}
				
				// Reading cells have borders but no fill, which sets them apart from the grey
				// header.
				WritableCellFormat wcf_border=new WritableCellFormat();
				wcf_border.setBorder(Border.ALL, BorderLineStyle.THIN);
				row++;
				// Reading i goes to row row+i and is numbered i+1 in column 0. With a "temp" tag
				// and three readings they take rows 7–9, numbered 1–3.
				int size = ntds.size();
				for (int i = 0; i < size; i++) {
					NfcTagData ntd = ntds.get(i);
					Label lab_recordTime = new Label(0, i+row, "" +(i+1),wcf_border);
					sheet.addCell(lab_recordTime);
					Label lab_recordTime_value = new Label(1, i+row, DateUtil.formateDate(ntd.getRecord_time(), dateformat),wcf_border);
					sheet.addCell(lab_recordTime_value);
					// data_value holds the temperature and data_value1 the humidity. Both are
					// unboxed, and each is formatted through float2str.
					Label lab_temp_value = new Label(2, i+row, FormatUtil.float2str(ntd.getData_value().floatValue()), wcf_border);
					sheet.addCell(lab_temp_value);
					if (!isTemp) {
						Label lab_hum_value = new Label(3, i+row, FormatUtil.float2str(ntd.getData_value1().floatValue()), wcf_border);
						sheet.addCell(lab_hum_value);
					}
				}
			}
			
			// The chart sheet is inserted at index 1, so after all tag sheets have gone to the
			// front it becomes the second tab.
			if(imgFileName != null && !"".equals(imgFileName)) {
				File f = new File(imgFileName);
				if(f.exists()) {
					WritableSheet sheet = wwb.createSheet("图表", 1);
					// Anchored at column 1, row 1, and stretched over 6 columns and 10 rows.
					WritableImage image = new WritableImage(1,1,6,10, f);  
					sheet.addImage(image); 
				}
			}

			// write() must come before close(), since closing without writing leaves the file
			// without workbook content. The stream is closed last because the workbook writes to
			// it.
			wwb.write();
			wwb.close();
			os.close();
			// Set only after the file has been fully written and closed.
			msg.obj = 1;
		} catch (Exception e) {
			e.printStackTrace();
			// The code does not separate failure causes, so a missing folder, a write error and a
			// bad data value all give the same code 2.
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
	 * Runs on the UI thread, so it can dismiss the dialog and show toasts.
	 */
	@Override
	protected void onPostExecute(Message result) {
		super.onPostExecute(result);
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// Unboxes the Integer code: 0 shows the no-data toast, 1 shows the success toast with the
		// relative path, and any other value shows the failure toast.
		int what = (Integer)result.obj;
		if (what == 0) {
			context.showToast(context.getString(R.string.nfctag_chart_nodata));
		} else if (what == 1) {
			context.showToastLong(context.getString(R.string.export_3) + relativeFilePath);
		} else {
			context.showToast(context.getString(R.string.export_2));
		}
		
		// The chart image is removed after every run, whether or not the export succeeded, so the
		// caller cannot rely on that file afterwards.
		if(imgFileName != null && !"".equals(imgFileName)) {
			File f = new File(imgFileName);
			f.delete();
		}
	}
}
