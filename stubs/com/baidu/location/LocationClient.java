/*
 * Stand-in for the device-location service's client, written for this project.
 * Here start() takes fixes from Android's LocationManager (GPS_PROVIDER when the option opens
 * GPS, and NETWORK_PROVIDER): it asks both for updates and, every scanSpan ms on the main thread,
 * hands the newest fix it knows (an update or the providers' last known location) to every
 * registered listener as a BDLocation. The first fix is handed over as soon as there is one, and
 * with locationNotify a fresh GPS fix too. A scanSpan under 1000 ms means one fix, then stop.
 * stop() ends the updates and the loop. Without location permission it hands over nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();

    private boolean mStarted;
    private boolean mDelivered;
    private Location mNewest;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            for (String provider : providers()) {
                try {
                    consider(locationManager().getLastKnownLocation(provider));
                } catch (SecurityException e) {
                    // no permission: nothing to hand over
                } catch (IllegalArgumentException e) {
                    // provider missing on this device
                }
            }
            if (mNewest != null) {
                deliver(mNewest);
            }
            if (mStarted && isPeriodic()) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mStarted || location == null) {
                return;
            }
            consider(location);
            boolean freshGps = mOption.locationNotify && LocationManager.GPS_PROVIDER.equals(location.getProvider());
            if (!mDelivered || freshGps) {
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    /** Call on the main thread (as the service does). A second start() while running does nothing. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mDelivered = false;
        mNewest = null;
        LocationManager manager = locationManager();
        if (manager == null) {
            mStarted = false;
            return;
        }
        long minTime = isPeriodic() ? mOption.scanSpan : 0;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, minTime, 0f, mUpdates, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot listen to " + provider + ": " + e);
            }
        }
        mHandler.post(mTick);
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mHandler.removeCallbacks(mTick);
        LocationManager manager = locationManager();
        if (manager != null) {
            try {
                manager.removeUpdates(mUpdates);
            } catch (RuntimeException e) {
                // nothing was registered
            }
        }
    }

    private boolean isPeriodic() {
        return mOption.scanSpan >= 1000;
    }

    private List<String> providers() {
        List<String> list = new ArrayList<String>();
        if (mOption.openGps) {
            list.add(LocationManager.GPS_PROVIDER);
        }
        list.add(LocationManager.NETWORK_PROVIDER);
        return list;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Keeps the newest of the fixes seen so far. */
    private void consider(Location fix) {
        if (fix != null && (mNewest == null || fix.getTime() >= mNewest.getTime())) {
            mNewest = fix;
        }
    }

    private void deliver(Location fix) {
        mDelivered = true;
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(location);
        }
        if (!isPeriodic()) {
            stop();
        }
    }
}
