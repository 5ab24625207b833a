/*
 * Maps the compact v2 device-type JSON, with its single-letter keys, into a type code, a name and
 * a list of DeviceModel records. The code and the model list are hidden from field-level mapping,
 * so fastjson reaches them only through the "c" and "m" accessors. Both setters copy the code into
 * the models, so whichever key is read first, each non-null model ends up with the parent's code.
 * The name getters return the string "null" instead of Java null and, unlike the older object,
 * have no per-language fields.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DeviceModelV2Po {


    /**
     * c
     */
    @JSONField(serialize = false, deserialize = false)
    public String deviceTypeCode;

    @JSONField(name = "n") // v2接口使用单字母进行简写
    public String deviceTypeName;

    /**
     * Field-level mapping is switched off so that only the "m" accessors carry this list, keeping
     * a single path for it.
     */
    @JSONField(deserialize = false, serialize = false)
    public List<DeviceModel> deviceModels;

    /**
     * c
     */
    @JSONField(name = "c") // v2接口使用单字母进行简写
    public String getDeviceTypeCode() {
        return deviceTypeCode;
    }

    @JSONField(name = "c") // v2接口使用单字母进行简写
    public void setDeviceTypeCode(String deviceTypeCode) {
        this.deviceTypeCode = deviceTypeCode;

        // Covers "m" being read before "c": the models already exist and receive the code now.
        if (deviceModels != null) {
            for (int i = 0; i < deviceModels.size(); i++) {
                DeviceModel deviceModel = deviceModels.get(i);
                if (deviceModel != null) {
                    deviceModel.deviceTypeCode = deviceTypeCode;
                }
            }
        }
    }

    /**
     * m
     */
    @JSONField(name = "m", ordinal = 1) // v2接口使用单字母进行简写
    public List<DeviceModel> getDeviceModels() {
        return deviceModels;
    }

    @JSONField(name = "m", ordinal = 1) // v2接口使用单字母进行简写
    public void setDeviceModels(List<DeviceModel> deviceModels) {
        this.deviceModels = deviceModels;

        // Covers "c" being read before "m". While the code is still null the models are left alone
        // and receive it later from setDeviceTypeCode.
        if (deviceTypeCode != null && deviceModels != null) {
            for (int i = 0; i < deviceModels.size(); i++) {
                DeviceModel deviceModel = deviceModels.get(i);
                if (deviceModel != null) {
                    deviceModel.deviceTypeCode = deviceTypeCode;
                }
            }
        }
    }


    /**
     * 返回设备类型名称，为空时返回"null"
     */
    public String getDeviceTypeName() {
        // A missing "n" yields the four-letter string "null", so callers can display it without a
        // null check.
        return deviceTypeName != null ? deviceTypeName : "null";
    }


    /**
     * Model entry of the v2 list. Its deviceTypeCode is never read or written as JSON and is
     * filled only by the parent's setters, so a model parsed on its own has it null.
     */
    public static class DeviceModel {

        /**
         * 由外层的 c 赋值
         */
        @JSONField(serialize = false, deserialize = false)
        public String deviceTypeCode;

        /**
         * n
         */
        @JSONField(name = "n")
        public String deviceModelName;

        /**
         * i
         */
        @JSONField(name = "i")
        public String icon;

        /**
         * s, --> isShow
         */
        @JSONField(name = "s")
        public int isShow;

        /**
         * net
         */
        @JSONField(name = "net")
        public String network;


        /**
         * p
         */
        @JSONField(name = "p")
        public String deviceProtocol;

        /**
         * pid
         */
        @JSONField(name = "pid")
        public String deviceProductId;

        /**
         * m_n --> bleName
         */
        @JSONField(name = "m_n")
        public String bleName;

        /**
         * dpid
         */
        @JSONField(name = "dpid")
        public List<Integer> dpid;

        /**
         * ext
         */
        @JSONField(name = "ext")
        public List<String> exts;

        /**
         * mp --> mpass
         */
        @JSONField(name = "mp")
        public List<MpassItem> mpass;

        /**
         * s_u --> sceneMpaasUrl
         */
        @JSONField(name = "s_u")
        public String sceneMpaasUrl;

        /**
         * g_u --> groupMpaasUrl
         */
        @JSONField(name = "g_u")
        public String groupMpaasUrl;


        /**
         * 返回设备型号名称，为空时返回"null"
         */
        public String getDeviceModelName() {
            return deviceModelName != null ? deviceModelName : "null";
        }
    }

    public static class MpassItem {

        /**
         * n --> mpassName
         */
        @JSONField(name = "n")
        public String mpassName;

        /**
         * i --> icon
         */
        @JSONField(name = "i")
        public String icon;

        /**
         * url --> mpassUrl
         */
        @JSONField(name = "url")
        public String mpassUrl;
    }



}
