/*
 * Shows the records of several NFC tags together. The tag list arrives as a serializable intent
 * extra, a summary tab lists the tags, and a chart tab draws one temperature line per tag plus an
 * optional humidity line. onCreate sets up the views and the chart, then starts LoadDatas, which
 * reads each tag's records off the UI thread and hands them to onPost; only then does
 * initChartDatas have records to plot. The x-axis radio group and the humidity checkbox rebuild
 * the chart from the shared nfcTagInfos and nfcTagDatas fields. onExport turns a snapshot of the
 * chart plus the tag list into an XLS or PDF export task.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.adapter.MultyNFCInfoListAdapter;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.task.ExportMultDatasToPdfTask;
import cn.elbetor.jcnfcscan.task.ExportMultDatasToXlsTask;
import cn.elbetor.jcnfcscan.util.DateUtil;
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
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MultyNFCInfoActivity extends BaseActivity {
	private TabHost tabHost;
	private ListView listView;
	private LineChart lineChart;
	private List<NfcTagInfo> nfcTagInfos;
	/**
	 * Record lists parallel to nfcTagInfos: the list at index i holds the records of tag i. onPost
	 * fills it once LoadDatas finishes, and it is null until then.
	 */
	private List<List<NfcTagData>> nfcTagDatas;
	private CheckBox nfctag_info_y_hum_cb;
	/**
	 * Line colours picked per tag index by getColorByIndex, reused cyclically once there are more
	 * tags than entries.
	 */
	private  int []mColors = {
			Color.rgb(0, 0, 255), Color.rgb(0, 255, 255), Color.rgb(0, 255, 127), 
				Color.rgb(255,105,180), Color.rgb(139, 0, 139), Color.rgb(65, 105, 225),
				Color.rgb(0, 255, 127), Color.rgb(50, 205, 50), Color.rgb(124, 252, 0), Color.rgb(30, 144, 255)};  
	private RadioGroup nfctag_info_xaxis_type_rg;
	/**
	 * True when at least one tag has type hum; decides whether the humidity checkbox is offered at
	 * all.
	 */
	private boolean isShow = false;
	/**
	 * Either time or id, switched by the radio group; selects how initChartDatas and
	 * setYAxisTempDatas compute the x labels and point positions.
	 */
	private String x_axis_type = "time"; 
	/**
	 * Export format chosen in the dialog; kept as a field so the dialog reopens with the last
	 * choice checked.
	 */
	private int selectedIndex = 0;
	
	/**
	 * An index below the palette length takes its colour directly, otherwise it wraps by modulo;
	 * with ten colours, index 12 yields mColors[2].
	 */
	private int getColorByIndex(int index){
		int len = mColors.length;
		if(index/len == 0){
			return mColors[index];
		}else{
			return mColors[index%len];
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multy_nfcinfo);
		// The caller must supply the list extra, since hasHumTag and initView both dereference it
		// right away.
		nfcTagInfos = (List<NfcTagInfo>)getIntent().getSerializableExtra("list");
		
		isShow = hasHumTag();
	
		// initView must run before anything can trigger initChartDatas, which reads the checkbox
		// and chart fields. initDatas goes last so the async load finishes against fully built
		// views.
		initView();
		initChart();
		initDatas();
	}
	
	/**
	 * Returns on the first tag whose type is hum, so one humidity tag is enough to enable the
	 * checkbox.
	 */
	private boolean hasHumTag(){
		for(int i=0; i<nfcTagInfos.size(); i++){
			if("hum".equals(nfcTagInfos.get(i).getTag_type())){
				return true;
			}
		}
		return false;
	}

	private void initView(){
		tabHost = (TabHost)findViewById(R.id.datatabhost);
        tabHost.setup();  
        // Two tabs: chart shows the line chart view, summary shows the per-tag list filled by the
        // adapter below.
        tabHost.addTab(tabHost.newTabSpec("chart").setIndicator(getString(R.string.nfctaginfo_chart)).setContent(R.id.chart));
        tabHost.addTab(tabHost.newTabSpec("summary").setIndicator(getString(R.string.nfctaginfo_summary)).setContent(R.id.datasummary)); 
       
        lineChart = (LineChart)findViewById(R.id.lineChart);
        listView = (ListView)findViewById(R.id.datalistview);
        MultyNFCInfoListAdapter datasShowListAdapter = new MultyNFCInfoListAdapter(this, nfcTagInfos);
        listView.setAdapter(datasShowListAdapter);
        
		
        nfctag_info_y_hum_cb = (CheckBox)findViewById(R.id.nfctag_info_y_hum_cb);
        nfctag_info_xaxis_type_rg = (RadioGroup)findViewById(R.id.nfctag_info_xaxis_type_rb);
        
        // Without humidity tags the checkbox is forced off and hidden, which keeps the humidity
        // ranges and series out of initChartDatas and setYAxisTempDatas.
        if(isShow){
        	 nfctag_info_y_hum_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				initChartDatas();
    				// notifyDataSetChanged makes the chart recompute its bounds from the data just
    				// set.
    				lineChart.notifyDataSetChanged();
    			}
    		});
        }else{
        	nfctag_info_y_hum_cb.setChecked(false);
        	nfctag_info_y_hum_cb.setVisibility(View.GONE);
        }
		
		nfctag_info_xaxis_type_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				// Any id other than the time button selects id mode.
				if(checkedId == R.id.nfctag_info_xaxis_type_time)
					 x_axis_type = "time";
				 else
					 x_axis_type = "id";
				
				initChartDatas();
				lineChart.notifyDataSetChanged();
			}
		});
	}
	
	private void initChart(){
		 if(lineChart != null){
			 lineChart.setDescription(getString(R.string.hum_label));
		     lineChart.setDescriptionColor(Color.RED);
		     lineChart.setNoDataTextDescription(getString(R.string.nfctag_chart_nodata));
		     lineChart.setDragEnabled(true);
		     lineChart.setTouchEnabled(true);
		     lineChart.setScaleEnabled(true);
		     lineChart.setPinchZoom(true);  
		     lineChart.setHighlightEnabled(true);		   
		     lineChart.setHighlightPerDragEnabled(true);
		     lineChart.setDrawBorders(false);
		     lineChart.setBackgroundColor(Color.WHITE);
		     Legend l = lineChart.getLegend();
		     l.setForm(Legend.LegendForm.LINE);
		     l.setTextSize(10f);
		     l.setTextColor(Color.BLACK);
		 }
	}
	
	/**
	 * Called from LoadDatas.onPostExecute on the UI thread; stores the records and draws the chart
	 * for the first time.
	 */
	public void onPost(List<List<NfcTagData>> list){
		nfcTagDatas = list;
		initChartDatas();
	}
	
	/**
	 * Computes the overall temperature and humidity ranges and the time span of all tags,
	 * configures the axes, builds the x labels, then passes everything to setYAxisTempDatas. Any
	 * exception is printed and the remaining steps are skipped.
	 */
	private void initChartDatas(){
		// Nothing is drawn for an empty tag list.
		if(nfcTagInfos==null || nfcTagInfos.size()==0) return;
		float min, max;
		long gap_millis = 0;
		int allSize = 0;
		float  temp_y_min_value, temp_y_max_value, hum_y_min_value, hum_y_max_value;
		long x_min_recordtime, x_max_recordtime;

		
		try{
			//xAxis -  x_max_recordtime x_min_recordtime 
			NfcTagInfo nfcTagInfo = nfcTagInfos.get(0);
			// The ranges are seeded from the first tag so the loop's min/max comparisons start
			// from real values.
			temp_y_min_value = nfcTagInfo.getMin_temp();
			temp_y_max_value = nfcTagInfo.getMax_temp();
			hum_y_min_value = nfcTagInfo.getMin_hum();
			hum_y_max_value = nfcTagInfo.getMin_hum();
			x_max_recordtime = nfcTagInfo.getStop_time().getTime();
			x_min_recordtime = nfcTagInfo.getStart_time().getTime();

			for(NfcTagInfo item : nfcTagInfos){
				temp_y_min_value = Math.min(item.getMin_temp(), temp_y_min_value);
				temp_y_max_value = Math.max(item.getMax_temp(), temp_y_max_value);
				hum_y_min_value = Math.min(item.getMin_hum(), hum_y_min_value);
				hum_y_max_value = Math.max(item.getMax_hum(), hum_y_max_value);
				
				x_max_recordtime = Math.max(Math.max(item.getStop_time().getTime(), x_max_recordtime), Math.max(item.getStart_time().getTime(), x_min_recordtime));
				x_min_recordtime = Math.min(Math.min(item.getStart_time().getTime(), x_min_recordtime), Math.min(item.getStop_time().getTime(), x_max_recordtime));
				
				
				// allSize ends as the largest record count among the tags, which sets the number
				// of x slots.
				allSize = Math.max(item.getRecord_num(), allSize);
			}
			
			// Shared upper bound of the temperature and humidity maxima; the right axis below uses
			// it unconverted.
			float max_value = Math.max(temp_y_max_value, hum_y_max_value);
			
			// Unit 0 keeps the stored values; any other setting converts Celsius to Fahrenheit,
			// e.g. 25 becomes 32 + 1.8 × 25 = 77.
			if(PreferenceUtil.getInt("unit", 0) == 0)
				min = temp_y_min_value;
			else
				min = 32+1.8f*temp_y_min_value;
			
			if(PreferenceUtil.getInt("unit", 0) == 0)
				max = max_value;
			else
				max = 32+1.8f*max_value;
			
			// With humidity shown, the left-axis range is widened to include the humidity
			// extremes.
			if(nfctag_info_y_hum_cb.isChecked()){
				min = Math.min(min, hum_y_min_value);
				max = Math.max(max, hum_y_max_value);
			}
			
			XAxis xAxis = lineChart.getXAxis();
			xAxis.setTextSize(10f);
			xAxis.setDrawGridLines(false);
			xAxis.setDrawAxisLine(false);
			//可通过setXOffset设置偏移量.
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);
			
			ArrayList<String> xVals = new ArrayList<String>();
			
			if("time".equals(x_axis_type)){
				
				// Time mode divides the overall span into allSize equal steps. A one-hour span of
				// 3,600,000 ms with 60 records gives 60,000 ms per step and 61 labels for i =
				// 0..60. If allSize is 0, the integer division throws and the catch below ends the
				// update.
				gap_millis = (x_max_recordtime - x_min_recordtime)/allSize;
				
				Date start_time = DateUtil.long2Date(x_min_recordtime);
				for(int i=0; i<=allSize; i++){
					xVals.add(DateUtil.formateDate(DateUtil.getGapDateMillis(start_time, gap_millis, i)));
				}
				
			}else{
				//组合点数据ID
				NfcTagDataDao nfcTagDataDao = new NfcTagDataDao(this);
				
				// Id mode asks the DAO for the max and min ids across the tags, read from indexes
				// 0 and 1; the labels are simply 1 to allSize + 1.
				String [] result = nfcTagDataDao.getMaxMinId(nfcTagInfos);
				
				float max_id = Float.parseFloat(result[0]);
				float min_id = Float.parseFloat(result[1]);
							
				float gap_id = Math.round(((max_id - min_id)/allSize)); 
				
				for(int i=0; i<=allSize; i++){
					xVals.add(i+1+"");
				}
			}
			
			
			ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>(); 
			YAxis yleftAxis = lineChart.getAxisLeft();
			yleftAxis.setTextColor(Color.RED);
			yleftAxis.setAxisMaxValue(max);
			yleftAxis.setAxisMinValue(min);
			// Explicit bounds are set and zero is not forced in, so the axis spans just the data
			// range.
			yleftAxis.setStartAtZero(false);
			yleftAxis.setXOffset(Utils.convertDpToPixel(8));//单位dp
			
			YAxis yrightAxis = lineChart.getAxisRight();
			yrightAxis.setTextColor(Color.BLUE);
			yrightAxis.setAxisMaxValue(max_value);
			yrightAxis.setAxisMinValue(hum_y_min_value);
			yrightAxis.setStartAtZero(false);
			
			// The right axis is shown only while the humidity checkbox is on.
			if(nfctag_info_y_hum_cb.isChecked() ){
				yrightAxis.setEnabled(true);
			}else
				yrightAxis.setEnabled(false);
			 
			//设置数据点
			setYAxisTempDatas(nfcTagDatas, dataSets, nfcTagInfos, xVals, x_min_recordtime, gap_millis);
			
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds one temperature data set per tag, plus a humidity set for hum tags while the checkbox
	 * is on, then installs them in the chart. It relies on nfcTagDatas and nfcTagInfos being in
	 * the same order, as LoadDatas produces them.
	 */
	private void setYAxisTempDatas(List<List<NfcTagData>> nfcTagDatas, ArrayList<LineDataSet> dataSets, List<NfcTagInfo> nfcTagInfos,
			ArrayList<String> xVals, long x_min_recordtime, long gap_millis) {
		try {
			for (int i = 0; i < nfcTagDatas.size(); i++) {
				List<NfcTagData> list = nfcTagDatas.get(i);

				ArrayList<Entry> yleftValues = new ArrayList<Entry>();
				ArrayList<Entry> yrightValues = new ArrayList<Entry>();
				NfcTagInfo nfcTagInfo = nfcTagInfos.get(i);

				int idx = 0;
				for (NfcTagData nfcTagData : list) {
					if ("time".equals(x_axis_type)) {
						// In time mode each point's x index is its offset from the earliest time
						// in whole steps: with 60,000 ms steps, a record 30 minutes after the
						// start lands at index 30. In id mode, idx just counts up from 0 per tag.
						idx = (int) ((nfcTagData.getRecord_time().getTime() - x_min_recordtime) / gap_millis);
					}
					
					if(PreferenceUtil.getInt("unit", 0) == 0)
						yleftValues.add(new Entry(nfcTagData.getData_value().floatValue(), idx, nfcTagData));
					else{
						// Same Celsius to Fahrenheit conversion as the axis bounds, so the points
						// and the axis limits share one unit.
						yleftValues.add(new Entry(32+nfcTagData.getData_value().floatValue()*1.8f, idx, nfcTagData));
					}
						
					// Humidity comes from the second value field and is collected only for hum
					// records; it is plotted only if the set is added below.
					if("hum".equals(nfcTagData.getTag_type()))
						yrightValues.add(new Entry(nfcTagData.getData_value1().floatValue(), idx, nfcTagData));
					idx++;
				}

				LineDataSet set1;
				set1 = new LineDataSet(yleftValues, getString(R.string.temp_label)+"("+nfcTagInfo.getSerial_no()+")");
				set1.setCircleColor(Color.rgb(255, 140, 0));
				// A tag's temperature and humidity lines share one colour; only the circle colour
				// tells them apart.
				set1.setColor(getColorByIndex(i));
				set1.setLineWidth(1f);
				set1.setCircleSize(0.01f);

				dataSets.add(set1);
				lineChart.setDescription(getString(R.string.temp_label));

				if (nfctag_info_y_hum_cb.isChecked() && "hum".equals(nfcTagInfo.getTag_type())) {
					LineDataSet set2;
					set2 = new LineDataSet(yrightValues, getString(R.string.hum_label)+"("+nfcTagInfo.getSerial_no()+")");
					set2.setCircleColor(Color.rgb(255, 215, 0));
					set2.setColor(getColorByIndex(i));
					set2.setLineWidth(1f);
					set2.setCircleSize(0.01f);

					dataSets.add(set2);
					lineChart.setDescription(getString(R.string.temp_label) + getString(R.string.hum_label));
				}

				// dataSets accumulates across tags and a fresh LineData is set on each pass, so
				// after the last pass the chart holds every tag's series. Each pass also restarts
				// the animation.
				LineData data = new LineData(xVals, dataSets);
				data.setValueTextColor(Color.rgb(154, 205, 50));
				data.setValueTextSize(10f);
				data.setDrawValues(false);

				lineChart.setData(data);
				lineChart.animateXY(1000, 1000);// 动画.
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("显示图表数据错误！");
		}
	}

	
	/**
	 * Hands the tag list to LoadDatas; the chart stays empty until its result arrives in onPost.
	 */
	private void initDatas(){
		new LoadDatas(this).execute(nfcTagInfos);
	}
	
	/**
	 * Loads every tag's records on a background thread behind a non-cancelable progress dialog. It
	 * reports back through a Message: arg1 1 means success with the lists in obj, arg1 0 means
	 * failure.
	 */
	class LoadDatas extends AsyncTask<List<NfcTagInfo>, Void, Message> {

		private ProgressDialog progressDialog;
		private MultyNFCInfoActivity context;
		public LoadDatas(MultyNFCInfoActivity context) {
			this.context = context;
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(R.string.dialog_title);
			progressDialog.setMessage(context.getString(R.string.dialog_nfc_load));	
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			if(progressDialog != null) progressDialog.show();
		}
		
		@Override
		protected Message doInBackground(List<NfcTagInfo> ...params) {
			Message message = new Message();
			try {
				List<NfcTagInfo> nfcTagInfos = params[0];
				List<List<NfcTagData>> nfcTagDatas = new ArrayList<List<NfcTagData>>();
				
				NfcTagDataDao dao = new NfcTagDataDao(context);
				// Adds one list per tag, in tag order, which keeps the indexes aligned with
				// nfcTagInfos.
				for(NfcTagInfo nfcTagInfo : nfcTagInfos){
					List<NfcTagData> list = dao.getAllItems(nfcTagInfo.getId());
					nfcTagDatas.add(list);
				}
				
				message.arg1 = 1;
				message.obj = nfcTagDatas;
			} catch (Exception e) {
				// Any DAO failure drops all results; only the error flag is returned.
				message.arg1 = 0;
			}
			
			return message;
		}
		
		@Override
		protected void onPostExecute(Message message) {
			super.onPostExecute(message);
			
			// The dialog is dismissed before the hand-off, whether or not the load succeeded.
			if (progressDialog != null && progressDialog.isShowing() )
				progressDialog.dismiss();
			
			if(message.arg1 == 1){
				context.onPost((List<List<NfcTagData>>)message.obj);
			}else{
				context.showToast(context.getString(R.string.query_error1));
			}
		}
	
	}
	
	
	/**
	 * Opens a single-choice dialog of export formats. Each tap stores the selection, which is
	 * acted on only when the positive button is pressed: 0 exports XLS, 1 exports PDF, and any
	 * other index does nothing.
	 */
	public void onExport(View view){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_export)
				.setSingleChoiceItems(R.array.multexporttype, this.selectedIndex, new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MultyNFCInfoActivity.this.selectedIndex = which;
					}
					
				})
				.setPositiveButton(R.string.alert_yes_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(MultyNFCInfoActivity.this.selectedIndex == 0){
							onExport2xls();
						}else if(MultyNFCInfoActivity.this.selectedIndex == 1){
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
	 * Snapshots the chart to an image first, so the export holds the chart as currently drawn,
	 * then runs the XLS task with the tag list and the image file name.
	 */
	private void onExport2xls() {
		String imageFileName = ImageUtil.captureImage(lineChart);
		ExportMultDatasToXlsTask task = new ExportMultDatasToXlsTask(this, nfcTagInfos, imageFileName);
		task.execute();
	}
	
	/**
	 * Same flow as onExport2xls, but runs the PDF task.
	 */
	private void onExport2pdf() {
		String imageFileName = ImageUtil.captureImage(lineChart);
		ExportMultDatasToPdfTask task = new ExportMultDatasToPdfTask(this, nfcTagInfos, imageFileName);
		task.execute();
	}
	
	private void onSendMail() {
		
	}
}
