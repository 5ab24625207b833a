/*
 * Validates user-entered text, turns device and asset data into JSON or model lists, and formats
 * small display strings. Each verify function runs its checks in order and returns the resource
 * string of the first check that fails, or null if the text passes. verifyAutoForm also reads the
 * shared lists in AutoUtils. finishToActivity pops activities off the stack kept by
 * AppFrontStatusManager, so it changes the screen stack that other code sees.
 */
package com.sydanor.app.lib.utils

import android.app.Activity
import app.sydanor.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.isShock
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.VibrateUtils
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.getResStringByName
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.lan.ble.BleHelper
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.EmptyStackException
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Vibrates only when isShock reports the setting as on for the global repository; otherwise the
 * call does nothing.
 */
fun VibrateUtils.vibrateByVar(time: Long) {
    val isOpen = isShock(Repository.globalRepository)
    if (isOpen)
        vibrate(time)
}

fun checkEmail(text: String): Boolean {

    if ("" == text) return false
    //规则
    val regEx1 = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$"
    val p: Pattern
    val m: Matcher

    p = Pattern.compile(regEx1)
    m = p.matcher(text)
    return m.matches()
}

private val number = "0123456789"

/**
 * Accepts only ASCII digits, at least five of them: "12345" passes, "1234" fails on length and
 * "12a45" fails on the 'a'. Empty text fails on length.
 */
fun checkPhone(text: String) : Boolean {
    if (text.length < 5) {
        return false
    } else {
        for (element in text) {
            if (!number.contains(element)) {
                return false
            }
        }
    }
    return true
}


/**
 * Text made only of digits returns null. Any other text must pass checkEmail, so "1234" falls
 * through to the email check and gets app_text322.
 */
fun verifyAccount(text: String): String? {
    return if (checkPhone(text)) {
        if (text.length < 5) {
            getResString(R.string.app_text320)
        } else {
            for (element in text) {
                if (!number.contains(element)) {
                   return getResString(R.string.app_text321)
                }
            }
            null
        }
    } else if (!checkEmail(text)){
        getResString(R.string.app_text322)
    } else {
        null
    }
}

/**
 * Blank text is checked first, so six spaces return app_text323, not the length error. The length
 * must be 6 to 20 inclusive, counted in UTF-16 chars: "12345" gets app_text324.
 */
fun verifyPassword(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text323)
    } else if (!(text.length in 6..20)) {
        getResString(R.string.app_text324)
    } else {
        null
    }
}

/**
 * Same blank-then-length pattern as the room, group and scene name checks, with 20 chars as the
 * inclusive upper limit.
 */
fun verifyUserName(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text325)
    } else if (text.length >20) {
        getResString(R.string.app_text326)
    } else {
        null
    }
}

fun verifyRoomName(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text327)
    } else if (text.length >20) {
        getResString(R.string.app_text328)
    }
    else {
        null
    }
}

fun verifyGroupName(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text329)
    } else if (text.length >20) {
        getResString(R.string.app_text330)
    }
    else {
        null
    }
}

fun verifySceneName(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text533)
    } else if (text.length >20) {
        getResString(R.string.app_text534)
    }
    else {
        null
    }
}

/**
 * Allows up to 255 chars, a much higher limit than the other name checks.
 */
fun verifyDeviceName(text: String): String? {
    return if (text.isBlank()) {
        getResString(R.string.app_text510)
    } else if (text.length >255) {
        getResString(R.string.app_text509)
    } else {
        null
    }
}

/**
 * Also accepts null, which gets the same string as blank text. The limit is 100 chars.
 */
fun verifyAutoName(text: String?) : String?{
    return if (text.isNullOrBlank()) {
        getResString(R.string.app_text2121)
    } else if (text.length >100) {
        getResString(R.string.app_text2122)
    }
    else {
        null
    }
}

/**
 * The first two checks repeat verifyAutoName. The form then needs at least one condition or timer,
 * and at least one direction, in the shared AutoUtils lists.
 */
fun verifyAutoForm(text: String?) : String?{
    if (text.isNullOrBlank()) {
        return getResString(R.string.app_text2121)
    } else if (text.length > 100) {
        return getResString(R.string.app_text2122)
    }else if (AutoUtils.autoConditionModels.isEmpty() && AutoUtils.timerModels.isEmpty()) {
        return getResString(R.string.app_text2123)
    } else if (AutoUtils.autoDirectionModels.isEmpty()) {
        return getResString(R.string.app_text2124)
    }
    return null
}

/**
 * Builds [{uuid, chacs:[{uuid, properties, permissions, descs:[{uuid, permissions}]}]}] from the
 * cached GATT. A null mac, or a mac with no GATT, gives an empty array.
 */
fun getServiceJsonArr(mac: String?) : JSONArray {
    if (mac == null) {
        return JSONArray()
    }
    val jsonArr = JSONArray()
    val bluetoothGatt = BleHelper.ble.bleRequest.getBluetoothGatt(mac)
    val serviceList = bluetoothGatt?.services
    serviceList?.forEach { service ->
        val jsonItem = JSONObject()
        jsonItem["uuid"] = service.uuid.toString()
        val jsonChacsArr = JSONArray()
        service.characteristics?.forEach { chacs ->
            val chacsItem = JSONObject()
            chacsItem["uuid"] = chacs.uuid.toString()
            // properties and permissions are the raw int bit masks from
            // BluetoothGattCharacteristic, stored without decoding.
            chacsItem["properties"] = chacs.properties
            chacsItem["permissions"] = chacs.permissions
            val jsonDescArr = JSONArray()
            chacs.descriptors?.forEach { desc ->
                val descItem = JSONObject()
                descItem["uuid"] = desc.uuid.toString()
                descItem["permissions"] = desc.permissions
                jsonDescArr.add(descItem)
            }
            chacsItem["descs"] = jsonDescArr
            jsonChacsArr.add(chacsItem)
        }
        jsonItem["chacs"] = jsonChacsArr
        jsonArr.add(jsonItem)
    }
    return jsonArr
}

//获取天气条件
fun getWeatherCondition(): List<AutoConditionPo> {
    // Reads the bundled asset using the platform default charset and maps its "weather" array to
    // AutoConditionPo.
    val inputReader = InputStreamReader(
        AppInit.context.assets.open("condition/weather/condition.json"),
        Charset.defaultCharset()
    )
    val conditionData = inputReader.readText()
    val jsonObj = JSONObject.parseObject(conditionData)
    val modelList = jsonObj.getJSONArray("weather").toJavaList(AutoConditionPo::class.java)
    modelList.forEach {
        // keyName holds a resource name and is swapped for that resource's string. Conditions are
        // renamed the same way, but only for entries with valueType 1.
        it.keyName = getResStringByName(it.keyName)
        if (it.valueType == 1) {
            it.conditions.forEach { item ->
                item.name = getResStringByName(item.name)
            }
        }
    }
    inputReader.close()
    return modelList
}

/**
 * 关闭到指定activity
 **/
fun ActivityUtils.finishToActivity(tag: String, isLoadAnim: Boolean = true) {
    // Pops and finishes from the top until the top is a JumpActivity whose activityTag equals tag.
    // That activity stays, and if none matches, the whole stack is finished.
    val activityStack = AppFrontStatusManager.activityStack
    if (activityStack.isEmpty())
        return
    try {
        while (activityStack.size > 0) {
            // 获取当前栈顶activity
            val activity: Activity = activityStack.peek()
            if (activity is JumpActivity) {
                val activityLocation = activity.activityTag
                if (tag == activityLocation) {
                    return
                }
            }
            activityStack.pop().run {
                finish()
                if (!isLoadAnim) {
                    // Passing zero for both animations hides the close transition when isLoadAnim
                    // is false.
                    overridePendingTransition(0, 0)
                }
            }
        }
    } catch (e: EmptyStackException) {
        e.printStackTrace()
    }
}

fun Throwable.isNetError() : Boolean {
    // Only these two exception types count as network errors. Other IO failures, such as timeouts,
    // return false.
    return this is ConnectException || this is UnknownHostException
}

fun SceneNewPo.DeviceEndpointItem.noEscapePayload() : String {
    // Replaces two backslashes followed by a quote with a bare quote, unless the char before them
    // is '(', ')' or a backslash, so a\\"b becomes a"b. A null payload gives "".
    val newPayload = payload?.replace("(?<=[^(\\\\)])\\\\\\\\\"".toRegex(), "\"")
    if (newPayload != null) {
        Lg.d("转换json:$newPayload")
    }
    return newPayload?:""
}

//获取文字
fun getSensorShowText(datas: Map<String, Any?>): String {
    // Appends in lux, temperature, humidity order with two spaces between, then trims. {"8": 298,
    // "4": 50} gives "24℃  50%".
    var temp: String? = null
    var hum: String? = null
    var lux : String? = null
    var showText = StringBuilder()
    tryCatch {
        hum = getSensorShowText(4, datas["4"])
        temp = getSensorShowText(8, datas["8"])
        lux = getSensorShowText(9, datas["9"])
        if (lux != null) {
            showText.append( "$lux  ")
        }
        if (temp != null) {
            showText.append( "$temp  ")
        }
        if (hum != null) {
            showText.append( "$hum")
        }
    }
    return showText.toString().trim()
}

fun getSensorShowText(dpId: Int?, value: Any?) : String? {
    if (dpId != null && value != null) {
        return when(dpId) {
            // Subtracts 273.15 from the Int value and truncates toward zero: 298 becomes 24℃. For
            // dpId 9, integer division by 10 turns 455 into "45%".
            8 -> "${((value as Int) - 273.15).toInt()}℃"
            4 -> "$value%"
            9 -> "${(value as Int)?.div(10)}%"
            else -> null
        }
    }
    return null
}

/**
 * Keeps the first three hex chars of a random UUID after a leading "8", such as "8a3f". That gives
 * only 4096 possible ids.
 */
fun getAvSessionId() : String {
    val mac = UUID.randomUUID().toString()
    val subStr = mac.substring(0, 3)
    return "8$subStr"
}
