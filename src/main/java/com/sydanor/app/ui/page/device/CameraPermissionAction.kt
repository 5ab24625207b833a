/*
 * Runs when the user confirms the camera-denied dialog built by CameraPermissionRationaleHandler.
 * It either asks for CAMERA again or sends the user to the app detail page.
 */
package com.sydanor.app.ui.page.device

import android.Manifest
import com.sydanor.app.lib.utils.skipToAppDetail

/**
 * ProductToSearchFragment 内部回调 - 相机权限
 */
class CameraPermissionAction(
        private val fragment: ProductToSearchFragment
) : () -> Unit {

    override fun invoke() {
        when {
            // While Android still offers a rationale, the permission can be asked for again.
            // Otherwise it goes to the app detail page through skipToAppDetail.
            fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                fragment.requestPermission(arrayOf(Manifest.permission.CAMERA))
            }
            else -> {
                fragment.skipToAppDetail()
            }
        }
    }
}
