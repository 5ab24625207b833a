/*
 * Shows the user's rooms as rows inflated into a container, filled from a room list shared through
 * the view model. On lazy load it starts observing that list before asking the repository for
 * rooms. The fetched result is then stored with setIndexListRooms, and the observer redraws the
 * rows. Tapping a row opens its settings. Long-pressing confirms, deletes the room and asks the
 * view model to refresh. The add button opens room creation.
 */
package com.sydanor.app.ui.page.room

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.hjq.toast.ToastUtils

/**
 * 房间列表界面
 */
@LayoutId(R.layout.fragment_room_list)
class RoomListFragment : BaseVmFragment() {

    @BindView(R.id.room_list_room_con)
    lateinit var uiRoomListCon: ViewGroup

    override fun loadingPressedBackIsTogetherDismiss(): Boolean  = true

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.room_list_fragment_title), null)
        // Observing before the fetch means the stored result redraws the rows, and so does every
        // later change to the list.
        mainVM.indexListRooms.observe(this) {
            addViewToList(it)
        }
        updateRoomList()
    }

    private fun updateRoomList() {
        // The loading dialog shows when the request starts and is hidden in onFinally, so it also
        // closes if the request fails.
        rxLifeScope.launch({
            repository.getRoomList().await().let {
                mainVM.setIndexListRooms(it)
            }
        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    private fun addViewToList(roomPos: List<RoomPo>){
        // Clearing first makes each emission replace the rows instead of adding to them.
        uiRoomListCon.removeAllViews()
        for (po in roomPos) {
            addViewToList(po)
        }
    }

    private fun addViewToList(roomPo: RoomPo){
        val vi = LayoutInflater.from(context).inflate(R.layout.item_room_list, uiRoomListCon, false)
        vi.findViewById<TextView>(R.id.item_room_list_name).text = roomPo.name
        // The count adds both lists: 3 device ids and 2 groups show 5.
        vi.findViewById<TextView>(R.id.item_room_list_device_count).text = (roomPo.deviceIds.size + roomPo.deviceGroupList.size).toString()
        //进入房间设置
        vi.setOnClickListener {
            skipToFragment(RoomSettingFragment(roomPo))
        }
        // 解散房间
        vi.setOnLongClickListener {
            ComfirmDialog(requireContext(), dialogContent = getString(R.string.room_list_fragment_text1), rightClick = {
                rxLifeScope.launch({
                    repository.toDeleteRoom(roomPo.roomId).await()
                    ToastUtils.show(getString(R.string.room_list_fragment_text2))
                    // The refresh goes through the view model, so the observer above rebuilds the
                    // list.
                    mainVM.updateRoomList {}
                }, onStart = {
                    showLoadingDialog()
                }, onFinally = {
                    hideLoadingDialog()
                })
            }).showPopupWindow()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        vi.tag = roomPo
        uiRoomListCon.addView(vi)
    }

    @OnClick(R.id.room_list_add_room)
    fun onClickAddRoom(){
        skipToFragment(RoomAddFragment())
    }

}
