/*
 * Binds one device record from JSON: identity, product and firmware strings, a list of int dpid
 * values, a bind timestamp and a list of mpass entries. The ExportValues annotation lists eleven
 * names, one for each field of the outer class.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.common.utils.convert.exp.ExportValues;

import java.util.List;

@ExportValues(names = {"deviceName", "deviceId", "dpid", "deviceProductId",
        "mpass", "firmwareVersion","mpassUrl","deviceModelName","deviceModelIcon","bindTimestamp","network"})
public class DeviceInfoPo {
    @JSONField(name = "device_name")
    public String deviceName;

    @JSONField(name = "device_id")
    public String deviceId;

    @JSONField(name = "dpid")
    public List<Integer> dpid;

    @JSONField(name = "device_product_id")
    public String deviceProductId;

    @JSONField(name = "mpass")
    public List<MpassItem> mpass;

    @JSONField(name = "firmware_version")
    public String firmwareVersion;

    @JSONField(name = "mpass_url")
    public String mpassUrl;

    @JSONField(name = "device_model_name")
    public String deviceModelName;

    @JSONField(name = "device_model_icon")
    public String deviceModelIcon;

    // Primitive int, so an absent bind_timestamp key gives 0.
    @JSONField(name = "bind_timestamp")
    public int bindTimestamp;

    @JSONField(name = "network")
    public String network;


    // One mpass entry. Its mpass_url is separate from the outer class's mpassUrl field.
    public static class MpassItem {
        @JSONField(name="mpass_name")
        public String mpassName;

        @JSONField(name="icon")
        public String icon;

        @JSONField(name="mpass_url")
        public String mpassUrl;
    }
}
