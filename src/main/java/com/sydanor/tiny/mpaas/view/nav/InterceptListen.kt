/*
 * Callback that H5BackProvider runs for keys when back mode is off.
 */
package com.sydanor.tiny.mpaas.view.nav

interface InterceptListen {
    fun intercept()
}
