/*
 * Stand-in for the device-location service's listener, written for this project.
 * Here LocationClient calls it on the main thread with each fix it hands over.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
