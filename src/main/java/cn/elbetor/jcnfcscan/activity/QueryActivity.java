/*
 * Collects filter criteria for stored tag readings and returns them to the screen that started it.
 * The tag info passed in as the "NfcTagInfo" extra pre-fills the time range and the temperature
 * and humidity bounds. The two date buttons open a wheel dialog that edits the matching field. The
 * radio group switches between query type 0, which shows the detail inputs, and type 1, which
 * hides them. onSure checks the ranges, puts them as strings into a bundle on the launching
 * intent, and finishes with result code 1.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;
import cn.elbetor.jcnfcscan.wheel.NumericWheelAdapter;
import cn.elbetor.jcnfcscan.wheel.OnWheelChangedListener;
import cn.elbetor.jcnfcscan.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

/***
 * 查询数据
 * 
 */
public class QueryActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Start and end of the time range as text in the dateformat pattern; the picker dialog both
	 * reads and rewrites them.
	 */
	private EditText startDate, endDate;
	private RadioGroup radioGroup;
	private Button startDateButton, endDateButton;
	/**
	 * Wheels of the dialog currently open; onClick reassigns them each time it builds a dialog,
	 * and updateDays and the confirm handler read them.
	 */
	private WheelView yearWheel, monthWheel, dayWheel;
	private WheelView hourWheel, minuteWheel, secondWheel;
	private DateNumericAdapter yearAdapter;
	private DateNumericAdapter monthAdapter, dayAdapter;
	private DateNumericAdapter hourAdapter, minuteAdapter, secondAdapter;
	/**
	 * Starts empty, so onCreate must set the pattern before initView formats the tag's times with
	 * it.
	 */
	private String dateformat = "";
	private RadioButton ck_all, ck_cx;
	private LinearLayout linearLayout, hum_layout;
	private EditText hum_start,hum_end,temp_start,temp_end;
	private NfcTagInfo nfcTagInfo;
	private TextView hum_tv;

	/**
	 * 0 when the "all" option is chosen, which shows the detail inputs, 1 otherwise; sent back as
	 * "query_type".
	 */
	private int queryType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		dateformat = "yyyy-MM-dd HH:mm:ss";
		// Read before initView, which dereferences it for every pre-filled value, so this activity
		// needs the extra to be present.
		nfcTagInfo=(NfcTagInfo) getIntent().getSerializableExtra("NfcTagInfo");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dateformat = "yyyy-MM-dd HH:mm:ss";
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		linearLayout = (LinearLayout) findViewById(R.id.query_detail);
		hum_layout = (LinearLayout) findViewById(R.id.hum_layout);
		hum_tv = (TextView) findViewById(R.id.hum_tv);
		startDate = (EditText) findViewById(R.id.query_start_date);
		endDate = (EditText) findViewById(R.id.query_end_date);
		hum_end = (EditText) findViewById(R.id.hum_end);
		hum_start = (EditText) findViewById(R.id.hum_start);
		temp_end = (EditText) findViewById(R.id.temp_end);
		temp_start = (EditText) findViewById(R.id.temp_start);
		startDateButton = (Button) findViewById(R.id.start_date_button);
		endDateButton = (Button) findViewById(R.id.end_date_button);
		startDateButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);
		ck_all = (RadioButton) findViewById(R.id.all);
		ck_all.setChecked(true);
		ck_cx = (RadioButton) findViewById(R.id.cx);
		startDate.setText(DateUtil.dateToString(nfcTagInfo.getStart_time(), dateformat));
		endDate.setText(DateUtil.dateToString(nfcTagInfo.getStop_time(), dateformat));
		// The int casts show bounds as whole numbers, e.g. a minimum of 23.7 appears as "23".
		temp_start.setText((int) nfcTagInfo.getMin_temp()+"");//温度、湿度最小值，最大值文本设置
		temp_end.setText((int) nfcTagInfo.getMax_temp()+"");
		hum_start.setText((int) nfcTagInfo.getMin_hum()+"");
		hum_end.setText((int) nfcTagInfo.getMax_hum()+"");
		//湿度类型显示湿度输入，否则隐藏
		if("hum".equals(nfcTagInfo.getTag_type())){
			hum_tv.setVisibility(View.VISIBLE);
			hum_layout.setVisibility(View.VISIBLE);
		}else{
			hum_layout.setVisibility(View.GONE);
			hum_tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.all) {
			queryType = 0;
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			queryType = 1;
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles taps on the option labels: a view with id tv_all selects the first button and any
	 * other view the second, setting the buttons, queryType and the detail visibility directly, as
	 * onCheckedChanged does.
	 */
	public void checkedChanged(View view) {
		if (view.getId() == R.id.tv_all) {
			ck_all.setChecked(true);
			ck_cx.setChecked(false);
			queryType = 0;
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			ck_all.setChecked(false);
			ck_cx.setChecked(true);
			queryType = 1;
			linearLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Wheel adapter with larger sans-serif text; currentItem records the last index whose text was
	 * requested, and currentValue keeps the constructor's value.
	 */
	public class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public CharSequence getItemText(int index) {
			this.currentItem = index;
			return super.getItemText(index);
		}
	}

	@Override
	public void onClick(View v) {
		// Fallback if parsing fails: the swallowed exception leaves this current time in place.
		Date date = new Date();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_picker, null);
		String strTime = "";
		if (v.getId() == R.id.start_date_button) {
			strTime = startDate.getText().toString();
		} else {
			strTime = endDate.getText().toString();
		}
		try {
			date = DateUtil.stringToDate(strTime, dateformat);
		} catch (Exception e) {
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Get year/month/day/hour/minute/second
		int curYear = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, so 1 is added here and subtracted again for the month
		// wheel index.
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);
		int curSecond = calendar.get(Calendar.SECOND);
		yearWheel = (WheelView) view.findViewById(R.id.yearwheel);
		monthWheel = (WheelView) view.findViewById(R.id.monthwheel);
		dayWheel = (WheelView) view.findViewById(R.id.daywheel);
		hourWheel = (WheelView) view.findViewById(R.id.hourwheel);
		minuteWheel = (WheelView) view.findViewById(R.id.minutewheel);
		secondWheel = (WheelView) view.findViewById(R.id.secondwheel);
		// Every wheel, the time wheels included, rebuilds the day wheel on change, so its length
		// follows the chosen year and month.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(yearWheel, monthWheel, dayWheel);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		// The year wheel spans 100 years on each side of the parsed year, so index 100 is that
		// year: for a year Y the range is Y-100 to Y+100 and item 100 shows Y.
		yearWheel.setViewAdapter(new DateNumericAdapter(this, curYear - 100,
				curYear + 100, 80));
		yearWheel.setCurrentItem(curYear - (curYear - 100));
		yearWheel.addChangingListener(listener);
		monthAdapter = new DateNumericAdapter(this, 1, 12, 5);
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setCurrentItem(curMonth - 1);
		monthWheel.addChangingListener(listener);
		// The day adapter must exist and be sized for the chosen month before the parsed day is
		// selected.
		updateDays(yearWheel, monthWheel, dayWheel);
		dayWheel.setCurrentItem(curDay - 1);
		dayWheel.addChangingListener(listener);
		// update hours
		hourAdapter = new DateNumericAdapter(this, 0, 23, 5);
		hourWheel.setViewAdapter(hourAdapter);
		hourWheel.setCurrentItem(curHour);
		hourWheel.addChangingListener(listener);
		// update minutes
		minuteAdapter = new DateNumericAdapter(this, 0, 59, 5);
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCurrentItem(curMinute);
		minuteWheel.addChangingListener(listener);

		// update second
		secondAdapter = new DateNumericAdapter(this, 0, 59, 5);
		secondWheel.setViewAdapter(secondAdapter);
		secondWheel.setCurrentItem(curSecond);
		secondWheel.addChangingListener(listener);

		builder.setTitle(R.string.choose_time);
		builder.setPositiveButton(R.string.alert_yes_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds "yyyy-MM-dd HH:mm:ss" from the wheel values, padding single
						// digits (month "3" becomes "03"), so the text parses again with
						// dateformat the next time a dialog opens.
						StringBuffer sb = new StringBuffer();
						String M=monthWheel.getCurrentItemValue();
						String D=dayWheel.getCurrentItemValue();
						String H=hourWheel.getCurrentItemValue();
						String m=minuteWheel.getCurrentItemValue();
						String s=secondWheel.getCurrentItemValue();
						sb.append(yearWheel.getCurrentItemValue()).append("-")
								.append(M.length()==1?"0"+M:M).append("-")
								.append(D.length()==1?"0"+D:D).append(" ")
								.append(H.length()==1?"0"+H:H).append(":")
								.append(m.length()==1?"0"+m:m).append(":")
								.append(s.length()==1?"0"+s:s);

						// v is the tapped button captured from onClick, so the result goes back to
						// the field that opened the dialog.
						if (v.getId() == R.id.start_date_button) {
							startDate.setText(sb);
						} else {
							endDate.setText(sb);
						}
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// The year here is the calendar's current year plus the year wheel's index; only the
		// non-February branch uses it, through getActualMaximum.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)
				+ year.getCurrentItem());
		// 先设为1号，避免切换到较短月份时日期溢出到下个月
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int maxDays = 0;
		// Index 1 is February, so the leap-year rule is applied to the year wheel's shown value:
		// 2000 gives 29 days and 1900 gives 28.
		if (month.getCurrentItem() == 1) {
			int Y = Integer.parseInt(yearWheel.getCurrentItemValue());
			if ((Y % 4 == 0 && Y % 100 != 0) || Y % 400 == 0) {
				maxDays = 29;
			} else {
				maxDays = 28;
			}
		} else {
			maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		dayAdapter = new DateNumericAdapter(this, 1, maxDays,
				calendar.get(Calendar.DAY_OF_MONTH) - 1);
		day.setViewAdapter(dayAdapter);
		// Keeps the selected day inside the new month; for example, index 30 (the 31st) in a
		// 30-day month becomes index 29 (the 30th).
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}

	/**
	 * Float.parseFloat ignores surrounding spaces and throws NumberFormatException for empty or
	 * non-numeric text, in which case the fallback none is returned.
	 */
	private static float bound(EditText field, float none) {
		try {
			return Float.parseFloat(field.getText().toString());
		} catch (NumberFormatException e) {
			return none;
		}
	}

	// 确定事件确定按钮
	public void onSure(View view) {
		// The launching intent is reused to carry the result bundle back.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putInt("query_type", queryType);
		Date startdate = DateUtil.StrToDate1(startDate.getText().toString());
		Date enddate = DateUtil.StrToDate1(endDate.getText().toString());
		// Equal start and end times pass; only a later start is refused, and the screen stays
		// open.
		if (startdate.getTime() > enddate.getTime()) {
			showToast(getString(R.string.query_starttime_greater)); // 查询方式：开始时间要小于结束时间
		} else {
			// An empty field, or one holding no number, sets no bound; the empty checks further
			// down leave it out of the query.
			float tempStart=bound(temp_start, -Float.MAX_VALUE);
			// The extreme fallbacks mean a missing bound never fails the check: an empty start and
			// an end of "5" compare as -Float.MAX_VALUE against 5.
			float tempEnd=bound(temp_end, Float.MAX_VALUE);
			if(tempStart>tempEnd){  //温度
				showToast(getString(R.string.query_temp_greater)); // 查询方式：最低温度要小于最高温度
			}else{  //湿度
				float humStart=bound(hum_start, -Float.MAX_VALUE);
				float humEnd=bound(hum_end, Float.MAX_VALUE);
				if(humStart>humEnd){
					showToast(getString(R.string.query_hum_greater)); // 查询方式：最低湿度要小于最高湿度
				}else{
					// The dates are added only after all three range checks pass, formatted by
					// DateUtil.formateDate.
					bundle.putString("date_start", DateUtil.formateDate(startdate));
					bundle.putString("date_end", DateUtil.formateDate(enddate));
					if(!temp_start.getText().toString().trim().equals("")){  //非空判断
						// Any unit setting other than 0 converts the value before float2str
						// formats it, e.g. 212 becomes (212-32)/1.8 = 100.
						bundle.putString("temp_start", PreferenceUtil.getInt("unit", 0)==0?tempStart+"":FormatUtil.float2str((tempStart-32)/1.8)); //华氏度需要转成摄氏度
					}
					if(!temp_end.getText().toString().trim().equals("")){
						bundle.putString("temp_end", PreferenceUtil.getInt("unit", 0)==0?tempEnd+"":FormatUtil.float2str((tempEnd-32)/1.8));
					}
					// The humidity fields are read even when they are hidden for non-"hum" tags;
					// initView pre-filled them, so unless the user clears them their values are
					// sent too.
					if(!hum_start.getText().toString().trim().equals("")){
						bundle.putString("hum_start", humStart+"");
					}
					if(!hum_end.getText().toString().trim().equals("")){
						bundle.putString("hum_end", humEnd+"");
					}
					intent.putExtras(bundle);
					// Result code 1 marks a confirmed query, and finishing right after returns the
					// bundle to the caller.
					setResult(1, intent);
					this.finish();
				}
			}
		}
	}
}
