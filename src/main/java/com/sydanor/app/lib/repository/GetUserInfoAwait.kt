/*
 * Wraps a user-info request so that, once it completes, the nickname, avatar and uid are copied
 * into the stored login record and saved, and a timezone update is sent when the server's value
 * differs from the device's.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.UserInfoPo
import java.util.Calendar
import rxhttp.IAwait

class GetUserInfoAwait(private val source: IAwait<UserInfoPo>,private val repository: Repository): IAwait<UserInfoPo> {

    override suspend fun await(): UserInfoPo {
        val po = source.await()
        if (po != null) {
            // Without a stored login record nothing is merged and no timezone update is sent.
            val loginPo = repository.getLoginInfo()
            if (loginPo != null) {
                loginPo.nickname = po.nickname
                loginPo.avatar = po.avatar
                loginPo.uid = po.uid

                repository.setLoginInfo(loginPo)

                // Push the device timezone to the server when the stored one differs
                if(!po.timezone.isNullOrEmpty() && po.timezone != Calendar.getInstance().timeZone.id) {
                    repository.rxLifeScope.launch {
                        // The update runs in a separate coroutine, so await returns without
                        // waiting for it.
                        repository.toTimeZone(Calendar.getInstance().timeZone.id, 0)?.await()
                    }
                }
            }
        }

        return po
    }
}
