/*
 * A callback that deletes the given condition through AutoUtils, then asks the fragment to redraw.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel

class RemoveCondition(private val model: ConditionModel, private val fragment: AutoInfoFragment) :
    () -> Unit {
    override fun invoke() {
        AutoUtils.rmCondition(model)
        fragment.updateUI()
    }
}
