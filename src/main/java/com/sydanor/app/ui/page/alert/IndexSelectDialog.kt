/*
 * Chooser dialog with three cards: list, group and room. Each tap runs its constructor callback
 * and then dismisses. The list card's label shows the current device-list mode, read from the
 * MainViewModel held by MainViewModelStoreOwner.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.sydanor.app.R

import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.getResString

//首页选择弹窗
@LayoutId(R.layout.dialog_index_select)
class IndexSelectDialog(
    fragment: Fragment,
    clickList: () -> Unit,
    clickRoom: () -> Unit,
    clickGroup: () -> Unit
) : BaseDialog(fragment) {

    private val clickList: () -> Unit
    private val clickRoom: () -> Unit
    private val clickGroup: () -> Unit

    /**
     * The callbacks are only stored here; the OnClick handlers call them.
     */
    init {
        this.clickList = clickList
        this.clickRoom = clickRoom
        this.clickGroup = clickGroup
    }

    /**
     * Resolved when the dialog is constructed from the app-wide store owner, so it shares the
     * device-list mode with other screens.
     */
    val mainVm = ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(
        AppInit.app))[MainViewModel::class.java]

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        contentView.findViewById<TextView>(R.id.dialog_item_show_mode)?.apply {
            // Read once when the view is created. A mode of 1 shows index_fragment_list, and any
            // other value, including null, shows app_text700; later mode changes do not relabel an
            // open dialog.
            text = if (mainVm.deviceListShowMode.value == 1) {
                getResString(R.string.index_fragment_list)
            } else {
                getResString(R.string.app_text700)
            }
        }
    }


    @OnClick(R.id.card_list)
    fun onClickList() {
        // Each click handler runs the callback first and dismisses second.
        clickList.invoke()
        dismiss()
    }

    @OnClick(R.id.card_group)
    fun onClickGroup() {
        clickGroup.invoke()
        dismiss()
    }

    @OnClick(R.id.card_room)
    fun onClickRoom() {
        clickRoom.invoke()
        dismiss()
    }


    /**
     * Returning null shows the dialog with no animation.
     */
    override fun onCreateShowAnimator(): Animator? {
        return null

    }


}
