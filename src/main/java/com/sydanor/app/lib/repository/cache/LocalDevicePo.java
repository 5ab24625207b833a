/*
 * Keeps a local copy of a device's identity and binding data and converts between the Device type
 * and this record. createFormDevice copies fields from a Device and looks up the model's mpass
 * list by produce id. toBleDevice rebuilds a SingleBleDevice and takes its URL from the first
 * mpass item. Status starts at ADD in every constructor and is neither read from nor written to a
 * device.
 */
package com.sydanor.app.lib.repository.cache;

import com.sydanor.app.lib.http.pojo.DeviceModelV2Po;
import com.sydanor.app.lib.utils.DeviceModelManage;
import com.sydanor.net.device.abs.Device;
import com.sydanor.net.device.impl.SingleBleDevice;

import java.util.List;

public class LocalDevicePo {
    /**
     * Values for status; only setStatus can move a record off the ADD default.
     */
    public static final int ADD = 1;
    public static final int DELETE = 0;
    private int bindTime;
    private int status = ADD;
    private String deviceId;
    private String deviceKey;
    private String deviceName;
    private String produceId;
    private String macAddress;
    private List<DeviceModelV2Po.MpassItem> mpassItem;

    /**
     * Copies id, key, name, produce id, bind time and MAC straight from the device, leaving status
     * at ADD.
     */
    public static LocalDevicePo createFormDevice(Device device) {
        LocalDevicePo localDevicePo = new LocalDevicePo();
        localDevicePo.deviceId = device.getDeviceId();
        localDevicePo.deviceKey = device.getDeviceKey();
        localDevicePo.deviceName = device.getDeviceName();
        localDevicePo.produceId = device.getProduceId();
        localDevicePo.bindTime = device.getBindTimestamp();
        localDevicePo.macAddress = device.getMacAddress();
        try {
            // If the model lookup yields null, the resulting NullPointerException is printed and
            // mpassItem stays null instead of aborting the copy. toBleDevice tolerates that null
            // later.
            localDevicePo.mpassItem = DeviceModelManage.INSTANCE.getDeviceModelByPid(device.getProduceId()).mpass;
        }catch (NullPointerException e) {
         e.printStackTrace();
        }
        return localDevicePo;
    }

    /**
     * Builds a new SingleBleDevice from the stored fields; status has no counterpart on the device
     * and is dropped.
     */
    public SingleBleDevice toBleDevice() {
        SingleBleDevice device = new SingleBleDevice();

        device.setDeviceId(deviceId);
        device.setDeviceKey(deviceKey);
        device.setMacAddress(macAddress);
        device.setDeviceName(deviceName);
        device.setProduceId(produceId);
        device.setBindTimestamp(bindTime);
        try {
            // Only the first mpass item's URL is used. A null list, an empty list
            // (IndexOutOfBoundsException from get(0)) or a null first item is caught and printed,
            // and the URL is simply left unset.
            device.setMpassUrl(mpassItem.get(0).mpassUrl);
        }catch (NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return device;
    }

    public LocalDevicePo() {
    }

    /**
     * Sets every field except status, which keeps its ADD default, so a record rebuilt this way
     * always reads as added.
     */
    public LocalDevicePo(int bindTime, String deviceId, String deviceKey, String deviceName, String produceId, String macAddress, List<DeviceModelV2Po.MpassItem> mpassItem) {
        this.bindTime = bindTime;
        this.deviceId = deviceId;
        this.deviceKey = deviceKey;
        this.deviceName = deviceName;
        this.produceId = produceId;
        this.macAddress = macAddress;
        this.mpassItem = mpassItem;
    }

    public int getBindTime() {
        return bindTime;
    }

    public void setBindTime(int bindTime) {
        this.bindTime = bindTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getProduceId() {
        return produceId;
    }

    public void setProduceId(String produceId) {
        this.produceId = produceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public List<DeviceModelV2Po.MpassItem> getMpassItem() {
        return mpassItem;
    }

    public void setMpassItem(List<DeviceModelV2Po.MpassItem> mpassItem) {
        this.mpassItem = mpassItem;
    }
}
