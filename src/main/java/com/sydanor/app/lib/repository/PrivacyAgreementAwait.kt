/*
 * Await that returns the agreement it already holds, without making any request.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.AgreementPo
import rxhttp.IAwait

class PrivacyAgreementAwait(val agreement: AgreementPo) : IAwait<AgreementPo> {
    override suspend fun await(): AgreementPo {
        return agreement
    }
}
