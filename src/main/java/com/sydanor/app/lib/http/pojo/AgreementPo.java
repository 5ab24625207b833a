/*
 * Maps the JSON term and privacy keys to version and URL strings.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class AgreementPo {

    @JSONField(name = "term_version")
    public String termVersion;

    @JSONField(name = "term_url")
    public String termUrl;

    @JSONField(name = "privacy_version")
    public String privacyVersion;

    @JSONField(name = "privacy_url")
    public String privacyUrl;

    /**
     * Excluded from JSON in both directions, so it stays false after parsing unless code sets it.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isLocal = false;
}
