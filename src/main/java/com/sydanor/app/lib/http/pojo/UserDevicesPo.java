/*
 * Maps the user's device listing into four lists: bound and shared single devices, and bound and
 * shared device groups. The two device lists share the DevicePo type and the two group lists share
 * DeviceGroupPo. Each group nests DeviceItem members read from its "device" key. Fields are public
 * and also have getters and setters. Fields declared as Integer stay null when their key is
 * missing, while int fields fall back to 0, so the type of a field decides how a missing value
 * shows up.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.common.utils.convert.exp.ExportValues;

import java.util.List;

public class UserDevicesPo {
    /**
     * The four top-level lists have no JSONField annotation, so they are bound by their Java field
     * names, not by snake_case keys.
     */
    public List<DevicePo> bindDevices;
    public List<DevicePo> shareDevices;
    /**
     * Group lists use DeviceGroupPo, whose members are nested under each group rather than listed
     * at this level.
     */
    public List<DeviceGroupPo> groupDevices;
    public List<DeviceGroupPo> shareGroupDevices;

    /**
     * The names here are the Java field names of this class, not its JSON keys, and together they
     * cover every one of its fields.
     */
    @ExportValues(names = {"roomId", "roomName", "deviceId", "deviceName","deviceProductId","mpassUrl","deviceModelIcon","deviceModelName","mpassUrl","deviceModelIcon","network","devices"})
    public static class DeviceGroupPo {
        // Declared as int, so a group with no room_id reads as 0 instead of null.
        @JSONField(name = "room_id")
        public int roomId;
        @JSONField(name = "room_name")
        public String roomName;
        // The group's own id and name come from device_group_id and device_group_name but are
        // stored in deviceId and deviceName, the same field names DevicePo uses for single
        // devices.
        @JSONField(name = "device_group_id")
        public String deviceId;
        @JSONField(name = "device_group_name")
        public String deviceName;
        @JSONField(name = "device_product_id")
        public String deviceProductId;
        @JSONField(name = "mpass_url")
        public String mpassUrl;
        @JSONField(name = "device_model_icon")
        public String deviceModelIcon;
        @JSONField(name = "device_model_name")
        public String deviceModelName;
        @JSONField(name = "network")
        public String network;

        // The JSON key is the singular "device" although it holds a list of group members.
        @JSONField(name = "device")
        public List<DeviceItem> devices;


        // The room id getter returns the primitive int, so it never yields null.
        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceProductId() {
            return deviceProductId;
        }

        public void setDeviceProductId(String deviceProductId) {
            this.deviceProductId = deviceProductId;
        }

        public String getMpassUrl() {
            return mpassUrl;
        }

        public void setMpassUrl(String mpassUrl) {
            this.mpassUrl = mpassUrl;
        }

        public String getDeviceModelIcon() {
            return deviceModelIcon;
        }

        public void setDeviceModelIcon(String deviceModelIcon) {
            this.deviceModelIcon = deviceModelIcon;
        }

        public String getDeviceModelName() {
            return deviceModelName;
        }

        public void setDeviceModelName(String deviceModelName) {
            this.deviceModelName = deviceModelName;
        }

        // Returns the member list as parsed, which is null when the "device" key was absent.
        public List<DeviceItem> getDevices() {
            return devices;
        }

        public void setDevices(List<DeviceItem> devices) {
            this.devices = devices;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        // One member of a group. Its fields are public and have no accessors; is_online and port
        // are int here, so a missing value reads as 0.
        public static class DeviceItem{
            @JSONField(name = "device_id")
            public String deviceId;
            @JSONField(name = "device_name")
            public String deviceName;
            @JSONField(name = "device_key")
            public String deviceKey;
            /**
             * Kept as an int flag here, while DevicePo reads the same key into the Integer field
             * checkOnline.
             */
            @JSONField(name = "is_online")
            public int isOnline;
            /**
             * Stored as a String in this class, whereas DevicePo reads the same key into an
             * Integer.
             */
            @JSONField(name = "is_online_update_time")
            public String isOnlineUpdateTime;
            @JSONField(name = "ip")
            public String ip;
            @JSONField(name = "port")
            public int port;
        }
    }

    /**
     * Lists 22 Java field names; status is the only field of DevicePo that is not among them.
     */
    @ExportValues(names = {"roomId", "isOnlineUpdateTime", "deviceKey","deviceTypeName","ip","firmwareChip","dpid","deviceProductId","firmwareVersion","mpassUrl","deviceModelIcon","bindTimestamp","network","roomName","deviceName","deviceProtocol","port","deviceTypeCode","checkOnline","deviceModelName","deviceId","additionalDetail"})
    public static class DevicePo {
        // Declared as Integer, so it is null when room_id is missing, and callers that unbox it
        // must check for null first.
        @JSONField(name = "room_id")
        public Integer roomId;

        // Read as an Integer; if the incoming value is not numeric, parsing this field cannot
        // yield a number.
        @JSONField(name = "is_online_update_time")
        public Integer isOnlineUpdateTime;
        @JSONField(name = "device_id")
        public String deviceId;

        @JSONField(name = "device_key")
        public String deviceKey;
        @JSONField(name = "device_type_name")
        public String deviceTypeName;
        @JSONField(name = "ip")
        public String ip;
        // The firmware version and chip are kept as plain strings; no parsing or comparison
        // happens in this class.
        @JSONField(name = "firmware_version")
        public String firmwareVersion;
        @JSONField(name = "firmware_chip")
        public String firmwareChip;
        // Has no JSONField annotation and starts at 1 for every new object; it is the one field
        // left out of the ExportValues list.
        public int status = 1;
        // Read from "dpid" as a list of integers; it is null when the key is missing.
        @JSONField(name = "dpid")
        public List<Integer> dpid;
        @JSONField(name = "device_product_id")
        public String deviceProductId;
        @JSONField(name = "mpass_url")
        public String mpassUrl;
        @JSONField(name = "device_model_icon")
        public String deviceModelIcon;
        // Stored as an Integer, which allows null when bind_timestamp is missing.
        @JSONField(name = "bind_timestamp")
        public Integer bindTimestamp;
        @JSONField(name = "network")
        public String network;
        @JSONField(name = "room_name")
        public String roomName;
        @JSONField(name = "device_name")
        public String deviceName;
        @JSONField(name = "device_protocol")
        public String deviceProtocol;
        // Port is an Integer here but an int in DeviceItem, so a missing port is null here and 0
        // there.
        @JSONField(name = "port")
        public Integer port;
        @JSONField(name = "device_type_code")
        public String deviceTypeCode;
        // The JSON key is is_online, but the field, getter and setter are all named checkOnline.
        @JSONField(name = "is_online")
        public Integer checkOnline;

        @JSONField(name = "device_model_name")
        public String deviceModelName;
        @JSONField(name = "additional_detail")
        public String additionalDetail;



        // Like the other Integer getters in this class, it can return null and must be checked
        // before unboxing.
        public Integer getRoomId() {
            return roomId;
        }

        public void setRoomId(Integer roomId) {
            this.roomId = roomId;
        }

        public Integer getIsOnlineUpdateTime() {
            return isOnlineUpdateTime;
        }

        public void setIsOnlineUpdateTime(Integer isOnlineUpdateTime) {
            this.isOnlineUpdateTime = isOnlineUpdateTime;
        }

        public String getDeviceKey() {
            return deviceKey;
        }

        public void setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
        }

        public String getDeviceTypeName() {
            return deviceTypeName;
        }

        public void setDeviceTypeName(String deviceTypeName) {
            this.deviceTypeName = deviceTypeName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getFirmwareChip() {
            return firmwareChip;
        }

        public void setFirmwareChip(String firmwareChip) {
            this.firmwareChip = firmwareChip;
        }



        public List<Integer> getDpid() {
            return dpid;
        }

        public void setDpid(List<Integer> dpid) {
            this.dpid = dpid;
        }

        public String getDeviceProductId() {
            return deviceProductId;
        }

        public void setDeviceProductId(String deviceProductId) {
            this.deviceProductId = deviceProductId;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public String getMpassUrl() {
            return mpassUrl;
        }

        public void setMpassUrl(String mpassUrl) {
            this.mpassUrl = mpassUrl;
        }

        public String getDeviceModelIcon() {
            return deviceModelIcon;
        }

        public void setDeviceModelIcon(String deviceModelIcon) {
            this.deviceModelIcon = deviceModelIcon;
        }

        public Integer getBindTimestamp() {
            return bindTimestamp;
        }

        public void setBindTimestamp(Integer bindTimestamp) {
            this.bindTimestamp = bindTimestamp;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceProtocol() {
            return deviceProtocol;
        }

        public void setDeviceProtocol(String deviceProtocol) {
            this.deviceProtocol = deviceProtocol;
        }

        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        public String getDeviceTypeCode() {
            return deviceTypeCode;
        }

        public void setDeviceTypeCode(String deviceTypeCode) {
            this.deviceTypeCode = deviceTypeCode;
        }

        // Returns the is_online value as parsed; it is null when that key was absent.
        public Integer getCheckOnline() {
            return checkOnline;
        }

        public void setCheckOnline(Integer checkOnline) {
            this.checkOnline = checkOnline;
        }

        public String getDeviceModelName() {
            return deviceModelName;
        }

        public void setDeviceModelName(String deviceModelName) {
            this.deviceModelName = deviceModelName;
        }

        // additionalDetail is kept as one raw string and is not parsed further by this class.
        public String getAdditionalDetail() {
            return additionalDetail;
        }

        public void setAdditionalDetail(String additionalDetail) {
            this.additionalDetail = additionalDetail;
        }
    }
}
