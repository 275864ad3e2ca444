/*
 * Writes NfcTagInfo to a tag off the main thread behind a non-cancelable progress dialog. The
 * background step first reads the tag's current contents. It refuses the write for an inhibited
 * single-use tag and otherwise writes the given info, storing the outcome as an Integer code in
 * Message.obj. The UI step dismisses the dialog, shows a toast for that code and passes the
 * message on to the activity.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.NFCActivity;
import cn.elbetor.jcnfcscan.util.ByteDataUtil;
import cn.elbetor.jcnfcscan.util.NFCCommand;
import cn.elbetor.jcnfcscan.vo.DataDevice;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

/**
 * 写入NfcTagInfo信息到nfc标签
 *
 */
public class WriteNFCTagTask extends AsyncTask<Tag, Void, Message> {

	private ProgressDialog progressDialog;

	private NFCActivity context;
	private NfcTagInfo nfcTagInfo;

	public WriteNFCTagTask(NFCActivity context,NfcTagInfo nfcTagInfo) {
		this.context = context;
		this.nfcTagInfo=nfcTagInfo;
		progressDialog = new ProgressDialog(context,R.style.dialognew);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(context.getString(R.string.dialog_title));
		progressDialog.setMessage(context.getString(R.string.dialog_nfc_write));
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog != null) {
			progressDialog.show();
		}
	};

	@Override
	protected Message doInBackground(Tag... params) {
		Message message = new Message();
		try {
			Tag tag = params[0];
			DataDevice dataDevice = new DataDevice();
			NFCCommand.getNFCDeviceInfo(tag, dataDevice);


			//读取数据是否可以写
				NfcTagInfo read_nfcTagInfo = ByteDataUtil.parseInfo(tag);
				// parseInfo labels types 0x31 and 0x33 as single-use (temperature and humidity);
				// such a tag whose write byte is 0x55 gets code 2 and nothing is written. A null
				// from parseInfo makes this call throw, which ends in code 0.
				if (read_nfcTagInfo.getIs_write() == 0x55 && (read_nfcTagInfo.getTag_type_value() == 0x31 || read_nfcTagInfo.getTag_type_value() == 0x33)) {
					//单次禁写
					message.obj = 2;
				} else {
					// writeNfcTagInfo returns -1 for every failure it catches; any other value
					// counts as success (code 1).
					if (ByteDataUtil.writeNfcTagInfo(tag, nfcTagInfo, dataDevice,read_nfcTagInfo) == -1) {
						message.obj = 3;
					} else {
						message.obj=1;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = 0;
		}
		return message;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Codes are 1 written, 2 inhibited, 3 write returned -1 and 0 exception; any other value
		// falls to the error toast.
		int result = (Integer) message.obj;
		if (result == 1) {
			context.showToast(context.getString(R.string.dialog_nfc_write_success));
		}else if(result==2){
			context.showToast(context.getString(R.string.dialog_nfc_write_inhibit));
		}else if (result == 3) {
			context.showToast(context.getString(R.string.dialog_nfc_write_leave));
		} else {
			context.showToast(context.getString(R.string.dialog_nfc_write_error));
		}
		context.onPostExecute(message,1);

	}

}
