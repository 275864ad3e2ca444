/*
 * Displays one NFC tag record, received through the intent extra "NfcTagInfo", in three tabs: a
 * read-only summary form, a line chart and a data list. onCreate reads the tag, builds the views
 * and chart, then starts LoadNFCTagDataListTask; its result comes back through onPostExecute,
 * which refills nfcTagDataList and rebuilds the chart. That one list is shared by the list
 * adapter, the chart builders and the export tasks, and each chart rebuild renumbers its records'
 * tempid. Exports write xls or pdf files under filePath, and mailing reuses such a file or exports
 * it first and sends it when the export result arrives.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.adapter.TagDataListAdapter;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.task.ExportPdfTask;
import cn.elbetor.jcnfcscan.task.ExportXlsTask;
import cn.elbetor.jcnfcscan.task.LoadNFCTagDataListTask;
import cn.elbetor.jcnfcscan.task.QueryTask;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.FormatUtil;
import cn.elbetor.jcnfcscan.util.ImageUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own tab, radio group, chart selection and checkbox events, all attached in
 * setOnListener. The "unit" preference is reread at each use: 0 shows Celsius and 1 shows
 * Fahrenheit, converted as value*1.8+32, so 25 becomes 77.
 */
public class NFCTagInfoActivity extends BaseActivity implements TabHost.OnTabChangeListener,
        RadioGroup.OnCheckedChangeListener, OnChartValueSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    private TabHost tabHost;

    private EditText firm; // NFC温度标签厂家
    private EditText brand; // NFC温度品牌
    private EditText origin;
    private TextView tagTimeZone; //NFC 标签原始NFC标签data时区
    private EditText serialNo; //NFC标签序列号
    private EditText remark; //NFC标签备注
    private EditText tempUpperLimit; //NFC标签温度上限
    private EditText tempLowerLimit; //NFC标签温度下限
    private EditText humUpperLimit; //NFC标签湿度上限
    private EditText humLowerLimit; //NFC标签湿度下限
    private EditText intervalTime; //NFC标签记录间隔时间
    private EditText intervalTimeHour; //NFC标签记录间隔小时时间
    private EditText delayTime; //NFC标签延时启动时间
    private EditText delayTimeHour; //NFC标签延时启动小时时间

    private CheckBox circleRecord; //NFC标签是否循环记录
    private CheckBox readStop; //NFC标签停止读写

    private EditText startTime; //开始时间

    private EditText stopTime; //结束时间

    private EditText tag_type; //温度标签类型
    private EditText record_num; //记录数量
    private EditText battery; //电量
    private EditText uid; //唯一标识码

    private EditText mkt; //MKT
    private EditText tagTempMax; //标签最高温
    private EditText tagTempMin; //标签最低温
    private EditText tagTempOver; //标签温度超标
    private EditText tagTempGZ; //标签温度高值
    private EditText tagTempAvg; //标签平均值
    private EditText tagHumMax; //标签湿度最大值
    private EditText tagHumMin; //标签湿度最小值
    private EditText tagHumOver; //标签湿度超标
    private EditText tagHumGZ; //标签湿度高值
    private EditText tagHumAvg; // 标签湿度平均值

    private ListView listView;
    private TagDataListAdapter tagDataListAdapter;
    private Button export;
    private Button search;

    private TextView chartItemTemp;
    private TextView chartItemHum;
    private TextView chartItemId;
    private TextView chartItemRecordTime;
    private LinearLayout chartItemLayout;

    private LineChart lineChart;

    /**
     * Tag being shown; it is read from the launch intent in onCreate and again from the same
     * intent after a query result, so query output never replaces it.
     */
    private NfcTagInfo nfcTagInfo;

    /**
     * Backing list of the adapter; it is cleared and refilled in place and never reassigned, so
     * the adapter keeps seeing the same object.
     */
    private List<NfcTagData> nfcTagDataList;

    private TableRow hum_tablerow_limit;
    private CheckBox nfctag_info_y_hum_cb;
    private RadioGroup nfctag_info_xaxis_type_rb;
    private ArrayList<String> xVals;
    private String dateformat = "";
    /**
     * Selects the x labels built in configXAxisData: "time" uses formatted record times, any other
     * value uses running numbers. The radio group switches it.
     */
    private String x_axis_type = "time";
    private TextView temp_unit;

    private View view_gap3;
    private LinearLayout linearLayoutConfig4;
    private LinearLayout hum_layout;
    private TextView list_hum_tv;
    private TextView tv_up;
    private TextView tv_lower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_info);

        // The summary is filled only when this extra is non-null.
        nfcTagInfo = (NfcTagInfo) getIntent().getSerializableExtra("NfcTagInfo");
        dateformat = PreferenceUtil.getDateTimeStr(NFCTagInfoActivity.this);
        // Export folder: the external storage root plus the folder named by preference
        // "filepath_value" (default "jcnfc"), ending with a separator so file names can be
        // appended directly.
        filePath = Environment.getExternalStorageDirectory()  + File.separator
                + PreferenceUtil.getString("filepath_value", "jcnfc") + File.separator;
        // initView attaches listeners and fills the summary before any readings are loaded, so
        // listener callbacks fired during it work on an empty list.
        initView();
        initChart();
        // Loads the tag's readings off the main thread; the list and chart stay empty until
        // onPostExecute receives the result.
        LoadNFCTagDataListTask task = new LoadNFCTagDataListTask(this, nfcTagInfo);
        task.execute();
   }



    /**
     * Binds every widget and disables the summary fields so they are display-only. It sets unit
     * captions from the "unit" preference, wires the shared list into the adapter and builds three
     * tabs; onTabChanged compares against their tags "summary", "chart" and "list".
     */
    private void initView() {
        this.firm = (EditText) findViewById(R.id.tagFirm);
        this.firm.setEnabled(false);
        this.brand = (EditText) findViewById(R.id.tagBrand);
        this.brand.setEnabled(false);
        this.origin = (EditText) findViewById(R.id.tagOrigin);
        this.origin.setEnabled(false);
        this.tagTimeZone = (TextView) findViewById(R.id.tagTimeZone);
        this.tagTimeZone.setEnabled(false);
        this.serialNo = (EditText) findViewById(R.id.tagSerialNo);
        this.serialNo.setEnabled(false);
        this.remark = (EditText) findViewById(R.id.tagRemark);
        this.remark.setEnabled(false);
        this.tempUpperLimit = (EditText) findViewById(R.id.tagTempUpperLimit);
        this.tempUpperLimit.setEnabled(false);
        this.tempLowerLimit = (EditText) findViewById(R.id.tagTempLowerLimit);
        this.tempLowerLimit.setEnabled(false);
        this.humUpperLimit = (EditText) findViewById(R.id.tagHumUpperLimit);
        this.humUpperLimit.setEnabled(false);
        this.humLowerLimit = (EditText) findViewById(R.id.tagHumLowerLimit);
        this.humLowerLimit.setEnabled(false);
        this.intervalTime = (EditText) findViewById(R.id.tagIntervalTime);
        this.intervalTime.setEnabled(false);
        this.intervalTimeHour = (EditText) findViewById(R.id.tagIntervalTimeHour);
        this.intervalTimeHour.setEnabled(false);
        this.delayTime = (EditText) findViewById(R.id.tagDelayTime);
        this.delayTime.setEnabled(false);
        this.delayTimeHour = (EditText) findViewById(R.id.tagDelayTimeHour);
        this.delayTimeHour.setEnabled(false);
        this.circleRecord = (CheckBox) findViewById(R.id.tagCircleRecord);
        this.circleRecord.setEnabled(false);
        this.readStop = (CheckBox) findViewById(R.id.tagReadStop);
        this.readStop.setEnabled(false);
        this.temp_unit=(TextView)findViewById(R.id.tv_temp_unit);
        // Only Fahrenheit replaces the temperature unit caption; otherwise the layout's text
        // stays.
        if (PreferenceUtil.getInt("unit", 0) == 1) {
            temp_unit.setText(R.string.nfctag_list_temp_hs);
        }


        stopTime = (EditText)findViewById(R.id.stop_time);
        startTime = (EditText)findViewById(R.id.start_time);
        tag_type = (EditText)findViewById(R.id.tag_type); //温度标签类型
        record_num = (EditText)findViewById(R.id.record_num); //记录数量
        battery = (EditText)findViewById(R.id.battery); //电量
        uid = (EditText)findViewById(R.id.uid); //唯一标识码

        mkt = (EditText)findViewById(R.id.mkt); //MKT
        tagTempMax = (EditText)findViewById(R.id.tagTempMax); //标签最高温
        tagTempMin = (EditText)findViewById(R.id.tagTempMin); //标签最低温
        tagTempOver = (EditText)findViewById(R.id.tagTempOver); //标签温度超标
        tagTempGZ = (EditText)findViewById(R.id.tagTempGZ); //标签温度高值
        tagTempAvg = (EditText)findViewById(R.id.tagTempAvg); //标签平均值
        tagHumMax = (EditText)findViewById(R.id.tagHumMax); //标签湿度最大值
        tagHumMin = (EditText)findViewById(R.id.tagHumMin); //标签湿度最小值
        tagHumOver = (EditText)findViewById(R.id.tagHumOver); //标签湿度超标
        tagHumAvg = (EditText)findViewById(R.id.tagHumAvg); //标签湿度平均值
        tagHumGZ = (EditText)findViewById(R.id.tagHumGZ); //标签湿度高值
        view_gap3 = findViewById(R.id.view_gap3);
        linearLayoutConfig4 = (LinearLayout) findViewById(R.id.config4);
        view_gap3.setVisibility(View.VISIBLE);
        linearLayoutConfig4.setVisibility(View.VISIBLE);
        hum_layout=(LinearLayout)findViewById(R.id.hum_layout);
        hum_tablerow_limit=(TableRow)findViewById(R.id.hum_tablerow_limit);
        list_hum_tv=(TextView)findViewById(R.id.nfctag_list_hum_value);
        tv_up=(TextView)findViewById(R.id.tv_up);
        tv_lower=(TextView)findViewById(R.id.tv_lower);
        if (PreferenceUtil.getInt("unit", 0) == 1) {
            tv_up.setText(getString(R.string.upper)+"\n("+getString(R.string.temp_unit_fs)+")");
            tv_lower.setText(getString(R.string.lower)+"\n("+getString(R.string.temp_unit_fs)+")");
        }else {
            tv_up.setText(getString(R.string.upper)+"\n("+getString(R.string.temp_unit_ss)+")");
            tv_lower.setText(getString(R.string.lower)+"\n("+getString(R.string.temp_unit_ss)+")");
        }

        this.chartItemTemp = (TextView) findViewById(R.id.chartItemTemp);
        this.chartItemHum = (TextView) findViewById(R.id.chartItemHum);
        this.chartItemRecordTime = (TextView) findViewById(R.id.chartItemRecordTime);
        this.chartItemId = (TextView) findViewById(R.id.chartItemId);
        this.chartItemLayout = (LinearLayout) findViewById(R.id.chartItemLayout);
        this.lineChart = (LineChart) findViewById(R.id.lineChart);

        this.nfctag_info_y_hum_cb = (CheckBox) findViewById(R.id.nfctag_info_y_hum_cb);

        this.nfctag_info_xaxis_type_rb = (RadioGroup) findViewById(R.id.nfctag_info_xaxis_type_rb);

        this.listView = (ListView) findViewById(R.id.dataList);
        this.nfcTagDataList = new ArrayList<NfcTagData>();
        this.tagDataListAdapter = new TagDataListAdapter(this, this.nfcTagDataList, this.nfcTagInfo);
        this.listView.setAdapter(tagDataListAdapter);

        this.tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must run before addTab for a TabHost looked up by id.
        this.tabHost.setup();
        this.tabHost.addTab(tabHost.newTabSpec("summary").setIndicator(getString(R.string.nfctaginfo_summary)).setContent(R.id.summary));
        this.tabHost.addTab(tabHost.newTabSpec("chart").setIndicator(getString(R.string.nfctaginfo_chart)).setContent(R.id.chart));
        this.tabHost.addTab(tabHost.newTabSpec("list").setIndicator(getString(R.string.nfctaginfo_list)).setContent(R.id.list));


        // Listeners are attached before setViewValue. For "hum" tags its setChecked(true) on the
        // humidity box therefore fires onCheckedChanged, if the box was unchecked, and builds the
        // chart from the still-empty list.
        setOnListener();
        setViewValue(nfcTagInfo);

    }

    /**
     * Fills the summary tab from the tag; a null tag leaves every field as laid out. Minute counts
     * are split into hours and remaining minutes, so a delay of 135 becomes 2 hours and 15
     * minutes.
     */
    private void setViewValue(NfcTagInfo nfcTagInfo) {
        if (nfcTagInfo != null) {
            int delay_time_hour = nfcTagInfo.getDelay_time()/60;
            int delay_time = nfcTagInfo.getDelay_time()%60;
            this.delayTime.setText(""+delay_time);
            this.delayTimeHour.setText("" + delay_time_hour);

            // The interval uses the same split, so 90 becomes 1 hour and 30 minutes.
            int interval_time_hour = nfcTagInfo.getInterval_time()/60;
            int interval_time = nfcTagInfo.getInterval_time()%60;
            this.intervalTime.setText("" + interval_time);
            this.intervalTimeHour.setText("" + interval_time_hour);
            this.remark.setText(""+nfcTagInfo.getRemark());
            // Only the tag types "temp" and "hum" change the type text and the humidity widgets;
            // any other type leaves both as laid out. A temp_tagType of "单次" selects the
            // single-use label, and every other value selects the multi-use one.
            if(nfcTagInfo.getTag_type() .equals("temp")){
                if(nfcTagInfo.getTemp_tagType() .equals("单次")){
                    tag_type.setText(getString(R.string.tag_type_temp) + getString(R.string.tag_type_one));
                }else{
                    tag_type.setText(getString(R.string.tag_type_temp) + getString(R.string.tag_type_more1));
                }
                hum_tablerow_limit.setVisibility(View.GONE);
                hum_layout.setVisibility(View.GONE);
                list_hum_tv.setVisibility(View.GONE);
                nfctag_info_y_hum_cb.setVisibility(View.GONE);
            }
            if(nfcTagInfo.getTag_type() .equals("hum")){
                if(nfcTagInfo.getTemp_tagType() .equals("单次")){
                    tag_type.setText(getString(R.string.tag_type_hum) + getString(R.string.tag_type_one));
                }else{
                    tag_type.setText(getString(R.string.tag_type_hum) + getString(R.string.tag_type_more1));
                }
                hum_tablerow_limit.setVisibility(View.VISIBLE);
                hum_layout.setVisibility(View.VISIBLE);
                list_hum_tv.setVisibility(View.VISIBLE);
                nfctag_info_y_hum_cb.setVisibility(View.VISIBLE);
                // Humidity tags start with the humidity series shown on the chart.
                nfctag_info_y_hum_cb.setChecked(true);
            }

            // A stored battery value of 3 shows as 60%; zero or below shows the low-battery text
            // instead.
            if(nfcTagInfo.getBattery()<=0){
                battery.setText("电量过低");
            }else{
                battery.setText(nfcTagInfo.getBattery()* 20 + "%"); //电量
            }
            uid.setText(nfcTagInfo.getUid()); //唯一标识码
            record_num.setText(""+nfcTagInfo.getRecord_num()); //记录数量

            this.serialNo.setText(nfcTagInfo.getSerial_no());
            this.origin.setText(nfcTagInfo.getOrigin());
            this.tagTimeZone.setText(nfcTagInfo.getTimeZone());
            this.brand.setText(nfcTagInfo.getBrand());
            this.firm.setText(nfcTagInfo.getFirm());
            // Limits are cast to int after conversion, so fractions are dropped: a lower limit of
            // 8 in Fahrenheit is 8*1.8+32 = 46.4 and shows as 46.
            this.tempLowerLimit.setText("" +(PreferenceUtil.getInt("unit",0)==0?(int)nfcTagInfo.getTemp_lower_limit():(int)(nfcTagInfo.getTemp_lower_limit()*1.8f+32f)));
            this.tempUpperLimit.setText("" +(PreferenceUtil.getInt("unit",0)==0?(int)nfcTagInfo.getTemp_upper_limit():(int)(nfcTagInfo.getTemp_upper_limit()*1.8f+32f)));
            this.humLowerLimit.setText("" + (int)(nfcTagInfo.getHum_lower_limit()));
            this.humUpperLimit.setText("" + (int)(nfcTagInfo.getHum_upper_limit()));
            // Both flags are stored as ints; any non-zero value ticks the box.
            this.circleRecord.setChecked(nfcTagInfo.getIs_circle()!=0);
            this.readStop.setChecked(nfcTagInfo.getIs_readstop()!=0);

            this.startTime.setText(DateUtil.formateDate(nfcTagInfo.getStart_time()));  //开始时间
            this.stopTime.setText(DateUtil.formateDate(nfcTagInfo.getStop_time())); //结束时间

            // In Celsius the raw float is concatenated as is, while Fahrenheit values go through
            // FormatUtil.float2str, so the two units can show different digit counts.
            this.mkt.setText("" + (PreferenceUtil.getInt("unit",0) == 0? nfcTagInfo.getMkt() :FormatUtil.float2str(32f+(nfcTagInfo.getMkt()*1.8f))));  //MKT
            this.tagTempMax.setText(""+ (PreferenceUtil.getInt("unit",0) == 0?   nfcTagInfo.getMax_temp():FormatUtil.float2str(32f+nfcTagInfo.getMax_temp()*1.8f))); //标签最高温
            this.tagTempMin.setText("" + (PreferenceUtil.getInt("unit",0) == 0?  nfcTagInfo.getMin_temp():FormatUtil.float2str(32f+nfcTagInfo.getMin_temp()*1.8f))); //标签最低温
            this.tagTempOver.setText(""+nfcTagInfo.getTempOverCount()); //标签温度超标
            this.tagTempGZ.setText(""+nfcTagInfo.getTempGZCount()); //标签温度高值
            this.tagTempAvg.setText("" +(PreferenceUtil.getInt("unit",0) == 0?  FormatUtil.float2str(nfcTagInfo.getTemp_avg()):FormatUtil.float2str(32f+nfcTagInfo.getTemp_avg()*1.8f))); //标签平均值
            // Humidity values are shown unconverted, whatever the unit preference.
            this.tagHumMax.setText(""+nfcTagInfo.getMax_hum()); //标签湿度最大值
            this.tagHumMin.setText(""+nfcTagInfo.getMin_hum()); //标签湿度最小值
            this.tagHumOver.setText(""+nfcTagInfo.getHumOverCount()); //标签湿度超标
            this.tagHumAvg.setText(""+FormatUtil.float2str(nfcTagInfo.getHum_avg())); //标签湿度平均值
            this.tagHumGZ.setText(""+nfcTagInfo.getHumGZCount()); //标签湿度高值


        }
    }


    /**
     * Shared by the operate and onExport dialogs. It keeps the last choice made in either one and
     * seeds the other's preselection, and onPostExecute reads it to tell whether the pending
     * export was started for mailing (value 2).
     */
    private int selectedIndex = 0;
    /**
     * Remembered choice in the send dialog: 0 for xls, 1 for pdf.
     */
    int sendTypeIndex=0;

    /**
     * Action chooser: index 0 opens the query screen, 1 the export chooser and 2 the mail chooser.
     * The choice is acted on only when the positive button is pressed.
     */
    public void operate(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_export)
                .setSingleChoiceItems(R.array.caozuo, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                })
                .setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedIndex == 0) {
                            onQuery();
                        } else if (selectedIndex == 1) {
                            onExport();
                        }else if (selectedIndex == 2) {
                            onSendMail();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        builder.show();
    }

    /**
     * Limits the rebuild in onTabChanged to the first switch to the chart tab; later switches keep
     * the current chart.
     */
    private boolean isChart = false;

    @Override
    public void onTabChanged(String tabId) {
        if (!isChart && "chart".equals(tabId)) { // 只第一次执行该动作,只有图表的tab被点击时才执行
            isChart = true;
            onChartTabClick();
        }
    }

    private void setOnListener() {
        this.tabHost.setOnTabChangedListener(this);
        this.nfctag_info_xaxis_type_rb.setOnCheckedChangeListener(this);
        this.lineChart.setOnChartValueSelectedListener(this);
        this.nfctag_info_y_hum_cb.setOnCheckedChangeListener(this);
    }

    /**
     * The humidity checkbox was toggled: reapply the y-axis settings and rebuild the chart, so the
     * humidity series and right axis appear or disappear.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        configYAxisData();
        onChartTabClick();
    }

    /**
     * Hides the detail box when the highlight is cleared.
     */
    @Override
    public void onNothingSelected() {
        this.chartItemLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the record that configYAxisData attached to the tapped entry. Temperature and humidity
     * points carry the same record, so tapping either shows the same details. The id is the
     * position number configXAxisData last assigned.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        NfcTagData nfcTagData = (NfcTagData) e.getData();
        if (nfcTagData == null) {
            this.chartItemLayout.setVisibility(View.GONE);
        } else {
            this.chartItemLayout.setVisibility(View.VISIBLE);
            // Fahrenheit is computed from the stored Celsius value, so 20 shows as 68.
            if(PreferenceUtil.getInt("unit",0)==1){
                this.chartItemTemp.setText(getString(R.string.temp_label) + ":" + FormatUtil.float2str(32+nfcTagData.getData_value()*1.8f)+getString(R.string.temp_unit_fs));
            }else{
                this.chartItemTemp.setText(getString(R.string.temp_label) + ":" + FormatUtil.float2str(nfcTagData.getData_value())+getString(R.string.temp_unit_ss));
            }

            this.chartItemId.setText("id:" + nfcTagData.getTempid());
            if ("hum".equals(nfcTagData.getTag_type())) {
                this.chartItemHum.setVisibility(View.VISIBLE);
                this.chartItemHum.setText(getString(R.string.hum_label) + ":" + FormatUtil.float2str(nfcTagData.getData_value1())+getString(R.string.hum_unit));
            } else {
                this.chartItemHum.setVisibility(View.GONE);
            }
            this.chartItemRecordTime.setText(getString(R.string.record_time) + ":" + DateUtil.formateDate(nfcTagData.getRecord_time()));
        }
    }

    /**
     * Switching the x-axis type relabels and rebuilds the whole chart; the plotted values stay the
     * same.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.nfctag_info_xaxis_type_time) {
            x_axis_type = "time";
        } else {
            x_axis_type = "id";
        }
        initChartData();
    }

    /**
     * One-time chart styling done in onCreate; data and axis ranges are applied later by
     * initChartData.
     */
    private void initChart() {
        this.lineChart.setDescriptionColor(Color.RED);
        this.lineChart.setNoDataTextDescription(getString(R.string.nfctag_chart_nodata));

        // enable scaling and dragging
        this.lineChart.setDragEnabled(true);
        this.lineChart.setTouchEnabled(true);

        this.lineChart.setScaleEnabled(true);
        this.lineChart.setPinchZoom(true);
        this.lineChart.setHighlightEnabled(true);
        this.lineChart.setHighlightPerDragEnabled(true);

        this.lineChart.setDrawBorders(false);

        this.lineChart.setBackgroundColor(Color.WHITE); // set an alternative background color

        Legend legend = this.lineChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE); // 设置图表的样式
        legend.setTextSize(10f); //文字的大小
        legend.setTextColor(Color.BLACK); //设置文字的颜色
    }

    /**
     * Result handler for background tasks. Any code other than 10 is treated as a reading list in
     * message.obj and refreshes both the list and the chart. Code 10 sends the pending mail only
     * when the last operate choice was mail (selectedIndex 2), using the file type stored by
     * newExportFile.
     */
    @Override
    public void onPostExecute(Message message, int optCode) {
        super.onPostExecute(message, optCode);
        if (optCode != 10) {
            List<NfcTagData> dataList = (List<NfcTagData>) message.obj;
            notifyListData(dataList);
            // 曲线图显示数据
            initChartData();
        } else if (selectedIndex == 2) {
            // 导出完成后继续发送邮件
            sendFile(selectFileType);
        }
    }

    /**
     * 点击曲线图面板时执行
     */
    private void onChartTabClick() {
        // Rebuilds the chart from the current list; reached on the first chart tab visit and on
        // checkbox changes.
        initChartData();
    }

    /**
     * 显示列表数据
     */
    private void notifyListData(List<NfcTagData> dataList) {

        // Cleared and refilled in place because the adapter holds this exact list; a null result
        // leaves it empty.
        this.nfcTagDataList.clear();
        if (dataList != null) {
            this.nfcTagDataList.addAll(dataList);
        }
        this.tagDataListAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化图表数据
     */
    private void initChartData() {
        // The x labels are built first because configXAxisData assigns each record's tempid, which
        // the detail box shows. The entry x indexes in configYAxisData match these label
        // positions.
        final ArrayList<String> xVals = configXAxisData();
        final ArrayList<LineDataSet> yVals = configYAxisData();
        final LineData data = new LineData(xVals, yVals);
        data.setValueTextColor(Color.WHITE);
        data.setDrawValues(false);
        data.setValueTextSize(10f);
        // set data
        runOnUiThread(new Runnable() {
            public void run() {
                lineChart.setData(data);
                lineChart.animateXY(1000, 1000); // 设置x,y轴的动画时间
            }
        });
    }

    /**
     * 设置数据x轴数据
     */
    private ArrayList<String> configXAxisData() {
        // Styles the x axis and returns one label per record in list order; in id mode three
        // records give "1", "2" and "3". Both modes renumber tempid to 1-based positions,
        // overwriting earlier values.
        try {
            XAxis xAxis = this.lineChart.getXAxis();
            xAxis.setTextSize(10f);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.resetLabelsToSkip();
            xAxis.setSpaceBetweenLabels(10);
            // A null return from this method or from configYAxisData is passed straight on to
            // LineData.
            ArrayList<String> xVals = new ArrayList<String>();
            if ("time".equals(x_axis_type)) {
                int count = this.nfcTagDataList.size();
                for (int i = 0; i < count; i++) {
                    this.nfcTagDataList.get(i).setTempid(i + 1);
                    xVals.add(DateUtil.formateDate(this.nfcTagDataList.get(i).getRecord_time()));
                }
            } else {
                for (int i = 0; i < this.nfcTagDataList.size(); i++) {
                    this.nfcTagDataList.get(i).setTempid(i + 1);
                    xVals.add(i + 1 + "");
                }
            }
            return xVals;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置y轴数据
     */
    private ArrayList<LineDataSet> configYAxisData() {
        // Takes the y range from the tag's stored extremes rather than from the plotted points. It
        // builds the temperature series, plus a humidity series for "hum" tags when the box is
        // checked.
        try {

            float max_1 = (PreferenceUtil.getInt("unit",0)==0?this.nfcTagInfo.getMax_temp():this.nfcTagInfo.getMax_temp()*1.8f+32f);
            float min_1 = (PreferenceUtil.getInt("unit",0)==0?this.nfcTagInfo.getMin_temp():this.nfcTagInfo.getMin_temp()*1.8f+32f);
            // With humidity included, one range covers both quantities: temperatures of 2..30 and
            // humidity of 40..80 give an axis of 2..80.
            if ( this.nfctag_info_y_hum_cb.isChecked()) {
                max_1 = Math.max(this.nfcTagInfo.getMax_hum(),max_1);
                min_1 = Math.min(this.nfcTagInfo.getMin_hum(),min_1);
            }

            YAxis leftAxis = this.lineChart.getAxisLeft();
            leftAxis.setTextColor(Color.RED);
            // With one reading or none, the range is stretched to include 0, so stored extremes of
            // 5 and 5 give an axis of 0..5.
            if (this.nfcTagDataList.size() <= 1) {
                leftAxis.setAxisMaxValue(Math.max(0f, max_1));
                leftAxis.setAxisMinValue(Math.min(0f, min_1));
            } else {
                leftAxis.setAxisMaxValue(max_1);
                leftAxis.setAxisMinValue(min_1);
            }
            leftAxis.setStartAtZero(false);

            // The label count depends on the span of the configured limits, not on the data. In
            // Celsius, limits of 2 and 8 span 6, which is above 1, so 10 labels are used; a span
            // of 1 or less keeps 5. Fahrenheit scales the span by 1.8 first.
            int labelcount = 5;
            if(PreferenceUtil.getInt("unit",0)==0){
                if ((this.nfcTagInfo.getTemp_upper_limit()- this.nfcTagInfo.getTemp_lower_limit()) > 1) {
                    labelcount = 10;
                }
            }else {
                if ((1.8*(this.nfcTagInfo.getTemp_upper_limit()- this.nfcTagInfo.getTemp_lower_limit())) > 1) {
                    labelcount = 10;
                }
            }

            leftAxis.setLabelCount(labelcount, true);

            ArrayList<LineDataSet> dataSetList = new ArrayList<LineDataSet>();
            ArrayList<Entry> yVals1 = new ArrayList<Entry>();
            ArrayList<Entry> yVals2 = new ArrayList<Entry>();
            // Entries use the list position as their x index so they line up with the labels from
            // configXAxisData. Humidity entries reuse the same index, and each entry carries its
            // record for onValueSelected.
            int index = 0;
            for (NfcTagData data : this.nfcTagDataList) {
                yVals1.add(new Entry((PreferenceUtil.getInt("unit",0)==0?data.getData_value():data.getData_value()*1.8f+32f), index, data));
                if ("hum".equals(data.getTag_type())) {
                    yVals2.add(new Entry(data.getData_value1(), index, data));
                }
                index++;
            }
            LineDataSet ds_1 = new LineDataSet(yVals1, getString(R.string.temp_label) + "(" + this.nfcTagInfo.getSerial_no() + ")");
            ds_1.setCircleColor(Color.YELLOW);
            ds_1.setColor(Color.BLACK);
            ds_1.setLineWidth(1f);
            ds_1.setCircleSize(0.01f);
            ds_1.setDrawCircles(true);

            dataSetList.add(ds_1);

            lineChart.setDescription(getString(R.string.temp_label));

            // The right axis gets the same range and label count as the left, so both series read
            // on one scale; in every other case it is switched off.
            if (this.nfctag_info_y_hum_cb.isChecked() && "hum".equals(this.nfcTagInfo.getTag_type())) { // 绘制湿度轴
                YAxis rightAxis = this.lineChart.getAxisRight();
                rightAxis.setEnabled(true);
                rightAxis.setTextColor(Color.BLUE);

                rightAxis.setAxisMaxValue(max_1);
                rightAxis.setAxisMinValue(min_1);
                rightAxis.setStartAtZero(false);
                rightAxis.setLabelCount(labelcount, true);
                LineDataSet ds_2 = new LineDataSet(yVals2, getString(R.string.hum_label) + "(" + this.nfcTagInfo.getSerial_no() + ")");
                ds_2.setCircleColor(Color.GREEN);
                ds_2.setColor(Color.BLUE);
                ds_2.setLineWidth(1f);
                ds_2.setCircleSize(0.01f);
                ds_2.setDrawCircles(true);
                dataSetList.add(ds_2);
                lineChart.setDescription(getString(R.string.temp_label) + getString(R.string.hum_label));
            } else {
                lineChart.getAxisRight().setEnabled(false);
            }

            return dataSetList;
        } catch (Exception e) {
            // On failure the toast is shown and null goes on to LineData.
            e.printStackTrace();
            showToast("构建chart错误");
            return null;
        }

    }

    /**
     * Export format chooser: 0 writes xls and 1 writes pdf. It shares selectedIndex with operate,
     * so its preselection is whatever was last picked in either dialog.
     */
    public void onExport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_export)
                .setSingleChoiceItems(R.array.exporttype, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                })
                .setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedIndex == 0) {
                            onExport2xls();
                        } else if (selectedIndex == 1) {
                            onExport2pdf();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        builder.show();
    }

    /**
     * The file name is filePath + firm + "_" + id + "_" + read time in milliseconds + ".xls".
     * onExport2pdf and sendFile build the same name, so all three must change together. If the
     * file already exists, the user is asked before it is overwritten.
     */
    private void onExport2xls() {
        if (nfcTagInfo != null) {
            String excelFilename = filePath + nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".xls";
            File file = new File(excelFilename);
            if (file.exists()) {
                exportXLSConfirm();
            } else {
                startExportXlsTask();
            }
        }
    }

    /**
     * Overwrite confirmation; the negative button only closes the dialog, so nothing is exported.
     */
    private void exportXLSConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.alert_title);
        dialog.setMessage(R.string.alert_export_exist);
        dialog.setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startExportXlsTask();
            }
        });
        dialog.setNegativeButton(R.string.alert_no_label, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Captures the chart as it is currently drawn, then hands the image file name and the shared
     * list to the export task.
     */
    private void startExportXlsTask() {
        String imageFileName = ImageUtil.captureImage(this.lineChart);
        new ExportXlsTask(this, nfcTagInfo, imageFileName).execute(this.nfcTagDataList);
    }

    /**
     * Same naming and overwrite check as onExport2xls, with a .pdf extension.
     */
    private void onExport2pdf() {
        if (nfcTagInfo != null) {
            String pdfFileName = filePath + nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".pdf";
            File file = new File(pdfFileName);
            if (file.exists()) {
                exportPDFConfirm();
            } else {
                startExportPdfTask();
            }
        }
    }

    private void exportPDFConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.alert_title);
        dialog.setMessage(R.string.alert_export_exist);
        dialog.setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startExportPdfTask();
            }
        });
        dialog.setNegativeButton(R.string.alert_no_label, null);
        dialog.create();
        dialog.show();
    }

    private void startExportPdfTask() {
        String imageFileName = ImageUtil.captureImage(this.lineChart);
        new ExportPdfTask(this, nfcTagInfo, imageFileName).execute(nfcTagDataList);
    }
    /**
     * Export folder ending with a separator; assigned in onCreate.
     */
    private String filePath = "";
    /**
     * Mail chooser: 0 sends the xls file and 1 the pdf.
     */
    private void onSendMail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_send)
                .setSingleChoiceItems(R.array.sendtype, sendTypeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendTypeIndex = which;
                    }
                })
                .setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(sendTypeIndex == 0){
                            sendFile(0);
                        }else if (sendTypeIndex == 1) {
                            sendFile(1);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        builder.show();
    }
    /**
     * File type waiting to be mailed once an export finishes. -1 means nothing is pending, and it
     * is set back to -1 after a send is started.
     */
    private int selectFileType = -1;

    /**
     * Starts the export of the missing file and stores its type. The mail is sent later from
     * onPostExecute, when a result with code 10 arrives and selectedIndex is still 2.
     */
    private void newExportFile(int type) {
        selectFileType = type;
        this.showToast(R.string.mail_no_file1);
        if (type==0) {
            startExportXlsTask();
        } else {
            startExportPdfTask();
        }
    }

    /**
     * Type 0 means xls and any other value pdf. If the file is missing, it exports instead and
     * returns; otherwise it opens a chooser with the file attached as a file Uri.
     */
    private void sendFile(final int type) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            String emailStr = filePath + nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime()+ (type == 0 ? ".xls" : ".pdf");
            File file = new File(emailStr);
            if (!file.exists()) {
                newExportFile(type);
            } else {
                email.setType("application/octet-stream");
                String mail = PreferenceUtil.getString("mail", "");
                // The "mail" preference is split on commas into recipients, so two comma-separated
                // entries give a two-element array. An empty preference adds no recipients.
                if (mail != null && !mail.equals("")) {
                    String[] emailReceivers = mail.split(",");
                    email.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
                }
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_title));
                email.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_content));
                email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(email, getString(R.string.mail_soft_list)));
                selectFileType = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.mail_send_error);
        }
    }

    /**
     * Opens the query screen with the current tag, using request code 1.
     */
    public void onQuery() {
        Intent intent = new Intent(this, QueryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("NfcTagInfo", this.nfcTagInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Reacts to result code 1 whatever the request code. The tag is reread from this screen's own
     * launch intent, and QueryTask runs with the extras the query screen returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                Bundle bundle = data.getExtras();
                this.nfcTagInfo=(NfcTagInfo) this.getIntent().getSerializableExtra("NfcTagInfo");
                QueryTask task = new QueryTask(this, bundle, this.nfcTagInfo);
                task.execute();
                break;
        }
    }

}
