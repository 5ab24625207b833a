/*
 * Shows a bottom dialog whose pages control one device, with icon-only tabs over a ViewPager2 that
 * cannot be swiped. onViewCreated turns each code in the list into a page: 4 is brightness, 3 is
 * heating and cooling, and 5 is color. It uses the BLE fragment set when the device's network is
 * "01" and the Wi-Fi set otherwise. The dialog slides in from the bottom and out to the bottom.
 * Outside taps dismiss it through the isClickOutDown flag, which the two touch hooks share: one
 * sets the flag on an outside down and dismisses on the following up, and the other clears it on a
 * down.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.view.MotionEvent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R

import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.homeDrawer.FragmentAdapter
import com.sydanor.app.ui.page.homeDrawer.bleHeating.BleHomeHeatingAndCoolingFragment
import com.sydanor.app.ui.page.homeDrawer.bleHeating.BleHomePageBrightnessFragment
import com.sydanor.app.ui.page.homeDrawer.bleHeating.BleHomePageColorFragment
import com.sydanor.app.ui.page.homeDrawer.wifiHeating.HomeHeatingAndCoolingFragment
import com.sydanor.app.ui.page.homeDrawer.wifiHeating.HomePageBrightnessFragment
import com.sydanor.app.ui.page.homeDrawer.wifiHeating.HomePageColorFragment
import com.sydanor.app.ui.page.main.index.DeviceListFragment
import com.sydanor.common.utils.Lg
import com.sydanor.net.device.abs.Device
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.bottom_dialog)
class HomePageDrawerDialog(
    private val fragment: Context?,
    private val fragmentActivity: DeviceListFragment,
    private val list: List<Int>?,
    private val deviceDrawer: Device?,
) : BaseDialog(fragment) {
    @BindView(R.id.tabLayout)
    lateinit var uiTabLayout: TabLayout

    @BindView(R.id.vp2)
    lateinit var uiViewPager: ViewPager2

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // fragments and tabIcons are filled together, so index i of each describes the same page,
        // and the tab mediator reads icons by position. For example, list [3, 5] gives page 0
        // heating with tab_wages and page 1 color with tab_bookkeep.
        val fragments = mutableListOf<Fragment>()
        val tabIcons =mutableListOf<Int>()
        // Throws a NullPointerException when no device was given; past this line deviceDrawer is
        // smart-cast to non-null for the fragment constructors.
        deviceDrawer!!
        // network "01" uses the BLE fragments, anything else the Wi-Fi ones
        if(deviceDrawer.network.equals("01")){
            // Pages follow the list's order. Codes other than 3, 4 and 5 are skipped, a repeated
            // code adds a second identical tab, an empty list leaves the pager empty, and a null
            // list throws.
            list!!.forEach { i ->
                when (i) {
                    4 -> {
                        fragments.add(BleHomePageBrightnessFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_brightness)
                    }
                    3 -> {
                        fragments.add(BleHomeHeatingAndCoolingFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_wages)
                    }
                    5 -> {
                        fragments.add(BleHomePageColorFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_bookkeep)
                    }
                }
            }

        }else{
            list!!.forEach { i ->
                when (i) {
                    4 -> {
                        fragments.add(HomePageBrightnessFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_brightness)
                    }
                    3 -> {
                        fragments.add(HomeHeatingAndCoolingFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_wages)
                    }
                    5 -> {
                        fragments.add(HomePageColorFragment(deviceDrawer))
                        tabIcons.add(R.drawable.tab_bookkeep)
                    }
                }
            }

        }

        // 将Fragment添加到ViewPager
        val adapter = FragmentAdapter(fragmentActivity, fragments)
        // FragmentAdapter is given the DeviceListFragment passed in, together with the page list
        // built above.
        uiViewPager.adapter = adapter

        // Swiping is off, so pages change only when a tab is tapped.
        uiViewPager.isUserInputEnabled = false
        // 使用TabLayoutMediator连接TabLayout和ViewPager2
        val tabLayoutMediator = TabLayoutMediator(uiTabLayout, uiViewPager) { tab, position ->
            tab.setIcon(tabIcons[position])
        }
        uiTabLayout.tabMode = TabLayout.MODE_FIXED       // 固定模式，让 Tab 固定占满屏幕宽度
        // A height of 0 hides the selected-tab indicator line.
        uiTabLayout.setSelectedTabIndicatorHeight(0)
        // Keeps one page on each side of the current one alive.
        uiViewPager.setOffscreenPageLimit(1)
        // TabLayoutMediator.attach throws when the pager has no adapter, so it must run after the
        // adapter is set.
        tabLayoutMediator.attach()


    }

    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()

    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
    }

    /**
     * Set by an outside down and read by the outside up, so only a down-then-up sequence
     * dismisses.
     */
    private var isClickOutDown = false

    /**
     * Move events are ignored. The event is always passed on to super after handling, and its
     * result is returned.
     */
    override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean, isPressed: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:" + event?.action + " " + touchInMask)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = true
            }
            MotionEvent.ACTION_MOVE -> {

            }
            MotionEvent.ACTION_UP -> {
                if (isClickOutDown) {
                    this.dismiss()
                }
            }
        }
        return super.onOutSideTouch(event, touchInMask, isPressed)
    }

    /**
     * Only logs the event and defers to super.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:" + event?.action)
        return super.onTouchEvent(event)
    }

    /**
     * A down seen here resets the flag, so an up reaches dismiss only if onOutSideTouch saw the
     * down that preceded it.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:" + event?.action)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = false
            }
            MotionEvent.ACTION_MOVE -> {

            }
            MotionEvent.ACTION_UP -> {
            }
        }
        return super.onInterceptTouchEvent(event)
    }



}
