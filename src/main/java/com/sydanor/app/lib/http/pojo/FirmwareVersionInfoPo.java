package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The latest firmware of a product (GET /api/device/firmware_version): fileSize in bytes.
 */
public class FirmwareVersionInfoPo {
    @JSONField(name = "firmware_version")
    public String firmwareVersion;
    @JSONField(name = "file_size")
    public int fileSize;
    @JSONField(name = "desc")
    public String desc;
    @JSONField(name = "download_url")
    public String downloadUrl;
}
