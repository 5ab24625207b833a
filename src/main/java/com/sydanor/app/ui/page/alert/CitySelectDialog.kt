/*
 * Shows a dialog that slides up from the bottom and lets the user pick a city. The list is grouped
 * under letter headers, with a search box, an A–Z side bar and a row for the current position
 * city. The passed cities are turned by getListSortDatas into a flat list of header rows (id -1)
 * and city rows. CountryViewHolder makes only the city rows clickable; tapping one hands the city
 * to clickItemListener and dismisses the dialog. The position city is fetched from repository when
 * the view is created and again on a retry tap. That fetch fills positionCityId and
 * positionCityName, which onClickPosion needs before it does anything.
 */
package com.sydanor.app.ui.page.alert

import android.Manifest
import android.animation.Animator
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sydanor.app.lib.http.pojo.CityPo
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_city_select)
class CitySelectDialog(
    private val fragment: BaseFragment,
    private val model: ConditionModel,
    private var citys: List<CityPo>,
    private val clickItemListener: (CityPo) -> Unit
) : BaseDialog(fragment) {

    /**
     * Created in onViewCreated, so side bar touches before then find no data and do nothing.
     */
    var listAdapter: CountryListAdapter? = null
    /**
     * Each character becomes one side bar label and one equal touch band. A header whose key is
     * outside A–Z gets no side bar entry.
     */
    val alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val showDataLv = MutableLiveData<List<CountryPo.CountryPoInfoPo>>()

    @BindView(R.id.country_list)
    lateinit var uiList: RecyclerView

    @BindView(R.id.country_side_bar)
    lateinit var uiSidebar: LinearLayout

    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText

    @BindView(R.id.position_city)
    lateinit var uiPositionCity: TextView

    /**
     * Both are set together by a successful position fetch, and onClickPosion acts only when both
     * are non-null.
     */
    var positionCityId: String? = null
    var positionCityName: String? = null

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        setAdjustInputMethod(false)
        findViewById<View>(R.id.head_back).setOnClickListener {
            dismiss()
        }

        uiSidebar.isClickable = true
        // Map the touch position on the side bar to a letter and jump to its header row
        uiSidebar.setOnTouchListener { v, event ->
            val ui_y = event.y
            // Example: a bar 520 px tall gives perheight 20, so a touch at y=130 maps to position
            // 6, the letter G.
            val perheight = v.height / alphas.length
            var position = (ui_y / perheight).toInt()
            // A drag that runs above or below the bar gives out-of-range positions; clamping keeps
            // the index into alphas valid.
            if (position >= alphas.length) {
                position = alphas.length - 1
            } else if (position < 0) {
                position = 0
            }

            // Header rows have a name equal to their letter. A letter with no matching cities has
            // no header, so touching it does nothing.
            val item = listAdapter?.data?.firstOrNull { it.name == alphas[position].toString() }

            if (item != null) {
                listAdapter?.data?.indexOf(item)?.let { index ->
                    uiList.scrollToPosition(index)
                    // 将要跳转的项移动到最上方
                    val holder =
                        uiList.findViewHolderForAdapterPosition(index)
                    // scrollToPosition only brings the row into view. When its holder is already
                    // laid out, scrolling by its y offset moves it to the top; otherwise it stays
                    // where scrollToPosition left it.
                    if (holder != null) uiList.scrollBy(0, holder.itemView.y.toInt())
                }

            }

            // Returning true consumes the event so that the following move events keep reaching
            // this listener.
            true
        }

        alphas.toList().forEach {

            val view = LayoutInflater.from(uiSidebar.context).inflate(
                R.layout.item_country_sidebar_alpha, uiSidebar, false
            ) as TextView
            view.text = it.toString()
            view.tag = it

            uiSidebar.addView(view)
        }

        //数据绑定
        showDataLv.value = arrayListOf()

        uiList.layoutManager = LinearLayoutManager(context)
        listAdapter = CountryListAdapter()
        uiList.adapter = listAdapter

        // The first fill uses the full city list; search results later replace it.
        listAdapter?.setNewInstance(getListSortDatas(citys))
        // Blank text restores the full list. Otherwise a city is kept when any of its six names
        // contains the text (case-sensitive), and the result is regrouped so headers appear only
        // for letters that still have cities.
        uiSearch.addTextChangeListener { _, s ->
            listAdapter?.setNewInstance(getListSortDatas(if (s.isBlank()) citys else citys.filter { po ->
                listOf(
                    po.name,
                    po.nameEn,
                    po.nameEs,
                    po.nameHk,
                    po.nameTw,
                    po.nameZh
                ).any {
                    it?.contains(s) == true
                }
            }))
        }

        retryPosition()
    }

    private fun retryPosition() {
        rxLifeScope.launch {
            val jsonObject = repository.getPositionCity().await()

            // cities.adm2 becomes the shown name and cities.id becomes the id that onClickPosion
            // reports.
            val cities = jsonObject.getJSONObject("cities")
            val adm2 = "${cities.getString("adm2")}"
            val id = "${cities.getString("id")}"


            // The label reads as the resource string, then ": ", then the name.
            uiPositionCity.text = String.format(getResString(R.string.app_text2020) + ": %s", adm2)
            positionCityId = id
            positionCityName = adm2

        }
    }

    /**
     * Slides in from the bottom; the dismiss animator below slides it back out.
     */
    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }

    private fun getListSortDatas(citys: List<CityPo>): MutableList<CityPo> {
        // Groups by the uppercased first character of each city's first field; for example, first
        // "beijing" goes under "B".
        return citys.groupBy {
            // this will return A for Aaron
            it.first.substring(0, 1).uppercase()
        }//Map<String, List<CityPo>>
            .toSortedMap(compareBy {
                // sort the map by key
                it
            })//Map<String, List<CityPo>> keys are sorted
            .let {
                val concat = mutableListOf<CityPo>()
                // The output is ordered as [header A, A cities…, header B, B cities…]; the cities
                // in each group keep their input order.
                it.keys.sorted().forEach { key ->
                    // id -1 marks a letter header row
                    concat += CityPo().apply {
                        // id -1 is the header marker that CountryViewHolder.bind checks.
                        id = -1
                        first = key
                        name = key
                    }

                    // The key comes from the map's own keys, so the lookup is non-null.
                    concat += it.get(key)!!
                }

                concat
            }
    }

    inner class CountryListAdapter :
        BaseQuickAdapter<CityPo, CountryViewHolder>(
            R.layout.item_country_list,
            null
        ) {

        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CountryViewHolder {
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_country_list, parent, false)
            return CountryViewHolder(view)
        }

        override fun convert(holder: CountryViewHolder, item: CityPo) {
            // getItemPosition finds the item's index in the adapter's current data.
            holder.bind(item, getItemPosition(item))
        }
    }

    inner class CountryViewHolder(view: View) : ZqsBaseViewHolder<CityPo>(view) {

        var countryPo: CityPo? = null
        var uiCon: View = itemView.findViewById(R.id.country_con)
        var uiName: TextView = itemView.findViewById(R.id.country_name)
        var uiLine: View = itemView.findViewById(R.id.country_line)

        /**
         * Rows are recycled, so each branch resets the listener, clickability and divider that the
         * other branch may have set.
         */
        override fun bind(countryPo: CityPo, position: Int) {
            super.bind(countryPo, position)
            this.countryPo = countryPo
            if (countryPo.id != -1) {
                uiCon.setOnClickListener {
                    clickItemListener(countryPo)
                    dismiss()
                }
                uiCon.isClickable = true
                uiLine.isVisible = true
                uiName.text = countryPo.name
            } else {
                uiCon.setOnClickListener(null)
                uiCon.isClickable = false
                // isInvisible hides the divider but keeps its space, so header rows keep the same
                // height.
                uiLine.isInvisible = true
                uiName.text = countryPo.first.uppercase()
            }
        }
    }

    @PreventQuickOnClick(R.id.position_city)
    fun onClickPosion() {
        if (positionCityId != null && positionCityName != null) {
            // The position row carries locationId rather than id, so listeners receive a CityPo
            // whose id is left at its default.
            clickItemListener(CityPo().apply {
                locationId = positionCityId
                name = positionCityName
            })
            dismiss()
        }
    }

    @PreventQuickOnClick(R.id.retry_position)
    fun onClickRetryPosion() {
        // When the location provider is off, only the system location settings are opened; the
        // user has to tap retry again afterwards.
        if (!GPSUtils.isLocationProviderEnabled()) {

            fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return
        }

        // Repeats the retryPosition parsing, but shows a loading dialog while it runs and a toast
        // with the error message on failure.
        val block = {
            rxLifeScope.launch({
                val jsonObject = repository.getPositionCity().await()

                val cities = jsonObject.getJSONObject("cities")
                val adm2 = "${cities.getString("adm2")}"
                val id = "${cities.getString("id")}"

                uiPositionCity.text = String.format(getResString(R.string.app_text2020) + ": %s", adm2)
                positionCityId = id
                positionCityName = adm2

            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
        // Both callbacks passed to requestPermission run the same block, so the fetch is tried
        // whichever callback is invoked.
        fragment.requestPermission(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ), {
            block()
        }, {
            block()
        })

    }
}
