/*
 * Runs at process start, before any screen. Preferences are initialised first because
 * BaseActivity.onCreate reads them. Then the database helper is created, which copies the help
 * PDFs, and the location service is started.
 */
package cn.elbetor.jcnfcscan.base;

import android.app.Application;
import android.content.Intent;

import cn.elbetor.jcnfcscan.dao.DatabaseHelper;
import cn.elbetor.jcnfcscan.service.LocationService;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;

/**
 * 应用入口：先准备配置，再打开数据库（放好帮助文档）并启动定位服务
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceUtil.init(this);
		DatabaseHelper.getHelper(this);
		startService(new Intent(this, LocationService.class));
	}
}
