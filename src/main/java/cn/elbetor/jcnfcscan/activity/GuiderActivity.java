/*
 * Guide screen. Its button handler saves isFirstStartApp as false, opens the scan screen and
 * finishes itself, so Back from the scan screen does not come back here.
 */
package cn.elbetor.jcnfcscan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;

/**
 * 首次启动的引导页
 */
public class GuiderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guider);
	}

	// 开始使用：以后启动直接进入扫描页
	public void goToScan(View view) {
		PreferenceUtil.commitBoolean("isFirstStartApp", false);
		startActivity(new Intent(this, ScanActivity.class));
		finish();
	}
}
