/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (model.BluetoothOTAConfigure): the settings of one
 * BluetoothOTAManager. Used by the manager: the firmware path, the frame size (mtu), reconnect after a reboot (useReconnect)
 * and the connection priority asked for during the update. needChangeMtu, useAuthDevice and useJLServer are kept as given:
 * the app asks for the MTU itself, and this stand-in's protocol has no authentication and no vendor server. */
package com.jieli.jl_bt_ota.model;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean useReconnect;
    private boolean useAuthDevice;
    private int mtu = 20;
    private boolean needChangeMtu;
    private boolean useJLServer;
    private String firmwareFilePath;

    /** A BluetoothGatt.CONNECTION_PRIORITY_* value, asked for when an update starts. */
    public int getPriority() {
        return priority;
    }

    public BluetoothOTAConfigure setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public boolean isUseReconnect() {
        return useReconnect;
    }

    public BluetoothOTAConfigure setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
        return this;
    }

    public boolean isUseAuthDevice() {
        return useAuthDevice;
    }

    public BluetoothOTAConfigure setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
        return this;
    }

    /** The largest frame the manager writes, in bytes (see BluetoothOTAManager). */
    public int getMtu() {
        return mtu;
    }

    public BluetoothOTAConfigure setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public boolean isNeedChangeMtu() {
        return needChangeMtu;
    }

    public BluetoothOTAConfigure setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
        return this;
    }

    public boolean isUseJLServer() {
        return useJLServer;
    }

    public BluetoothOTAConfigure setUseJLServer(boolean useJLServer) {
        this.useJLServer = useJLServer;
        return this;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public BluetoothOTAConfigure setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
        return this;
    }
}
