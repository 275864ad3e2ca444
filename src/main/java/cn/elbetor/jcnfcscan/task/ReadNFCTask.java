/*
 * Reads only a tag's header in the background, optionally saves it and reports the result to the
 * NFCActivity. doInBackground parses the tag with ByteDataUtil and sets Message.arg1.
 * onPostExecute dismisses the dialog shown in onPreExecute, shows a toast for the code and then
 * calls back the activity with the message.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.NFCActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.util.ByteDataUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

public class ReadNFCTask extends AsyncTask<Tag, Void, Message> {

	private NFCActivity context;

	private NfcTagInfoDao nfcTagInfoDao;
	private boolean isInsert = true;

	private ProgressDialog progressDialog;

	public ReadNFCTask(NFCActivity context, boolean isInsert) {
		this.context = context;
		this.isInsert = isInsert;

		// The DAO is created only when isInsert is true, and doInBackground uses it only under the
		// same flag.
		if (this.isInsert) {
			nfcTagInfoDao = new NfcTagInfoDao(context);
		}

		progressDialog = new ProgressDialog(context, R.style.dialognew);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(context.getString(R.string.dialog_title));
		progressDialog.setMessage(context.getString(R.string.dialog_nfc_read));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected Message doInBackground(Tag... params) {
		Message message = new Message();

		Tag tag = params[0];

		NfcTagInfo nfcTagInfo = ByteDataUtil.parseInfo(tag);
		// arg1 is 0 when the header cannot be parsed, 2 for tag type "other", and 1 with the info
		// in obj otherwise; no exception is caught here.
		if (nfcTagInfo == null) {
			message.arg1 = 0;
		} else if ("other".equals(nfcTagInfo.getTag_type())) {
			message.arg1 = 2;

		} else {
			if (isInsert) {
				nfcTagInfoDao.addItem(nfcTagInfo);
			}

			message.arg1 = 1;
			message.obj = nfcTagInfo;
		}

		return message;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		int state = message.arg1;
		if (state == 1) {
			context.showToast(context.getString(R.string.read_nfc_success));
		} else if (state == 2) {
			context.showToast(context.getString(R.string.read_nfc_error_type));
		} else {
			context.showToast(context.getString(R.string.read_nfc_error));
		}

		// This runs for every code, not only success, so the activity must check arg1 itself.
		context.onPostExecute(message, 0);
	}
}
