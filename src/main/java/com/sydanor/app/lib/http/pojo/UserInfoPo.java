/*
 * Maps the account profile from JSON and derives account facts from it. The linked OAuth client
 * strings and the phone and email fields drive the boolean checks. The first third-party code
 * selects a display name, one of which comes from the app's string resources through AppInit.
 */
package com.sydanor.app.lib.http.pojo;

import app.sydanor.app.R;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydanor.app.init.AppInit;

import java.util.Arrays;

public class UserInfoPo {
    @JSONField(name = "uid")
    public int uid;
    @JSONField(name = "auth_code")
    public String authCode;
    @JSONField(name = "timezone")
    public String timezone;
    @JSONField(name = "avatar")
    public String avatar;
    @JSONField(name = "nickname")
    public String nickname;
    @JSONField(name = "phone")
    public String phone;
    @JSONField(name = "email")
    public String email;
    @JSONField(name = "is_update")
    public int isUpdate;
    @JSONField(name = "expire_time")
    public int expireTime;

    @JSONField(name = "linked_oauth_client")
    public String[] linkedOauthClient;
    @JSONField(name = "country_number_code")
    public String countryNumberCode;

    @JSONField(name = "third_party")
    public Integer[] thirdParty;

    /**
     * 是否有关联Alexa
     */
    public boolean isLinkAlexa() {
        if (linkedOauthClient == null) {
            return false;
        }
        // Matches whole entries only, so ["9","10"] gives true here and in isLinkGoogleHome, while
        // ["19"] gives false.
        return Arrays.asList(linkedOauthClient).contains("9");
    }

    /**
     * 是否有关联Google Home
     */
    public boolean isLinkGoogleHome() {
        if (linkedOauthClient == null) {
            return false;
        }
        return Arrays.asList(linkedOauthClient).contains("10");
    }


    /**
     * 是否是游客
     */
    public boolean isVisit() {
        // Only null counts as missing, so an empty email string still makes this false; the result
        // is always the opposite of isReadySetPwd.
        return email == null && phone == null;
    }


    /**
     * 是否可以设置密码
     */
    public boolean isReadySetPwd() {
        // True as soon as either phone or email is non-null.
        return phone != null || email != null;
    }

    /**
     * 第三方账号类型名称，无则返回null
     */
    public String getNameByThree() {
        if (thirdParty == null || thirdParty.length == 0) {
            return null;
        }
        // Only the first element is examined: [6,5] gives "google", and codes other than 5, 6 or 7
        // give null.
        if (thirdParty[0] == 5) {
            return "facebook";
        } else if (thirdParty[0] == 6) {
            return "google";
        } else if (thirdParty[0] == 7) {
            // Needs AppInit to hold a context, because the name is loaded from the app's string
            // resources.
            return AppInit.INSTANCE.getContext().getString(R.string.app_text12);
        }
        return null;
    }
}
