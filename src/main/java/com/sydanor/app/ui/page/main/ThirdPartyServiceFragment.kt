/*
 * Shows a fixed list of third-party voice and smart-home services in a vertical list and sends the
 * user to a linking screen when a row is tapped. onViewCreated sets the header title, then builds
 * the list, groups it by flagBit and hands it to the adapter. Each row's tap handler switches on
 * that item's flagBit. Flags 0 and 1 read the current user info from mainVM to choose a
 * bound-success screen or a login screen. Flags 2 to 7 open a web view with a URL from HttpConfig.
 */
package com.sydanor.app.ui.page.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.sydanor.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.ThirdPartyService
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleLoginFragment

@LayoutId(R.layout.fragment_third_party_service)
class ThirdPartyServiceFragment : BaseVmFragment() {

    @BindView(R.id.rv_thirdparth)
    lateinit var uiThirdparth: RecyclerView
    /**
     * Stays null until initDeviceList creates the adapter and attaches it to the RecyclerView.
     */
    var listAdapter: MiniProgramTheme? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeadCommonTvHeadEvent(getString(R.string.my_fragment_other_server),null)
        initDeviceList()
    }

    private fun initDeviceList() {
        // Each flagBit appears once here (0, 1, 7, 5, 6, 2, 3, 4), so grouping keeps this exact
        // display order.
        val themeLove = mutableListOf<ThirdPartyService>(
            ThirdPartyService(R.mipmap.app_my_alexa3, getString(R.string.my_fragment_alexa), 0),
            ThirdPartyService(
                R.mipmap.app_my_assistant3, getString(R.string.my_fragment_google_assistance), 1
            ),
            ThirdPartyService(
                R.mipmap.app_my_smartthings,
                getString(R.string.app_text1041),
                7
            ),
            ThirdPartyService(
                R.mipmap.alice, getString(R.string.app_text1038), 5
            ),
            ThirdPartyService(
                R.mipmap.hass, getString(R.string.app_text1039), 6
            ),
            ThirdPartyService(
                R.mipmap.app_my_tt3, getString(R.string.my_fragment_tmall), 2
            ),
            ThirdPartyService(
                R.mipmap.app_my_mi3, getString(R.string.my_fragment_mi), 3
            ),
            ThirdPartyService(
                R.mipmap.app_my_baidu3, getString(R.string.my_fragment_baidu), 4
            )
        )

        uiThirdparth.layoutManager = LinearLayoutManager(uiThirdparth.context, RecyclerView.VERTICAL, false)
        listAdapter = MiniProgramTheme()
        uiThirdparth.adapter = listAdapter
        // Copies the grouped result into a mutable list before giving it to the adapter.
        listAdapter?.setNewInstance(getListSortDatas(themeLove).toMutableList())
    }

    /** Groups the services by flagBit, keeping the order in which each flag first appears. **/
    private fun getListSortDatas(list: List<ThirdPartyService>?): List<ThirdPartyService> {
        // LinkedHashMap keeps keys in first-insertion order. For example, flags [0, 1, 0] come out
        // as [0, 0, 1]. A null list gives an empty result.
        val cityMap = LinkedHashMap<String, MutableList<ThirdPartyService>>()
        list?.let {
            for (city in it) {
                if (cityMap[city.flagBit.toString()] == null) {
                    cityMap[city.flagBit.toString()] = ArrayList()
                }
                cityMap[city.flagBit.toString()]?.add(city)
            }
        }
        val sortCities = ArrayList<ThirdPartyService>()
        cityMap.keys.forEach {
            // Every key was created together with a list in the loop above, so the lookup always
            // finds a list.
            sortCities.addAll(cityMap[it]!!)
        }
        return sortCities
    }

    inner class MiniProgramTheme : BaseQuickAdapter<ThirdPartyService, MiniProgramThemeViewHolder>(
        R.layout.item_thirdparty) {
        /**
         * The position comes from looking the item up in the adapter's data, not from the holder's
         * position.
         */
        override fun convert(holder: MiniProgramThemeViewHolder, item: ThirdPartyService) =
            holder.bind(item, getItemPosition(item))

        /**
         * Inflates the same row layout that the constructor declares, then wraps it in this
         * fragment's own holder type.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): MiniProgramThemeViewHolder {
            return MiniProgramThemeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_thirdparty, parent, false))
        }
    }

    inner class MiniProgramThemeViewHolder(view: View) : ZqsBaseViewHolder<ThirdPartyService>(view) {
        override fun bind(countryPo: ThirdPartyService, position: Int) {
            super.bind(countryPo, position)

            val clTab = itemView.findViewById<ConstraintLayout>(R.id.cl_thirdparty_item)
            val imageView = itemView.findViewById<ImageView>(R.id.cl_thirdparth_ioca)
            val name = itemView.findViewById<TextView>(R.id.tv_thirdparth_name)

            imageView.setImageResource(countryPo!!.icon)
            name.text = countryPo.name

            // The listener is replaced on each bind and captures the item just bound, so a
            // recycled row acts for its current service.
            clTab.setOnClickListener {
                when (countryPo.flagBit) {
                    0 -> {
                        // The bound-success screen opens only when user info is loaded and
                        // isLinkAlexa is true. A null user info value falls through to the login
                        // screen.
                        this@ThirdPartyServiceFragment.mainVM.userInfos.value?.let {
                            if (it.isLinkAlexa)
                                skipToFragment(AmazonBindSuccessFragment())
                            else
                                skipToFragment(AmazonLoginFragment())

                        } ?: skipToFragment(AmazonLoginFragment())
                    }

                    1 -> {
                        this@ThirdPartyServiceFragment.mainVM.userInfos.value?.let {

                            // Scans the linked OAuth clients for "10". return@forEach only moves
                            // on to the next element, but once a match sets isClient it stays
                            // true. An empty list leaves it false and leads to the login screen.
                            var isClient = false
                            it.linkedOauthClient.forEach { client ->
                                if (client == "10") {
                                    isClient = client == "10"
                                    return@forEach
                                }
                            }
                            if (isClient) {
                                skipToFragment(GoogleBindSuccessFragment())
                            } else {
                                skipToFragment(GoogleLoginFragment())
                            }
                        } ?: skipToFragment(GoogleLoginFragment())
                    }

                    // For flags 2 to 7, the row's name becomes the web view's title.
                    2 -> skipToWebView(HttpConfig.tiaoMaoAiUrl, countryPo.name)
                    3 -> skipToWebView(HttpConfig.xiaoMiAiUrl, countryPo.name)
                    4 -> skipToWebView(HttpConfig.baiDuAiUrl, countryPo.name)
                    5 -> skipToWebView(HttpConfig.alice, countryPo.name)
                    6 -> skipToWebView(HttpConfig.hass, countryPo.name)
                    7-> skipToWebView(HttpConfig.smartthings, countryPo.name)
                    else -> {}
                }
            }
        }
    }
}
