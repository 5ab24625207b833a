/*
 * Flags the login result from the wrapped await as a temporary login, then stores it through the
 * repository before returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.LoginPo
import rxhttp.IAwait

internal class FaceBookLoginAwait(
    private val newAwait: IAwait<LoginPo>,
    private val repository: Repository
) : IAwait<LoginPo> {
    override suspend fun await(): LoginPo {
        return newAwait.await().also {
            it.isTempLogin = true
            repository.setLoginInfo(it)
        }
    }
}
