/*
 * Holds a login response as fastjson reads it: user id, nickname, avatar, token, the TCP host and
 * port, flags for update and third-party accounts, and a country number code. All fields are
 * private behind plain accessors. One extra local flag, isTempLogin, carries no wire name.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginPo{
    /**
     * The int flags give 0 when their key is missing.
     */
    @JSONField(name = "is_update")
    private int isUpdate;
    @JSONField(name = "uid")
    private int uid;
    @JSONField(name = "nickname")
    private String nickname;
    @JSONField(name = "avatar")
    private String avatar;
    @JSONField(name = "is_third_party")
    private int isThirdParty;
    @JSONField(name = "tcp_host")
    private String tcpHost;
    /**
     * The port arrives as a string and stays one, so it needs converting before any numeric use.
     */
    @JSONField(name = "tcp_port")
    private String tcpPort;
    @JSONField(name = "token")
    private String token;
    /**
     * Starts true on every new instance and has no JSONField name; setTempLogin is the accessor
     * that changes it.
     */
    private boolean isTempLogin = true;

    @JSONField(name = "country_number_code")
    private String countryNumberCode;

    public String getCountryNumberCode() {
        return countryNumberCode;
    }

    public void setCountryNumberCode(String countryNumberCode) {
        this.countryNumberCode = countryNumberCode;
    }

    public boolean isTempLogin() {
        return isTempLogin;
    }

    public void setTempLogin(boolean tempLogin) {
        isTempLogin = tempLogin;
    }

    public String getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(String tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setUid(int uid){
        this.uid = uid;
    }
    public int getUid(){
        return this.uid;
    }
    public void setIsUpdate(int isUpdate){
        this.isUpdate = isUpdate;
    }
    public int getIsUpdate(){
        return this.isUpdate;
    }
    public void setNickname(String nickname){
        this.nickname = nickname;
    }
    public String getNickname(){
        return this.nickname;
    }
    public void setAvatar(String avatar){
        this.avatar = avatar;
    }
    public String getAvatar(){
        return this.avatar;
    }
    public void setIsThirdParty(int isThirdParty){
        this.isThirdParty = isThirdParty;
    }
    public int getIsThirdParty(){
        return this.isThirdParty;
    }
    public void setTcpHost(String tcpHost){
        this.tcpHost = tcpHost;
    }
    public String getTcpHost(){
        return this.tcpHost;
    }
    public void setToken(String token){
        this.token = token;
    }
    public String getToken(){
        return this.token;
    }
}
