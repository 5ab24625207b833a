// Stand-in for the unserved rxhttp library (rxhttp.RxHttpPlugins): the set-up the app's rxhttp init gives every
// request, namely the OkHttp client and a hook that adds common parameters (such as the login token) to each
// request just before it is sent.
package rxhttp

import okhttp3.OkHttpClient
import rxhttp.wrapper.param.RxHttp

object RxHttpPlugins {

    @Volatile
    var okHttpClient: OkHttpClient = OkHttpClient()
        private set

    @Volatile
    var onParamAssembly: ((RxHttp) -> Unit)? = null
        private set

    @JvmStatic
    fun init(client: OkHttpClient): RxHttpPlugins {
        okHttpClient = client
        return this
    }

    @JvmStatic
    fun setOnParamAssembly(assembly: ((RxHttp) -> Unit)?): RxHttpPlugins {
        onParamAssembly = assembly
        return this
    }
}
