/*
 * A callback that stores the flag in AutoUtils.fullfill and puts the name into the fragment's
 * uiConditionAndOr label.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.AutoUtils

class UpdateConditionName(private val fragment: AutoInfoFragment) : (String, String) -> Unit {
    override fun invoke(flag: String, name: String) {
        AutoUtils.fullfill = flag
        fragment.uiConditionAndOr.text = name
    }
}
