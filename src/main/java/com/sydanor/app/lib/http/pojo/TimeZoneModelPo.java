/*
 * Maps a timezone list response: the "list" key gives TimeZone entries. Each entry carries a name,
 * a timezone string and a country number code, all read through fastjson key names.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class TimeZoneModelPo {
    @JSONField(name = "list")
    public List<TimeZone> list;

    /**
     * All three mapped values are kept as strings, so any numeric text such as a country code is
     * not parsed.
     */
    public static class TimeZone{
        @JSONField(name = "timezone_name")
        private String timezoneName;
        @JSONField(name = "timezone")
        private String timezone;
        @JSONField(name = "country_number_code")
        private String countryNumberCode;
        /**
         * Has no JSONField annotation and starts at 0 on each new entry.
         */
        public int ioca = 0;
        public String getTimezoneName() {
            return timezoneName;
        }
        public void setTimezoneName(String timezoneName) {
            this.timezoneName = timezoneName;
        }
        public String getTimezone() {
            return timezone;
        }
        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }
        public String getCountryNumberCode() {
            return countryNumberCode;
        }
        public void setCountryNumberCode(String countryNumberCode) {
            this.countryNumberCode = countryNumberCode;
        }


    }
}
