/*
 * Shows the stored NFC tag records in a list and lets the user select, filter, view, delete and
 * upload them; the back key and goToBack return to ScanActivity. onPostExecute handles finished
 * work by optCode: 0 fills the list, 1 applies a deletion, and 2 sends an upload string. Deletion
 * needs onDeleteHandler to fill infoItems before the code 1 result arrives. Uploading is a chain:
 * the login dialog saves credentials, checkUser posts them over HTTP, and a result of 0 runs
 * startUploadTask. An optCode 2 string is framed by sendInfoByTCP and sent by UploadThread over a
 * socket; confirmed ids are then marked through nfcTagInfoDao, and mHandler shows the result and
 * reloads the list.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.adapter.RecordListAdapter;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.task.DeleteNFCTagTask;
import cn.elbetor.jcnfcscan.task.LoadNFCTagInfoListTask;
import cn.elbetor.jcnfcscan.task.UploadDatasTask;
import cn.elbetor.jcnfcscan.util.DES3Util;
import cn.elbetor.jcnfcscan.util.MD5Util;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.util.RequestUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 保存记录界面
 */
public class RecordActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Log tag used by every Log call in this class.
     */
    private static String TAG = RecordActivity.class.getSimpleName();

    private NfcTagInfoDao nfcTagInfoDao;
    private NfcTagDataDao nfcTagDataDao;


    private ListView listView;

    /**
     * List the adapter displays; initView hands this same object to RecordListAdapter, so it is
     * only changed in place and followed by notifyDataSetChanged, and initView is the only place
     * it is assigned.
     */
    public List<NfcTagInfo> itemList = null;
    public List<NfcTagInfo> resultList = new ArrayList<NfcTagInfo>();
    /**
     * Unfiltered list from the last non-empty load; onFilterItem rebuilds itemList from it, and
     * deleteResult removes deleted records from it so both stay in step.
     */
    public List<NfcTagInfo> copyItemList = null;
    public RecordListAdapter recordListAdapter = null;


    /**
     * Created in sendInfoByTCP and given to UploadThread, which posts dialog dismissal and error
     * toasts through it.
     */
    private Handler handler;
    /**
     * resultCode of the last TCP reply, written by UploadThread on its worker thread and read by
     * mHandler; while still -1, getUploadResultInfo turns it into an empty message.
     */
    private int backresult = -1;

    //底部文字
    private CheckBox record_select_cb;
    private CheckBox record_filter_cb;

    //显示结果线程
    private Thread mThread;
    /**
     * Built with no looper argument during activity construction, so it handles messages on that
     * thread's looper; UploadThread triggers it only after marking uploaded ids.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing mThread lets the next successful upload schedule another refresh.
            mThread = null;
            showToast(getUploadResultInfo(backresult));
            // Cleared before reloading because the optCode 0 branch appends with addAll; without
            // this every record would appear twice.
            itemList.clear();
            new LoadNFCTagInfoListTask(RecordActivity.this).execute();
            // Selections are row positions, which no longer match once the list is reloaded.
            recordListAdapter.removeAllSelectedItems();
            recordListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        nfcTagInfoDao = new NfcTagInfoDao(this);
        nfcTagDataDao = new NfcTagDataDao(this);

        initView();
        // First load; its list reaches onPostExecute as optCode 0 and is appended to itemList.
        new LoadNFCTagInfoListTask(this).execute();
    }


    /**
     * 初始化界面
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.nfcTagInfoList);
        listView.setOnItemClickListener(this);

        itemList = new ArrayList<NfcTagInfo>();
        // The adapter shares itemList, so later edits to the list show up after
        // notifyDataSetChanged.
        recordListAdapter = new RecordListAdapter(this, itemList);

        listView.setAdapter(recordListAdapter);

        record_select_cb = (CheckBox) findViewById(R.id.record_select);
        record_filter_cb = (CheckBox) findViewById(R.id.record_filter);
    }

    /**
     * The three optCode checks are separate ifs, but a given code matches at most one of them.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onPostExecute(Message message, int optCode) {
        super.onPostExecute(message, optCode);


        if (optCode == 0) {
            // A null or empty list returns early, leaving both itemList and copyItemList as they
            // were.
            List<NfcTagInfo> list = (List<NfcTagInfo>) message.obj;
            if (list == null || list.size() == 0) {
                return;
            }
            // copyItemList keeps the task's own list while itemList receives a copy of its
            // elements, so filtering itemList never changes the source.
            copyItemList = list;
            itemList.addAll(list);

            recordListAdapter.notifyDataSetChanged();
        }

        if (optCode == 1) {
            deleteResult();
        }

        if (optCode == 2) {
            // The string is inserted unquoted as the listGrapherData value in sendInfoByTCP, so it
            // must already be JSON text.
            String datas = message.obj.toString();
            sendInfoByTCP(datas);
        }
    }

    /**
     * 删除结果
     */
    private void deleteResult() {
        // infoItems is null until a deletion has been confirmed; records are removed by
        // List.remove(Object), which matches by equals.
        if (infoItems != null && infoItems.size() != 0) {
            for (NfcTagInfo info : infoItems) {
                copyItemList.remove(info);
                itemList.remove(info);
            }

            // Removing rows shifts later positions, so every selection is dropped rather than left
            // pointing at other records.
            recordListAdapter.removeAllSelectedItems();
            recordListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the current itemList, which may be the filtered view.
        NfcTagInfo info = itemList.get(position);

        Intent intent = new Intent(RecordActivity.this,
                NFCTagInfoActivity.class);

        Bundle bundle = new Bundle();

        bundle.putSerializable("NfcTagInfo", info);

        intent.putExtras(bundle);
        // 打开新页面
        startActivity(intent);
    }


    /**
     * Toggles on the button tag: tag "all" selects every row and switches the tag to "cancel"; any
     * other tag, including none, clears the selection and resets the tag to "all".
     */
    public void onSelectAllOrCancel(View view) {
        CheckBox button = (CheckBox) view;
        String tag = (String) button.getTag();


        if ("all".equals(tag)) {
            button.setTag("cancel");
            button.setText(R.string.record_footer_select_fan);
            onSelectAll();
        } else {
            button.setTag("all");
            button.setText(R.string.record_footer_select_all);
            onSelectCancel();
        }
    }

    /**
     * 全选
     */
    private void onSelectAll() {
        if (itemList == null || itemList.size() == 0) {

        } else {
            if (recordListAdapter != null) {
                // Clearing first keeps each index from being added twice when select-all is
                // pressed again.
                recordListAdapter.removeAllSelectedItems();

                int len = itemList.size();
                // Every position is selected, e.g. three rows give indices 0, 1 and 2.
                for (int i = 0; i < len; i++) {
                    recordListAdapter.addSelectedItem(i);
                }

                recordListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 取消所有
     */
    private void onSelectCancel() {
        if (itemList == null || itemList.size() == 0) {
        } else {
            if (recordListAdapter != null) {

                recordListAdapter.removeAllSelectedItems();
                recordListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 删除此项
     *
     * @param view
     */
    public void onDelectSelectedItems(View view) {
        // Checks run in order (no records, no adapter, nothing selected) and only then ask for
        // confirmation.
        if (itemList == null || itemList.size() == 0) {
            showToast(R.string.record_no_data);
        } else {
            if (recordListAdapter == null) {
                showToast(R.string.record_select_no_data);
            } else {
                List<Integer> selectedItems = recordListAdapter.selectedItems;

                if (selectedItems == null || selectedItems.size() == 0) {
                    showToast(R.string.record_handler_after_select);
                } else {
                    showDeleteConfirm();
                }
            }
        }
    }

    /**
     * 删除确认
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.record_delete_sure);
        builder.setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteHandler();
                    }
                }).setNegativeButton(R.string.alert_no_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    /**
     * Records picked for deletion, kept so deleteResult can remove the same objects once
     * DeleteNFCTagTask reports back.
     */
    List<NfcTagInfo> infoItems;

    /**
     * Converts selected positions to NfcTagInfo objects before the task starts, so the later
     * removal works by object rather than by positions that may have shifted.
     */
    private void onDeleteHandler() {
        List<Integer> selectedItems = recordListAdapter.selectedItems;
        if (selectedItems == null || selectedItems.size() == 0) {
            showToast(R.string.record_handler_after_select);
        } else {
            infoItems = new ArrayList<NfcTagInfo>();
            for (int i : selectedItems) {
                infoItems.add(itemList.get(i));
            }

            new DeleteNFCTagTask(this, infoItems).execute();
        }
    }

    /**
     * 查看此项
     *
     * @param view
     */
    public void onShowDatas(View view) {
        if (itemList == null || itemList.size() == 0) {
            showToast(R.string.record_no_data);
        } else {
            if (recordListAdapter == null) {
                showToast(R.string.record_select_no_data);
            } else {
                List<Integer> selectedItems = recordListAdapter.selectedItems;
                if (selectedItems == null || selectedItems.size() == 0) {
                    showToast(R.string.record_handler_after_select);
                } else {
                    // Up to 10 records can be viewed: exactly one opens NFCTagInfoActivity like a
                    // row tap, and 2 to 10 open MultyNFCInfoActivity with an ArrayList passed as
                    // Serializable.
                    if (selectedItems.size() > 10) {
                        showToast(R.string.select_item_max);
                    } else {

                        if (selectedItems.size() == 1) {
                            NfcTagInfo info = itemList.get(selectedItems.get(0));

                            Intent intent = new Intent(RecordActivity.this, NFCTagInfoActivity.class);

                            Bundle bundle = new Bundle();

                            bundle.putSerializable("NfcTagInfo", info);

                            intent.putExtras(bundle);
                            // 打开新页面
                            startActivity(intent);
                        } else {
                            List<NfcTagInfo> infoItems = new ArrayList<NfcTagInfo>();

                            for (int i : selectedItems) {
                                infoItems.add(itemList.get(i));
                            }


                            Intent intent = new Intent(RecordActivity.this,
                                    MultyNFCInfoActivity.class);

                            Bundle bundle = new Bundle();

                            bundle.putSerializable("list", (Serializable) infoItems);

                            intent.putExtras(bundle);
                            // 打开新页面
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }


    /**
     * Tag "all" shows the full list (type 0) and sets the tag to "cx"; any other tag, including
     * none, shows only the over-limit records and resets the tag to "all".
     */
    public void onFilter(View view) {
        CheckBox button = (CheckBox) view;
        String tag = (String) button.getTag();

        if ("all".equals(tag)) {
            button.setTag("cx");
            button.setText(R.string.record_footer_filter_cx);

            onFilterItem(0);
        } else {
            button.setTag("all");
            button.setText(R.string.record_footer_filter_all);

            onFilterItem(1);
        }
    }

    /**
     * Type 0 restores copyItemList; any other type keeps records whose getTempOverType() or
     * getHumOverType() is 1. Example: temp types 0,1,0 and hum types 0,0,1 keep the second and
     * third records. Nothing happens when no list has been loaded.
     */
    private void onFilterItem(int type) {
        if (copyItemList == null || copyItemList.size() == 0) {

        } else {
            List<NfcTagInfo> tmpList = new ArrayList<NfcTagInfo>();

            if (type == 0) {
                tmpList = copyItemList;
            } else {
                for (NfcTagInfo info : copyItemList) {
                    if (info.getTempOverType() == 1 || info.getHumOverType() == 1) {
                        tmpList.add(info);
                    }
                }
            }

            // itemList is refilled rather than replaced because the adapter holds this exact
            // object.
            itemList.clear();
            itemList.addAll(tmpList);
            recordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 上传数据
     */
    public void onUpLoadDatas(View view) {
        if (itemList == null || itemList.size() == 0) {
            showToast(R.string.record_no_data);
        } else {

            if (recordListAdapter == null) {
                showToast(R.string.record_select_no_data);
            } else {
                // Stores the adapter's selection list in the selectedItems field.
                selectedItems = recordListAdapter.selectedItems;
                if (selectedItems == null || selectedItems.size() == 0) {
                    showToast(R.string.record_handler_after_select);
                } else {
                    // Upload allows at most 5 records, against 10 for viewing.
                    if (selectedItems.size() > 5) {
                        showToast(R.string.select_item_max);
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        View dialogServer = LayoutInflater.from(this).inflate(
                                R.layout.dialog_login, null);
                        final EditText loginname = (EditText) dialogServer
                                .findViewById(R.id.dialog_loginname);
                        final EditText loginpwd = (EditText) dialogServer
                                .findViewById(R.id.dialog_loginpwd);

                        // The dialog is prefilled with the credentials saved by the last confirmed
                        // upload.
                        String name = PreferenceUtil.getString("loginname", "");
                        String pwd = PreferenceUtil.getString("loginpwd", "");
                        loginname.setText(name);
                        loginpwd.setText(pwd);


                        builder.setTitle(R.string.dialog_title_server_login).setView(dialogServer).setPositiveButton(
                                R.string.alert_yes_label,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both values are committed before onUpLoadDatas(), which
                                        // reads them back from preferences, not from the fields.
                                        PreferenceUtil.commitString("loginname", loginname.getText().toString());
                                        PreferenceUtil.commitString("loginpwd", loginpwd.getText().toString());
                                        onUpLoadDatas();
                                    }
                                }).setNegativeButton(R.string.alert_no_label,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        builder.show();
                    }
                }
            }
        }
    }

    public void onUpLoadDatas() {

        // Values are trimmed, then an empty name is reported before an empty password; only when
        // both are present does checkUser run.
        String loginname = PreferenceUtil.getString("loginname", "");
        String loginpwd = PreferenceUtil.getString("loginpwd", "");
        loginname = loginname.trim();
        loginpwd = loginpwd.trim();
        if (loginname.trim().length() == 0) {
            showToast(R.string.user_login_zhanghao_isnull);
        } else if (loginpwd.trim().length() == 0) {
            showToast(R.string.user_login_mima_isnull);
        } else {

            checkUser(loginname, loginpwd);
        }
    }

    /**
     * 检测
     *
     * @param loginname
     * @param loginpwd
     */
    public void checkUser(String loginname, String loginpwd) {
        // Server address comes from preferences, falling back to
        // RequestUtil.default_user_server_ip.
        String ip = PreferenceUtil.getString("server_ip", RequestUtil.default_user_server_ip);
        if (ip.length() == 0) {
            showToast(R.string.upload_file_error_ip);
        } else {
            String port = "80";
            if (port.length() == 0) {
                showToast(R.string.upload_file_error_port);
            } else {

                if (loginname == null || loginname.trim().length() == 0) {
                    showToast(R.string.user_login_zhanghao_isnull);
                } else if (loginpwd == null || loginpwd.trim().length() == 0) {
                    showToast(R.string.user_login_mima_isnull);
                } else {
                    String check_user_url = "http://" + ip + ":" + port + RequestUtil.check_user_api;
                    // Plain parameter text. Example: name " ab " and password "12" give
                    // "password=12&loginName=ab&orgCode=" followed by RequestUtil.orgCode.
                    String clear_key = "password=" + loginpwd.trim() + "&loginName=" + loginname.trim() + "&orgCode=" + RequestUtil.orgCode;

                    // The sid is whatever DES3Util.encryptMode returns for this text under
                    // RequestUtil.des_key; the regex then strips every whitespace character so the
                    // value fits in the URL.
                    String sid = DES3Util.encryptMode(RequestUtil.des_key, clear_key);

                    sid = sid.replaceAll("\\s*", "");
                    String url = check_user_url + "&sid=" + sid;

                    // Only the base URL is logged, without the sid.
                    Log.i(TAG, "URL:" + check_user_url);


                    HttpUtils http = new HttpUtils();

                    //这是一个进度框
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(R.string.dialog_title);
                    progressDialog.setMessage(getString(R.string.user_checking));
                    progressDialog.setCancelable(false);
                    http.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onCancelled() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // A null or empty body is reported as a bad reply without parsing.
                            if (responseInfo != null && !"".equals(responseInfo.result)) {

                                try {

                                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);

                                    // 返回内容为一个JSON对象
                                    JSONObject object = (JSONObject) jsonParser.nextValue();

                                    // A body that is not a JSON object or lacks "result" throws
                                    // and lands in the catch; codes 0 to 3 have messages, and only
                                    // 0 continues to the upload.
                                    int result = object.getInt("result");

                                    showToast(getResultInfo(result));

                                    if (result == 0) {
                                        startUploadTask();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast(R.string.user_check_return_error);
                                }
                            } else {
                                showToast(R.string.user_check_return_error);
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            showToast(R.string.user_check_error);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Repeats the selection checks, because the selection can change while the login request is in
     * flight; the port here comes from preferences, falling back to
     * RequestUtil.default_user_server_port.
     */
    public void startUploadTask() {
        if (itemList == null || itemList.size() == 0) {
            showToast(R.string.record_no_data);
        } else {

            if (recordListAdapter == null) {
                showToast(R.string.record_select_no_data);
            } else {
                selectedItems = recordListAdapter.selectedItems;
                if (selectedItems == null || selectedItems.size() == 0) {
                    showToast(R.string.record_handler_after_select);
                } else {
                    if (selectedItems.size() > 5) {
                        showToast(R.string.select_item_max);
                    } else {

                        String ip = PreferenceUtil.getString("server_ip", RequestUtil.default_user_server_ip);
                        if (ip.length() == 0) {
                            showToast(R.string.upload_file_error_ip);
                        } else {
                            String port = PreferenceUtil.getString("server_port", RequestUtil.default_user_server_port);
                            if (port.length() == 0) {
                                showToast(R.string.upload_file_error_port);
                            } else {


                                List<NfcTagInfo> infoItems = new ArrayList<NfcTagInfo>();


                                // The whole batch is refused if any selected record has
                                // getIsupload() equal to 1 or getRecord_num() of 0 or less, and in
                                // that case no task starts.
                                for (int i : selectedItems) {
                                    if (itemList.get(i).getIsupload() == 1) {
                                        showToast(R.string.data_isupload);
                                        return;
                                    }

                                    if (itemList.get(i).getRecord_num() <= 0) {
                                        showToast(R.string.do_not_upload);
                                        return;
                                    }
                                    infoItems.add(itemList.get(i));
                                }

                                new UploadDatasTask(this, infoItems).execute();
                            }
                        }
                    }
                }
            }
        }
    }


    //通过TCP上传记录数据：命令号、随机数、校验MD5、内容长度、内容
    public void sendInfoByTCP(String datas) {

        String loginname = PreferenceUtil.getString("loginname", "");
        String orgCode = RequestUtil.orgCode;

        loginname = loginname.trim();
        // Example: datas "[]" and login name "ab" give
        // {"listGrapherData":[],"loginName":"ab","orgCode":"…"} with orgCode inserted as is;
        // JSONObject.quote escapes only the name.
        String infos = "{\"listGrapherData\":" + datas + ",\"loginName\":" + JSONObject.quote(loginname.trim()) + ",\"orgCode\":\"" + orgCode + "\"}";

        String ip = PreferenceUtil.getString("server_ip", RequestUtil.default_user_server_ip);
        if (ip.length() == 0) {
            showToast(R.string.upload_file_error_ip);
        } else {
            String port = PreferenceUtil.getString("server_port", RequestUtil.default_user_server_port);
            if (port.length() == 0) {
                showToast(R.string.upload_file_error_port);
            } else {
                try {

                    // The random value appears twice in the frame: as raw bytes and inside the MD5
                    // input.
                    int randNum = RequestUtil.rand4int();

                    //list内容转换成字节流
                    byte[] arrayByteData = infos.getBytes("UTF-8");

                    //内容长度转换成字节流
                    int length = arrayByteData.length;

                    // Frame order: command, random, MD5 text, payload length, payload; each int is
                    // 4 bytes low byte first. The length counts UTF-8 bytes, not characters, so
                    // "é" counts as 2.
                    byte[] dataLength = int2byte(length);


                    // The command field always holds the value 1000, which int2byte writes as E8
                    // 03 00 00.
                    byte[] command = int2byte(1000);
                    byte[] irandbyte = int2byte(randNum);

                    byte[] hb0 = byteMerger(command, irandbyte);

                    // The MD5 input is the decimal text of randNum followed by the key, e.g. 1234
                    // gives "1234" plus RequestUtil.des_key.
                    String tt = randNum + RequestUtil.des_key;

                    String encryptStr = MD5Util.md5(tt);

                    byte[] md5byte = encryptStr.getBytes("UTF-8");

                    byte[] hb1 = byteMerger(hb0, md5byte);

                    byte[] hb2 = byteMerger(hb1, dataLength);

                    byte[] hb3 = byteMerger(hb2, arrayByteData);

                    Log.i(TAG, "ip=" + ip + ",port=" + port);
                    Log.i(TAG, hb3.length + hb3.toString());
                    Log.i(TAG, infos);

                    // A Handler with no looper argument binds to the calling thread, so
                    // UploadThread's posts run there.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    };

                    //启动线程
                    Thread th = new UploadThread(this, handler, ip, Integer.parseInt(port), hb3);
                    th.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    List<Integer> selectedItems = new ArrayList<Integer>();


    // 用TCP协议实现上传的线程
    // 发送短链接请求
    class UploadThread extends Thread {
        Handler hd;
        Socket s = null;
        String ip;
        int port;
        byte[] data;
        private Context ctx;
        /**
         * Created and shown in the constructor, so it appears on the thread that builds the
         * UploadThread.
         */
        final ProgressDialog progressDialog;

        /**
         * Runs on the caller's thread before start(); the socket work happens later in run().
         */
        public UploadThread(Context ctx, Handler hd, String ip, int port, byte[] data) {
            this.ctx = ctx;
            this.hd = hd;
            this.ip = ip;
            this.port = port;
            this.data = data;


            //这是一个进度框
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setTitle(R.string.dialog_title);
            progressDialog.setMessage(ctx.getString(R.string.upload_file_loading));
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        public void run() {

            // Collects ids the server accepted; the finally block uses them whether or not an
            // exception occurs.
            List<Integer> ids = new ArrayList<Integer>();

            try {
                Log.i(TAG, "---创建socket链接----");
                s = new Socket(ip, port);


                DataOutputStream dos = new DataOutputStream(s.getOutputStream());
                //向输出流对象中写待传输的数据
                dos.write(data);
                //刷新输出流， 使Server马上收到该字节
                dos.flush();

                InputStream inputStream = s.getInputStream();//获取输入流对象
                byte b[] = new byte[1024 * 1024];
                inputStream.read(b);
                String reply = new String(b); //还原传回来的字节流
                Log.v(TAG, "接受的数据," + reply);

                //字节流中包含json文本
                JSONObject dataJson = new JSONObject(reply);
                // Written from this worker thread and read later by mHandler when it shows the
                // result.
                backresult = dataJson.getInt("resultCode"); //获取到json中的resultCode的值

                // Ids in listAddSuccess and in listExist are both treated as uploaded; each entry
                // must be a JSON string holding an integer, e.g. "17" becomes 17.
                JSONArray listArray = dataJson.getJSONArray("listAddSuccess");

                for (int j = 0; j < listArray.length(); j++) {
                    ids.add(Integer.parseInt((String) listArray.get(j)));
                }

                listArray = dataJson.getJSONArray("listExist");

                for (int j = 0; j < listArray.length(); j++) {
                    ids.add(Integer.parseInt((String) listArray.get(j)));
                }

                inputStream.close();//关闭输入流
                dos.close();//关闭输出流


                // Dismissal is posted through hd so the dialog is touched on the handler's thread,
                // not this one.
                hd.post(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

            } catch (Exception e) {
                // Any failure (connecting, writing, reading or parsing) shows the check-error
                // toast; ids added before the failure are still processed in finally.
                String errMsg = e.getMessage();
                Log.i(TAG, "socket链接错误," + errMsg);

                hd.post(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showToast(R.string.user_check_error);
                    }
                });
            } finally {
                if (s != null) {
                    try {
                        s.close();//关闭socket链接
                    } catch (IOException e) {
                        Log.i(TAG, "socket关闭错误," + e.getMessage());
                    }
                }
                // Marks each id through nfcTagInfoDao.updateById on this worker thread, then
                // schedules the refresh. With no ids there is no refresh and no result toast.
                if (ids != null && ids.size() != 0) {

                    for (int id : ids) {
                        nfcTagInfoDao.updateById(id);
                    }

                    // While a refresh is pending, mThread is non-null, so a second finishing
                    // upload does not queue another one.
                    if (mThread == null) {
                        mThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        });
                        mThread.start();
                    }
                }

            }
        }
    }


    //两个byte数组进行拼接
    public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        // Returns a new array holding byte_1 followed by byte_2 and leaves both inputs unchanged,
        // e.g. [1,2] and [3] give [1,2,3].
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];//生成一个新的byte[]长度是两个byte相加的长度
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);//将第一个byte赋值到第三个对象当中去
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);//将第二个byte赋予到第三个去
        return byte_3;
    }

    //把int数值转为字节流，低字节在前
    public byte[] int2byte(int res) {
        // Little-endian encoding: 1000 (0x000003E8) gives E8 03 00 00 and -1 gives FF FF FF FF;
        // the byte cast keeps only the low 8 bits, so the last shift's type does not change the
        // result.
        byte[] targets = new byte[4];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) opens ScanActivity, finishes and consumes the
        // event; every other key returns false.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            Intent intent = new Intent(RecordActivity.this, ScanActivity.class);
            startActivity(intent);
            finish();
            flag = true;
        }
        return flag;
    }

    @Override
    public void goToBack(View view) {

        Intent intent = new Intent(RecordActivity.this,
                ScanActivity.class);

        // 打开新页面
        startActivity(intent);
        finish();
    }

    /**
     * Maps the login-check "result" codes 0 to 3 to strings; any other code gives an empty
     * message.
     */
    private String getResultInfo(int code) {
        String msg = "";

        if (code == 0) {
            msg = getString(R.string.user_result_code_0);
        } else if (code == 1) {
            msg = getString(R.string.user_result_code_1);
        } else if (code == 2) {
            msg = getString(R.string.user_result_code_2);
        } else if (code == 3) {
            msg = getString(R.string.user_result_code_3);
        }

        return msg;
    }

    /**
     * Maps the TCP resultCode values 0 to 6 to strings; any other value, including the initial -1,
     * gives an empty message.
     */
    private String getUploadResultInfo(int code) {
        String msg = "";

        if (code == 0) {
            msg = getString(R.string.user_result_code_4);
        } else if (code == 1) {
            msg = getString(R.string.user_result_code_5);
        } else if (code == 2) {
            msg = getString(R.string.user_result_code_6);
        } else if (code == 3) {
            msg = getString(R.string.user_result_code_7);
        } else if (code == 4) {
            msg = getString(R.string.user_result_code_8);
        } else if (code == 5) {
            msg = getString(R.string.user_result_code_9);
        } else if (code == 6) {
            msg = getString(R.string.user_result_code_10);
        }

        return msg;
    }

    /**
     * Shows msg in the custom toast_layout view, centred on screen for the short duration.
     */
    private void showCenteredToast(String msg) {
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastLayout.findViewById(R.id.toast_message);
        message.setText(msg);

        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

}
