/* Stand-in for the classic-Bluetooth library that com.sydanor.net.lan.bt.bluetooth re-packaged (no served version has
 * this API): result of Connection.connect. */
package com.sydanor.net.lan.bt.bluetooth;

public interface ConnectCallback {
    void onSuccess();

    void onFail(String errMsg, Throwable e);
}
