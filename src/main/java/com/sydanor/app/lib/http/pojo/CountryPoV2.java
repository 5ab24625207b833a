package com.sydanor.app.lib.http.pojo;

/**
 * The country list as CountryListV2Await reads it; nothing reads its fields.
 */
public class CountryPoV2 {
}
