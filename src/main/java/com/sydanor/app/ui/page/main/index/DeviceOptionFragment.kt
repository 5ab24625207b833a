/*
 * Shows the home screen as a swipeable set of room pages with a matching tab strip, plus a few
 * status indicators. Rooms arrive from mainVM.indexListRooms and pass through the roomList setter,
 * which puts a whole-house entry first. The pager adapter and the TabLayoutMediator both build
 * from that same list, and each page change is reported back to mainVM. Page fragments are cached
 * by room id, and pages are identified by room id plus one, so the list, the cache and the ids
 * have to agree. initObverse also wires the sun icon, the network banner and a server message
 * listener.
 */
package com.sydanor.app.ui.page.main.index

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R
import app.sydanor.app.databinding.FragmentDeviceOptionBinding

import com.alibaba.fastjson.JSON
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.repository.isBgDiscovery
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToSetting
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.NoDoubleOnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDBFragment
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.IndexSelectDialog
import com.sydanor.app.ui.page.group.AddGroupFragment
import com.sydanor.app.ui.page.room.RoomListFragment
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.net.api.NetApi
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_device_option)
class DeviceOptionFragment : BaseDBFragment<FragmentDeviceOptionBinding>() {

    /**
     * The stored value is always a copy of what was assigned, with one extra entry at the front:
     * the whole-house page, titled with index_fragment_title and given roomId -1. Assigning [A(3),
     * B(7)] stores [whole(-1), A(3), B(7)], so the item count is 3 and page 0 is the whole-house
     * page. Only the setter adds this entry, so the initial empty list has no pages at all.
     */
    private var roomList: MutableList<RoomPo> = mutableListOf()
        private set(value) {
            field = value.toMutableList().apply {
                add(0, RoomPo().apply {
                    name = getResString(R.string.index_fragment_title)
                    roomId = -1
                })
            }
        }

    /**
     * This caches page fragments by room id. Once a room has a fragment, createFragment returns
     * that same instance on every later call for that room, wherever its page moves.
     */
    private val deviceListFragments: MutableMap<Int, BaseFragment> = mutableMapOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // vm is bound and the observers are set up before the adapter exists. The room observer
        // reaches the adapter through adapter?., so a null adapter at that point is tolerated.
        binding.vm = mainVM
        initObverse()
        with(binding.indexVp2) {
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Reports the page index, not a room id, so mainVM sees 0 for the whole-house
                    // page.
                    mainVM.setIndexCurrentPage(position)
                }
            })
            adapter =
                object : FragmentStateAdapter(this@DeviceOptionFragment) {
                    override fun getItemCount(): Int {
                        return roomList.size
                    }

                    override fun createFragment(position: Int): Fragment {
                        // Looks the fragment up by the room's id. On a miss it builds a
                        // DeviceListFragment for that RoomPo and stores it, so a second call for
                        // room 7 returns the first instance.
                        return deviceListFragments[roomList[position].roomId] ?: DeviceListFragment(roomList[position]).apply {
                            deviceListFragments[roomList[position].roomId] = this
                        }
                    }

                    // Pages are told apart by room, so after a room goes each tab keeps its own room's page
                    // (+1: the whole-house page's -1 would be RecyclerView.NO_ID).
                    override fun getItemId(position: Int) = roomList[position].roomId + 1L

                    // Must match getItemId. Id 8 is kept while a room with roomId 7 remains, and
                    // the whole-house id 0 is kept whenever the list has its prepended entry.
                    override fun containsItem(itemId: Long) = roomList.any { it.roomId + 1L == itemId }
                }
        }
        with(binding.indexTab) {
            // Tab labels come from the same roomList as the pages, so tab n names page n. Each
            // tab's tag is the position it had when the tab was built.
            TabLayoutMediator(this, binding.indexVp2) { tab, position ->
                val tabCustom = LayoutInflater.from(this.context).inflate(R.layout.item_index_tab, null, false)
                tabCustom.findViewById<TextView>(R.id.tab_tv).text = roomList[position]?.name
                tab.customView = tabCustom
                tab.tag = position
            }.attach()
            // A selected tab shows its indicator, with text at 18sp in black. An unselected tab
            // hides the indicator with INVISIBLE, so its space is kept, and shows text at 16sp in
            // grey. Reselecting a tab changes nothing.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.VISIBLE
                    tab?.customView?.findViewById<TextView>(R.id.tab_tv)?.run {
                        textSize = 18f
                        setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                    tab?.customView?.findViewById<TextView>(R.id.tab_tv)?.run {
                        textSize = 16f
                        setTextColor(Color.parseColor("#666666"))
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

            })
        }

        binding.indexChangeList.setOnClickListener {
            // The three callbacks, in order: toggle the device list mode between 0 and 1 (any
            // non-zero value becomes 0), open the room list, or open group creation with null.
            IndexSelectDialog(
                this,
                {
                    mainVM.setDeviceListShowMode(
                        if (mainVM.deviceListShowMode.value != 0) 0 else 1
                    )
                },
                {
                    skipToFragment(RoomListFragment())
                },
                {
                    skipToFragment(AddGroupFragment(null))
                }
            ).setBackgroundColor(0).setOutSideDismiss(true).setPopupGravity(Gravity.BOTTOM).showPopupWindow(it)
        }
    }

    // Simulates a downward drag starting at the sun icon by dispatching synthetic touch events
    private fun autoOpenTwoRefresh() {
        val downTime = System.currentTimeMillis()
        // The drag length in pixels, converted from 560dp for this screen. The animator steps from
        // 0 up to this value.
        val yDistance = ScreenUtils.dip2px(560f)
        val x = binding.indexSun.x
        val y = binding.indexSun.y
        // One DOWN is sent at the start and one UP when the animation finishes or is cancelled, so
        // the synthetic gesture is always closed. Every MOVE reuses the sun's x and offsets its y.
        val moveAnim: ValueAnimator = ObjectAnimator.ofInt(0, yDistance).apply {
            // Each animation frame sends a MOVE at y plus the current step. Every event reuses
            // downTime as its event time as well.
            addUpdateListener { anim ->
                (anim.animatedValue as Int).run {
                    activity?.dispatchTouchEvent(
                        MotionEvent.obtain(
                            downTime,
                            downTime,
                            MotionEvent.ACTION_MOVE,
                            x, y + this,
                            0
                        )
                    )
                }
            }
            duration = 200
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    activity?.dispatchTouchEvent(
                        MotionEvent.obtain(
                            downTime,
                            downTime,
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            0
                        )
                    )
                }

                override fun onAnimationEnd(p0: Animator) {
                    activity?.dispatchTouchEvent(
                        MotionEvent.obtain(
                            downTime,
                            downTime,
                            MotionEvent.ACTION_UP,
                            x, yDistance.toFloat(),
                            0
                        )
                    )
                }

                override fun onAnimationCancel(p0: Animator) {
                    activity?.dispatchTouchEvent(
                        MotionEvent.obtain(
                            downTime,
                            downTime,
                            MotionEvent.ACTION_UP,
                            x, yDistance.toFloat(),
                            0
                        )
                    )
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
        }
        moveAnim.start()
    }

    /**
     * Each observer here is bound to viewLifecycleOwner, so it stops when the view is destroyed.
     * The server listener is instead bound to the fragment's own lifecycle.
     */
    fun initObverse() {
        mainVM.isSunDay.observe(
            viewLifecycleOwner
        ) { sunIsDay ->
            binding.indexSun.setImageResource(
                if (sunIsDay) R.mipmap.app_index_day_of_noon else R.mipmap.app_day_of_night
            )
        }

        with(binding.indexVp2) {
            // Each emission lays the pages out anew from the new list; a room's page is kept by its id.
            mainVM.indexListRooms.observe(viewLifecycleOwner) {
                roomList = it.toMutableList()
                adapter?.notifyDataSetChanged()
                // Keeps every page alive. The value is at least 1 because of the prepended
                // whole-house entry.
                offscreenPageLimit = roomList.size
            }
        }

        // Reads the payload's message field as JSON. Only cmd 4 acts, reloading the user's device
        // list on the main thread. A message with no cmd, or with any other cmd, does nothing.
        NetApi.addServerSendMessageToClientListener2(lifecycle) {
            it?.get("message")?.run {
                JSON.parseObject(this)?.run {
                    if (containsKey("cmd")) {
                        when (getInteger("cmd")?.toInt()) {
                            4 -> {
                                viewScope.launch(Dispatchers.Main) {
                                    mainVM.updateUserDeviceList{}
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

        with(binding){
            indexSetNet.run {
                // The network banner is shown only while there is no internet connection.
                mainVM.networkIsToInternet.observe(viewLifecycleOwner) { isConnect ->
                    indexSetNet.visibility = if (isConnect) View.GONE else View.VISIBLE
                }
            }
        }
    }

    @NoDoubleOnClicks(
        value = [
            PreventQuickOnClick(R.id.index_set_net),
            PreventQuickOnClick(R.id.index_set_time),
            PreventQuickOnClick(R.id.index_set_gps),
            PreventQuickOnClick(R.id.index_set_ble)
        ]
    )
    /**
     * Goes to settings through skipToSetting with no argument, so which entry was tapped is not
     * passed on.
     */
    fun onClickToSetting() {
        skipToSetting()
    }

    override fun onResume() {
        super.onResume()
        // Without braces, only the next statement depends on this check, and refreshSunStatus runs
        // on every resume. The scan container is hidden when background discovery is off and
        // shown again when it is on.
        if(!repository.isBgDiscovery)
        binding.indexScanCon.visibility = View.GONE
        else binding.indexScanCon.visibility = View.VISIBLE

        mainVM.refreshSunStatus()
    }
}
