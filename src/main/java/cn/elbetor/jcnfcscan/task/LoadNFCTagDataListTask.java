/*
 * AsyncTask that reads all records of one tag off the main thread. It hands them to the screen's
 * onPostExecute with code 0, and Message.obj holds whatever NfcTagDataDao.getAllItems returned for
 * the tag's id.
 */
package cn.elbetor.jcnfcscan.task;

import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

/**
 * 后台加载一个标签的全部记录，结果以回调码0交给界面
 */
public class LoadNFCTagDataListTask extends AsyncTask<Void, Void, Message> {

	private BaseActivity context;
	private NfcTagInfo nfcTagInfo;
	private NfcTagDataDao nfcTagDataDao;

	public LoadNFCTagDataListTask(BaseActivity context, NfcTagInfo nfcTagInfo) {
		this.context = context;
		this.nfcTagInfo = nfcTagInfo;
		// The DAO is built on the calling thread, so only the query runs in the background.
		nfcTagDataDao = new NfcTagDataDao(context);
	}

	@Override
	protected Message doInBackground(Void... params) {
		Message message = new Message();
		message.obj = nfcTagDataDao.getAllItems(nfcTagInfo.getId());
		return message;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);
		context.onPostExecute(message, 0);
	}
}
