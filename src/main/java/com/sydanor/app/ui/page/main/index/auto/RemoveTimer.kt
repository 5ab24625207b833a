/*
 * A callback that deletes the given timer through AutoUtils, then asks the fragment to redraw.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.TimerModel

class RemoveTimer(private val model: TimerModel, private val fragment: AutoInfoFragment) :
    () -> Unit {
    override fun invoke() {
        AutoUtils.rmTimer(model)
        fragment.updateUI()
    }
}
