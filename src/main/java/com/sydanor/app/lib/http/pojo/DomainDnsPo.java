/*
 * Holds a domain-resolution answer read by fastjson: every address in all, one suggested address
 * in suggest, and a lifetime in expire_seconds.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DomainDnsPo{
    @JSONField(name = "all")
    private List<String> all;
    @JSONField(name = "suggest")
    private String suggest;
    /**
     * Primitive, so a response without expire_seconds leaves 0.
     */
    @JSONField(name = "expire_seconds")
    private int expireSeconds;
    public void setAll(List<String> all){
        this.all = all;
    }
    public List<String> getAll(){
        return this.all;
    }
    public void setSuggest(String suggest){
        this.suggest = suggest;
    }
    public String getSuggest(){
        return this.suggest;
    }
    public void setExpireSeconds(int expireSeconds){
        this.expireSeconds = expireSeconds;
    }
    public int getExpireSeconds(){
        return this.expireSeconds;
    }
}
