package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A device alarm: sn is its time in epoch milliseconds, as text.
 */
public class AlarmMessagePo {
    @JSONField(name = "alarm_priority")
    public int alarmPriority;
    @JSONField(name = "title")
    public String title;
    @JSONField(name = "message")
    public String message;
    @JSONField(name = "sn")
    public String sn;
}
