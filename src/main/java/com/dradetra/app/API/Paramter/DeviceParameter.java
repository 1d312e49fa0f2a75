/*
 * Carries the device value for SystemClient.registerdevice, and @SerializedName sends the field
 * under the JSON key reg_device.
 */
package com.dradetra.app.API.Paramter;

import com.google.gson.annotations.SerializedName;

public class DeviceParameter {

    @SerializedName("reg_device")
    private String regDevice;

    public String getRegDevice() {
        return regDevice;
    }

    public void setRegDevice(String regDevice) {
        this.regDevice = regDevice;
    }
}
