/*
 * Hands the widget host a QuickControlFactory built on the application context for each request.
 */
package com.sydanor.app.ui.appWidget.device

import android.content.Intent
import android.widget.RemoteViewsService

class QuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return QuickControlFactory(this.applicationContext, intent)
    }
}
