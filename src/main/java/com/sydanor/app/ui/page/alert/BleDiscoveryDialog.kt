/*
 * Prompts the user to turn Bluetooth on: a tap on dialog_openBle calls openBle, which works from
 * the top activity. On API levels above 30, it first requests the scan, connect and advertise
 * permissions through PermissionX, showing a reason dialog before asking. It sends the system
 * enable request, with request code 1, only when all three are granted. On older levels it sends
 * the request directly.
 */
package com.sydanor.app.ui.page.alert

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.ActivityUtils
import com.permissionx.guolindev.PermissionX

@LayoutId(R.layout.fragment_ble_dialog_layout)
class BleDiscoveryDialog(context: Context?) : BaseDialog(context) {

	var bleText: TextView? = null
	override fun onViewCreated(contentView: View) {
		super.onViewCreated(contentView)

		if (popupWindow.isShowing) {
		}

		bleText = findViewById(R.id.dialog_openBle)
		bleText?.setOnClickListener {
			openBle()
		}
	}


	fun dismissClick() {
		dismiss(true)
	}

	fun openBle() {
		// Returns silently when there is no top activity or it is not a FragmentActivity, the type
		// PermissionX.init is given here.
		val activity = ActivityUtils.getTopActivity() ?: return
		if (activity !is FragmentActivity) return //这里判空加判类型

		// Above API 30, that is Android 12 and later, these Bluetooth permissions are granted at
		// runtime.
		if (Build.VERSION.SDK_INT > 30) {
			PermissionX.init(activity)
				.permissions(
					listOf(
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT,
						Manifest.permission.BLUETOOTH_ADVERTISE
					)
				)
				.explainReasonBeforeRequest()
				.onExplainRequestReason { scope, deniedList ->
					val message = "Lumora需要获取蓝牙权限，用于扫描附近的设备。"
					scope.showRequestReasonDialog(deniedList, message, "确定", "取消")
				}
				.request { allGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
					if (allGranted) {
						val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
						// Checked again just before the launch, because starting
						// ACTION_REQUEST_ENABLE needs BLUETOOTH_CONNECT on these levels.
						if (ActivityCompat.checkSelfPermission(
								activity,
								Manifest.permission.BLUETOOTH_CONNECT
							) == PackageManager.PERMISSION_GRANTED) {
							context.startActivityForResult(enableBtIntent, 1)
						}
					}
				}
		} else {

			// Below API 31 no runtime Bluetooth permission is requested, so the enable request is
			// sent straight away.
			val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
			context.startActivityForResult(enableBtIntent, 1)

		}
	}
}
