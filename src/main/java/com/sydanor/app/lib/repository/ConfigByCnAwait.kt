/*
 * Awaits a config and publishes it: term to AppParams.agreement, the object to local storage and
 * AppParams.config, and domain to setSuggessDns.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.ConfigPo
import rxhttp.IAwait

class ConfigByCnAwait(private val source: IAwait<ConfigPo>,private val repository: Repository) : IAwait<ConfigPo> {
    override suspend fun await(): ConfigPo {
        val cnConfig = source.await()
        cnConfig?.run {
            // A null term leaves the previous agreement unchanged.
            term?.let {
                AppParams.agreement = it
            }
            repository.setConfigInLocal(this)
            AppParams.config = this
            repository.setSuggessDns(domain)
        }
        return cnConfig
    }
}
