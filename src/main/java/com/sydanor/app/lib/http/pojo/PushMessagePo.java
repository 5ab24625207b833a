/*
 * Holds a page of push messages, each with a title, message, timestamp, icon and a payload
 * carrying an int action and a string param.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PushMessagePo {

    /**
     * No annotation, so fastjson maps it by field name, key "list".
     */
    public List<PushMessageItemPo> list;

    public static class PushMessageItemPo {
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "message")
        public String message;

        /**
         * The key "timestamp" lands in field time; boxed, so an absent key means null.
         */
        @JSONField(name = "timestamp")
        public Long time;

        @JSONField(name = "icon")
        public String icon;

        @JSONField(name = "payload")
        public Payload payload;
    }

    public static class Payload {
        @JSONField(name = "action")
        public int action;

        @JSONField(name = "param")
        public String param;
    }


}
