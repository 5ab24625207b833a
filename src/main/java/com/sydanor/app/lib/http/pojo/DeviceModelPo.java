/*
 * Maps a legacy device-type JSON entry through fastjson into a type code, per-language type names,
 * an icon and a list of nested DeviceModel records, each with its own per-language names, product,
 * firmware, network and mpass entries. The type code arrives through the annotated setter, which
 * copies it into every non-null model already in deviceModels. The models must therefore be set
 * before the code for them to inherit it, and setDeviceModels copies nothing. Both name getters
 * choose a field by the app's current language on each call and never return Java null.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.app.init.AppInit;
import com.sydanor.app.lib.utils.LanguageUtils;

import java.util.List;

/**
 * 使用[DeviceModelV2Po]替代
 */
@kotlin.Deprecated(message = "使用DeviceModelV2Po代替")
public class DeviceModelPo {
    /**
     * No field-level name here: the JSON key device_type_code reaches this field only through the
     * annotated setter below, which also does the propagation.
     */
    public String deviceTypeCode;

    @JSONField(name = "device_type_name")
    public String deviceTypeName;
    @JSONField(name = "device_type_name_zh")
    public String deviceTypeNameZh;
    @JSONField(name = "device_type_name_en")
    public String deviceTypeNameEn;
    @JSONField(name = "device_type_name_es")
    public String deviceTypeNameEs;
    @JSONField(name = "icon")
    public String icon;

    /**
     * In fastjson, ordinal 1 places this list after the fields left at the default ordinal when
     * the object is written out.
     */
    @JSONField(name = "device_model", ordinal = 1)
    public List<DeviceModel> deviceModels;

    public DeviceModelPo() {}

    public String getDeviceTypeCode() {
        return deviceTypeCode;
    }

    @JSONField(name = "device_type_code")
    public void setDeviceTypeCode(String deviceTypeCode) {
        this.deviceTypeCode = deviceTypeCode;

        // A null list is skipped, as are null entries; models added after this call keep whatever
        // code they had.
        if (deviceModels != null) {
            for (int i = 0; i < deviceModels.size(); i++) {
                DeviceModel deviceModel = deviceModels.get(i);
                if (deviceModel != null) {
                    deviceModel.deviceTypeCode = deviceTypeCode;
                }
            }
        }
    }

    public List<DeviceModel> getDeviceModels() {
        return deviceModels;
    }

    public void setDeviceModels(List<DeviceModel> deviceModels) {
        this.deviceModels = deviceModels;
    }

    /**
     * 根据当前语言返回设备类型名称
     */
    public String getDeviceTypeName() {
        // Looked up on every call, so the returned name follows a language change without
        // rebuilding the object.
        String languageType= LanguageUtils.INSTANCE.getLanguage(AppInit.INSTANCE.getContext());
        String deviceName = null;
        // For "zh" the Chinese field is used; for "fr" or a null language the default
        // deviceTypeName is used. The constant-first equals keeps a null language from throwing.
        if ("zh".equals(languageType)) {
            deviceName = deviceTypeNameZh;
        } else if ("en".equals(languageType)) {
            deviceName = deviceTypeNameEn;
        } else if ("es".equals(languageType)) {
            deviceName = deviceTypeNameEs;
        } else {
            deviceName = deviceTypeName;
        }
        // There is no cross-fallback: with language "en" and deviceTypeNameEn missing, the result
        // is the four-letter string "null" even when deviceTypeName is set.
        return deviceName != null ? deviceName : "null";
    }


    public static class DeviceModel {
        /**
         * Read from JSON like any other field, but overwritten by the parent's setDeviceTypeCode
         * when the code is set after this model.
         */
        @JSONField(name = "device_type_code")
        public String deviceTypeCode;

        @JSONField(name = "device_model_name")
        public String deviceModelName;
        @JSONField(name = "device_model_name_zh")
        public String deviceModelNameZh;
        @JSONField(name = "device_model_name_en")
        public String deviceModelNameEn;
        @JSONField(name = "device_model_name_es")
        public String deviceModelNameEs;
        /**
         * Primitive, so a missing key leaves 0.
         */
        @JSONField(name = "device_model_code")
        public int deviceModelCode;
        @JSONField(name = "device_product_id")
        public String deviceProductId;

        @JSONField(name = "icon")
        public String icon;
        @JSONField(name = "is_show")
        public int isShow;

        @JSONField(name = "group_mpaas_url")
        public String groupMpaasUrl;
        @JSONField(name = "scene_mpaas_url")
        public String sceneMpaasUrl;

        @JSONField(name = "firmware_chip")
        public String firmwareChip;
        @JSONField(name = "version")
        public String version;
        @JSONField(name = "network")
        public String network;
        @JSONField(name = "network_name")
        public String networkName;

        @JSONField(name = "device_protocol")
        public String deviceProtocol;
        @JSONField(name = "dpid")
        public List<Integer> dpid;
        @JSONField(name = "mpass")
        public List<MpassItem> mpass;

        @JSONField(name = "download_url")
        public String downloadUrl;

        /**
         * 根据当前语言返回设备名称
         */
        public String getDeviceModelName() {
            // Same language selection and "null" result as the parent's getDeviceTypeName, applied
            // to the model-name fields.
            String languageType= LanguageUtils.INSTANCE.getLanguage(AppInit.INSTANCE.getContext());
            String deviceName = null;
            if ("zh".equals(languageType)) {
                deviceName = deviceModelNameZh;
            } else if ("en".equals(languageType)) {
                deviceName = deviceModelNameEn;
            } else if ("es".equals(languageType)) {
                deviceName = deviceModelNameEs;
            } else {
                deviceName = deviceModelName;
            }
            return deviceName != null ? deviceName : "null";
        }

    }

    public static class MpassItem {
        @JSONField(name = "mpass_name")
        public String mpassName;
        @JSONField(name = "icon")
        public String icon;
        @JSONField(name = "mpass_url")
        public String mpassUrl;
    }


}
