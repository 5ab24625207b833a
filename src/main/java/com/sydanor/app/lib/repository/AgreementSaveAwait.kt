/*
 * Returns the wrapped await's agreement after storing it in AppParams and, as JSON under key
 * "agreement", in the HTTP MMKV store.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.common.utils.toJson
import rxhttp.IAwait

internal class AgreementSaveAwait(
    private val newAwait: IAwait<AgreementPo>
) : IAwait<AgreementPo> {
    override suspend fun await(): AgreementPo {
        return newAwait.await().also {
            AppParams.agreement = it
            // Persisting is skipped when httpMMKV is null.
            Repository.httpMMKV?.putString("agreement", it.toJson())
        }
    }
}
