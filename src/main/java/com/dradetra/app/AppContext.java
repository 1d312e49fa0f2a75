package com.dradetra.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dradetra.app.Services.LocationService;

import java.util.List;

import org.xutils.x;

/**
 * The application: keeps the one instance for code without a Context, sets up xUtils and starts
 * the location service.
 */
public class AppContext extends Application {

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // xUtils (数据库)
        x.Ext.init(this);

        // 定位服务，把位置写入 AppConfig
        startService(new Intent(this, LocationService.class));
    }

    /**
     * Name of the process this code runs in, looked up by pid. Falls back to the package name when
     * the system gives no process list (or no entry for this pid).
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        }
        return context.getPackageName();
    }
}
