/*
 * Shows a paged list of automation missions with load-more, an empty view, and per-row controls
 * for enabling, opening and deleting a mission. The first page is fetched into mainVM.autoData,
 * and an observer pushes that list into the adapter. Later pages are appended to the adapter
 * through the load-more listener. Each row can flip its enable flag on the server, open the
 * mission detail page, or delete the mission after a confirm dialog.
 */
package com.sydanor.app.ui.page.main.index

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.chad.library.adapter.base.module.LoadMoreModule
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.main.index.auto.AutoInfoFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.common.utils.ScreenUtils
import com.hjq.toast.ToastUtils
import rxhttp.retry
import rxhttp.timeout

@LayoutId(R.layout.fragment_auto)
class AutoFragment: BaseVmFragment() {


    @BindView(R.id.auto_list)
    lateinit var uiAutoList: RecyclerView

    /**
     * Last page number loaded successfully; the next load-more asks for currentPage + 1.
     */
    private var currentPage = 1

    lateinit var autoAdapter: AutoAdapter

    override fun onLazyLoad() {
        super.onLazyLoad()

     // 设置适配器...

        uiAutoList.layoutManager = LinearLayoutManager(requireContext())
        autoAdapter = AutoAdapter()
        // Load-more fires only once the list is scrolled to its end. Because
        // isEnableLoadMoreIfNotFullPage is false, it does not fire when a short first page does
        // not fill the screen.
        autoAdapter.loadMoreModule.apply {
            setOnLoadMoreListener {
                loadAutoList()
            }
            isEnableLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
            enableLoadMoreEndClick = false
        }

        //设置空视图
        autoAdapter.setEmptyView(LayoutInflater.from(uiAutoList.context).inflate(R.layout.empty_fragment_common_list, uiAutoList, false).apply {
            // The empty view takes the full screen width, and its add button opens the mission
            // creation page.
            layoutParams = LayoutParams(ScreenUtils.getScreenWidth(this.context), LayoutParams.MATCH_PARENT)
                findViewById<TextView>(R.id.index_add_auto_device)?.apply {
                    isClickable = true
                    setOnClickListener {
                        skipToFragment(CreateAutoFragment())
                    }
                }
        })

        uiAutoList.adapter = autoAdapter

        // Every new autoData value replaces the adapter's data, so a refresh reaches the list
        // through this observer rather than by touching the adapter directly.
        mainVM.autoData.observe(this){
            autoAdapter.setNewInstance(it)
        }

        refreshAutoList()

        //首页刷新
        mainVM.indexIsRefresh.observe(viewLifecycleOwner){
            // A refresh runs only when the index tab is 2 and the flag is true. refreshAutoList
            // sets the flag back to false, which fires this observer again without starting
            // another refresh.
            if(mainVM.indexSelectTab.value == 2){
                if(it){
                    refreshAutoList()
                }
            }
        }

    }

    private fun loadAutoList(){
        rxLifeScope.launch({
            val autoList = repository.getAutoList(currentPage + 1).await()
            // The page counter advances only after a successful fetch, so a failed load-more asks
            // for the same page again.
            currentPage++
            // The adapter holds autoData's list, so addData appends to it and notifies the list.
            autoAdapter.addData(autoList)
            // A page shorter than 20 items counts as the last one. For example, 15 items end
            // loading, while exactly 20 keep load-more enabled.
            if(autoList.size<20)
                autoAdapter.loadMoreModule.loadMoreEnd()
            else
                autoAdapter.loadMoreModule.loadMoreComplete()
        },{
            autoAdapter.loadMoreModule.loadMoreFail()
        })
    }

    private fun refreshAutoList(){
        rxLifeScope.launch{
            val autoList = repository.getAutoList(1).retry(3).await()
            // The counter resets to page 1 so that the next load-more requests page 2.
            currentPage =1
            mainVM.apply {
                indexIsRefresh.value = false
                autoData.value = autoList.toMutableList()
            }

            if(autoList.size<20)
                // Passing true hides the load-more footer when the first page already holds
                // everything.
                autoAdapter.loadMoreModule.loadMoreEnd(true)
            else
                autoAdapter.loadMoreModule.loadMoreComplete()
        }
    }


    inner class AutoViewHolder(itemView: View) : ZqsBaseViewHolder<MissionsPo>(itemView) {
        private val itemName: TextView = itemView.findViewById(R.id.auto_name)
        val itemSwitch: ImageView = itemView.findViewById(R.id.auto_switch)

        /**
         * Blocks repeated taps on the switch while a toggle request is in flight. bind resets it
         * because recycled holders may carry a false value from an earlier row.
         */
        var isClickEnable =true

        override fun bind(mission: MissionsPo, position: Int) {
            super.bind(mission, position)

            isClickEnable = true

            // 设置名称
            itemName.text = mission.name

            // 根据启用状态设置图标选择状态
            if (mission.enable==1 ) {
                itemSwitch.setImageResource(R.mipmap.app_select)
            } else {
                itemSwitch.setImageResource(R.mipmap.app_unselect)
            }

            // The icon changes only after the server accepts the change, not at the moment of the
            // tap.
            itemSwitch.setOnClickListener{
                if(isClickEnable){
                    isClickEnable = false
                    clickEnable(mission)
                }
            }

            itemView.setOnClickListener {
                SkipUtils.skip(AutoInfoFragment(mission))
            }

            // Deleting asks for confirmation first. The row is removed from the adapter only after
            // the server call succeeds, and the loading dialog stays up from start to finish.
            itemView.setOnLongClickListener {
                ComfirmDialog(
                    requireContext(),
                    dialogContent = getString(R.string.app_text2033),
                    rightClick = {
                        rxLifeScope.launch({
                            repository.toDeleteAuto(mission.missionId).await()
                            autoAdapter.remove(mission)
                        },{
                            ToastUtils.show(it.message)
                        },{
                            showLoadingDialog()
                        },{
                            hideLoadingDialog()
                        })
                    }
                ).showPopupWindow()
                // Returning true consumes the long press, so the plain click that opens details
                // does not also fire.
                true
            }


        }

        private fun clickEnable(mission: MissionsPo){
            rxLifeScope.launch {
                // An enable value of 1 becomes 0, and any other value becomes 1.
                val enable = if(mission.enable ==1) 0 else 1
                repository.toFixAuto(mission.missionId,null,enable)
                    .timeout(5000)
                    .await()
                // The local model and icon are updated only if the request finishes within the
                // 5000 ms timeout.
                isClickEnable = true
                mission.enable =enable
                // 根据启用状态设置图标选择状态
                if (mission.enable==1 ) {
                    itemSwitch.setImageResource(R.mipmap.app_select)
                } else {
                    itemSwitch.setImageResource(R.mipmap.app_unselect)
                }
            }
        }
    }

    /**
     * Inflates item_auto for each row. LoadMoreModule gives the adapter the loadMoreModule used
     * for paging.
     */
    inner class AutoAdapter : ZqsBaseQuickAdapter<MissionsPo, AutoViewHolder>(), LoadMoreModule {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): AutoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_auto, parent, false)
            return AutoViewHolder(view)
        }
    }

}
