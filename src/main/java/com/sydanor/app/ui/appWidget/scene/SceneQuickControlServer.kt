/*
 * Hands each widget collection request a SceneQuickControlFactory built from the application
 * context and the request's intent.
 */
package com.sydanor.app.ui.appWidget.scene

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Android 原生小组件 - 快捷控制
 */
class SceneQuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return SceneQuickControlFactory(applicationContext, intent)
    }
}
