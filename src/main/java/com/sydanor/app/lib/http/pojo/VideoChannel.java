/*
 * A bean filled by fastjson through the @JSONField names on its private fields: channel_id goes
 * into channelId, and the key name goes into channelName. Callers read and write both through the
 * getters and setters.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A video channel of /api/app/device_product_video/channel. channelId -1 stands for "all".
 */
public class VideoChannel {
    @JSONField(name = "channel_id")
    private long channelId;
    @JSONField(name = "name")
    private String channelName;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
