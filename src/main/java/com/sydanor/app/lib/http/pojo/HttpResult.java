/*
 * Generic response envelope: a ret status string, desc text and an info payload typed by T.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * ret 结果
 */
public class HttpResult<T> {
    @JSONField(name = "ret")
    public String ret;
    @JSONField(name = "desc")
    public String desc;
    @JSONField(name = "info")
    public T info;


}
