/*
 * Callback for OTA outcomes; onProgress has an empty default, so overriding it is optional.
 */
package com.sydanor.net.api.abs

interface OtaListener {
    fun onSuccess()
    fun onFail()
    fun onProgress(progress: Int) {}

}
