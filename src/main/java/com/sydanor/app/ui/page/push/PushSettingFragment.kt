/*
 * Shows and edits the push notification settings held in the shared cached object
 * AppParams.pushSetting. Every handler changes that one object in place, updateUI draws it, and
 * updatePushSetting sends the whole object to the server. On first load the cache is shown at once
 * and then refreshed; with no cache, the screen waits for the network. The do-not-disturb time
 * range comes back from PushAddDisturbFragment through a LiveEventBus event that is observed here.
 */
package com.sydanor.app.ui.page.push

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.PushSettingPo
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.jeremyliao.liveeventbus.LiveEventBus

import rxhttp.retry

/**
 * 推送设置主页面
 */
@LayoutId(R.layout.fragment_push_setting)
class PushSettingFragment : BaseFragment() {
    @BindView(R.id.notify_is_open)
    lateinit var uiPushEnable: ImageView
    @BindView(R.id.push_con)
    lateinit var uiPushCon: View
    @BindView(R.id.notify_status)
    lateinit var uiNotifyStatus: ImageView
    @BindView(R.id.warn_status)
    lateinit var uiWarnStatus: ImageView
    @BindView(R.id.disturb_status)
    lateinit var uiDisturbStatus: ImageView
    @BindView(R.id.disturb_status_tv)
    lateinit var uiDisturbStatusTv: TextView
    @BindView(R.id.disturb)
    lateinit var uiDisturbCon: View

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text596), null)

        val pushsetting = AppParams.pushSetting
        if (pushsetting != null) {
            //显示各个设置参数数据
            updateUI(pushsetting)
        }
        // With no cache there is nothing to draw, so the fetch uses retry(3) behind a loading
        // dialog. Pressing back on that dialog finishes the whole activity instead of leaving an
        // empty page; a null result leaves the views unfilled.
        if (pushsetting == null){
            // 无缓存时带重试加载，取消加载框则关闭页面
            rxLifeScope.launch({
                val po = repository.getPushSetting().retry(3).await()
                po?.let {
                    AppParams.pushSetting = it
                    updateUI(it)
                }
            }, onStart = {
                this@PushSettingFragment.showLoadingDialog(0L, backCallback = {
                    activity?.finish()
                })
            }, onFinally = {
                this@PushSettingFragment.hideLoadingDialog()
            })
        }else{
            //刷新数据
            rxLifeScope.launch {
                // The cache is already on screen, so this refresh runs with no dialog and no
                // retry. Any result replaces the cache and redraws.
                val po = repository.getPushSetting().await()
                po?.let {
                    AppParams.pushSetting = it
                    updateUI(it)
                }
            }
        }

        // The payload is two (hour, minute) pairs, start first and end second, each turned into
        // seconds since midnight. For example (22, 30) gives 22*3600 + 30*60 = 81000. The event is
        // dropped when nothing is cached.
        LiveEventBus.get<Array<Pair<Number, Number>>>(PushAddDisturbFragment.EVENT_UPDATE_PUSH_TIME).observe(this,{
            //记录勿扰时间段
            val pushSetting = AppParams.pushSetting
            if (pushSetting != null){
                pushSetting.durationStartSecond = it[0].first.toInt()*60*60+it[0].second.toInt()*60
                pushSetting.durationEndSecond = it[1].first.toInt()*60*60+it[1].second.toInt()*60

                updateUI(pushSetting)

                // The new range is saved together with all the current switch flags, since the
                // request always carries the full setting.
                updatePushSetting()
            }
        })
    }

    /**
     * 更新推送设置
     */
    private fun updatePushSetting(){
        // Each flag counts as on only when it equals 1; any other value is sent as false. With no
        // cache this method sends nothing.
        val pushSetting = AppParams.pushSetting
        if (pushSetting != null){
            rxLifeScope.launch {
                repository.toSetPushSetting(pushSetting.pushEnable==1,pushSetting.warnEnable==1,
                    pushSetting.infoEnable==1, pushSetting.pushDurationEnable==1,
                    pushSetting.durationStartSecond, pushSetting.durationEndSecond)
                    .await()
                // Redraws from the same object once the request completes. This is also what
                // refreshes sub-switch icons that the click handlers do not redraw themselves.
                updateUI(pushSetting)
            }
        }
    }

    /**
     * A flag value of 1 means on, and anything else means off. Turning off the master switch hides
     * push_con with INVISIBLE, which keeps its space. Turning off do-not-disturb removes its row
     * with GONE.
     */
    private fun updateUI(pushSetting: PushSettingPo){
        when(pushSetting.pushEnable){
            1->{
                uiPushEnable.setImageResource(R.mipmap.app_select)
                uiPushCon.visibility = View.VISIBLE
            }
            else->{
                uiPushEnable.setImageResource(R.mipmap.app_unselect)
                uiPushCon.visibility = View.INVISIBLE
            }
        }
        when(pushSetting.infoEnable){
            1->{
                uiNotifyStatus.setImageResource(R.mipmap.app_select)
            }
            else->{
                uiNotifyStatus.setImageResource(R.mipmap.app_unselect)
            }
        }
        when(pushSetting.warnEnable){
            1->{
                uiWarnStatus.setImageResource(R.mipmap.app_select)
            }
            else->{
                uiWarnStatus.setImageResource(R.mipmap.app_unselect)

            }
        }
        when(pushSetting.pushDurationEnable){
            1->{
                uiDisturbStatus.setImageResource(R.mipmap.app_select)
                uiDisturbCon.visibility = View.VISIBLE
            }
            else->{
                uiDisturbStatus.setImageResource(R.mipmap.app_unselect)
                uiDisturbCon.visibility = View.GONE
            }
        }

        // Converts seconds back to HH:MM. For 81000: 81000/60/60 = 22 and 81000/60%60 = 1350%60 =
        // 30, giving "22:30~…". Leftover seconds are dropped, and hours are not wrapped at 24.
        val sH = pushSetting.durationStartSecond/60/60
        val sM = pushSetting.durationStartSecond/60%60
        val eH = pushSetting.durationEndSecond/60/60
        val eM = pushSetting.durationEndSecond/60%60
        val duration = "%02d:%02d~%02d:%02d".format(sH, sM, eH, eM)
        uiDisturbStatusTv.text = duration
    }

    /**
     * The master switch flips the info, warn and do-not-disturb flags along with itself, so they
     * always match it right after a click. Only the master icon and container change here; the
     * sub-switch icons update after the save returns.
     */
    @OnClick(R.id.notify_is_open)
    fun onClickNotifyIsOpen() {
        val pushSetting = AppParams.pushSetting
        if (pushSetting != null){
            when(pushSetting.pushEnable){
                1->{
                    uiPushEnable.setImageResource(R.mipmap.app_unselect)
                    uiPushCon.visibility = View.INVISIBLE
                    pushSetting.pushEnable = 0

                    pushSetting.infoEnable = 0
                    pushSetting.warnEnable = 0
                    pushSetting.pushDurationEnable = 0
                }
                else->{
                    uiPushEnable.setImageResource(R.mipmap.app_select)
                    uiPushCon.visibility = View.VISIBLE
                    pushSetting.pushEnable = 1

                    pushSetting.infoEnable = 1
                    pushSetting.warnEnable = 1
                    pushSetting.pushDurationEnable = 1
                }
            }
        }
        //更新网络
        updatePushSetting()
    }

    /**
     * Flips only infoEnable and leaves the master flag as it is, so sub-flags can differ from it
     * after this click.
     */
    @OnClick(R.id.notify_status)
    fun onClickNotifyStatus() {
        val pushSetting = AppParams.pushSetting
        if (pushSetting != null){
            when(pushSetting.infoEnable){
                1->{
                    uiNotifyStatus.setImageResource(R.mipmap.app_unselect)
                    pushSetting.infoEnable = 0
                }
                else->{
                    uiNotifyStatus.setImageResource(R.mipmap.app_select)
                    pushSetting.infoEnable = 1
                }
            }
        }
        updatePushSetting()
    }

    @OnClick(R.id.warn_status)
    fun onClickWarnStatus() {
        val pushSetting = AppParams.pushSetting
        if (pushSetting != null){
            when(pushSetting.warnEnable){
                1->{
                    uiWarnStatus.setImageResource(R.mipmap.app_unselect)
                    pushSetting.warnEnable = 0
                }
                else->{
                    uiWarnStatus.setImageResource(R.mipmap.app_select)
                    pushSetting.warnEnable = 1
                }
            }
        }
        updatePushSetting()
    }

    /**
     * Besides the flag, this shows or removes the time range row at once, matching what updateUI
     * does.
     */
    @OnClick(R.id.disturb_status)
    fun onClickDisturbStatus() {
        val pushSetting = AppParams.pushSetting
        if (pushSetting != null){
            when(pushSetting.pushDurationEnable){
                1->{
                    uiDisturbStatus.setImageResource(R.mipmap.app_unselect)
                    uiDisturbCon.visibility = View.GONE
                    pushSetting.pushDurationEnable = 0
                }
                else->{
                    uiDisturbStatus.setImageResource(R.mipmap.app_select)
                    uiDisturbCon.visibility = View.VISIBLE
                    pushSetting.pushDurationEnable = 1
                }
            }
        }
        updatePushSetting()
    }

    /**
     * The chosen range is not returned here. It arrives as the EVENT_UPDATE_PUSH_TIME event
     * observed in onLazyLoad, which stores and saves it.
     */
    @OnClick(R.id.disturb)
    fun onClickNotifyDisturb() {
        //跳转到勿扰设置时间段页面
        skipToFragment(PushAddDisturbFragment())
    }
}
