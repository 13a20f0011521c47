/*
 * Mutable holder for device type, name, serial number and location, which
 * GlobalInfo.queryDeviceInfo fills from a SYSTEM record; each field stays null until a query
 * succeeds, and GlobalInfo treats an empty serial number as not yet queried.
 */
package com.huawei.sr.config.system;

public class DeviceInfo {
    private String devType;

    private String deviceName;

    private String devSn;

    private String location;

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
