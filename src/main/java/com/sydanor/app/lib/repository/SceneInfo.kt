/*
 * Holds a device id with an optional message, empty by default.
 */
package com.sydanor.app.lib.repository

data class SceneInfo(var deviceId: String, var msg: String = "") {

}
