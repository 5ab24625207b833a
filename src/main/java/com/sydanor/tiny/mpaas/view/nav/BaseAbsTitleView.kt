/*
 * Exposes the base title view's page close event through a public close method.
 */
package com.sydanor.tiny.mpaas.view.nav

import com.alipay.mobile.nebula.view.AbsTitleView

abstract class BaseAbsTitleView : AbsTitleView() {
    fun close(){
        invokePageCloseEvent();
    }
}
