/*
 * Holds one BLE device record. Each field carries a JSON key read by fastjson and an export name
 * from ExportValue, and createDevice builds a record from a JSON string.
 */
package com.sydanor.app.lib.repository.cache;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.common.utils.convert.exp.ExportValue;

/**
 * 用于导出数据的ble设备
 */
public class BleThirdDeviceCache {

    /**
     * The export name spells this mpassUrl while the JSON key is mpaasUrl, so the two formats use
     * different keys for the same value.
     */
    @ExportValue(name = "mpassUrl")
    @JSONField(name = "mpaasUrl")
    public String mpaasUrl;
    @ExportValue(name = "deviceProductId")
    @JSONField(name = "pid")
    public String pid;

    @ExportValue(name = "deviceName")
    @JSONField(name = "deviceName")
    public String deviceName;

    @ExportValue(name = "macAddress")
    @JSONField(name = "mac")
    public String mac;

    @ExportValue(name = "deviceId")
    @JSONField(name = "deviceId")
    public String deviceId;

    @ExportValue(name = "bindTimestamp")

    @JSONField(name = "bindTimestamp")
    public String bindTimestamp;

    /**
     * userId has no export name and starts as an empty string, so it stays empty rather than null
     * when the parsed JSON lacks it.
     */
    @JSONField(name = "userId")
    public String userId = "";


    public static BleThirdDeviceCache createDevice(String json) {
        BleThirdDeviceCache bleMeshDevice = null;
        try {
            // Any exception while parsing or converting is printed and swallowed, so callers get
            // null instead of an exception and must check for it.
            bleMeshDevice = JSONObject.parseObject(json).toJavaObject(BleThirdDeviceCache.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bleMeshDevice;
    }

}
