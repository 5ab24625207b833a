/*
 * String helpers for query parsing, IPv4 validation and reversing hex byte order.
 */
package com.sydanor.common.utils

import kotlin.text.Regex

object TextUtils {
    fun paramsToMap(query:String,ip:String,port:Int): Map<String, String> {
        val retMap = mutableMapOf<String, String>()
        if(query!=""){
            query.split("&").forEach {
                val list = it.split("=")
                // Pairs without exactly one '=', such as "a" or "a=b=c", are skipped; a repeated
                // key keeps its last value.
                if(list.size==2){
                    retMap[list[0]] = list[1]
                }
            }
        }
        return retMap
    }
   fun ipCheck(text: String?):Boolean{
        if (text != null && text.isNotEmpty()) {
            // The first octet must be 1–255 and the others 0–255; leading zeros such as "01" are
            // rejected.
            val regex = Regex("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                    "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                    "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                    "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$")
            return text.matches(regex)
        }
        return false
    }
    fun strLitHexToBig(hex:String):String?{
        if (hex.length%2!=0){
            return null
        }
        // Walks the pairs from the end, so "A1B2C3" becomes "C3:B2:A1:" with a trailing colon;
        // empty input gives "".
        var bigStr = StringBuilder()
        (hex.length-1 downTo 0 step 2).forEach{
            bigStr.append(hex[it-1])
            bigStr.append(hex[it])
            bigStr.append(":")
        }
        return bigStr.toString()
    }
}
