/*
 * Wraps another await so any failure, cancellation included, yields the agreement already held in
 * AppParams instead of throwing.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import rxhttp.IAwait

internal class AgreementFallbackAwait(
    private val newAwait: IAwait<AgreementPo>
) : IAwait<AgreementPo> {
    override suspend fun await(): AgreementPo {
        return try {
            newAwait.await()
        } catch (t: Throwable) {
            AppParams.agreement
        }
    }
}
