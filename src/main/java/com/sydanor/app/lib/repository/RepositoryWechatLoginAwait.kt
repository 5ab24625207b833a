/*
 * Awaits a login result, marks it as a temporary login and stores it in the repository before
 * returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.LoginPo
import rxhttp.IAwait

class RepositoryWechatLoginAwait(
    private val newAwait: IAwait<LoginPo>,
    private val repository: Repository
) : IAwait<LoginPo> {
    override suspend fun await(): LoginPo {
        var loginPo = newAwait.await()

        loginPo.isTempLogin = true
        repository.setLoginInfo(loginPo)

        return loginPo
    }
}
