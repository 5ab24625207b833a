/*
 * Shows the account security screen, rendering a UserInfoPo as country, email, phone, third-party
 * binding and password rows, and sending taps to the password, binding and account-deletion flows.
 * The user info comes from the constructor or from JSON restored out of instanceState, and
 * mainVm.userInfos then keeps it current. updateUI fetches the country list on first need and
 * caches it in countList for later calls. Account deletion deletes the account remotely, unbinds
 * BLE devices, waits, then goes to login.
 */
package com.sydanor.app.ui.page.other

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToLogin
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.app.ui.page.verify.BindEmailFragment
import com.sydanor.app.ui.page.verify.BindPhoneFragment
import com.sydanor.app.ui.page.verify.ReSetPwdVerifyFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.hjq.toast.ToastUtils

import kotlinx.coroutines.delay

@LayoutId(R.layout.fragment_account_secuity)
class AccountSecuityFragment : BaseFragment {

    @BindView(R.id.fix_pwd)
    lateinit var uiFixPwd: View

    @BindView(R.id.three_bind_con)
    lateinit var uiThreeBindCon: View

    @BindView(R.id.three_name)
    lateinit var uiThreeName: TextView

    @BindView(R.id.addr)
    lateinit var uiAddr: TextView

    @BindView(R.id.addr_con)
    lateinit var uiAddrCon: ViewGroup

    @BindView(R.id.email_tv)
    lateinit var uiEmailTv: TextView

    @BindView(R.id.email_unbind)
    lateinit var uiEmailUnbind: TextView

    @BindView(R.id.email_binded)
    lateinit var uiEmailBinded: TextView

    @BindView(R.id.phone_tv)
    lateinit var uiPhoneTv: TextView

    @BindView(R.id.phone_unbind)
    lateinit var uiPhoneUnbind: TextView

    @BindView(R.id.phone_binded)
    lateinit var uiPhoneBinded: TextView

    /**
     * Scoped to MainViewModelStoreOwner rather than this fragment, so this view model outlives the
     * fragment and can be reached by other code using that owner.
     */
    val mainVm: MainViewModel = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    ).get(MainViewModel::class.java)

    var userInfoPo: UserInfoPo? = null
    /**
     * Null until the first fetch in updateUI completes; afterwards updateUI matches against this
     * cache instead of requesting again.
     */
    var countList: List<CountryPo.CountryPoInfoPo>? = null

    constructor()

    /**
     * The no-arg constructor leaves userInfoPo null, so onLazyLoad depends on instanceState to
     * supply it before calling updateUI.
     */
    constructor(userInfoPo: UserInfoPo) {
        this.userInfoPo = userInfoPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as a JSON string so onLazyLoad can rebuild it with fastjson after the fragment is
        // recreated.
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.apply {
            // A restored copy replaces any value passed to the constructor.
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_120), null)
        // Renders the current value at once; the observer below replaces userInfoPo and re-renders
        // whenever the shared view model publishes new info, for as long as this fragment's
        // lifecycle allows.
        updateUI(userInfoPo!!)
        mainVm.userInfos.observe(this) {
            userInfoPo = it
            updateUI(it)
        }
    }

    fun updateUI(userInfoPo: UserInfoPo) {
        // A null or blank code skips the country row entirely, leaving uiAddrCon at its layout
        // visibility. Otherwise, with code 86 the first entry whose numberCode is 86 supplies
        // showName; with no match the row is left unchanged.
        if (userInfoPo.countryNumberCode.isNullOrBlank().not()) {
            if (null == countList) {
                rxLifeScope.launch {
                    // Runs in rxLifeScope, so the text is set only after the request returns.
                    val countryPo = repository.getCountryList()!!.await()
                    countList = countryPo.list
                    countryPo.list.firstOrNull {
                        it.numberCode == userInfoPo.countryNumberCode
                    }?.let {
                        uiAddr.text = it.showName
                        uiAddrCon.visibility = View.VISIBLE
                    }
                }
            } else {
                countList?.firstOrNull {
                    it.numberCode == userInfoPo.countryNumberCode
                }?.let {
                    uiAddr.text = it.showName
                    uiAddrCon.visibility = View.VISIBLE
                }
            }
        }
        //邮箱绑定状态
        if (userInfoPo.email == null) {
            uiEmailUnbind.visibility = View.VISIBLE
            uiEmailBinded.visibility = View.GONE
        } else {
            uiEmailTv.text = userInfoPo.email
            uiEmailBinded.visibility = View.VISIBLE
            uiEmailUnbind.visibility = View.GONE
        }
        //电话绑定状态
        if (userInfoPo.phone == null) {
            uiPhoneUnbind.visibility = View.VISIBLE
            uiPhoneBinded.visibility = View.GONE
        } else {
            uiPhoneTv.text = userInfoPo.phone
            uiPhoneBinded.visibility = View.VISIBLE
            uiPhoneUnbind.visibility = View.GONE
        }
        //三方绑定状态
        if (userInfoPo.nameByThree != null) {
            uiThreeBindCon.visibility = View.VISIBLE
            uiThreeName.text = userInfoPo.nameByThree
        } else {
            uiThreeBindCon.visibility = View.GONE
        }
        //登录类型 游客不显示修改密码
        if (userInfoPo.isVisit) {
            uiFixPwd.visibility = View.GONE
        } else {
            uiFixPwd.visibility = View.VISIBLE
        }
    }

    /**
     * 修改密码
     */
    @PreventQuickOnClick(R.id.fix_pwd)
    fun onClickFixPwd() {
        // Passes userInfoPo as it stands, which may be null, unlike the email and phone handlers.
        skipToFragment(ReSetPwdVerifyFragment(userInfoPo))
    }

    /**
     * 注销账号
     */
    @PreventQuickOnClick(R.id.reset_account)
    fun onClickResetAccount() {
        ComfirmDialog(
            requireContext(), dialogTitle = getString(R.string.user_info_fragment_text1),
            dialogContent = getString(R.string.user_info_fragment_text2),
            rightClick = {
                rxLifeScope.launch({
                    // If this remote call throws, the device unbinding, toast and login jump below
                    // do not run, while onFinally still hides the loading dialog.
                    repository.toDeleteAccount().await()//远程注销
                    // Devices of any other network type are left bound.
                    DeviceManage.getAllDevice().filter {
                        it.deviceNetType == DeviceNetType.BLE //只删除蓝牙设备
                    }.forEach { device ->
                        device.unbind()
                    }
                    // The loading dialog stays visible through this three-second pause, which
                    // comes before the toast and the jump to login.
                    delay(3000)
                    ToastUtils.show(getString(R.string.user_info_fragment_text3))
                    skipToLogin()
                }, onStart = {
                    showLoadingDialog()
                }, onFinally = {
                    hideLoadingDialog()
                })

            },
            rightColor = getResColor(R.color.app_colo2)
        ).showPopupWindow()
    }

    /**
     * 邮箱绑定
     */
    @PreventQuickOnClick(R.id.email_con)
    fun onClickEmailBind() {
        // The !! requires user info to be loaded before this row is tapped.
        skipToFragment(
            BindEmailFragment(userInfoPo!!)
        )
    }

    /**
     * 手机绑定
     */
    @PreventQuickOnClick(R.id.phone_con)
    fun onClickPhoneBind() {
        skipToFragment(
            BindPhoneFragment(userInfoPo!!)
        )

    }

}
