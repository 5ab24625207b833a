/*
 * Holds the parsed config response. term, domain and guess_country become typed objects. community
 * and share_url stay raw JSONObjects. Three getters read a string out of those raw objects on
 * first use and cache it in a field that is excluded from JSON. For example, if community is
 * {"version":"x"}, the first getCommunityVersion call stores "x", and later calls return it
 * without looking it up again.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class ConfigPo {

    @JSONField(name = "community")
    private JSONObject community;

    @JSONField(name = "term")
    private AgreementPo term;

    @JSONField(name = "share_url")
    private JSONObject shareUrl;

    @JSONField(name = "domain")
    private DomainDnsPo domain;

    @JSONField(name = "guess_country")
    private GuessCountry guessCountry;

    /**
     * Primitive int, so an absent timestamp key yields 0.
     */
    @JSONField(name = "timestamp")
    private int timestamp;

    /**
     * Cache fields start null; null means the value has not been derived yet.
     */
    @JSONField(serialize = false,deserialize = false)
    private String communityUrl = null;

    @JSONField(serialize = false,deserialize = false)
    private String videoShareUrl = null;

    @JSONField(serialize = false,deserialize = false)
    private String communityVersion = null;

    /**
     * If community is null or lacks the key, the getter returns null, and the lookup runs again on
     * the next call.
     */
    public String getCommunityVersion() {
        if ( communityVersion == null && community != null)communityVersion = community.getString("version");
        return communityVersion;
    }

    public String getCommunityUrl() {
        if ( communityUrl == null && community != null)communityUrl = community.getString("base_url");
        return communityUrl;
    }

    /**
     * Same lazy read, taken from shareUrl under device_product_video_prefix_url.
     */
    public String getVideoShareUrl() {
        if ( videoShareUrl == null && shareUrl != null)videoShareUrl = shareUrl.getString("device_product_video_prefix_url");
        return videoShareUrl;
    }

    public JSONObject getCommunity() {
        return community;
    }
    /**
     * Does not clear communityUrl or communityVersion, so a value already cached outlives a new
     * community object.
     */
    public void setCommunity(JSONObject community) {
        this.community = community;
    }
    public JSONObject getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(JSONObject shareUrl) {
        this.shareUrl = shareUrl;
    }

    public DomainDnsPo getDomain() {
        return domain;
    }

    public void setDomain(DomainDnsPo domain) {
        this.domain = domain;
    }

    public AgreementPo getTerm() {
        return term;
    }

    public void setTerm(AgreementPo term) {
        this.term = term;
    }

    public void setGuessCountry(GuessCountry guessCountry) {
        this.guessCountry = guessCountry;
    }

    public GuessCountry getGuessCountry() {
        return guessCountry;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }
    /**
     * Typed view of guess_country with three strings: area code, name and number code.
     */
    public static class GuessCountry {
        @JSONField(name ="area_code")
        private String areaCode;
        @JSONField(name ="name")
        private String name;
        @JSONField(name ="number_code")
        private String numberCode;

        public String getAreaCode() {
            return areaCode;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public void setNumberCode(String numberCode) {
            this.numberCode = numberCode;
        }

        public String getNumberCode() {
            return numberCode;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


}
