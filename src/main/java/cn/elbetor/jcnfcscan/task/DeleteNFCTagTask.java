/*
 * Deletes a list of NFC tag devices and their recorded data off the UI thread while a
 * non-cancelable progress dialog is shown. For each device the data rows are removed by the device
 * id before the device record itself. The outcome travels back in Message.arg1: 1 for success, 0
 * for failure. On success the owning BaseActivity gets a toast and a callback through
 * onPostExecute with code 1; on failure only an error toast appears.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

/**
 * ClassName: DeleteNFCTagTask <br/>
 * Description: 删除NFC Tag任务类<br/>
 */
public class DeleteNFCTagTask extends AsyncTask<Void, Void, Message> {

    private BaseActivity context;
    private NfcTagInfoDao nfcTagInfoDao;
    private NfcTagDataDao nfcTagDataDao;
    private List<NfcTagInfo> nfcTagInfos;
    private ProgressDialog progressDialog;

    /**
     * 构造函数
     *
     * @param context     上下文
     * @param nfcTagInfos 要删除的NFC Tag设备
     */
    public DeleteNFCTagTask(BaseActivity context, List<NfcTagInfo> nfcTagInfos) {
        this.context = context;
        this.nfcTagInfos = nfcTagInfos;
        nfcTagInfoDao = new NfcTagInfoDao(context);
        nfcTagDataDao = new NfcTagDataDao(context);

        // Built in the constructor, so the task must be created on the UI thread with a live
        // activity.
        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.dialog_title));
        progressDialog.setMessage(context.getString(R.string.record_delete_info));
    }

    /**
     * 开始前
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * 执行方法
     *
     * @param voids
     * @return arg1为1表示删除成功，0表示失败
     */
    @Override
    protected Message doInBackground(Void... voids) {
        Message message = new Message();
        try {
            // An empty list runs no deletions and still reports success. An exception stops the
            // loop at the failing device, and devices already handled are not restored by this
            // method.
            for (NfcTagInfo nfcTagInfo : nfcTagInfos) {
                nfcTagDataDao.removeItemsByTagInfoId(nfcTagInfo.getId());
                nfcTagInfoDao.removeItem(nfcTagInfo);
            }
            message.arg1 = 1;
        } catch (Exception e) {
            message.arg1 = 0;
            e.printStackTrace();

        }
        return message;
    }

    /**
     * 执行后
     *
     * @param message
     */
    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);

        // The dialog is dismissed before the result is checked, so it closes on both success and
        // failure.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        int result = message.arg1;
        if (result == 1) {
            context.showToast(context.getString(R.string.record_delete_success));
            // The activity is called back only on success, with code 1.
            context.onPostExecute(message, 1);
        } else {
            context.showToast(context.getString(R.string.record_delete_error));
        }
    }
}
