/*
 * Lets the user pick devices for a scene from one tab per room, with every tab sharing a single
 * selection map. onLazyLoad restores selectMap from saved JSON if present, builds the page list
 * with a leading entry of roomId -1 ahead of the rooms held in mainVM.indexListRooms, and wires a
 * ViewPager2 of SceneDeviceListFragment pages to the TabLayout. Each page gets the same selectMap
 * reference, so the pages and the caller that supplied it all work on one map object.
 * onSaveInstanceState writes that map as JSON under "selectMap".
 */
package com.sydanor.app.ui.page.main.index.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson

@LayoutId(R.layout.fragment_scene_add_device)
class SceneAddDeviceFragment() : BaseVmFragment() {

    @BindView(R.id.index_tab)
    lateinit var uiTab: TabLayout

    @BindView(R.id.index_vp2)
    lateinit var uiVp2: ViewPager2

    /**
     * Caches pages by position so createFragment returns the same instance whenever the adapter
     * asks for a position again.
     */
    private val deviceListFragments = mutableMapOf<Int, BaseFragment>()
    /**
     * Set by the secondary constructor; a fragment rebuilt by the system through the no-arg
     * constructor gets it only when onLazyLoad parses the saved JSON.
     */
    lateinit var selectMap: MutableMap<String,Boolean>

    constructor(selectMap: MutableMap<String,Boolean>) : this() {
        this.selectMap = selectMap
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Kept before super runs; if selectMap was never set, the JSON saved earlier is written
        // back as it is so a later onLazyLoad can still restore it.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::selectMap.isInitialized) {
            outState.putString("selectMap",selectMap.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("selectMap",restoredState?.getString("selectMap"))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.let {
            // The parsed JSON object is copied into a new mutable map; the cast is unchecked, so
            // its values are taken to be the booleans written by onSaveInstanceState.
            selectMap = (JSONObject.parseObject(it.getString("selectMap")) as Map<String, Boolean>).toMap().toMutableMap()
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_text522), null)

        val list = arrayListOf<RoomPo>()

        // The leading page has roomId -1 and is titled from index_fragment_title, so position 0 is
        // never a room from the view model, and room i of that list sits at position i + 1.
        list.add(RoomPo().apply {
            name = getResString(R.string.index_fragment_title)
            roomId = -1
        })

        mainVM.indexListRooms.value?.let { list.addAll(it) }

        uiVp2.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = list.size
            override fun createFragment(position: Int): Fragment {
                // let runs on the fragment itself here; it creates the page once, stores it in the
                // cache and returns the stored instance.
                return deviceListFragments[position] ?: let {
                    deviceListFragments[position] = SceneDeviceListFragment(list[position], selectMap)
                    deviceListFragments[position]!!
                }
            }
        }

        // Keeps every page alive off screen; list always holds at least the leading entry, so the
        // limit is at least 1, a value ViewPager2 accepts.
        uiVp2.offscreenPageLimit = list.size


        // Each tab gets a custom view whose tab_tv shows the page name, and tab.tag holds the page
        // position.
        TabLayoutMediator(uiTab, uiVp2) { tab, pos ->
            val tabView = LayoutInflater.from(uiTab.context)
                .inflate(R.layout.item_index_tab, null, false)
            val tV = tabView.findViewById<TextView>(R.id.tab_tv)
            tV.text = list[pos].name
            tab.customView = tabView
            tab.tag = pos
        }.attach()


        // The selected tab shows tab_indicator with bold 18sp text, an unselected one hides the
        // indicator and returns to regular 16sp text, and reselecting a tab changes nothing.
        uiTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tab_tv)?.let {
                    it.setFakeBoldText(false)
                    it.textSize = 16f
                }
            }
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tab_tv)?.let {
                    it.setFakeBoldText(true)
                    it.textSize = 18f
                }
            }

        })

        val oldMap = mapOf(1 to 1, 2 to 0, 3 to 0xffff, 5 to 217, 6 to 1000)

        val newDataMap = Gson().toJson(oldMap.mapKeys { it.key.toString() })

        val newMap = mapOf("1" to 1, "2" to 0, "3" to 0xffff, "5" to 217, "6" to 1000)

        val data = Data(newMap, oldMap.keys.toList())

        data.toJson()
    }


}
