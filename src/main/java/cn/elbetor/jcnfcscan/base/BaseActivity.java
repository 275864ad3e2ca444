/*
 * Base class for the app's screens. Before the layout exists, it applies the language saved under
 * yuyan. It also offers short and long toasts, a finish handler for back buttons, and an empty
 * onPostExecute hook. The background tasks call that hook on the main thread with an operation
 * code, and subclasses override it to receive results.
 */
package cn.elbetor.jcnfcscan.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.elbetor.jcnfcscan.util.PreferenceUtil;

import java.util.Locale;

/**
 * 所有界面的基类：提示信息、任务回调、返回和语言切换
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language chosen on the welcome or more screen is applied before any layout inflates.
		String yuyan = PreferenceUtil.getString("yuyan", "");
		if (yuyan.length() > 0) {
			switchLanguage(yuyan);
		}
		super.onCreate(savedInstanceState);
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 后台任务完成后的回调，optCode区分任务
	 */
	public void onPostExecute(Message message, int optCode) {
	}

	public void goToBack(View view) {
		finish();
	}

	/**
	 * 切换应用语言，zh为中文，其他为英文
	 */
	public void switchLanguage(String language) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// Any value other than zh selects English, including an unknown code. The choice is saved,
		// so the onCreate of every later screen applies it again.
		config.locale = "zh".equals(language) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		PreferenceUtil.commitString("yuyan", language);
	}
}
