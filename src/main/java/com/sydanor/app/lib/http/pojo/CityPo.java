/*
 * Holds one city record read from JSON: an int id, a base name, one name variant per language
 * suffix, and text fields for codes and coordinates. Every field is private and has a plain getter
 * and setter pair. Setters store their argument unchanged, null included. Getters return the field
 * with no default.
 */
package com.sydanor.app.lib.http.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class CityPo {

  @JSONField(name = "pinyin")
  private String pinyin;

  /**
   * Each name_xx key carries one language variant of the city name. A getter for a variant returns
   * null when that key was absent; it does not fall back to name.
   */
  @JSONField(name = "name_en")
  private String nameEn;

  @JSONField(name = "name_es")
  private String nameEs;

  @JSONField(name = "name_hk")
  private String nameHk;

  @JSONField(name = "name_pt")
  private String namePt;

  @JSONField(name = "name_ja")
  private String nameJa;

  @JSONField(name = "first")
  private String first;

  @JSONField(name = "name_de")
  private String nameDe;

  @JSONField(name = "number_code")
  private String numberCode;

  /**
   * Primitive int, so a record without an id key reads as 0 rather than null.
   */
  @JSONField(name = "id")
  private int id;

  @JSONField(name = "name")
  private String name;

  @JSONField(name = "name_ru")
  private String nameRu;

  @JSONField(name = "name_tw")
  private String nameTw;

  @JSONField(name = "name_fr")
  private String nameFr;

  /**
   * Longitude is kept as text exactly as received, and lat below works the same way. Callers must
   * parse both before doing arithmetic on them.
   */
  @JSONField(name = "lng")
  private String lng;

  @JSONField(name = "name_zh")
  private String nameZh;

  @JSONField(name = "lat")
  private String lat;

  /**
   * Stored as a string like the other codes, with no format check on set.
   */
  @JSONField(name = "location_id")
  private String locationId;

  public void setNameZh(String nameZh) {
    this.nameZh = nameZh;
  }

  public String getNameZh() {
    return nameZh;
  }

  public void setNameEs(String nameEs) {
    this.nameEs = nameEs;
  }

  public String getNameEs() {
    return nameEs;
  }

  public void setNameFr(String nameFr) {
    this.nameFr = nameFr;
  }

  public String getNameFr() {
    return nameFr;
  }

  public void setLng(String lng) {
    this.lng = lng;
  }

  public String getLng() {
    return lng;
  }

  public void setNameJa(String nameJa) {
    this.nameJa = nameJa;
  }

  public String getNameJa() {
    return nameJa;
  }

  public void setLocationId(String locationId) {
    this.locationId = locationId;
  }

  public String getLocationId() {
    return locationId;
  }

  public void setNumberCode(String numberCode) {
    this.numberCode = numberCode;
  }

  public String getNumberCode() {
    return numberCode;
  }

  public void setPinyin(String pinyin) {
    this.pinyin = pinyin;
  }

  public String getPinyin() {
    return pinyin;
  }

  public void setNameTw(String nameTw) {
    this.nameTw = nameTw;
  }

  public String getNameTw() {
    return nameTw;
  }

  public void setNameHk(String nameHk) {
    this.nameHk = nameHk;
  }

  public String getNameHk() {
    return nameHk;
  }

  public void setNameRu(String nameRu) {
    this.nameRu = nameRu;
  }

  public String getNameRu() {
    return nameRu;
  }

  public void setNameDe(String nameDe) {
    this.nameDe = nameDe;
  }

  public String getNameDe() {
    return nameDe;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setNamePt(String namePt) {
    this.namePt = namePt;
  }

  public String getNamePt() {
    return namePt;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public void setFirst(String first) {
    this.first = first;
  }

  public String getFirst() {
    return first;
  }

  public void setLat(String lat) {
    this.lat = lat;
  }

  public String getLat() {
    return lat;
  }

  public void setNameEn(String nameEn) {
    this.nameEn = nameEn;
  }

  public String getNameEn() {
    return nameEn;
  }
}
