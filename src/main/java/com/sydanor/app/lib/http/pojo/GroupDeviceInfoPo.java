/*
 * Holds one device group as fastjson reads it: the room it sits in, the group's id and name,
 * product id, icon, network, a timer string and the member devices as ListItem records. Every
 * field is private and reached only through plain getter and setter pairs, which do no checking or
 * conversion.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GroupDeviceInfoPo{
    /**
     * The int ids default to 0 when the key is missing, so 0 cannot be told apart from an absent
     * value.
     */
    @JSONField(name = "room_id")
    private int roomId;
    @JSONField(name = "room_name")
    private String roomName;
    @JSONField(name = "device_group_id")
    private int deviceGroupId;
    @JSONField(name = "device_group_name")
    private String deviceGroupName;
    @JSONField(name = "device_product_id")
    private String deviceProductId;
    /**
     * mpaas_url and mpass_url are separate keys held in separate fields; neither accessor falls
     * back to the other.
     */
    @JSONField(name = "mpaas_url")
    private String mpaasUrl;
    @JSONField(name = "mpass_url")
    private String mpassUrl;
    /**
     * Member devices; null when the response omits "list", not an empty list.
     */
    @JSONField(name = "list")
    private List<ListItem> list;
    @JSONField(name = "device_model_icon")
    private String deviceModelIcon;
    @JSONField(name = "network")
    private String network;
    /**
     * Kept as the raw string from the response; nothing here parses it.
     */
    @JSONField(name = "timer")
    private String timer;

    public void setRoomId(int roomId){
        this.roomId = roomId;
    }
    public int getRoomId(){
        return this.roomId;
    }
    public void setRoomName(String roomName){
        this.roomName = roomName;
    }
    public String getRoomName(){
        return this.roomName;
    }
    public void setDeviceGroupId(int deviceGroupId){
        this.deviceGroupId = deviceGroupId;
    }
    public int getDeviceGroupId(){
        return this.deviceGroupId;
    }
    public void setDeviceGroupName(String deviceGroupName){
        this.deviceGroupName = deviceGroupName;
    }
    public String getDeviceGroupName(){
        return this.deviceGroupName;
    }
    public void setDeviceProductId(String deviceProductId){
        this.deviceProductId = deviceProductId;
    }
    public String getDeviceProductId(){
        return this.deviceProductId;
    }
    public void setMpaasUrl(String mpaasUrl){
        this.mpaasUrl = mpaasUrl;
    }
    public String getMpaasUrl(){
        return this.mpaasUrl;
    }
    public void setMpassUrl(String mpassUrl){
        this.mpassUrl = mpassUrl;
    }
    public String getMpassUrl(){
        return this.mpassUrl;
    }
    public void setList(List<ListItem> list){
        this.list = list;
    }
    public List<ListItem> getList(){
        return this.list;
    }
    public void setDeviceModelIcon(String deviceModelIcon){
        this.deviceModelIcon = deviceModelIcon;
    }
    public String getDeviceModelIcon(){
        return this.deviceModelIcon;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }

    public String getTimer() {
        return timer;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }
}
