/*
 * Wraps a phone login request, marks the result as not temporary and saves it through the
 * repository before returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.LoginPo
import rxhttp.IAwait

class ToLoginByPhoneAwait(private val source: IAwait<LoginPo>,private val repository: Repository): IAwait<LoginPo> {

    override suspend fun await(): LoginPo {

        val po = source.await()
        po.isTempLogin = false

        repository.setLoginInfo(po)

        return po
    }
}
