/*
 * Holds one room: its name and id, plus the ids of its devices and device groups as strings.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class RoomPo{
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "room_id")
    public int roomId;
    @JSONField(name = "device_list")
    public List<String> deviceIds;
    @JSONField(name = "device_group_list")
    public List<String> deviceGroupList;
}
