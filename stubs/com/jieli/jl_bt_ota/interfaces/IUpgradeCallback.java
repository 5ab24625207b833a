/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (interfaces.IUpgradeCallback): the events of one firmware
 * update that BluetoothOTAManager.startOTA reports, on the main thread (see BluetoothOTAManager for when each comes). */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    /** The update began: the firmware file was read and its START frame sent. */
    void onStartOTA();

    /** The device reboots to apply the image; the manager reconnects (to setReconnectAddr's address, else this one). */
    void onNeedReconnect(String address);

    /** type 0: the firmware transfer; progress: percent (0..100) of the image the device has acknowledged. */
    void onProgress(int type, float progress);

    /** The update ended well: the device has the new firmware. */
    void onStopOTA();

    /** The device cancelled the update. */
    void onCancelOTA();

    /** The update ended with this error. */
    void onError(BaseError error);
}
