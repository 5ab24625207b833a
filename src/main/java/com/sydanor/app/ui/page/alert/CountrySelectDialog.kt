/*
 * Shows a country picker that slides up from the bottom, listing countries under letter header
 * rows, with a search box and an A–Z side bar for jumping. Country data comes from
 * AppParams.countryPo when its list is present, otherwise from the repository. It is kept in
 * counrtyDatas and pushed through showDataLv, whose observer regroups it with getListSortDatas and
 * hands it to the adapter. Search regroups counrtyDatas straight into the adapter without going
 * through showDataLv. Tapping a country row passes it to clickItemListener and closes the dialog.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.sydanor.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.isNetError
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

import rxhttp.retry

import java.util.Locale

/**
 * 选择国家dialog
 */
@LayoutId(R.layout.dialog_country_select)
class CountrySelectDialog(private val fragment: BaseFragment, private val clickItemListener: (CountryPo.CountryPoInfoPo) -> Unit) :
    BaseDialog(fragment) {
    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText
    @BindView(R.id.country_list)
    lateinit var uiList: RecyclerView
    @BindView(R.id.country_side_bar)
    lateinit var uiSidebar: LinearLayout
    /**
     * Full, unfiltered list that search filters against; it stays empty until data loads, so a
     * search typed before then shows nothing.
     */
    var counrtyDatas = listOf<CountryPo.CountryPoInfoPo>()
    /**
     * The touch handler hard-codes 26 bands, which matches the length of this string.
     */
    val alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val showDataLv = MutableLiveData<List<CountryPo.CountryPoInfoPo>>()
    var listAdapter: CountryListAdapter? = null

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        setAdjustInputMethod(false)
        findViewById<View>(R.id.head_back).setOnClickListener {
            dismiss()
        }
        uiSidebar.isClickable = true
        uiSidebar.setOnTouchListener { v, event ->
            val siHeight = v.height / 26
            var index = (event.y / siHeight).toInt()
            // Clamping keeps drags above or below the bar on 'A' or 'Z' instead of indexing out of
            // range.
            index = if (index >= 26) 25 else if (index < 0) 0 else index
            // Header rows carry the bare letter as their name, so this finds the header; a letter
            // with no countries has no header, and the touch then does nothing.
            val target = listAdapter?.data?.find { it.name == alphas[index].toString() }
            if (target != null) {
                listAdapter?.data?.indexOf(target)?.let {
                    // scrollToPosition only brings the row into view. When its holder is already
                    // laid out, scrollBy by the row's y moves the header to the top; otherwise
                    // only the first scroll applies.
                    uiList.scrollToPosition(it)
                    val holder = uiList.findViewHolderForAdapterPosition(it)
                    if (holder != null) {
                        uiList.scrollBy(0, holder.itemView.y.toInt())
                    }
                }
            }
            // Consuming every event keeps move events arriving, so dragging along the bar keeps
            // scrolling the list.
            true
        }
        alphas.forEach {
            val tv = LayoutInflater.from(uiSidebar.context)
                .inflate(R.layout.item_country_sidebar_alpha, uiSidebar, false) as TextView
            tv.text = "$it"
            tv.tag = it
            uiSidebar.addView(tv)
        }
        showDataLv.value = ArrayList()
        uiList.layoutManager = LinearLayoutManager(context)
        listAdapter = CountryListAdapter()
        uiList.adapter = listAdapter
        // Every list posted here is regrouped with letter headers before it reaches the adapter.
        showDataLv.observe(this) {
            listAdapter?.setNewInstance(getListSortDatas(it).toMutableList())
        }
        val countryDatas: CountryPo? = AppParams.countryPo
        if (countryDatas?.list != null) {
            counrtyDatas = countryDatas.list
            showDataLv.value = countryDatas.list
        } else {
            // Runs only when no cached list exists; retry(3) repeats a failed request up to three
            // more times before the error branch shows a toast.
            rxLifeScope.launch({
                val countryPo =
                    repository.getCountryList().retry(3).await()
                counrtyDatas = countryPo.list
                showDataLv.value = countryPo.list
            }, {
                if (it.isNetError()) {
                    ToastUtils.show(getResString(R.string.app_text2012))
                } else {
                    ToastUtils.show(it.message)
                }
            })
        }

        // A blank query restores the full list. Otherwise a country is kept when any of its six
        // name fields contains the text, using case-sensitive String.contains, and the result is
        // regrouped with headers.
        uiSearch.addTextChangeListener { _, s ->
            listAdapter?.setNewInstance(
                getListSortDatas(
                    if (s.isBlank()) counrtyDatas else counrtyDatas.filter {
                        listOf(
                            it.name, it.nameEn, it.nameEs, it.nameHk, it.nameTw, it.nameZh
                        ).any { it?.contains(s) == true }
                    }
                ).toMutableList())
        }
    }

    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
    }

    /**
     * Groups countries by the uppercased first character of twoChar, which must be non-null and
     * non-empty. Groups are emitted in sorted key order, and each keeps its input order. For
     * example, twoChar values us, cn, ca become: header C, cn, ca, header U, us.
     */
    private fun getListSortDatas(datas: List<CountryPo.CountryPoInfoPo>): List<CountryPo.CountryPoInfoPo> {
        val alphaCos: LinkedHashMap<String, ArrayList<CountryPo.CountryPoInfoPo>> = LinkedHashMap()
        datas.forEach {
            val firstAlpha = it.twoChar!!.substring(0, 1).uppercase(Locale.ROOT)
            if (null == alphaCos[firstAlpha]) {
                alphaCos[firstAlpha] = ArrayList<CountryPo.CountryPoInfoPo>()
            }
            alphaCos[firstAlpha]!!.add(it)
        }
        val result = ArrayList<CountryPo.CountryPoInfoPo>()
        alphaCos.keys.sorted().forEach {
            result.add(CountryPo.CountryPoInfoPo().apply {
                // An id of -1 is how the view holder and the side bar tell header rows from real
                // countries.
                id = -1
                name = it
            })
            result.addAll(alphaCos[it]!!)
        }
        return result
    }

    inner class CountryListAdapter :
        BaseQuickAdapter<CountryPo.CountryPoInfoPo, CountryViewHolder>(R.layout.item_country_list) {
        override fun convert(holder: CountryViewHolder, item: CountryPo.CountryPoInfoPo) {
            // The item's position is looked up in the adapter data rather than taken from the
            // holder.
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            return CountryViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_country_list, parent, false)
            )
        }
    }

    inner class CountryViewHolder(view: View) : ZqsBaseViewHolder<CountryPo.CountryPoInfoPo>(view) {
        lateinit var uiCon: View
        lateinit var uiName: TextView
        lateinit var uiLine: View
        var countryPo: CountryPo.CountryPoInfoPo? = null

        init {
            uiCon = itemView.findViewById(R.id.country_con)
            uiName = itemView.findViewById(R.id.country_name)
            uiLine = itemView.findViewById(R.id.country_line)
        }

        override fun bind(countryPo: CountryPo.CountryPoInfoPo, position: Int) {
            super.bind(countryPo, position)
            this.countryPo = countryPo
            // Header rows are made non-clickable and hide their divider line.
            if (countryPo.id != null && countryPo.id == -1) {
                uiCon.setOnClickListener(null)
                uiCon.isClickable = false
                uiLine.visibility = View.INVISIBLE
                uiName.text = countryPo.name
            } else {
                // Click state and line visibility are set on every bind because recycled holders
                // switch between header and country rows.
                uiCon.setOnClickListener {
                    clickItemListener(countryPo)
                    dismiss()
                }
                uiCon.isClickable = true
                uiLine.visibility = View.VISIBLE
                uiName.text = countryPo.showName
            }
        }
    }
}
