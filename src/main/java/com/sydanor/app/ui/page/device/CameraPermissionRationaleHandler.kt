/*
 * Handles a denied camera permission by showing a confirm dialog. The dialog's right button hands
 * the next step to CameraPermissionAction.
 */
package com.sydanor.app.ui.page.device

import app.sydanor.app.R
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.getResString

/**
 * ProductToSearchFragment 内部回调 - 相机权限被拒绝时的提示
 */
class CameraPermissionRationaleHandler(
        private val fragment: ProductToSearchFragment
) : (List<String>) -> Unit {

    override fun invoke(denied: List<String>) {
        // The dialog body comes from the fragment's getString and the left label from
        // getResString. Tapping the right button runs CameraPermissionAction on the same fragment.
        ComfirmDialog(
                context = fragment.context,
                dialogContent = fragment.getString(R.string.add_device_fragment_text14),
                leftText = getResString(R.string.add_device_fragment_text10),
                rightClick = CameraPermissionAction(fragment)
        ).showPopupWindow()
    }
}
