/*
 * Awaits a JSONObject and converts the entire object into an AgreementPo, without first unwrapping
 * any nested key.
 */
package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AgreementPo
import rxhttp.IAwait

class PrivacyAgreementAwait(private val source: IAwait<JSONObject>) : IAwait<AgreementPo> {
    override suspend fun await(): AgreementPo {
        val data = source.await()
        val po = data.toJavaObject(AgreementPo::class.java)
        return po
    }
}
