/*
 * Wraps a temporary login request, flags the result as temporary and saves it through the
 * repository before returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.LoginPo
import rxhttp.IAwait

class ToLoginTempAwait(private val source: IAwait<LoginPo>,private val repository: Repository): IAwait<LoginPo> {

    override suspend fun await(): LoginPo {
        val po = source.await()
        po.isTempLogin = true

        repository.setLoginInfo(po)

        return po
    }
}
