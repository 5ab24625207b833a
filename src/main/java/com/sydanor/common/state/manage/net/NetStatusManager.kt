/*
 * Tracks the device's connection type and internet reachability by registering one
 * ConnectivityManager callback, and fans changes out to two audiences: Function3 listeners that
 * get (old type, new type, reachability), and java.util.Observer instances notified with the new
 * reachability Boolean. All state lives in the single NetworkCallbackImpl held by callbackImpl,
 * which the system calls and which every getter and listener method reads. init must run once,
 * after CommonInitImpl.context is available, before any callbacks arrive. Optional Lifecycle
 * arguments remove a listener or observer on ON_DESTROY.
 */
package com.sydanor.common.state.manage.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sydanor.common.Config
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.state.manage.BaseManager
import com.sydanor.common.utils.Observable2
import com.sydanor.common.utils.WifiUtils
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

object NetStatusManager : BaseManager<Function3<NetType, NetType, Boolean, Unit>>() {

    /**
     * init registers whichever instance is held at that moment, while listeners and getters always
     * use the current one, so both only stay in step while this field is not replaced after init.
     */
    var callbackImpl: NetworkCallbackImpl = NetworkCallbackImpl()

    override fun addListener(listener: Function3<NetType, NetType, Boolean, Unit>) {
        callbackImpl.mListener.add(listener)
    }

    override fun rmListener(listener: Function3<NetType, NetType, Boolean, Unit>) {
        callbackImpl.mListener.remove(listener)
    }

    fun init() {
        // The builder is used with its default capabilities, so the callback hears about every
        // network that matches that default request.
        val builder = NetworkRequest.Builder()
        val request = builder.build()
        val cm =
            CommonInitImpl.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerNetworkCallback(request, callbackImpl)
    }

    /**
     * Can differ from the last type the callbacks stored, because getCurrentNetType reports WIFI
     * whenever WifiUtils sees Wi-Fi details.
     */
    val netType: NetType
        get() = callbackImpl.getCurrentNetType()

    val currentNetWork: Network?
        get() = callbackImpl.currentNetWork

    /**
     * The setter goes through setEnableToInternet, so observers fire only when the value actually
     * changes.
     */
    var isEnableToInternet: Boolean
        get() = callbackImpl.getEnableToInternet()
        set(pEnable) = callbackImpl.setEnableToInternet(pEnable)

    /**
     * The observer's update receives the new reachability as a Boolean argument.
     */
    fun addObserverEnable(lifeCycle: Lifecycle? = null, observer: Observer) {
        callbackImpl.mObserverNet.addObserver(observer)
        lifeCycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callbackImpl.mObserverNet.deleteObserver(
                observer
            )
        })
    }

    fun rmObserverEnable(observer: Observer) {
        callbackImpl.mObserverNet.deleteObserver(observer)
    }

    /**
     * @param lifeCycle  生命周期的所有者，传入后，在界面销毁时自动移除观察者
     * listener 监听器 old,new,net_enable
     */
    fun addListener(
        lifeCycle: Lifecycle? = null,
        listener: Function3<NetType, NetType, Boolean, Unit>
    ) {

        addListener(listener)

        // Once the lifecycle reaches ON_DESTROY the listener is removed, so a screen does not have
        // to call rmListener itself.
        lifeCycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) rmListener(
                listener
            )
        })

    }


    class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {

        companion object {
            private const val TAG = "NetworkStatusChange"
        }

        /**
         * CopyOnWriteArrayList lets a listener be added or removed from another thread, or from
         * inside a callback, while forEach walks a snapshot.
         */
        var mListener: MutableList<Function3<NetType, NetType, Boolean, Unit>> = CopyOnWriteArrayList()
        var mObserverNet: Observable2 = Observable2()

        /**
         * Set in onAvailable and cleared in onLost only when the lost network is this same one.
         */
        var currentNetWork: Network? = null
        private var enableToInternet = false
        /**
         * Holds the largest Network.hashCode seen in onCapabilitiesChanged.
         */
        private var maxNetId = 0

        private var currentNetType = NetType.NONE


        /**
         * Listeners run before the field is updated, so they get the old value as the first
         * argument. For example, WIFI to MOBILE calls each one with (WIFI, MOBILE, enable).
         * Passing the value already stored calls no listener.
         */
        fun setCurrentNetType(value: NetType) {
            if (value != currentNetType) {
                try {
                    mListener.forEach {
                        it.invoke(currentNetType, value, enableToInternet)
                    }
                } catch (e: java.util.ConcurrentModificationException) {
                    e.printStackTrace()
                }

            }
            currentNetType = value
        }

        fun getCurrentNetType(): NetType {
            // The stored type is returned only when there is no SSID (getSsid gives "" for
            // "<unknown ssid>") and the MAC is the placeholder. Otherwise Wi-Fi is connected.
            if (WifiUtils.getSsid() == "" && WifiUtils.getMacAddress() == "02:00:00:00:00:00") {
                return currentNetType
            }
            return NetType.WIFI
        }


        fun getEnableToInternet() = enableToInternet

        /**
         * Observers are notified before the field changes, so reading getEnableToInternet inside
         * an observer still returns the previous value.
         */
        fun setEnableToInternet(pEnable: Boolean) {
            if (pEnable != enableToInternet) {
                mObserverNet.notifyObservers(pEnable)
            }
            enableToInternet = pEnable
        }


        /**
         * The reachability probe runs right here on the callback thread, so a DNS lookup plus a
         * wait of up to 300 ms blocks it.
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            currentNetWork = network
            setEnableToInternet(isHaveNet(network))

        }

        private fun isHaveNet(network: Network): Boolean {

            // getByName resolves the host through this specific network. Any IOException,
            // including an unknown host, counts as unreachable.
            val reachable = try {
                val ipAddress = network.getByName(Config.PING_ADDRESS)
                ipAddress.isReachable(300)
            } catch (e: java.io.IOException) {
                false
            }

            return reachable
        }

        /**
         * The loss of a network other than the tracked one is ignored. Reachability is updated
         * before the type, so listeners receive the new enable value.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            if (network == currentNetWork) {
                currentNetWork = null
                setEnableToInternet(isHaveNet(network))
                setCurrentNetType(NetType.NONE)
            }
        }

        /**
         * Wi-Fi transport takes priority. For example, a cellular capability change for a network
         * other than currentNetWork leaves WIFI in place, but the same change for currentNetWork
         * switches to MOBILE. Any other transport, such as ethernet, sets NONE.
         */
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            if (network.hashCode() > maxNetId) {
                maxNetId = network.hashCode()
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                setCurrentNetType(NetType.WIFI)
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // A cellular network other than the current one does not replace Wi-Fi.
                if (currentNetType != NetType.WIFI || network == currentNetWork) {
                    setCurrentNetType(NetType.MOBILE)
                }
            } else {
                setCurrentNetType(NetType.NONE)
            }
        }
    }


}
