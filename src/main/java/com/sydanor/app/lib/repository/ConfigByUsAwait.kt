/*
 * Awaits a config and then sets AppParams.config, writes it to local storage and passes its domain
 * to setSuggessDns.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.ConfigPo
import rxhttp.IAwait

class ConfigByUsAwait(private val source: IAwait<ConfigPo>, private val repository: Repository) : IAwait<ConfigPo> {
    override suspend fun await(): ConfigPo {
        val usConfig = source.await()
        usConfig?.run {
            // If term is null, the agreement text already stored is kept.
            term?.let { AppParams.agreement = it }
            AppParams.config = this
            repository.setConfigInLocal(this)
            repository.setSuggessDns(domain)
        }
        return usConfig
    }
}
