/*
 * Stand-in for the device-location service's position fix, written for this project.
 * Here it carries one fix that LocationClient took from Android's LocationManager.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    BDLocation(Location fix) {
        this.latitude = fix.getLatitude();
        this.longitude = fix.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
