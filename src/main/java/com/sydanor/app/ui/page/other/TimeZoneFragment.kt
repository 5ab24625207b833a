/*
 * Shows a searchable, alphabetically ordered list of time zones, lets the user pick one by tapping
 * it, and offers to save the pick when leaving. onLazyLoad fills the header text with the user's
 * current zone and fetches the zone list, which initDeviceList hands to the adapter. Search input
 * re-filters `list` and re-sorts it through getListSortDatas. A selection is held both in each
 * item's ioca flag and in chooseTimeZone. Both back paths compare chooseTimeZone with the shown
 * zone and, when they differ, show a dialog whose confirm button calls repository.toTimeZone
 * before finishing.
 */
package com.sydanor.app.ui.page.other

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.sydanor.app.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.sydanor.app.lib.http.pojo.TimeZoneModelPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.alert.ComfirmDialog

import java.util.Locale

@LayoutId(R.layout.fragment_time_zone)
class TimeZoneFragment : BaseVmFragment() {

    @BindView(R.id.rv_time_zone)
    lateinit var uiRvTimeZone: RecyclerView

    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText

    @BindView(R.id.tv_time_zone)
    lateinit var uiTextView: TextView

    /**
     * Fetched response, set when the coroutine in onLazyLoad completes; the row click handler
     * dereferences it with !!, and its items carry the ioca selection flag.
     */
    private var timezone: TimeZoneModelPo? = null

    var listAdapter: MiniProgramTheme? = null

    /**
     * Name of the tapped zone; the empty string means nothing was picked, so back exits without a
     * prompt.
     */
    var chooseTimeZone = ""

    private val userInfo: UserInfoPo?
        get() {
            return mainVM.userInfos.value
        }

    /**
     * Unfiltered base for every search; it is the same list object as timezone.list, so ioca
     * changes made through timezone show up here and in filtered copies.
     */
    var list: List<TimeZoneModelPo.TimeZone> = mutableListOf()

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The header back button follows the same rules as onBackPressed: finish at once when
        // nothing was picked or the pick equals the shown zone, otherwise ask for confirmation.
        setHeadCommonTvHeadEvent(
            getString(R.string.app_text1023), null,
            onBackClick = {
                if (chooseTimeZone == "") {
                    activity?.finish()
                } else {
                    if (uiTextView.text.toString() == chooseTimeZone) {
                        activity?.finish()
                    } else {
                        ComfirmDialog(
                            requireContext(),
                            getString(R.string.dialog_btn_cancel),
                            getString(R.string.dialog_btn_comfirm),
                            getString(R.string.app_text1028),
                            rightClick = {
                                rxLifeScope.launch {
                                    // Waits for the save request to finish before closing; the
                                    // cancel button closes without saving.
                                    repository.toTimeZone(chooseTimeZone, 1).await()
                                    activity?.finish()
                                }
                            },
                            leftClick = {
                                activity?.finish()
                            }
                        ).showPopupWindow()
                    }
                }
            }
        )
        // The callback puts the user's current zone into uiTextView, which is the value the back
        // logic compares chooseTimeZone against.
        mainVM.updateUserInfo({ updateUI(it) })
        rxLifeScope.launch {
            // listAdapter stays null until this returns, so text typed into the search box before
            // then changes nothing.
            timezone = repository.getTimeZoneList().await()
            initDeviceList(timezone!!)
        }


        uiSearch.addTextChangeListener { _, s ->
            listAdapter?.setNewInstance(
                if (s.isBlank()) {
                    getListSortDatas(list)
                } else {
                    getListSortDatas(
                        list.filter {
                            // Matching is a case-sensitive substring test on the raw name,
                            // although the ordering below uses an upper-cased key.
                            it.timezoneName?.contains(s) == true
                        }
                    )
                }
            )
        }

    }

    /**
     * Returns false when there is nothing new to save, and true after showing the confirmation
     * dialog, which then decides whether to save before finishing.
     */
    override fun onBackPressed(): Boolean {
        if (chooseTimeZone == "") {
            return false
        } else {
            if (uiTextView.text.toString() == chooseTimeZone) {
                return false
            } else {
                ComfirmDialog(
                    requireContext(),
                    getString(R.string.dialog_btn_cancel),
                    getString(R.string.dialog_btn_comfirm),
                    getString(R.string.app_text1028),
                    rightClick = {
                        rxLifeScope.launch {
                            repository.toTimeZone(chooseTimeZone, 1).await()
                            activity?.finish()
                        }
                    },
                    leftClick = {
                        activity?.finish()
                    }
                ).showPopupWindow()
                return true
            }
        }
    }

    private fun updateUI(userInfoPo: UserInfoPo?) {
        if (userInfoPo == null) {
            return
        }

        if (userInfoPo.timezone == null) {
            // Without a stored zone, the value from LanguageUtils.getTimezone() is shown instead.
            uiTextView.text = LanguageUtils.getTimezone()
        } else {
            uiTextView.text = userInfoPo.timezone
        }

    }

    private fun initDeviceList(timezone: TimeZoneModelPo) {

        list = timezone.list

        uiRvTimeZone.layoutManager = LinearLayoutManager(
            uiRvTimeZone.context,
            RecyclerView.VERTICAL,
            false
        )

        listAdapter = MiniProgramTheme()
        uiRvTimeZone.adapter = listAdapter
        listAdapter?.setNewInstance(getListSortDatas(timezone.list))

    }

    /**
     * Groups items by upper-cased name and joins the groups in ascending key order, so case is
     * ignored and equal names stay in input order; for example "beijing", "Asia", "Beijing" gives
     * Asia, beijing, Beijing. A null input gives an empty list.
     */
    private fun getListSortDatas(datas: List<TimeZoneModelPo.TimeZone>?): MutableList<TimeZoneModelPo.TimeZone> {
        val sortMap = mutableMapOf<String, MutableList<TimeZoneModelPo.TimeZone>>()
        datas?.forEach {
            // Locale.ROOT keeps the key the same whatever the device language is.
            val tagKey = it.timezoneName.uppercase(Locale.ROOT)
            if (sortMap[tagKey] == null) {
                sortMap[tagKey] = mutableListOf()
            }
            sortMap[tagKey]?.add(it)
        }
        val sortKeys = sortMap.keys.sortedBy {
            return@sortedBy it
        }
        val data = mutableListOf<TimeZoneModelPo.TimeZone>()
        sortKeys.forEach {
            data.addAll(sortMap[it]!!)
        }
        return data
    }

    inner class MiniProgramTheme :
        BaseQuickAdapter<TimeZoneModelPo.TimeZone, MiniProgramThemeViewHolder>(R.layout.item_time_zone) {
        override fun convert(holder: MiniProgramThemeViewHolder, item: TimeZoneModelPo.TimeZone) {
            // getItemPosition looks up the item's index in the adapter's current data.
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MiniProgramThemeViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_time_zone, parent, false)
            return MiniProgramThemeViewHolder(view)
        }

    }

    inner class MiniProgramThemeViewHolder(view: View) :
        ZqsBaseViewHolder<TimeZoneModelPo.TimeZone>(view) {
        override fun bind(countryPo: TimeZoneModelPo.TimeZone, position: Int) {
            super.bind(countryPo, position)

            val tvItem = itemView.findViewById<TextView>(R.id.tv_item_time_zone)
            val imageView = itemView.findViewById<ImageView>(R.id.im_item_ioca)
            val constraintLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_time_zone)

            tvItem.text = countryPo?.timezoneName

            // An ioca value of 1 marks the selected row, which shows the icon and blue text; any
            // other value hides the icon and uses black text.
            if (countryPo?.ioca == 1) {
                imageView.visibility = View.VISIBLE
                tvItem.setTextColor(resources.getColor(R.color.sydanor_theme_blue_548CFF))
            } else {
                imageView.visibility = View.GONE
                tvItem.setTextColor(resources.getColor(R.color.sydanor_theme_black_000000))
            }

            // Mark the tapped zone as the only selected one and remember its name
            constraintLayout.setOnClickListener {
                // Walks the whole fetched list, not only the rows the search shows, so picking a
                // zone clears the flag on every other zone, including hidden ones; zones are
                // matched by name.
                for (index in 0 until timezone!!.list!!.size) {
                    if (countryPo?.timezoneName == timezone!!.list!![index].timezoneName) {
                        timezone!!.list!![index].ioca = 1
                        chooseTimeZone = timezone!!.list!![index].timezoneName
                    } else {
                        timezone!!.list!![index].ioca = 0
                    }
                }
                // A full refresh is used because any row may have changed its icon or colour.
                listAdapter?.notifyDataSetChanged()
            }

        }
    }

}
