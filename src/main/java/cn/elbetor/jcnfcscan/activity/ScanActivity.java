/*
 * Main scanning screen: it parses each tag it reads, matches the tag against stored info through
 * NfcTagInfoDao, and fetches its readings with a background task. A tag with no stored info is
 * read and appended. A tag whose record count differs from the stored copy is appended or
 * overwritten according to the "recordType" preference, possibly after asking the user. A tag with
 * an equal count is read with ReadNFCInfoDatasNTask and shown using the stored info. onPostExecute
 * receives the task results and, on success with operation code 0, opens the tag detail screen.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.NFCActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.task.ReadNFCInfoDatasNTask;
import cn.elbetor.jcnfcscan.task.ReadNFCInfoDatasTask;
import cn.elbetor.jcnfcscan.util.ByteDataUtil;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.ArrayList;
import java.util.List;

/***
 * 扫描NFC标签
 * 
 */
public class ScanActivity extends NFCActivity implements
		android.view.View.OnFocusChangeListener {

	private RadioGroup radioGroup;
	/**
	 * Info passed to the detail screen; set from the task result in onPostExecute.
	 */
	NfcTagInfo nfcTagInfo = null;
	List<NfcTagData> lists = new ArrayList<NfcTagData>();

	private Tag tag = null;
	private String uid = "";
	private boolean isShow = false;
	/**
	 * Time of the last back press, used for the double-press exit.
	 */
	private long mExitTime = 0;
	private LinearLayout llcurrent, llrecord, llconfig, llmore;
	private AlertDialog.Builder dialog;
	/**
	 * Set to 1 while an equal-count read runs, telling onPostExecute to show the stored infoTemp
	 * instead of the task's result.
	 */
	int flag = 0;
	/**
	 * Stored info that matches the last parsed tag, or null when none is stored.
	 */
	private NfcTagInfo infoTemp = null;
	/**
	 * True while the append/override dialog is open; reads are ignored until a button or a cancel
	 * clears it.
	 */
	private Boolean dialogIsShow = false;
	private  NfcTagInfoDao nfcTagInfoDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		nfcTagInfoDao=new NfcTagInfoDao(this);
		initView();
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.footer_bar);
		llrecord = (LinearLayout) findViewById(R.id.llrecord);
		llconfig = (LinearLayout) findViewById(R.id.llconfig);
		llmore = (LinearLayout) findViewById(R.id.llmore);
		llrecord.setOnFocusChangeListener(this);
		llconfig.setOnFocusChangeListener(this);
		llmore.setOnFocusChangeListener(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.llrecord:
			goToRecord(v);
			break;
		case R.id.llconfig:
			goToConfig(v);
			break;
		case R.id.llmore:
			goToMore(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void readNFCTag(Tag tag) {
		try {
			isShow = true;
			if (isShow && !dialogIsShow) {
				// Kept in a field because the read tasks, whether started now or after the dialog,
				// take the tag from here.
				this.tag = tag;
				super.readNFCTag(tag);
				NfcTagInfo nfcTagInfo = ByteDataUtil.parseInfo(tag);
				uid = nfcTagInfo.getUid();
				Log.i("-----read tag ,uid-----", uid);
				infoTemp = findStoredTagInfo(nfcTagInfo);
				if (infoTemp == null) { // 不存在，直接追加
					appendNFCItem();
				} else {
					// A changed record count means the tag holds different data from the stored
					// copy, so the append/override choice applies.
					if (nfcTagInfo.getRecord_num() != infoTemp.getRecord_num()) {
						// 弹出信息，处理覆盖与追加
						appendOrOverrideConfirm();
					} else if (nfcTagInfo.getRecord_num() == infoTemp
							.getRecord_num()) {
						flag = 1;
						new ReadNFCInfoDatasNTask(this)
								.execute(new Tag[] { this.tag });
					}
				}
			}
		} catch (Exception e) {
			// Any failure while parsing or looking up the tag shows a prompt to read it again.
			e.printStackTrace();
			Toast.makeText(this, R.string.read_nfc_reread, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void appendOrOverrideConfirm() { // 覆盖、追加
		int recordType = PreferenceUtil.getInt("recordType", 0); // 0 提示、1 覆盖、2 追加记录
		if (recordType == 0) {
			// Set before the dialog is shown; every button and the cancel path clear it, so the
			// next tap is processed.
			dialogIsShow = true;
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.alert_title);
			dialog.setMessage(R.string.alert_nfc_read_appendoroverride);
			dialog.setNeutralButton(R.string.alert_nfc_read_append,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialogIsShow = false;
							appendNFCItem();
						}
					});
			dialog.setNegativeButton(R.string.alert_nfc_read_override,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 覆盖
							dialogIsShow = false;
							overrideNFCItem();
						}
					});
			// This button only closes the question: nothing is read and stored data stays
			// unchanged.
			dialog.setPositiveButton(R.string.alert_no_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialogIsShow = false;
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialogIsShow = false;
				}
			});
			dialog.create();
			dialog.show();
		} else if (recordType == 1) {
			overrideNFCItem(); // 覆盖
		} else {
			appendNFCItem();
		}
	}

	private void startReadNFCTask() {
		// 读取NFC标签,进入读数状态
		readNFCInfoDatas();
	}

	// 读取NFC标签数据
	private void readNFCInfoDatas() {
		new ReadNFCInfoDatasTask(this).execute(new Tag[] { tag });
	}

	private void appendNFCItem() {
		startReadNFCTask();
	}

	private void overrideNFCItem() {
		// Deletes the stored items for the tag's uid first, so the read that follows replaces them
		// instead of adding to them.
		removeItemsByUid(uid);
		appendNFCItem();
	}

	private boolean tagInfoRecordIsExist(String uid) {
		return nfcTagInfoDao.checkNfcTagInfoExist(uid);
	}

	private NfcTagInfo findStoredTagInfo(NfcTagInfo nfcTagInfo) {
		return nfcTagInfoDao.findStoredNfcTagInfo(nfcTagInfo);
	}

	private void removeItemsByUid(String uid) {
		nfcTagInfoDao.removeItemByUid(uid);
	}

	@Override
	public void onPostExecute(Message message, int optCode) {
		super.onPostExecute(message, optCode);
		// Any reply clears isShow; an arg1 of 1 marks a result whose obj is the tag info.
		isShow = false;
		int arg1 = message.arg1;
		if (arg1 == 1) {
			nfcTagInfo = (NfcTagInfo) message.obj;
			if (flag == 1) {
				nfcTagInfo = infoTemp;
				flag = 0;
			}
			if (optCode == 0) {
				toNFCTagInfo();
			}
		}
	}

	// 点击底部导航栏的记录菜单响应的功能
	public void goToRecord(View view) {
		Intent readIntent = new Intent(this, RecordActivity.class);
		startActivity(readIntent);
		finish();
	}

	public void toNFCTagInfo() {
		Intent readIntent = new Intent(this, NFCTagInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("NfcTagInfo", nfcTagInfo);
		readIntent.putExtras(bundle);
		startActivity(readIntent);
	}

	// 点击底部导航栏的设置菜单响应的功能
	public void goToConfig(View view) {
		Intent intent = new Intent(this, ConfigActivity.class);
		startActivity(intent);
		finish();
	}

	// 点击底部导航栏的更多菜单响应的功能
	public void goToMore(View view) {
		Intent intent = new Intent(this, MoreActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-selects the scan item in the footer each time this screen comes back.
		if (radioGroup != null) {
			radioGroup.check(R.id.llscan);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Two back presses within 2000 ms end the process; the first press, or one after a
			// longer gap, only shows the hint and starts a new window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, getString(R.string.app_exit),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
