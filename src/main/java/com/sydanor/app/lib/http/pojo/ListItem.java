/*
 * Holds one member device of a group as fastjson reads it: name, key, id, address, port and online
 * state, each behind a plain getter and setter.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class ListItem{
    @JSONField(name = "device_name")
    private String deviceName;
    @JSONField(name = "device_key")
    private String deviceKey;
    @JSONField(name = "device_id")
    private String deviceId;
    /**
     * Primitive, so a missing port reads as 0.
     */
    @JSONField(name = "port")
    private int port;
    @JSONField(name = "ip")
    private String ip;
    /**
     * Online state stays the int flag as sent; a missing key gives 0.
     */
    @JSONField(name = "is_online")
    private int isOnline;
    /**
     * Kept as the raw string from the response; no date parsing happens here.
     */
    @JSONField(name = "is_online_update_time")
    private String isOnlineUpdateTime;

    public void setIsOnlineUpdateTime(String isOnlineUpdateTime){
        this.isOnlineUpdateTime = isOnlineUpdateTime;
    }

    public String getIsOnlineUpdateTime(){
        return this.isOnlineUpdateTime;
    }

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
    }
    public String getDeviceName(){
        return this.deviceName;
    }
    public void setDeviceKey(String deviceKey){
        this.deviceKey = deviceKey;
    }
    public String getDeviceKey(){
        return this.deviceKey;
    }
    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }
    public String getDeviceId(){
        return this.deviceId;
    }
    public void setPort(int port){
        this.port = port;
    }
    public int getPort(){
        return this.port;
    }
    public void setIp(String ip){
        this.ip = ip;
    }
    public String getIp(){
        return this.ip;
    }
    public void setIsOnline(int isOnline){
        this.isOnline = isOnline;
    }
    public int getIsOnline(){
        return this.isOnline;
    }
}
