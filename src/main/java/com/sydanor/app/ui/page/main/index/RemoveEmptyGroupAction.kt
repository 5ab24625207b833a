/*
 * Deletes a device group in a coroutine scoped to the fragment's lifecycle, with a loading dialog
 * shown at start, hidden at finish, and errors toasted.
 */
package com.sydanor.app.ui.page.main.index

import androidx.lifecycle.rxLifeScope
import com.sydanor.net.device.abs.Device

class RemoveEmptyGroupAction(
    private val fragment: DeviceListFragment,
    private val device: Device
) : () -> Unit {
    override fun invoke() {
        // A failed delete ends in ShowErrorToast, and RemoveGroupHideLoading runs as onFinally, so
        // the dialog closes either way.
        fragment.rxLifeScope.launch({ fragment.removeGroupFromCloud(device) }, onError = ShowErrorToast, onStart = RemoveGroupShowLoading(fragment), onFinally = RemoveGroupHideLoading(fragment))
    }
}
