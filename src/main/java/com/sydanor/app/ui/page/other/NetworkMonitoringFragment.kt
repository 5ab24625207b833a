/*
 * Runs a one-time network check screen: on lazy load it records whether a network is available,
 * starts the ripple animation and schedules two one-shot timer tasks. The first checks the local
 * Wi-Fi or mobile link after 4 seconds and the second pings the server after 6 seconds. Each task
 * runs on its Timer's own thread and posts its view changes to the main thread through viewScope.
 * Both tasks read the single netWorkAvailable value taken at load time. onDestroyView cancels both
 * tasks and timers, and it relies on onLazyLoad having assigned the tasks first.
 */
package com.sydanor.app.ui.page.other

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.NetworkUtils
import com.sydanor.common.utils.Ping
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseFragment
import com.lxj.xpopup.widget.LoadingView
import com.skyfishjy.library.RippleBackground

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_network_monitoring)
class NetworkMonitoringFragment : BaseFragment() {

    @BindView(R.id.iv_fail)
    lateinit var ivFail: ImageView

    @BindView(R.id.iv_fail_ping)
    lateinit var ivFailPing: ImageView

    @BindView(R.id.lv_undertest)
    lateinit var loadingView: LoadingView

    @BindView(R.id.lv_undertest_ping)
    lateinit var loadingViewPing: LoadingView

    @BindView(R.id.iv_complete)
    lateinit var ivComplete: ImageView

    @BindView(R.id.iv_complete_ping)
    lateinit var ivCompletePing: ImageView

    @BindView(R.id.tv_text)
    lateinit var tvText: TextView

    @BindView(com.facebook.R.id.content)
    lateinit var rippleBackground: RippleBackground

    lateinit var task: TimerTask
    /**
     * Set once in onLazyLoad and read by both tasks; nothing refreshes it later, so both results
     * are judged against the state at load time.
     */
    var netWorkAvailable = true

    lateinit var task1: TimerTask
    private var timer: Timer? = null
    private var timer1: Timer? = null

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text300), null)
        // Sampled before either task is scheduled, so both tasks see the same value.
        netWorkAvailable = NetworkUtils.isNetWorkAvailable(context)
        rippleBackground.startRippleAnimation()
        initControl()
        initPing()
    }

    // Checks the local connection (Wi-Fi or mobile data) after a short delay
    private fun initControl() {
        // Runs on the Timer thread, so every branch switches to Dispatchers.Main before touching
        // views. With no network the fail icon shows. When Wi-Fi is connected, whether Wi-Fi data
        // is enabled decides the icon. Otherwise, whether mobile data is enabled decides it.
        task1 = object : TimerTask() {
            override fun run() {
                if (!netWorkAvailable) {
                    viewScope.launch(Dispatchers.Main) {
                        loadingView.visibility = View.GONE
                        ivComplete.visibility = View.GONE
                        ivFail.visibility = View.VISIBLE
                    }
                } else {
                    // Wi-Fi is checked first; once it is connected, the mobile data setting is not
                    // consulted.
                    if (NetworkUtils.isWiFiConnected(context)) {
                        if (NetworkUtils.isWifiDataEnable(context)) {
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }
                        } else {
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        if (NetworkUtils.isMobileDataEnable(context)) {
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }
                        } else {
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }

        }
        // Runs once after a 4000 ms delay, which is 2000 ms before the ping task, so the link
        // result appears first.
        timer1 = Timer().apply { schedule(task1, 4000) }
    }

    // Pings the server after a short delay and shows the result
    private fun initPing() {
        task = object : TimerTask() {
            override fun run() {
                // Any exception from the ping is treated as a failed ping, so the task still
                // reaches a UI update.
                val flag = try {
                    Ping.ping(Uri.parse(HttpConfig.DOHOME_DOMAIN).host ?: HttpConfig.DOHOME_DOMAIN)
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                // The message depends on both checks: ping ok and network available gives normal,
                // ping failed and network available gives server exception, and no network gives
                // abnormal whatever the ping result.
                if (flag) {
                    viewScope.launch(Dispatchers.Main) {
                        // getString needs the fragment attached, so only the text update is
                        // guarded; the icon changes below run either way.
                        if (isAdded) {
                            if (netWorkAvailable) {
                                tvText.text = getString(R.string.network_connection_is_normal)
                            } else {
                                tvText.text = getString(R.string.network_connection_abnormal)
                            }
                        }
                        loadingViewPing.visibility = View.GONE
                        ivFailPing.visibility = View.GONE
                        ivCompletePing.visibility = View.VISIBLE
                    }
                } else {
                    viewScope.launch(Dispatchers.Main) {
                        if (isAdded) {
                            if (netWorkAvailable) {
                                tvText.text = getString(R.string.server_exception)
                            } else {
                                tvText.text = getString(R.string.network_connection_abnormal)
                            }
                        }
                        loadingViewPing.visibility = View.GONE
                        ivFailPing.visibility = View.VISIBLE
                        ivCompletePing.visibility = View.GONE
                    }
                }
            }

        }
        // Fires once after 6000 ms; the timer is kept so onDestroyView can cancel it.
        timer = Timer().apply { schedule(task, 6000) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the tasks stops any pending run, and cancelling the timers ends their
        // background threads.
        task.cancel()
        task1.cancel()
        timer?.cancel()
        timer1?.cancel()
    }
}
