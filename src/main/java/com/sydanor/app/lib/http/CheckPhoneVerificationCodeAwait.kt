/*
 * Awaits the wrapped request and returns true once it finishes without throwing.
 */
package com.sydanor.app.lib.http

import rxhttp.IAwait

class CheckPhoneVerificationCodeAwait(private val source: IAwait<*>):IAwait<Boolean>{
    override suspend fun await(): Boolean {
        source.await()
        return true
    }
}
