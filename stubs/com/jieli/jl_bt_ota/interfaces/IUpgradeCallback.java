/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (interfaces.IUpgradeCallback): the events of one firmware
 * update that BluetoothOTAManager.startOTA reports. */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
