/*
 * Collects stored tags and their readings into one JSON array in the background and hands it to
 * the activity. For each NfcTagInfo, doInBackground builds a baseDeviceParam object from the
 * header fields and a baseDeviceRecord array from the rows that NfcTagDataDao returns for its id.
 * The finished array goes out in Message.obj with arg1 1 through context.onPostExecute(message,
 * 2); any exception gives arg1 0 and an error toast instead.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadDatasTask extends AsyncTask<Void, Void, Message> {

	private BaseActivity context;

	private List<NfcTagInfo> nfcTagInfos;
	private NfcTagDataDao nfcTagDataDao;

	private ProgressDialog progressDialog;
	private String filePath;

	
	public UploadDatasTask(BaseActivity context, List<NfcTagInfo> nfcTagInfos) {
		this.nfcTagInfos = nfcTagInfos;
		this.context = context;

		progressDialog = new ProgressDialog(context, R.style.dialognew);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(context.getString(R.string.dialog_title));
		progressDialog.setMessage(context.getString(R.string.dialog_nfc_load));
      
        nfcTagDataDao = new NfcTagDataDao(context);
		// Points at nfcdatas.xml under the folder from preference filepath_value, default jfnfc.
		filePath = Environment.getExternalStorageDirectory() + File.separator + PreferenceUtil.getString("filepath_value", "jfnfc") + File.separator + "nfcdatas.xml";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected Message doInBackground(Void... params) {
		Message message = new Message();

		try {
			JSONArray jsonAll = new JSONArray();
			int tagIndex = 0;
			// One formatter serves both the header times and the record times, so they share a
			// single pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (NfcTagInfo nfcTagInfo : nfcTagInfos) {
				JSONObject object = new JSONObject();

				
				JSONArray jsonarray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				// trim() and the sdf.format calls below throw on a null firm, start time or stop
				// time; the catch then fails the whole upload with arg1 0.
				jsonObj.put("company", nfcTagInfo.getFirm().trim());
                jsonObj.put("electricQuantity", nfcTagInfo.getBattery());
				jsonObj.put("humidityAvg",nfcTagInfo.getHum_avg());
				jsonObj.put("humidityLowerLimit",nfcTagInfo.getHum_lower_limit());
				jsonObj.put("humidityMalfunction",nfcTagInfo.getHumGZCount());
				jsonObj.put("humidityMax",nfcTagInfo.getMax_hum());
				jsonObj.put("humidityMin",nfcTagInfo.getMin_hum());
				jsonObj.put("humidityOverrun",nfcTagInfo.getHumOverCount());
				jsonObj.put("humidityUpperLimit",nfcTagInfo.getHum_upper_limit());
				// labelType is 0 only when the tag type text equals the literal and 1 otherwise; a
				// null text throws.
				jsonObj.put("labelType",nfcTagInfo.getTemp_tagType().equals("单次")?0:1);
				jsonObj.put("latitude",nfcTagInfo.getLatitude());
				jsonObj.put("longitude",nfcTagInfo.getLongitude());
				jsonObj.put("mkt",nfcTagInfo.getMkt());
				jsonObj.put("productName",nfcTagInfo.getBrand());
				jsonObj.put("productionPlace",nfcTagInfo.getOrigin());
				jsonObj.put("readStop",nfcTagInfo.getIs_readstop());
				jsonObj.put("recordCount",nfcTagInfo.getRecord_num());
				jsonObj.put("recordId",nfcTagInfo.getId());
				jsonObj.put("remark", nfcTagInfo.getRemark());
				jsonObj.put("serialNumber",nfcTagInfo.getSerial_no());
				jsonObj.put("startTime",sdf.format(nfcTagInfo.getStart_time()));
				jsonObj.put("stopTime",sdf.format(nfcTagInfo.getStop_time()));
				jsonObj.put("storageMode",nfcTagInfo.getIs_circle());
				jsonObj.put("temperatureAvg",nfcTagInfo.getTemp_avg());
				jsonObj.put("temperatureLowerLimit",nfcTagInfo.getTemp_lower_limit());
				jsonObj.put("temperatureMalfunction",nfcTagInfo.getTempGZCount());
				jsonObj.put("temperatureMax",nfcTagInfo.getMax_temp());
				jsonObj.put("temperatureMin",nfcTagInfo.getMin_temp());
				jsonObj.put("temperatureOverrun",nfcTagInfo.getTempOverCount());
				jsonObj.put("temperatureUpperLimit",nfcTagInfo.getTemp_upper_limit());
				// Delay and interval are split with /60 and %60, so 135 gives hour 2 and minute
				// 15; the seconds fields are always 0.
				jsonObj.put("timeDelayHour",nfcTagInfo.getDelay_time()/60);
				jsonObj.put("timeDelayMin",nfcTagInfo.getDelay_time()%60);
				jsonObj.put("timeDelaySec",0);
				jsonObj.put("timeIntervalHour",nfcTagInfo.getInterval_time()/60);
				jsonObj.put("timeIntervalMin",nfcTagInfo.getInterval_time()%60);
				jsonObj.put("timeIntervalSec",0);
				jsonObj.put("timeZone",nfcTagInfo.getTimeZone());
				jsonObj.put("timestamp",0);
				jsonObj.put("uuID",nfcTagInfo.getUid());
				// Device types 0x31 to 0x34 map to ETAG-1 to ETAG-4; any other value leaves
				// deviceType out.
				if (nfcTagInfo.getDeviceType()==0x31) {
					jsonObj.put("deviceType","ETAG-1");	
				}else if (nfcTagInfo.getDeviceType()==0x32) {
					jsonObj.put("deviceType","ETAG-2");
				}else if (nfcTagInfo.getDeviceType()==0x33) {
					jsonObj.put("deviceType","ETAG-3");
				}else if (nfcTagInfo.getDeviceType()==0x34) {
					jsonObj.put("deviceType","ETAG-4");
				}
				jsonarray.put(jsonObj);
				// The one-element jsonarray only wraps jsonObj, so get(0) puts that same object
				// under baseDeviceParam.
				object.put("baseDeviceParam", jsonarray.get(0));

				// Rows are fetched by the tag's id, one DAO query per tag.
				List<NfcTagData> tmpList = nfcTagDataDao.getAllItems(nfcTagInfo.getId());
				int index =0;
				JSONArray jsondata = new JSONArray();
				for (NfcTagData nfcTagData : tmpList) {
					JSONObject recordJson = new JSONObject();
					recordJson.put("humidity", nfcTagData.getData_value1());
					recordJson.put("probeNumber", 1);
					// probeType is 1 for hum rows and 0 otherwise; probeNumber is always 1.
					recordJson.put("probeType",nfcTagData.getTag_type().equals("hum")?1:0);
					recordJson.put("recordTime",sdf.format(nfcTagData.getRecord_time()));
					recordJson.put("temperature",nfcTagData.getData_value());
	                // The unit preference is read again for each row, so every row carries the
	                // current setting.
	                recordJson.put("temperatureUnit",PreferenceUtil.getInt("unit", 0));
				
				// index counts up from 0, so put(index, ...) appends in order; tagIndex does the
				// same for jsonAll.
				jsondata.put(index,recordJson);
				index++;
				}
				object.put("baseDeviceRecord", jsondata);
				jsonAll.put(tagIndex,object);
				tagIndex++;
			}		
			
			message.arg1 = 1;
			message.obj = jsonAll;

		} catch (Exception e) {
			message.arg1 = 0;
		}

		return message;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Only arg1 1 reaches the activity, with 2 as the second argument and the array in obj.
		if (message.arg1 == 1) {
			context.onPostExecute(message, 2);
		} else {
			context.showToast(context.getString(R.string.create_file_error));
		}
	}
}
