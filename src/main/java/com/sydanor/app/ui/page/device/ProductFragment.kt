/*
 * Shows products grouped by device model, with a row of inflated name tabs beside a ViewPager2
 * that has one page per model. Swiping is disabled, so pages change only through tab clicks. A
 * click writes the tab's index to currentTab, and its observer recolours the tabs and moves the
 * pager. On lazy load the screen is drawn from DeviceModelManage if it is already initialised. It
 * then fetches all models from the repository, initialises the manager and rebuilds.
 */
package com.sydanor.app.ui.page.device

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResColor

@LayoutId(R.layout.fragment_product)
class ProductFragment : BaseVmFragment() {

    @BindView(R.id.product_names_tab)
    lateinit var uiProductNamesTab: LinearLayout

    @BindView(R.id.product_pages_vp2)
    lateinit var uiProductPagesVp2: ViewPager2

    /**
     * Page cache keyed by position. createFragment returns a cached entry before building a new
     * ProductListFragment.
     */
    val listFragments = mutableMapOf<Int, BaseFragment>()

    /**
     * Models in display order. Tab tags and pager positions both index into this list.
     */
    val modelData = mutableListOf<DeviceModelV2Po>()

    private val currentTab = MutableLiveData<Int>()

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.product_fragment_title), null)


        // Draws the cached models at once, so the page is not empty while the request below runs.
        // In that case updateUI runs a second time when the request finishes.
        if (DeviceModelManage.isInit()) {
            updateUI()
        }

        rxLifeScope.launch {
            val allDeviceModelV2List = repository.getAllDeviceModelV2()
                .await()
            DeviceModelManage.init(allDeviceModelV2List)
            updateUI()
        }
    }

    private fun updateUI() {
        // Clears all three collections first, so a rebuild does not append duplicate tabs, pages
        // or cached fragments.
        modelData.clear()
        listFragments.clear()
        uiProductNamesTab.removeAllViews()
        DeviceModelManage.getDeviceModels()?.forEach { modelData.add(it) }
        uiProductPagesVp2.isUserInputEnabled = false
        // Keeps every page alive: five models give a limit of 5. With no models, the minimum of 1
        // is used because ViewPager2 rejects 0.
        uiProductPagesVp2.offscreenPageLimit = modelData.size.coerceAtLeast(1)
        uiProductPagesVp2.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return modelData.size
            }

            override fun createFragment(position: Int): Fragment {

                return listFragments[position] ?: run {
                    val fg = ProductListFragment(modelData[position])
                    listFragments[position] = fg
                    return fg
                }
            }
        }

        modelData.forEach {
            val productNamesItemView = LayoutInflater.from(uiProductNamesTab.context)
                .inflate(R.layout.item_product_device_model_side, uiProductNamesTab, false)
            productNamesItemView as TextView
            productNamesItemView.text = it.deviceTypeName
            // The count is read before addView, so the tag equals this tab's index: the first tab
            // gets 0 and the second gets 1.
            productNamesItemView.tag = uiProductNamesTab.childCount
            productNamesItemView.setOnClickListener { view ->
                currentTab.value = view.tag as Int
            }
            uiProductNamesTab.addView(productNamesItemView)
        }

        currentTab.observe(this) {
            setTabBgColor(it)
            uiProductPagesVp2.currentItem = it
        }

        // Selects the first tab on every rebuild. The observer then highlights it and shows page
        // 0.
        currentTab.value = 0
    }

    /**
     * Paints the tab at itemIndex white and every other tab the default background. An index
     * outside the children leaves no tab highlighted.
     */
    private fun setTabBgColor(itemIndex: Int) {
        val childCount = uiProductNamesTab.childCount
        for (index in 0 until childCount) {
            if (index == itemIndex) {
                val selectView = uiProductNamesTab.getChildAt(index)
                selectView.setBackgroundColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
            } else {
                val unSelectView = uiProductNamesTab.getChildAt(index)
                unSelectView.setBackgroundColor(getResColor(R.color.sydanor_default_view_bg))
            }

        }
    }

    override fun loadingPressedBackIsTogetherDismiss(): Boolean {
        return true
    }
}
