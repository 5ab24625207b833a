/*
 * A callable that, when invoked, debug-logs each extra key of the startup activity's intent
 * together with its value as JSON.
 */
package com.sydanor.app.ui.page

import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.toJson

private class StartUpActivityIntentLogger(val activity: StartUpActivity) : () -> Unit {

    override fun invoke() {
        activity.intent.extras?.keySet()?.forEach {

            Lg.d("开屏intent key:" + it + " value:" + activity.intent?.extras?.get(it)?.toJson()
            )
        }
    }
}
