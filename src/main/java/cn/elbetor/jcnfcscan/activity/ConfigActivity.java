/*
 * Screen for preparing NFC tags. It fills a form from a stored configuration, lets the user
 * validate it and save it as a named template, and either writes the form to a scanned tag or
 * reads a tag back into the form. On each scan, readNFCTag checks the mode checkbox and then asks
 * to write or starts a ReadNFCTask, whose result returns through onPostExecute. Templates appear
 * in a spinner built by initTemplates, and selecting or deleting one goes through the Handler made
 * in initView, which loads through the DAO and calls setViewValue. The form fields,
 * currentNfcTagInfo and the "ConfigTimeZone" preference are the shared state, and that preference
 * is read as one more than an index into the timeZone string array.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseContext;
import cn.elbetor.jcnfcscan.base.NFCActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.task.ReadNFCTask;
import cn.elbetor.jcnfcscan.task.WriteNFCTagTask;
import cn.elbetor.jcnfcscan.util.CItem;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.util.TimeZoneUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the checkbox listener itself so the read/write mode checkbox can toggle the button
 * row in onCheckedChanged.
 */
public class ConfigActivity extends NFCActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TextView tagTimeZone, tv_up, tv_lower;
	private EditText firm, brand, origin, serialNo, remark, tempUpperLimit,
			tempLowerLimit, humUpperLimit, humLowerLimit, intervalTime,
			intervalTimeHour, delayTime, delayTimeHour;

	/**
	 * Upper bounds in minutes for the combined hours-and-minutes interval and delay; onValidity
	 * rejects totals above them, e.g. 4 hours 1 minute gives 241.
	 */
	private int interval_time_value = 240;
	private int delay_time_value = 240;

	private CheckBox circleRecord, readStop, opt_type_cb;
	private NfcTagInfoDao nfcTagInfoDao;
	private Button saveBtn;
	/**
	 * Encoding used by onValidity to measure text fields in bytes; a Chinese character takes two
	 * bytes in GB2312, so the byte limits allow fewer such characters than ASCII ones.
	 */
	public String charsetName = "GB2312";
	private LinearLayout ll_Btn;
	private DisplayMetrics dm;
	private Handler handle;
	private Spinner sp_template;
	private String dateformat = "";
	/**
	 * Spinner row to select when the list is rebuilt; the Handler sets it to the row last picked,
	 * and saveNfcTagInfoTemplate reuses it after an update.
	 */
	private int position = 1;
	/**
	 * Row checked in the time-zone dialog, kept in a field so the Yes button can store the last
	 * row tapped.
	 */
	private int selectedIndex = 0;
	/**
	 * Configuration last loaded into the form; initTemplates compares its serial number with each
	 * template's, and configTempName writes the form back into this same object.
	 */
	private NfcTagInfo currentNfcTagInfo;
	/**
	 * Non-null while the write confirmation is open; readNFCTag checks it so repeated scans don't
	 * stack dialogs, and Yes, No and cancel all set it back to null.
	 */
	private AlertDialog.Builder dialogBuilder = null;
	/**
	 * Last scanned tag, kept so a write confirmed later in the dialog goes to it.
	 */
	private Tag tag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		// Created before initView, because initView loads the default configuration through it.
		nfcTagInfoDao = new NfcTagInfoDao(this);
		this.dateformat = PreferenceUtil.getDateTimeStr(this);
		// initView also fills the form through getNfcTagInfoTemplate, which sets currentNfcTagInfo
		// before initTemplates compares serial numbers against it.
		initView();
		this.initTemplates(this.position);
	}


	@Override
	protected void onResume(){
		super.onResume();
		// Re-read on each resume so the value follows the current preference.
		this.dateformat=PreferenceUtil.getDateTimeStr(this);
	}

	/**
	 * Asks before writing to the tag; only Yes calls writeNfcTagInfo.
	 */
	private void writeTagInfoConfirm() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.alert_title);
		dialogBuilder.setMessage(R.string.dialog_write_tag);
		dialogBuilder.setPositiveButton(R.string.alert_yes_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						writeNfcTagInfo();
						dialog.dismiss();
						dialogBuilder = null;
					}
				});
		dialogBuilder.setNegativeButton(R.string.alert_no_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						dialogBuilder = null;
					}
				});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogBuilder = null;
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	private void writeNfcTagInfo() {
		// Nothing is written if the form fails validation, since onValidity has already shown the
		// reason. The task gets a new NfcTagInfo built from the form, so writing leaves
		// currentNfcTagInfo unchanged.
		if (onValidity()) {
			WriteNFCTagTask writeNFCTagTask = new WriteNFCTagTask(this,getViewValue(null));
			writeNFCTagTask.execute(new Tag[] { tag });
		}
	}


	/**
	 * Runs for each scanned tag after the base class. With the mode checkbox unchecked, the form
	 * is written to the tag after confirmation; with it checked, the tag is read asynchronously.
	 */
	public void readNFCTag(android.nfc.Tag tag){
		super.readNFCTag(tag);
		this.tag = tag;
		if (!opt_type_cb.isChecked()) {
			if(dialogBuilder == null){
				writeTagInfoConfirm();
			}
		}else{
			ReadNFCTask readNFCTask = new ReadNFCTask(this,false);
			readNFCTask.execute(new Tag[]{tag});
		}
	}

	@Override
	public void onPostExecute(Message message,int optCode){
		super.onPostExecute(message,optCode);
		if(message.arg1==1&&optCode==0){
			NfcTagInfo nfcTagInfo = (NfcTagInfo)message.obj;
			PreferenceUtil.commitInt("ConfigTimeZone", TimeZoneUtil.getTimeZoneID(nfcTagInfo.getTimeZone())+1);
			this.setViewValue(nfcTagInfo);
			// Passing -1 lets initTemplates pick the spinner row by matching the read tag's serial
			// number, which setViewValue has just made current.
			this.initTemplates(-1);
		}
	}

	/**
	 * Binds the widgets and hides the button row until read mode is ticked. It labels the limit
	 * headings with the unit from the "unit" preference (1 selects temp_unit_fs, any other value
	 * temp_unit_ss), then creates the Handler and loads the default configuration.
	 */
	private void initView() {
		saveBtn = (Button) findViewById(R.id.saveBtn);
		opt_type_cb = (CheckBox) findViewById(R.id.opt_type);
		firm = (EditText) findViewById(R.id.tagFirm);
		brand = (EditText) findViewById(R.id.tagBrand);
		origin = (EditText) findViewById(R.id.tagOrigin);
		tagTimeZone = (TextView) findViewById(R.id.tagTimeZone);

		tv_up = (TextView) findViewById(R.id.tv_up);
		tv_lower = (TextView) findViewById(R.id.tv_lower);

		serialNo = (EditText) findViewById(R.id.tagSerialNo);
		remark = (EditText) findViewById(R.id.tagRemark);
		tempUpperLimit = (EditText) findViewById(R.id.tagTempUpperLimit);
		tempLowerLimit = (EditText) findViewById(R.id.tagTempLowerLimit);
		humUpperLimit = (EditText) findViewById(R.id.tagHumUpperLimit);
		humLowerLimit = (EditText) findViewById(R.id.tagHumLowerLimit);
		intervalTime = (EditText) findViewById(R.id.tagIntervalTime);

		intervalTimeHour = (EditText) findViewById(R.id.tagIntervalTimeHour);

		delayTime = (EditText) findViewById(R.id.tagDelayTime);
		delayTimeHour = (EditText) findViewById(R.id.tagDelayTimeHour);

		circleRecord = (CheckBox) findViewById(R.id.tagCircleRecord);
		readStop = (CheckBox) findViewById(R.id.tagReadStop);
		this.sp_template = (Spinner) findViewById(R.id.sp_template);
		ll_Btn = (LinearLayout) findViewById(R.id.ll_Btn);
		ll_Btn.setVisibility(View.GONE);

		if (PreferenceUtil.getInt("unit", 0) == 1) {
			tv_up.setText(getString(R.string.upper) + "\n("
					+ getString(R.string.temp_unit_fs) + ")");
			tv_lower.setText(getString(R.string.lower) + "\n("
					+ getString(R.string.temp_unit_fs) + ")");
		} else {
			tv_up.setText(getString(R.string.upper) + "\n("
					+ getString(R.string.temp_unit_ss) + ")");
			tv_lower.setText(getString(R.string.lower) + "\n("
					+ getString(R.string.temp_unit_ss) + ")");
		}
		// Handles spinner events on the main thread. For what 0 it loads template msg.obj into the
		// form and remembers row arg1; for what 1 it deletes template msg.obj and rebuilds the
		// list.
		handle = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					int id = (Integer) msg.obj;
					NfcTagInfo nfcTagInfo = nfcTagInfoDao
							.getNfcTagInfoTemplateById(id);
					setViewValue(nfcTagInfo);
					position = msg.arg1;
					break;
				case 1:
					int tempId = (Integer) msg.obj;
					ConfigActivity.this.nfcTagInfoDao.removeItemById(tempId);
					// Row 1 is the first remaining template, because row 0 is the placeholder.
					ConfigActivity.this.initTemplates(1);
					break;
				}
			}
		};
		setOnListener();
		getNfcTagInfoTemplate();
	}

	/**
	 * Rebuilds the spinner from the stored templates, with a placeholder of id -1 at row 0, so the
	 * template at list index i sits at row i+1. A template whose serial number equals
	 * currentNfcTagInfo's overrides the position argument, and with several matches the last one
	 * wins, e.g. templates [A, B] with B matching selects row 2.
	 */
	public void initTemplates(int position) {
		List<NfcTagInfo> nfcTagInfoList = this.nfcTagInfoDao
				.getAllNfcTagInfoTemplate();
		if (nfcTagInfoList != null) {
			List<CItem> items = new ArrayList();
			items.add(new CItem(-1, getString(R.string.config_choice)));
			// With no templates only the placeholder exists, so position is forced to -1.
			if(nfcTagInfoList.size()==0){
				position = -1;
			}
			for (int i = 0; i < nfcTagInfoList.size(); i++) {
				CItem item = new CItem(nfcTagInfoList.get(i).getId(),
						nfcTagInfoList.get(i).getTemp_name());
				items.add(item);
				if(nfcTagInfoList.get(i).getSerial_no().equals(this.currentNfcTagInfo.getSerial_no())){
					position = i+1;
				}
			}
			ArrayAdapter<CItem> arrayAdapter = new ArrayAdapter(this,R.layout.spinner_item,items);
			this.sp_template.setAdapter(arrayAdapter);
			this.sp_template.setSelection(position);

			this.sp_template.setOnItemSelectedListener(this.spItemSelect);
			this.sp_template.setOnLongClickListener(this.longclick);
		}
	}



	/**
	 * Ignores the placeholder (id -1) and sends other picks to the Handler instead of loading them
	 * here; the id comes from the selected CItem, not from the id argument.
	 */
	AdapterView.OnItemSelectedListener spItemSelect = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				final int position, long id) {
			final int itemid = ((CItem)ConfigActivity.this.sp_template.getSelectedItem()).GetID();
			if (itemid != -1) {
				Message msg = new Message();
				msg.obj = itemid;
				msg.arg1 = position;
				msg.what = 0;
				ConfigActivity.this.handle.sendMessage(msg);

			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Long-pressing the spinner offers to delete the selected template; the placeholder can't be
	 * deleted. Returning false leaves the event unconsumed.
	 */
	View.OnLongClickListener longclick = new View.OnLongClickListener()
	{
		public boolean onLongClick(View v) {
			final int itemid = ((CItem)ConfigActivity.this.sp_template.getSelectedItem()).GetID();
			if (itemid != -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
				builder.setTitle(R.string.alert_title);
				builder.setMessage(R.string.dialog_temp_delete);
				builder.setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Message msg = new Message();
						msg.obj = Integer.valueOf(itemid);
						msg.what = 1;
						ConfigActivity.this.handle.sendMessage(msg);
					}
				});
				builder.setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
			}
			return false;
		}
	};

	/**
	 * Shows the timeZone array as a single-choice list. The checked row is the stored preference
	 * minus one, or the device zone's id minus one when nothing is stored; Yes stores the row plus
	 * one and refreshes the label, so row 0 is stored as 1.
	 */
	public void configTimeZone(View view) {
		selectedIndex = PreferenceUtil.getInt("ConfigTimeZone",
				TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID()))
				- 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_timezone)
				.setSingleChoiceItems(R.array.timeZone, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								selectedIndex = which;
							}
						})
				.setPositiveButton(R.string.alert_yes_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PreferenceUtil.commitInt("ConfigTimeZone",
										selectedIndex + 1);
								setTimeZone();
							}
						})
				.setNegativeButton(R.string.alert_no_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		builder.show();
	}

	/**
	 * Shows the array entry at the stored preference minus one, the same mapping configTimeZone
	 * uses.
	 */
	private void setTimeZone() {
		tagTimeZone.setText(getResources().getStringArray(
				R.array.timeZone)[PreferenceUtil.getInt("ConfigTimeZone",
				TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID()))
				- 1]);
	}

	private void setOnListener() {
		opt_type_cb.setOnCheckedChangeListener(this);
	}

	/**
	 * Checked means read mode, which shows the button row; unchecked hides it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			ll_Btn.setVisibility(View.VISIBLE);
		else
			ll_Btn.setVisibility(View.GONE);
	}

	/**
	 * Fills the form from nfcTagInfo, or with defaults when it is null. Stored minutes are split
	 * into hours and remainder, so 135 gives 2 hours and 15 minutes. Limits are shown as whole
	 * numbers.
	 */
	private void setViewValue(NfcTagInfo nfcTagInfo) {
		if (nfcTagInfo == null) {
			// The empty object becomes current so later comparisons and saves have a target; the
			// defaults are a 5-minute interval, a 10-minute delay and circleRecord checked.
			currentNfcTagInfo = new NfcTagInfo();
			PreferenceUtil.commitInt("ConfigTimeZone",
					TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID()));
			tagTimeZone.setText(getResources().getStringArray(
					R.array.timeZone)[TimeZoneUtil.getTimeZoneID(TimeZone
					.getDefault().getID()) - 1]);
			intervalTime.setText("5");
			delayTime.setText("10");
			circleRecord.setChecked(true);
		} else {
			PreferenceUtil.commitInt("ConfigTimeZone",
					TimeZoneUtil.getTimeZoneID(nfcTagInfo.getTimeZone()));
			int delayTimeHour = nfcTagInfo.getDelay_time() / 60;
			int delayTime = nfcTagInfo.getDelay_time() % 60;
			this.delayTime.setText("" + delayTime);
			this.delayTimeHour.setText("" + delayTimeHour);
			int intervalTimeHour = nfcTagInfo.getInterval_time() / 60;
			int intervalTime = nfcTagInfo.getInterval_time() % 60;
			this.intervalTime.setText("" + intervalTime);
			this.intervalTimeHour.setText("" + intervalTimeHour);
			this.remark.setText("" + nfcTagInfo.getRemark().trim());
			this.serialNo.setText(nfcTagInfo.getSerial_no().trim());
			this.origin.setText(nfcTagInfo.getOrigin().trim());
			this.brand.setText(nfcTagInfo.getBrand().trim());
			this.tagTimeZone.setText(nfcTagInfo.getTimeZone());
			this.firm.setText(nfcTagInfo.getFirm().trim());
			if(PreferenceUtil.getInt("unit", 0)==0){
				tempLowerLimit.setText("" + (int)nfcTagInfo.getTemp_lower_limit());
				tempUpperLimit.setText("" + (int)nfcTagInfo.getTemp_upper_limit());
			}else{
				// In Fahrenheit mode, Celsius values are shown as C*1.8+32 and truncated toward
				// zero, e.g. 20.0 shows as 68 and -0.5 gives 31.1, shown as 31.
				tempLowerLimit.setText("" + (int)(nfcTagInfo.getTemp_lower_limit()*1.8F+32));
				tempUpperLimit.setText("" + (int)(nfcTagInfo.getTemp_upper_limit()*1.8F+32));
			}
			humLowerLimit.setText("" + (int)nfcTagInfo.getHum_lower_limit());
			humUpperLimit.setText("" + (int)nfcTagInfo.getHum_upper_limit());
			circleRecord.setChecked(nfcTagInfo.getIs_circle() == 0 ? false
					: true);
			readStop.setChecked(nfcTagInfo.getIs_readstop() == 0 ? false : true);
			// On this branch the passed object itself becomes current, so later edits saved
			// through configTempName change it in place.
			currentNfcTagInfo = nfcTagInfo;
		}
	}

	/**
	 * Copies the form into nfcTagInfo, or into a new object when it is null, changing the caller's
	 * object in place. Hours and minutes are joined back into minutes, e.g. 1 hour 30 minutes
	 * gives 90. Temperatures stay in the displayed unit, and text that doesn't parse throws
	 * NumberFormatException, so callers run onValidity first.
	 */
	private NfcTagInfo getViewValue(NfcTagInfo nfcTagInfo) {
		if (nfcTagInfo == null)
			nfcTagInfo = new NfcTagInfo();
		nfcTagInfo.setFirm(firm.getText().toString());
		nfcTagInfo.setBrand(brand.getText().toString());
		nfcTagInfo.setOrigin(origin.getText().toString());
		nfcTagInfo.setSerial_no(serialNo.getText().toString());
		nfcTagInfo.setRemark(remark.getText().toString());
		nfcTagInfo.setTimeZone(tagTimeZone.getText().toString());
		nfcTagInfo.setTemp_upper_limit(Integer.parseInt(tempUpperLimit.getText()
				.toString()));
		nfcTagInfo.setTemp_lower_limit(Integer.parseInt(tempLowerLimit.getText()
				.toString()));
		nfcTagInfo.setHum_upper_limit(Float.parseFloat(humUpperLimit.getText()
				.toString()));
		nfcTagInfo.setHum_lower_limit(Float.parseFloat(humLowerLimit.getText()
				.toString()));
		int intervalTime = Integer.parseInt(intervalTimeHour.getText()
				.toString())
				* 60
				+ Integer.parseInt(this.intervalTime.getText().toString());
		nfcTagInfo.setInterval_time(intervalTime);
		int delayTime = Integer.parseInt(delayTimeHour.getText()
				.toString())
				* 60
				+ Integer.parseInt(this.delayTime.getText().toString());
		nfcTagInfo.setDelay_time(delayTime);
		nfcTagInfo.setIs_circle(circleRecord.isChecked() ? 1 : 0);
		nfcTagInfo.setIs_readstop(readStop.isChecked() ? 1 : 0);
		return nfcTagInfo;
	}

	/**
	 * Checks the fields in order and stops at the first failure with a toast. Temperature limits
	 * must lie within the BaseContext bounds for the current unit with lower <= upper, humidity
	 * must be present with lower <= upper, and interval and delay must each total 1 to 240
	 * minutes. Any exception returns false without a toast.
	 */
	private boolean onValidity() {
		try {
			String firm = this.firm.getText().toString().trim();
			// Passes when the text has at least one character from the class, which holds a space,
			// parentheses, ASCII letters and CJK ideographs U+4E00 to U+9FAF, so text of only
			// digits such as "12345" is rejected. Empty text is allowed.
			if ((!firm.matches(".*[([ ])([A-Za-z])([\\u4e00-\\u9faf])].*"))
					&& (firm.length() > 0)) {
				showToast(R.string.validate_firm_alert);
				return false;
			}
			// getBytes can throw UnsupportedEncodingException; the catch below turns that into
			// false.
			if (firm.getBytes(this.charsetName).length > 32) {
				showToast(R.string.validate_firm_toolength);
				return false;
			}
			String brand = this.brand.getText().toString().trim();
			if (brand.getBytes(this.charsetName).length > 32) {
				showToast(R.string.validate_brand_toolength);
				return false;
			}
			if ((!brand.matches(".*[([ ])([A-Za-z])([\\u4e00-\\u9faf])].*"))
					&& (brand.length() > 0)) {
				showToast(R.string.validate_brand_alert);
				return false;
			}
			String origin = this.origin.getText().toString().trim();
			if (origin.getBytes(this.charsetName).length > 48) {
				showToast(R.string.validate_origin_toolength);
				return false;
			}
			if ((!origin.matches(".*[([ ])([A-Za-z])([\\u4e00-\\u9faf])].*"))
					&& (origin.length() > 0)) {
				showToast(R.string.validate_origin_alert);
				return false;
			}
			String serialNo = this.serialNo.getText().toString().trim();
			if (serialNo.getBytes(this.charsetName).length > 20) {
				showToast(R.string.valiedate_serialNo_toolength);
				return false;
			}
			String remark = this.remark.getText().toString().trim();
			if (remark.getBytes(this.charsetName).length > 32) {
				showToast(R.string.valiedate_remark_toolength);
				return false;
			}
			if ((!remark.matches(".*[([ ])([A-Za-z])([\\u4e00-\\u9faf])].*"))
					&& (remark.length() > 0)) {
				showToast(R.string.valiedate_remark_alert);
				return false;
			}
			// parseInt throws on empty or non-numeric text, so such input ends in the catch and
			// returns false without a toast.
			Integer tempUpperLimit = Integer.parseInt(this.tempUpperLimit
					.getText().toString().trim());
			Integer templowerLimit = Integer.parseInt(this.tempLowerLimit
					.getText().toString().trim());
			if (tempUpperLimit == null) {
				showToast(R.string.validate_tempUpperLimit);
				return false;
			}
			// Bounds follow the displayed unit: with unit 1 the Fahrenheit constants apply,
			// otherwise the Celsius ones.
			if (PreferenceUtil.getInt("unit", 0) == 1) {
				if(tempUpperLimit>BaseContext.tempUpperLimitF){
					showToast(R.string.validate_tempUpper);
					return false;
				}
				if(templowerLimit<BaseContext.tempLowerLimitF){
					showToast(R.string.validate_tempLower);
					return false;
				}
			} else {
				if(tempUpperLimit>BaseContext.tempUpperLimitC){
					showToast(R.string.validate_tempUpper);
					return false;
				}
				if(templowerLimit<BaseContext.tempLowerLimitC){
					showToast(R.string.validate_tempLower);
					return false;
				}
			}
			if (templowerLimit == null) {
				showToast(R.string.validate_tempLowLimit);
				return false;
			}
			if ((templowerLimit<=tempUpperLimit)==false) {
				showToast(R.string.validate_temp_limit);
				return false;
			}
			String humUpperLimit=this.humUpperLimit.getText().toString().trim();
			String humLowerLimit=this.humLowerLimit.getText().toString().trim();
			if(humUpperLimit.length()==0){
				showToast(R.string.validate_humUpperLimit);
				return false;
			}
			if(humLowerLimit.length()==0){
				showToast(R.string.validate_humLowLimit);
				return false;
			}
			// Equal limits pass; only a lower value above the upper, such as 30 and 20, is
			// rejected.
			if (Float.parseFloat(humLowerLimit) > Float.parseFloat(humUpperLimit)) {
				showToast(R.string.validate_hum_limit);
				return false;
			}
			String interval_time = this.intervalTime.getText().toString().trim();
			String interval_time_hour = this.intervalTimeHour.getText().toString().trim();
			if ((interval_time.length() == 0)||(interval_time_hour.length() == 0)) {
				showToast(R.string.validate_intervalTime);
				return false;
			}
			// E.g. 4 hours 0 minutes gives 240, the largest total accepted, while 0 hours 0
			// minutes gives 0 and is rejected as too short.
			int it = Integer.parseInt(this.intervalTimeHour.getText().toString())*60+Integer.parseInt(this.intervalTime.getText().toString());
			if(it>interval_time_value){
				showToast(R.string.validate_intervalTime_toolength);
				return false;
			}
			if(it<1){
				showToast(R.string.validate_intervalTime_tooshort);
				return false;
			}
			String delay_time = this.delayTime.getText().toString().trim();
			String delay_time_hour = this.delayTimeHour.getText().toString().trim();
			if ((delay_time.length() == 0)||(delay_time_hour.length() == 0)) {
				showToast(R.string.validate_delayTime);
				return false;
			}
			// Same rule as the interval, e.g. 2 hours 5 minutes gives 125 and is accepted.
			int dt = Integer.parseInt(this.delayTimeHour.getText().toString())*60+Integer.parseInt(this.delayTime.getText().toString());
			if(dt>delay_time_value){
				showToast(R.string.validate_delayTime_toolength);
				return false;
			}
			if(dt<1){
				showToast(R.string.validate_delayTime_tooshort);
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only a valid form leads to the naming dialog.
	 */
	public void saveBtn(View view){
		if(this.onValidity()){
			configTempName();
		}
	}

	/**
	 * Writes the form into currentNfcTagInfo before the dialog opens, so that object holds the
	 * edits even if the user cancels. The name field starts as the serial number, and Yes stores
	 * the typed name and saves.
	 */
	public void configTempName(){
		final NfcTagInfo nfcTagInfo = this.getViewValue(currentNfcTagInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogServer = inflater.inflate(R.layout.dialog_temp_name, null);
		final EditText editText = (EditText)dialogServer.findViewById(R.id.dialog_temp_name);
		editText.setText(nfcTagInfo.getSerial_no());
		builder.setTitle(R.string.dialog_title_temp_name)
				.setView(dialogServer)
				.setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						nfcTagInfo.setTemp_name(editText.getText().toString());
						saveNfcTagInfoTemplate(nfcTagInfo);
					}
				})
				.setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}

				}).create();
		builder.show();
	}

	/**
	 * Stores temperatures in Celsius: in Fahrenheit mode limits are converted with (F-32)/1.8, so
	 * 68 becomes 20.0, and tempType records 1. The serial number is the key. With no template
	 * under it, a new one is added and the list rebuilt at row 1; otherwise the existing id is
	 * reused, the record updated and the remembered row kept. Only a DAO result of 1 counts as
	 * success.
	 */
	private void saveNfcTagInfoTemplate(NfcTagInfo nfcTagInfo){
		nfcTagInfo.setTempType(PreferenceUtil.getInt("unit", 0)==0?0:1);
		nfcTagInfo.setTemp_lower_limit(PreferenceUtil.getInt("unit", 0)==0?nfcTagInfo.getTemp_lower_limit():(nfcTagInfo.getTemp_lower_limit()-32)/1.8f);
		nfcTagInfo.setTemp_upper_limit(PreferenceUtil.getInt("unit", 0)==0?nfcTagInfo.getTemp_upper_limit():(nfcTagInfo.getTemp_upper_limit()-32)/1.8f);
		NfcTagInfo tempInfo = this.nfcTagInfoDao.getNfcTagInfoTemplateByNo(nfcTagInfo.getSerial_no());
		if(tempInfo==null){
			if(nfcTagInfoDao.addTagInfoTemplate(nfcTagInfo)==1){
				showToast(R.string.nfctaginfo_template_save_success);
				this.initTemplates(1);
				this.currentNfcTagInfo = nfcTagInfo;
			}else{
				showToast(R.string.nfctaginfo_template_save_error);
			}
		}else{
			nfcTagInfo.setId(tempInfo.getId());
			if(nfcTagInfoDao.addOrUpdateTagInfoTemplate(nfcTagInfo)==1){
				showToast(R.string.nfctaginfo_template_update_success);
				this.currentNfcTagInfo = nfcTagInfo;
				this.initTemplates(this.position);
			}else{
				showToast(R.string.nfctaginfo_template_update_error);
			}
		}
	}

	/**
	 * Loads the DAO's default configuration, replaces its time zone with the device zone's name
	 * and fills the form; a null result gets setViewValue's defaults.
	 */
	private void getNfcTagInfoTemplate(){
		NfcTagInfo nfcTagInfo = nfcTagInfoDao.getNfcTagInfoTemplate();
		if(nfcTagInfo!=null){
			nfcTagInfo.setTimeZone(TimeZoneUtil.getNameById(TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID())));
		}
		setViewValue(nfcTagInfo);
	}


	/**
	 * Returns true only for the Back press it handles; other keys return false without reaching
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = false;
		// Back goes to ScanActivity rather than popping the stack, and repeated key events are
		// ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(this,ScanActivity.class);
			this.startActivity(intent);
			this.finish();
			result = true;
		}
		return result;
	}

	/**
	 * Button handler with the same effect as Back: it opens ScanActivity and finishes this screen.
	 */
	public void goToBack(View view){
		Intent intent = new Intent(this,ScanActivity.class);
		this.startActivity(intent);
		this.finish();
	}

}
