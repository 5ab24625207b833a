/*
 * Binds the update JSON keys to public fields. versionCode is boxed, so it stays null when its key
 * is absent.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class AppUpdatePo {

    @JSONField(name = "version")
    public String version;

    @JSONField(name = "version_code")
    public Integer versionCode;

    @JSONField(name = "desc")
    public String desc;

    @JSONField(name = "download_url")
    public String downloadUrl;

}
