/*
 * Declares a fragment-hosted dialog that adds nothing to BaseDialog except the dialog_premiss
 * layout from its LayoutId annotation.
 */
package com.sydanor.app.ui.page.alert

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseFragment

@LayoutId(R.layout.dialog_premiss)
class PremissDialog(fragment: BaseFragment) : BaseDialog(fragment) {

}
