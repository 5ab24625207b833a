/*
 * A callback that removes a direction through AutoUtils and refreshes the fragment. It then drops
 * that targetId from the working mission's direction list.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel

class RemoveDirection(private val model: DirectionModel, private val fragment: AutoInfoFragment) :
    () -> Unit {
    override fun invoke() {
        AutoUtils.rmDirection(model)
        fragment.updateUI()

        if (AutoUtils.missions_NewPo_linshi.directions.size > 0) {
            var item = AutoUtils.missions_NewPo_linshi.directions
                .firstOrNull { it.targetId == model.targetId }

            // Every direction whose targetId matches is removed, not just the first one.
            AutoUtils.missions_NewPo_linshi.directions.removeAll { it.targetId == model.targetId }
        }
    }
}
