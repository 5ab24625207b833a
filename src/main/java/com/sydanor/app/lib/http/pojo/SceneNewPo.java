/*
 * Maps a scene's JSON object through fastjson key names into the scene id, name, icon code and
 * three lists of endpoints. Each endpoint item pairs a target id with a payload string. getBgRes
 * turns the icon code into an int through SceneUtils. isEmpty looks only at the device and group
 * lists.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.app.lib.utils.SceneUtils;

import java.util.List;

public class SceneNewPo {

    /**
     * Bound to the "device_endpoint" key and left null when that key is absent; isEmpty counts
     * null as zero entries.
     */
    @JSONField(name = "device_endpoint")
    private List<DeviceEndpointItem> deviceEndpoint;
    @JSONField(name = "icon_code")
    private Integer iconCode;
    /**
     * Requires iconCode to be non-null, because it is turned into its decimal string before the
     * lookup (e.g. 3 becomes "3"); the int that SceneUtils returns for that string is passed
     * through unchanged.
     */
    public int getBgRes() {
        return SceneUtils.INSTANCE.getSceneRes(iconCode.toString());
    }
    @JSONField(name = "scene_id")
    private Integer sceneId;
    @JSONField(name = "scene_name")
    private String sceneName;

    /**
     * Read from "device_group_endpoint"; it is the second list that isEmpty counts.
     */
    @JSONField(name = "device_group_endpoint")
    private List<GroupEndpointItem> deviceGroupEndpoint;
    /**
     * Bound to "aotu_endpoint"; its entries are not counted by isEmpty.
     */
    @JSONField(name = "aotu_endpoint")
    private List<AotuEndpointItem> aotuEndpoint;


    public void setDeviceEndpoint(List<DeviceEndpointItem> deviceEndpoint) {
        this.deviceEndpoint = deviceEndpoint;
    }


    public List<DeviceEndpointItem> getDeviceEndpoint() {
        return deviceEndpoint;
    }


    public Integer getSceneId() {
        return sceneId;
    }
    public void setSceneId(Integer sceneId) {
        this.sceneId = sceneId;
    }


    public Integer getIconCode() {
        return iconCode;
    }
    public void setIconCode(Integer iconCode) {
        this.iconCode = iconCode;
    }


    public String getSceneName() {
        return sceneName;
    }
    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public List<GroupEndpointItem> getDeviceGroupEndpoint() {
        return deviceGroupEndpoint;
    }

    public void setDeviceGroupEndpoint(List<GroupEndpointItem> deviceGroupEndpoint) {
        this.deviceGroupEndpoint = deviceGroupEndpoint;
    }

    public List<AotuEndpointItem> getAotuEndpoint() {
        return aotuEndpoint;
    }

    public void setAotuEndpoint(List<AotuEndpointItem> aotuEndpoint) {
        this.aotuEndpoint = aotuEndpoint;
    }

    /**
     * One device target in a scene: the device_id key goes into deviceId, next to a raw payload
     * string.
     */
    public static class DeviceEndpointItem {
        @JSONField(name = "device_id")
        private String deviceId;
        @JSONField(name = "payload")
        private String payload;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }

    }

    /**
     * One group target in a scene; the JSON key device_group_id goes into groupId rather than a
     * field named after the key.
     */
    public static class GroupEndpointItem {
        @JSONField(name = "device_group_id")
        private String groupId;
        @JSONField(name = "payload")
        private String payload;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }

        /**
         * Removes every backslash from the payload, so {\"on\":1} becomes {"on":1}. A null payload
         * gives an empty string, so callers never receive null from this method.
         */
        public String getNoEscapePayload(){
            if (payload!=null){
                return payload.replace("\\","");
            }
            return "";
        }
    }

    /**
     * Adds the sizes of the device and group lists, with a null list adding 0. The result is true
     * when that sum is 0, even if aotuEndpoint has entries; for example, 0 devices, 2 groups and
     * null aotu give false.
     */
    public boolean isEmpty(){
        int size = 0;
        if (deviceEndpoint!=null){
            size += deviceEndpoint.size();
        }
        if (deviceGroupEndpoint!=null){
            size += deviceGroupEndpoint.size();
        }
        return size ==0;
    }
    /**
     * Its keys are "aotuScenename", "aotu_id" and "aotupayload", so it does not share the
     * "payload" key used by the other two item types.
     */
    public static class AotuEndpointItem {
        @JSONField(name = "aotuScenename")
        public String aotuScenename;

        /**
         * The getter and setter for aotuScenename use a lowercase "a" after get and set; the field
         * is also public.
         */
        public String getaotuScenename() {
            return aotuScenename;
        }

        public void setaotuScenename(String aotuScenename) {
            this.aotuScenename = aotuScenename;
        }
        @JSONField(name = "aotu_id")
        private String aotuId;

        public String getAotuId() {
            return aotuId;
        }

        /**
         * Stores its argument in aotuId; this class has no setter named after aotuId.
         */
        public void setDeviceId(String aotuId) {
            this.aotuId = aotuId;
        }

        @JSONField(name = "aotupayload")
        private String aotupayload;


        /**
         * Reads and writes the aotupayload field, which is bound to the "aotupayload" key.
         */
        public void setPayload(String aotupayload) {
            this.aotupayload = aotupayload;
        }

        public String getPayload() {
            return aotupayload;
        }

    }
}
