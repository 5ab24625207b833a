/*
 * Holds the user's push settings as public int fields read by fastjson: switches for push, info
 * and warning messages, and a quiet period with its own switch plus start and end values.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class PushSettingPo {
    /**
     * 消息推送开关
     */
    @JSONField(name = "push_enable")
    public int pushEnable;
    /**
     * 信息推送开关
     */
    @JSONField(name = "info_enable")
    public int infoEnable;
    /**
     * 警告推送开关
     */
    @JSONField(name = "warn_enable")
    public int warnEnable;
    /**
     * 免打扰时间开关
     */
    @JSONField(name = "push_duration_enable")
    public int pushDurationEnable;
    /**
     * 免打扰开始时间
     */
    @JSONField(name = "duration_start_second")
    public int durationStartSecond;
    /**
     * 免打扰结束时间
     */
    @JSONField(name = "duration_end_second")
    public int durationEndSecond;


}
