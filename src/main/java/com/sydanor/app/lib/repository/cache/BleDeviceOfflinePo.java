/*
 * Plain public holder for a device's id, MAC address and two text fields.
 */
package com.sydanor.app.lib.repository.cache;

public class BleDeviceOfflinePo {

    public String deviceId;
    public String macAddress;
    public String configInfo;
    public String unBindInfo;

}
