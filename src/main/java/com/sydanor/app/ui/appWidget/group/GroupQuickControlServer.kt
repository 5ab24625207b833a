/*
 * Gives the widget host a new GroupQuickControlFactory per request, built from the application
 * context and the request intent.
 */
package com.sydanor.app.ui.appWidget.group

import android.content.Intent
import android.widget.RemoteViewsService

class GroupQuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return GroupQuickControlFactory(applicationContext, intent)
    }
}
