/*
 * Shows two paged lists of push messages, notifications and warnings, with two tabs that switch
 * which list is visible. On lazy load the fragment sets a header button that opens push settings,
 * gives each RecyclerView its own PushAdapter with load-more and an empty view, then calls
 * refreshList to fetch the first page of both. Scrolling to a list's end calls loadNotifyList or
 * loadWarnList, which request the page after the matching counter and append it. Each counter
 * counts the pages already shown and advances only after a non-empty page. PushViewHolder formats
 * each item's time and, for payload action 1, opens a web page on click.
 */
package com.sydanor.app.ui.page.push

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.chad.library.adapter.base.module.LoadMoreModule
import com.hjq.toast.ToastUtils
import com.sydanor.app.lib.http.pojo.PushMessagePo
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonIvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseWebViewFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import java.util.Calendar
import java.util.Date

@LayoutId(R.layout.fragment_push_message)
class PushMessageFragment : BaseFragment() {

    @BindView(R.id.notify_tv)
    lateinit var uiNotifyTv: TextView

    @BindView(R.id.notify_indicator)
    lateinit var uiNotifyLine: View

    @BindView(R.id.warn_tv)
    lateinit var uiWarnTv: TextView

    @BindView(R.id.warn_indicator)
    lateinit var uiWarnLine: View

    @BindView(R.id.push_list)
    lateinit var uiNotifyList: RecyclerView

    @BindView(R.id.warn_list)
    lateinit var uiWarnList: RecyclerView

    /**
     * Counts notification pages already shown. Requests ask for notifyPage + 1, so the starting 0
     * makes the first request page 1.
     */
    private var notifyPage = 0
    private var warnPage = 0

    /**
     * Feeds uiWarnList and is filled only from getPushWranList.
     */
    lateinit var wranAdapter: ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>

    /**
     * Feeds uiNotifyList and is filled only from getPushNotifyList.
     */
    lateinit var pushAdapter: ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>

    /**
     * Both adapters must be assigned before refreshList runs, because its coroutines write into
     * them and an unassigned lateinit would throw.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonIvHeadEvent(getString(R.string.app_text587), R.mipmap.app_setting2, {
            skipToFragment(
                PushSettingFragment())
        })

        uiWarnList.layoutManager = LinearLayoutManager(uiWarnList.context)
        wranAdapter = PushAdapter()
        uiWarnList.adapter = wranAdapter
        wranAdapter.loadMoreModule.let {
            //加载更多回调
            it.setOnLoadMoreListener {
                loadWarnList()
            }
            //是否自动加载下一页,如果加载完成的数量小于页面大小
            it.isEnableLoadMore = true
            // A first page shorter than the screen does not at once trigger another load on its
            // own.
            it.isEnableLoadMoreIfNotFullPage = false
            it.enableLoadMoreEndClick = false
        }
        // The empty layout is shown while the adapter holds no items, for example when the first
        // page comes back empty.
        wranAdapter.isUseEmpty = true
        wranAdapter.setEmptyView(
            LayoutInflater.from(uiWarnList.context)
                .inflate(R.layout.empty_fragment_push_message_list, uiWarnList, false).also {
                // Screen width and full height make the empty layout fill the list instead of
                // wrapping its content.
                it.layoutParams =
                    ViewGroup.LayoutParams(ScreenUtils.getScreenWidth(it.context),
                        ViewGroup.LayoutParams.MATCH_PARENT)
            })

        // The notification list gets the same setup, but its load-more reads the notification
        // endpoint and notifyPage.
        uiNotifyList.layoutManager = LinearLayoutManager(uiNotifyList.context)
        pushAdapter = PushAdapter()
        uiNotifyList.adapter = pushAdapter
        pushAdapter.loadMoreModule.let {
            //加载更多回调
            it.setOnLoadMoreListener {
                loadNotifyList()
            }
            //是否自动加载下一页,如果加载完成的数量小于页面大小
            it.isEnableLoadMore = true
            it.isEnableLoadMoreIfNotFullPage = false
            it.enableLoadMoreEndClick = false
        }
        pushAdapter.isUseEmpty = true
        pushAdapter.setEmptyView(
            LayoutInflater.from(uiNotifyList.context)
                .inflate(R.layout.empty_fragment_push_message_list, uiNotifyList, false).also {
                it.layoutParams =
                    ViewGroup.LayoutParams(ScreenUtils.getScreenWidth(it.context),
                        ViewGroup.LayoutParams.MATCH_PARENT)
            })

        refreshList()
    }

    private fun refreshList() {
        rxLifeScope.launch({
            // Each list is requested in its own coroutine, so a failure of one does not stop the
            // other. This first result fills pushAdapter and
            // advances notifyPage.
            val warnList = repository.getPushNotifyList(notifyPage + 1, 10).await()
            if (warnList != null) {
                if (warnList.list.isNotEmpty()) {
                    // setNewInstance replaces the adapter's whole list instead of appending to it.
                    pushAdapter.setNewInstance(warnList.list)
                    notifyPage++
                } else {
                    // An empty first page marks the end, so no load-more runs and the empty layout
                    // stays. A null result leaves the list and the counter unchanged.
                    pushAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            // Any failure shows its message and puts the load-more footer in its failed state.
            ToastUtils.show(it.message)
            pushAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = { })
        rxLifeScope.launch({
            // Same steps for warnings: page warnPage + 1 fills wranAdapter and advances warnPage.
            val notifyList = repository.getPushWranList(warnPage + 1, 10).await()
            if (notifyList != null) {
                if (notifyList.list.isNotEmpty()) {
                    wranAdapter.setNewInstance(notifyList.list)
                    warnPage++
                } else {
                    wranAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            ToastUtils.show(it.message)
            wranAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = { })
    }

    private fun loadNotifyList() {
        rxLifeScope.launch({
            // After one page has been shown notifyPage is 1, so this asks for page 2.
            val notifyList = repository.getPushNotifyList(notifyPage + 1, 10).await()

            if (notifyList != null) {
                if (notifyList.list.isNotEmpty()) {
                    // addData appends the page, and loadMoreComplete lets the next scroll to the
                    // end start another load.
                    pushAdapter.addData(notifyList.list)
                    //显示加载完成更多
                    pushAdapter.loadMoreModule.loadMoreComplete()
                    // The counter moves only after a non-empty page is appended, so a failed or
                    // empty request leaves it at the same page.
                    notifyPage++
                } else {
                    // An empty page means no more data, so the footer shows its end state and
                    // stops further loads.
                    pushAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            //显示加载更多错误,点击加载更多
            pushAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = { })
    }

    private fun loadWarnList() {
        rxLifeScope.launch({
            // Mirrors loadNotifyList for the warning list, using warnPage and wranAdapter.
            val warnList = repository.getPushWranList(warnPage + 1, 10).await()
            if (warnList != null) {
                if (warnList.list.isNotEmpty()) {
                    wranAdapter.addData(warnList.list)
                    //显示加载完成更多
                    wranAdapter.loadMoreModule.loadMoreComplete()
                    warnPage++
                } else {
                    wranAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            //显示加载更多错误,点击加载更多
            wranAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = { })
    }

    /**
     * Highlights the notification tab and its indicator and greys the other. INVISIBLE keeps the
     * hidden list laid out, so its items and scroll position stay.
     */
    @PreventQuickOnClick(R.id.notify_tv)
    fun clickNotify() {
        uiNotifyTv.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        uiNotifyLine.visibility = View.VISIBLE
        uiWarnTv.setTextColor(Color.parseColor("#999999"))
        uiWarnLine.visibility = View.INVISIBLE
        uiNotifyList.visibility = View.VISIBLE
        uiWarnList.visibility = View.INVISIBLE
    }

    @PreventQuickOnClick(R.id.warn_tv)
    fun clickWarn() {
        // Reverse of clickNotify: the warning tab is highlighted and only uiWarnList is visible.
        uiNotifyTv.setTextColor(Color.parseColor("#999999"))
        uiNotifyLine.visibility = View.INVISIBLE
        uiWarnTv.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        uiWarnLine.visibility = View.VISIBLE
        uiNotifyList.visibility = View.INVISIBLE
        uiWarnList.visibility = View.VISIBLE
    }


    /**
     * Binds one push message to the item_push_message views.
     */
    class PushViewHolder(view: View) :
        ZqsBaseViewHolder<PushMessagePo.PushMessageItemPo>(view) {
        var uiImage: ImageView = view.findViewById(R.id.image_light)
        var uiTitle: TextView = view.findViewById(R.id.status_title)
        var uiTime: TextView = view.findViewById(R.id.time)
        var uiDesc: TextView = view.findViewById(R.id.desc)
        override fun bind(item: PushMessagePo.PushMessageItemPo, position: Int) {
            super.bind(item, position)
            val calendar: Calendar = Calendar.getInstance()
            // item.time is in seconds and Date takes milliseconds, so 1 becomes 1000. Calendar
            // reads it in the device's default time zone.
            calendar.time = Date(item.time * 1000)
            GlideApp.with(itemView).load(item.icon).into(uiImage)
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, hence + 1. "%02d" pads to two digits, so March becomes
            // "03".
            val month = String.format("%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
            val date = "$year-$month-$day"
            val hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
            val minute = String.format("%02d", calendar.get(Calendar.MINUTE))
            val second = String.format("%02d", calendar.get(Calendar.SECOND))
            val realTime = "$hour:$minute:$second"
            // The date goes in uiTime, and the clock time is prefixed to the message, e.g.
            // "14:05:09 | text".
            uiTime.text = date
            uiDesc.text = "$realTime | ${item.message}"
            uiTitle.text = item.title
            // Rows are recycled, so a row without payload clears its listener. Otherwise a click
            // could still run the listener of an item bound earlier.
            if (item.payload != null) {
                itemView.setOnClickListener {
                    // Only action 1 is handled. For any other action the click does nothing.
                    when (item.payload!!.action) {
                        1 -> {
                            val param = item.payload!!.param
                            SkipUtils.skip(BaseWebViewFragment(param))
                        }
                    }
                }
            } else {
                itemView.setOnClickListener(null)
            }
        }
    }

    /**
     * Implementing LoadMoreModule is what makes loadMoreModule available for the paging calls
     * above.
     */
    class PushAdapter :
        ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>(),
        LoadMoreModule {
        /**
         * attachToRoot is false because RecyclerView attaches the row view itself.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): PushViewHolder {
            //初始化view
            return PushViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_push_message, parent, false))
        }
    }


}
