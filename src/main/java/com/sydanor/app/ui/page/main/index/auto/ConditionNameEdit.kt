/*
 * Checks a proposed name with verifyAutoName, which returns a message for a rejected name and null
 * otherwise.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.verifyAutoName
import com.hjq.toast.ToastUtils

internal class ConditionNameEdit(private val fragment: AutoInfoFragment) : (String) -> Unit {
    override fun invoke(newName: String) {
        val verifyShowText = verifyAutoName(newName)
        // On success, the fragment's stored name and its name field both take the new value.
        if (verifyShowText != null) {
            ToastUtils.show(verifyShowText)
        } else {
            fragment.name = newName
            fragment.uiName.setText(newName)
        }
    }
}
