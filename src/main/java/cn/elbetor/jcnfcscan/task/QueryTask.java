/*
 * Runs the reading query for one tag on a background thread, with a non-cancelable progress dialog
 * shown meanwhile. Filters come from a Bundle and are passed to the DAO. The result goes back in a
 * Message with arg1 0 for success and 1 for failure, and on success obj holds the list.
 * onPostExecute shows a toast for found, empty or error, and hands the Message to the activity
 * only on success.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.List;

public class QueryTask extends AsyncTask<Void, Void, Message> {


    private BaseActivity context;
    private ProgressDialog progressDialog;
    private Bundle bundle;
    private NfcTagInfo nfcTagInfo;
    /**
     * The DAO is created in the constructor from the activity, which runs on the UI thread, but it
     * is queried only in doInBackground.
     */
    private NfcTagDataDao nfcTagDataDao;

    public QueryTask(BaseActivity context,Bundle bundle,NfcTagInfo nfcTagInfo) {
        this.context = context;
        this.bundle = bundle;
        this.nfcTagInfo = nfcTagInfo;
        nfcTagDataDao = new NfcTagDataDao(context);
        progressDialog = new ProgressDialog(context,R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.dialog_title));
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_load));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Message doInBackground(Void... voids) {
        Message message = new Message();
        try{
            // A missing query_type defaults to 1 and missing range bounds to "". date_start and
            // date_end have no default and stay null when absent.
            int query_type = bundle.getInt("query_type", 1);
            String date_start = bundle.getString("date_start");
            String date_end = bundle.getString("date_end");
            String temp_start = bundle.getString("temp_start","");
            String temp_end = bundle.getString("temp_end","");
            String hum_start = bundle.getString("hum_start","");
            String hum_end = bundle.getString("hum_end","");
            List<NfcTagData> nfcTagDataList = nfcTagDataDao.onQuery(nfcTagInfo,query_type, date_start, date_end, temp_start, temp_end,
                    hum_start, hum_end);
            message.arg1 = 0;
            message.obj = nfcTagDataList;
        }catch (Exception e){
            e.printStackTrace();
            // On failure obj stays null, and onPostExecute does not pass the Message on.
            message.arg1 = 1;
        }
        return message;
    }

    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        int result = message.arg1;
        // The cast is unchecked; obj is either the DAO's list or null.
        List<NfcTagData> nfcTagDataList = (List<NfcTagData>) message.obj;
        if(result == 0){
            if(nfcTagDataList != null && nfcTagDataList.size() > 0){
                context.showToast(context.getString(R.string.query_success));
            }else{
                context.showToast(context.getString(R.string.query_no));
            }
            // Called on success even when the list is empty, so the activity receives code 3
            // whether or not anything matched.
            context.onPostExecute(message, 3);
        }else{
            context.showToast(context.getString(R.string.query_error));
        }
    }
}
