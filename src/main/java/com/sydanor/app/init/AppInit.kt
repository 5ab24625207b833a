package com.sydanor.app.init

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.hjq.toast.ToastUtils
import com.sydanor.app.AppParams
import com.sydanor.app.lib.check.BleHeartChecker
import com.sydanor.app.lib.check.BleScanChecker
import com.sydanor.app.lib.check.NetStatusCorrectChecker
import com.sydanor.app.lib.check.SubscribeServerChecker
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.check.TcpHeartChecker
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.token
import com.sydanor.app.lib.utils.crash.CrashHandler
import com.sydanor.common.deamon.AppDeamon
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import rxhttp.RxHttpPlugins

/**
 * App模块初始化, beside CommonInitImpl, NetInitImpl and TinyInitImpl.
 */
object AppInit : com.sydanor.common.init.BaseInit() {

    /**
     * MMKV comes first: AppParams and Repository read it as soon as they are touched.
     */
    override fun onCreate(app: Application) {
        super.onCreate(app)
        MMKV.initialize(app)
        ToastUtils.init(app)
        initRxHttp()
        CrashHandler.register(app)
        createNotificationChannels(app)
    }

    /**
     * 同意协议后启动后台检查
     */
    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        AppDeamon.registerChecker(BleHeartChecker)
        AppDeamon.registerChecker(BleScanChecker)
        AppDeamon.registerChecker(NetStatusCorrectChecker)
        AppDeamon.registerChecker(SubscribeServerChecker)
        AppDeamon.registerChecker(SyncLocalDeviceChecker)
        AppDeamon.registerChecker(TcpHeartChecker)
    }

    /**
     * The HTTP client of every RxHttp request, and the login token as a common parameter (a query
     * parameter of GET, a field of the POST JSON body). The token is read at each request, so a
     * new login takes effect at once. With a "__debug_url" set (AppParams.isTestServer), every
     * request goes to that URL, whatever host it names.
     */
    fun initRxHttp() {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val testUrl = if (AppParams.isTestServer() == true) AppParams.testHost.toHttpUrlOrNull() else null
                if (testUrl == null) {
                    chain.proceed(request)
                } else {
                    val url = request.url.newBuilder().scheme(testUrl.scheme).host(testUrl.host).port(testUrl.port).build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
            }
            .build()
        RxHttpPlugins.init(client)
            .setOnParamAssembly { it.add("token", Repository.globalRepository.token) }
    }

    /**
     * "play_music": the channel of KeepAliveService's foreground notification.
     */
    private fun createNotificationChannels(app: Application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("play_music", "play_music", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
