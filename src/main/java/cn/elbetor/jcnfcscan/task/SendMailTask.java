/*
 * Shows a progress dialog for an export and works out the path of a .xls file for one NfcTagInfo;
 * the background step returns null and onPostExecute only dismisses the dialog.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.io.File;

public class SendMailTask extends AsyncTask<Void, Void, Message> {

	private NfcTagInfo nfcTagInfo;
	private BaseActivity context;

	private ProgressDialog progressDialog;

	private String filePath;

	public SendMailTask(NfcTagInfo nfcTagInfo, BaseActivity context) {
		this.nfcTagInfo = nfcTagInfo;
		this.context = context;

		// The path is external storage, then the folder from preference filepath_value (default
		// jfnfc), then firm_id_readTimeMillis.xls; for example, firm A, id 7 and read time 1000 ms
		// give A_7_1000.xls. getRead_time() must not be null, since getTime() is called on it.
		filePath = Environment.getExternalStorageDirectory() + File.separator + PreferenceUtil.getString("filepath_value", "jfnfc") + File.separator;
		filePath += nfcTagInfo.getFirm() + "_" + nfcTagInfo.getId() + "_" + nfcTagInfo.getRead_time().getTime() + ".xls";

		progressDialog = new ProgressDialog(context, R.style.dialognew);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.dialog_title);
		progressDialog.setMessage(context.getString(R.string.dialog_nfc_export));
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

		return null;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
