/*
 * Stand-in for the device-location service's request options, written for this project.
 * Here it tells LocationClient whether to use GPS besides the network provider, whether a fresh
 * GPS fix is handed over at once, and how often (ms) a fix is handed over.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    boolean locationNotify;
    /** below 1000 ms: one fix only, then the client stops asking */
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
