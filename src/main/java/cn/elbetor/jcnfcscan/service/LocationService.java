/*
 * Runs as a background service that reads the device's GPS position and stores the latest
 * longitude and latitude as strings through PreferenceUtil. On creation it checks that the GPS
 * provider is enabled. If it is, it saves the last known fix and registers locationListener for
 * GPS updates; if GPS is off it only logs and registers nothing. Every later listener callback
 * funnels into saveLocation, and onDestroy unregisters the listener.
 */
package cn.elbetor.jcnfcscan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cn.elbetor.jcnfcscan.util.PreferenceUtil;

public class LocationService extends Service {

    /**
     * Set in configGPS during onCreate and used by the listener and onDestroy, so it is null until
     * onCreate has run.
     */
    private LocationManager lm;//【位置管理器】
    private static String TAG = "---unique,gps---";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no interface to call.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "---service oncreate---");

        configGPS();
    }

    @Override
    public void onDestroy() {
        // Stops GPS callbacks to locationListener once the service is gone; otherwise the location
        // manager keeps delivering updates to it.
        lm.removeUpdates(locationListener);
        super.onDestroy();
    }

    private void configGPS() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); //获取系统服务
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);//判断GPS模块是否开启

        if (!ok) {
            Log.i(TAG, "GPS没有开启");
        } else {
            Log.i(TAG, "GPS开启了");
            //为获取地理位置信息时设置查询条件
            String bestProvider = lm.getBestProvider(getCriteria(), true);
            //获取位置信息
            Location location = lm.getLastKnownLocation(bestProvider);
            // The provider comes from getBestProvider with enabledOnly set to true, so only
            // enabled providers qualify; the fix read here may be null, which saveLocation only
            // logs.
            saveLocation(location);
            //绑定监听，有4个参数
            //参数1，设备：有GPS_PROVIDER和NETWORK_PROVIDER两种
            //参数2，位置信息更新周期，单位毫秒
            //参数3，位置变化最小距离：当位置距离变化超过此值时，将更新位置信息
            //参数4，监听

            // 1秒更新一次，或最小位移变化超过1米更新一次；
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 1, 1, locationListener);
        }

    }

    /**
     * 保存并记录当前坐标
     *
     * @param location 位置信息，为null时记录错误
     */
    private void saveLocation(Location location) {
        String str = "";
        if (location != null) {
            str = "经度：" + location.getLongitude()
                    + ",维度：" + location.getLatitude();

            // Both values are stored as strings under fixed keys, Longitude and Latitude, and each
            // new fix overwrites the previous pair.
            PreferenceUtil.commitString("Longitude", String.valueOf(location.getLongitude()));
            PreferenceUtil.commitString("Latitude", String.valueOf(location.getLatitude()));

            Log.i(TAG, str);
        } else {
            Log.i(TAG, "获取坐标错误");
        }
    }


    /**
     * Initialized as a field, so it already exists when onCreate calls configGPS and registers it.
     */
    private LocationListener locationListener = new LocationListener() {
        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "当前GPS状态为暂停服务状态[" + status + "]");
        }


        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
            // Reads the cached fix of the provider that was just enabled, which can be any
            // provider, not only GPS.
            Location location = lm.getLastKnownLocation(provider);//getLastKnowLocation得到近期一次的gps信息
            saveLocation(location);

        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider is recorded as a failed read; because saveLocation only logs on
            // null, the last saved coordinates remain in preferences.
            saveLocation(null);
        }

        //当坐标改变时触发此函数
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
        }

    };


    /**
     * 返回查询条件
     *
     * @return 定位查询条件
     */
    private Criteria getCriteria() {
        // getBestProvider uses these settings to pick a provider: fine accuracy at low power, with
        // no cost, speed, bearing or altitude needed.
        Criteria criteria = new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }
}
