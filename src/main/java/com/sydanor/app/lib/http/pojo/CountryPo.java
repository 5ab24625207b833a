/*
 * Parses a country list response: the guessed country's number code plus one CountryPoInfoPo per
 * entry. getDefaultCountry builds a fixed fallback entry from embedded JSON. getShowName picks a
 * localized name based on the app's current language.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.app.init.AppInit;
import com.sydanor.app.lib.utils.LanguageUtils;

import java.util.List;

public class CountryPo {

    @JSONField(name = "guess_country_number_code")
    public String guessCountryNumberCode;

    @JSONField(name = "list")
    public List<CountryPoInfoPo> list;


    /**
     * Builds a new object on each call by parsing the literal below. The literal has no name key,
     * so the result's name field is null.
     */
    public static CountryPoInfoPo getDefaultCountry(){
        String jsonString = "{\n" +
                "        \"id\": 462,\n" +
                "        \"2char\": \"CN\",\n" +
                "        \"3char\": \"CHN\",\n" +
                "        \"number_code\": \"156\",\n" +
                "        \"area_code\": \"86\",\n" +
                "        \"code\": \"ISO 3166-2:CN\",\n" +
                "        \"name_en\": \"China\",\n" +
                "        \"name_zh\": \"中国\",\n" +
                "        \"name_es\": \"Porcelana\",\n" +
                "        \"name_tw\": \"大陆 中国\",\n" +
                "        \"name_hk\": \"大陆 内地\"\n" +
                "      }";
        return JSONObject.parseObject(jsonString).toJavaObject(CountryPo.CountryPoInfoPo.class);
    }




    public static class CountryPoInfoPo {
        @JSONField(name = "id")
        public Integer id;

        @JSONField(name = "name")
        public String name;

        @JSONField(name = "2char")
        public String twoChar;

        @JSONField(name = "3char")
        public String threeChar;

        @JSONField(name = "number_code")
        public String numberCode;

        @JSONField(name = "area_code")
        public String areaCode;

        @JSONField(name = "code")
        public String code;

        @JSONField(name = "name_en")
        public String nameEn;

        @JSONField(name = "name_zh")
        public String nameZh;

        @JSONField(name = "name_es")
        public String nameEs;

        @JSONField(name = "name_tw")
        public String nameTw;

        @JSONField(name = "name_hk")
        public String nameHk;

        /**
         * Tests the language code in the order zh, en, es, hk, tw and returns the matching field
         * as is, which may be null. Any other code falls back to name, or "" when name is null.
         * For example, "fr" on the default country returns "".
         */
        public String getShowName() {
            String language = LanguageUtils.INSTANCE.getLanguage(AppInit.INSTANCE.getContext());
            if ("zh".equals(language)) return nameZh;
            if ("en".equals(language)) return nameEn;
            if ("es".equals(language)) return nameEs;
            if ("hk".equals(language)) return nameHk;
            if ("tw".equals(language)) return nameTw;
            return name == null? "" : name;
        }
    }




}
