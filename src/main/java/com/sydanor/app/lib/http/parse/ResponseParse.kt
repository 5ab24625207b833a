/*
 * Parses an OkHttp response as an HttpResult envelope around the requested type and returns its
 * info payload when ret is "1", otherwise throwing HttpParseException with ret and desc. Each
 * parse first sets the global internet-enabled flag back to true. A ret of "9" also queues
 * main-thread work that opens login, blanks the stored token and toasts desc.
 */
package com.sydanor.app.lib.http.parse

import com.sydanor.app.lib.http.pojo.HttpResult
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.loginInfo
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.common.state.manage.net.NetStatusManager
import com.hjq.toast.ToastUtils
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Response
import rxhttp.wrapper.entity.ParameterizedTypeImpl
import rxhttp.wrapper.parse.SimpleParser
import rxhttp.wrapper.utils.Converter

public open class ResponseParse<T> : SimpleParser<T> {

    protected constructor() : super()

    public constructor(type: Type) : super(type)

    override fun onParse(response: Response): T {
        if (!NetStatusManager.isEnableToInternet) {
            NetStatusManager.isEnableToInternet = true
        }
        // Builds HttpResult<mType> at runtime, so a parser made for String reads the body as
        // HttpResult<String> and info comes back typed.
        val type: Type = ParameterizedTypeImpl[HttpResult::class.java, mType]
        val data: HttpResult<T>
        try { //获取data字段
            data = Converter.convert<HttpResult<T>>(response, type)
        } catch (e: Exception) { //Json解析异常了，说明没有按照既定格式返回数据
            // Any conversion failure becomes code "-2000000" with the HTTP status in the message
            // and the original exception kept as cause.
            throw HttpParseException("-2000000", "http code error:" +  response.code, response, response.code, e)
        }
        val ret: String = data.ret
        if (ret != "1") {
            if (ret == "9") {
                // Fire-and-forget: the exception below is thrown on the calling thread without
                // waiting for this block.
                GlobalScope.launch(Dispatchers.Main) {
                    SkipUtils.skipToLogin(true)
                    val globalRepository = Repository.getGlobalRepository()
                    // The token is blanked on the loaded object, and it is written back only when
                    // login info exists.
                    val clearToken = globalRepository.loginInfo?.apply {
                        token = ""
                    }
                    if (clearToken != null) {
                        globalRepository.loginInfo = clearToken
                    }
                    ToastUtils.show(data.desc)
                }
            }
            //服务端ret不等于1，说明引发了错误，将desc字段，作为参数抛出
            throw HttpParseException(ret, data.desc, response, response.code, null)
        }
        // Throws NullPointerException if ret is "1" but info is null.
        return data.info!!
    }
}
