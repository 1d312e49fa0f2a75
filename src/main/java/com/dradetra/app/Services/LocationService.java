/*
 * Runs a started Android service that asks the Baidu location SDK for a position every ten seconds
 * with GPS enabled and writes each result into the shared AppConfig, saving it to preferences.
 * onCreate builds and starts the LocationClient, its listener receives a fix on each interval, and
 * onDestroy stops the client.
 */
package com.dradetra.app.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dradetra.app.AppConfig;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private LocationClient mLocationClient;
    private LesLocationListener mLocationListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, so location
        // updates resume without the caller starting it again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        initializeLocationManager();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Relies on onCreate having built mLocationClient; stopping it here ends the periodic
        // callbacks.
        mLocationClient.stop();
        super.onDestroy();
    }

    private void initializeLocationManager() {
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationListener = new LesLocationListener();
        mLocationClient.registerLocationListener(mLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setLocationNotify(true);
        option.setScanSpan(10000);// 定位间隔，单位毫秒
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    public class LesLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Every callback overwrites both coordinates and persists them, so AppConfig holds
            // only the most recent fix received.
            AppConfig.sharedInstance().setLatitude(location.getLatitude());
            AppConfig.sharedInstance().setLongitude(location.getLongitude());
            AppConfig.sharedInstance().savePreference();
            Log.e(TAG, location.getLatitude() + "      " + location.getLongitude());
        }
    }
}
