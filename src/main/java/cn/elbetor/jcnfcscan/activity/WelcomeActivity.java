/*
 * Shows a splash screen for DELAYTIME milliseconds, then applies a language chosen from the
 * system's, opens the guide on a first start or the scan screen otherwise, and finishes itself.
 */
package cn.elbetor.jcnfcscan.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;

import java.util.Locale;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Splash duration in milliseconds before the next screen opens.
	 */
	private static int DELAYTIME = 3000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		startHandler();
	}

	// 设置应用语言
	public void setLanguage(){
		Resources resources = getResources();//获得res资源对象
		Configuration config = resources.getConfiguration();//获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
		// Only a system language code of "zh" selects simplified Chinese; every other code falls
		// back to English and is stored as language 1, with the raw code kept under "yuyan".
		String hometype=Locale.getDefault().getLanguage(); //获取手机系统语言
		if(hometype.equals("zh")){ //中文
			config.locale=Locale.SIMPLIFIED_CHINESE;
			resources.updateConfiguration(config, dm);
			PreferenceUtil.commitInt("language", 0);
			PreferenceUtil.commitString("yuyan", hometype);
		}else{  // 默认英文
			config.locale=Locale.ENGLISH;
			resources.updateConfiguration(config, dm);
			PreferenceUtil.commitInt("language", 1);
			PreferenceUtil.commitString("yuyan", hometype);
		}
	}
	
	private Handler handle;

	@Override
	protected void onDestroy() {
		// Leaving during the splash cancels the pending start of the next screen.
		handle.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void startHandler(){
		handle = new Handler();
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				toAppActivity();
			}
		}, DELAYTIME);
	}
	//跳转
	private void toAppActivity(){
		// Defaults to true when the flag was never stored, so a fresh install goes to the guide.
		boolean isFirstStartApp=PreferenceUtil.getBoolean("isFirstStartApp", true); //应用首次启动
		Intent intent=new Intent();
		if(isFirstStartApp){
			intent.setClass(WelcomeActivity.this, GuiderActivity.class);
		}else{
			intent.setClass(WelcomeActivity.this, ScanActivity.class);
		}
		// The language is applied on every launch, just before the next screen is started.
		setLanguage();
		startActivity(intent);
		finish();
	}
	

}
