/*
 * Fetches the stored tag-info list in doInBackground and delivers it on the main thread through
 * BaseActivity.onPostExecute. It uses code 0, the same code as the record loader, so a screen that
 * uses both cannot tell them apart by code.
 */
package cn.elbetor.jcnfcscan.task;

import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;

/**
 * 后台加载保存的标签记录（最新的在前），结果以回调码0交给界面
 */
public class LoadNFCTagInfoListTask extends AsyncTask<Void, Void, Message> {

	private BaseActivity context;
	private NfcTagInfoDao nfcTagInfoDao;

	public LoadNFCTagInfoListTask(BaseActivity context) {
		this.context = context;
		nfcTagInfoDao = new NfcTagInfoDao(context);
	}

	@Override
	protected Message doInBackground(Void... params) {
		Message message = new Message();
		message.obj = nfcTagInfoDao.getAllItems();
		return message;
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);
		context.onPostExecute(message, 0);
	}
}
