/*
 * Shows a device's automation missions in a list and lets the user toggle, open, delete or create
 * them. On the first lazy load the fragment builds the list, its adapter and an empty view,
 * observes sensorAutoData and then calls refreshAutoList, whose result reaches the adapter through
 * that observer. loadAutoList instead appends pages straight to the adapter, and both treat fewer
 * than 20 items as the last page. Each AutoViewHolder runs its own toggle and delete requests in
 * the fragment's rxLifeScope and updates its row or the adapter only after the request succeeds.
 */
package com.sydanor.app.ui.page.main.index.auto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.ScreenUtils
import com.hjq.toast.ToastUtils
import com.chad.library.adapter.base.module.LoadMoreModule
import rxhttp.retry
import rxhttp.timeout

@LayoutId(R.layout.fragment_auto_by_id)
class SensorAutoInfoFragment(val deviceId:String) : BaseVmFragment() {
    @BindView(R.id.auto_list)
    lateinit var uiAutoList: RecyclerView

    lateinit var autoAdapter: AutoAdapter

    /**
     * Reset to 1 on refresh and increased after each appended page; no request here reads it.
     */
    private var currentPage = 1

    /**
     * Holds the latest refreshed list; its observer hands that list to the adapter with
     * setNewInstance.
     */
    val sensorAutoData = MutableLiveData<MutableList<MissionsPo>>()


    /**
     * The adapter and its load-more module are set up before the observer and refreshAutoList,
     * because both of them use autoAdapter.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text2115), null)
        uiAutoList.layoutManager = LinearLayoutManager(requireContext())
        autoAdapter = AutoAdapter()
        autoAdapter.loadMoreModule.setOnLoadMoreListener {
            loadAutoList()
        }
        // Load-more starts disabled, also stays off for lists shorter than one screen, and tapping
        // the end footer does nothing.
        autoAdapter.loadMoreModule.isEnableLoadMore = false
        autoAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        autoAdapter.loadMoreModule.enableLoadMoreEndClick = false
        val emptyView =
            LayoutInflater.from(uiAutoList.context)
                .inflate(R.layout.empty_fragment_common_list, uiAutoList, false)
        // The empty view is given the screen width and the list's full height, so it fills the
        // page when there are no missions.
        emptyView.layoutParams = ViewGroup.LayoutParams(
            ScreenUtils.getScreenWidth(emptyView.context),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val createBtn = emptyView.findViewById<TextView>(R.id.index_add_auto_device)
        createBtn?.let {
            // The button copies the empty view's own visibility, so it shows exactly when the
            // empty view does.
            it.visibility = emptyView.visibility
            it.isClickable = true
            it.setOnClickListener {
                skipToFragment(CreateAutoFragment())
            }
        }
        autoAdapter.setEmptyView(emptyView)
        uiAutoList.adapter = autoAdapter
        sensorAutoData.observe(this) {
            autoAdapter.setNewInstance(it)
        }
        refreshAutoList()
    }

    /**
     * Appends the next result to the adapter. A result under 20 items marks the end, for example
     * 12 items ends loading while 20 keeps it open; a failed request puts load-more into its
     * failed state.
     */
    private fun loadAutoList() {
        rxLifeScope.launch({
            val autoMissionsPo = repository.getAutoListById(deviceId).await()
            currentPage++
            // The adapter holds sensorAutoData's list, so addData appends to it and notifies the list.
            autoAdapter.addData(autoMissionsPo)
            if (autoMissionsPo.size < 20) {
                autoAdapter.loadMoreModule.loadMoreEnd()
            } else {
                autoAdapter.loadMoreModule.loadMoreComplete()
            }
        }, {
            autoAdapter.loadMoreModule.loadMoreFail()
        })
    }

    /**
     * Replaces the whole list, retrying the request up to three times before the error message is
     * shown as a toast. Under 20 items calls loadMoreEnd(true), which ends loading and hides the
     * end footer.
     */
    private fun refreshAutoList() {
        rxLifeScope.launch({
            val sensorMissionsPo = repository.getAutoListById(deviceId).retry(3).await()
            currentPage = 1
            // Assigning the LiveData runs the observer, which gives this new list to the adapter.
            sensorAutoData.value =sensorMissionsPo.toMutableList()
            if (sensorMissionsPo.size < 20) {
                autoAdapter.loadMoreModule.loadMoreEnd(true)
            } else {
                autoAdapter.loadMoreModule.loadMoreComplete()
            }
        }, {
            ToastUtils.show(it.message)
        })
    }

    /**
     * Row adapter for missions; implementing LoadMoreModule gives it the loadMoreModule the
     * fragment configures.
     */
    inner class AutoAdapter : ZqsBaseQuickAdapter<MissionsPo, AutoViewHolder>(), LoadMoreModule {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): AutoViewHolder {
            return AutoViewHolder(
                LayoutInflater
                    .from(parent.context).inflate(R.layout.item_auto, parent, false)
            )
        }
    }

    inner class AutoViewHolder(itemView: View) : ZqsBaseViewHolder<MissionsPo>(itemView) {
        private val itemName: TextView = itemView.findViewById(R.id.auto_name)
        internal val itemSwitch: ImageView = itemView.findViewById(R.id.auto_switch)

        /**
         * Guard against double toggles; bind resets it because a reused holder may still hold the
         * previous row's state.
         */
        internal var isClickEnable = true

        override fun bind(mission: MissionsPo, position: Int) {
            super.bind(mission, position)
            isClickEnable = true
            itemName.text = mission.name
            if (mission.enable == 1) {
                itemSwitch.setImageResource(R.mipmap.app_select)
            } else {
                itemSwitch.setImageResource(R.mipmap.app_unselect)
            }
            itemSwitch.setOnClickListener {
                // Blocks repeated taps while a toggle request runs; the guard is set back when the
                // request ends, or on the next bind.
                if (isClickEnable) {
                    isClickEnable = false
                    clickEnable(mission)
                }
            }
            itemView.setOnClickListener {
                SkipUtils.skip(AutoInfoFragment(mission))
            }
            // On confirm the mission is deleted on the server and then removed from the adapter;
            // the loading dialog shows at start and hides when the request ends either way.
            // Returning true consumes the long press so the tap listener does not also fire.
            itemView.setOnLongClickListener {
                ComfirmDialog(requireContext(),
                    dialogContent = getString(R.string.app_text2033),
                    rightClick = {
                        rxLifeScope.launch({
                            repository.toDeleteAuto(mission.missionId).await()
                            autoAdapter.remove(mission)
                        }, {
                            ToastUtils.show(it.message)
                        }, {
                            showLoadingDialog()
                        }, {
                            hideLoadingDialog()
                        })
                    }).showPopupWindow()
                true
            }
        }

        /**
         * Sends the flipped state and changes mission.enable and the icon only after the server
         * accepts it: enable 1 sends 0 and switches to app_unselect. On an error or the 5000 ms
         * timeout, only the guard is reset, so the row keeps its old state.
         */
        private fun clickEnable(mission: MissionsPo) {
            rxLifeScope.launch({
                val enable = if (mission.enable == 1) 0 else 1
                repository.toFixAuto(mission.missionId, null, enable).timeout(5000).await()
                isClickEnable = true
                mission.enable = enable
                if (mission.enable == 1) {
                    itemSwitch.setImageResource(R.mipmap.app_select)
                } else {
                    itemSwitch.setImageResource(R.mipmap.app_unselect)
                }
            }, {
                isClickEnable = true
                ToastUtils.show(it.message)
            })
        }
    }
}
