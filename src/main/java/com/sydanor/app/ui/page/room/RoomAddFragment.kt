/*
 * Screen for adding a room: suggested room names appear as labels, and tapping one copies it into
 * the name field. On confirm, the name is validated, then sent to the repository while a loading
 * dialog is shown. On success the host activity closes and the shared view model is asked to
 * refresh its room list. Validation and request errors show as toasts.
 */
package com.sydanor.app.ui.page.room

import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyRoomName
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils
import com.kongzue.stacklabelview.StackLabel

@LayoutId(R.layout.fragment_room_add)
class RoomAddFragment : BaseVmFragment() {

    companion object {
        /**
         * Each name is read once when the companion is first used, so the labels keep the language
         * active at that moment.
         */
        private val roomTags = arrayOf(
            getResString(R.string.room_setting_fragment_the_sitting_room),
            getResString(R.string.room_setting_fragment_the_master_bedroom),
            getResString(R.string.room_setting_fragment_second_lie),
            getResString(R.string.room_setting_fragment_the_restaurant),
            getResString(R.string.room_setting_fragment_the_kitchen),
            getResString(R.string.room_setting_fragment_porch),
            getResString(R.string.room_setting_fragment_the_study),
            getResString(R.string.room_setting_fragment_balcony),
            getResString(R.string.room_setting_fragment_kinderzimmer),
            getResString(R.string.room_setting_fragment_cloakroom),
            getResString(R.string.room_setting_fragment_bedroom)
        )
    }


    @BindView(R.id.room_setting_name)
    lateinit var uiRoomName: EditText

    @BindView(R.id.room_add_tags)
    lateinit var uiTags: StackLabel

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.room_add_fragment_add_room), null)

        roomTags.forEach {
            uiTags.addLabel(it)
        }

        // Picking a suggested tag fills it in as the room name
        uiTags.setOnLabelClickListener { position, view, label ->
            uiRoomName.setText(label)
        }

    }

    @OnClick(R.id.nav_btn_add)
    fun onClickConfirm() {
        val name = uiRoomName.text.toString()
        // A non-null result is an error message; showing it ends the click without any request.
        val error = verifyRoomName(name)
        error?.let {
            ToastUtils.show(it)
            return@onClickConfirm
        }

        // The lambdas are the request, the failure handler, a start hook and a finish hook, so the
        // dialog covers the whole request.
        rxLifeScope.launch({
            repository.toAddRoom(name).await()
            activity?.finish()
            mainVM.updateRoomList {}
        }, {
            // Uses the exception's toString when it has no message.
            ToastUtils.show(it.message ?: it.toString())
        }, {
            showLoadingDialog()
        },{
            hideLoadingDialog()
        })

    }

    @OnClick(R.id.nav_btn_back)
    fun onClickCancel() {
        activity?.finish()
    }
}
