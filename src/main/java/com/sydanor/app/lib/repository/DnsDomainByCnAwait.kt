/*
 * Wraps an await so each fetched DNS domain result is first passed to the repository's
 * setSuggessDns, then returned unchanged.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DomainDnsPo
import rxhttp.IAwait

internal class DnsDomainByCnAwait(private val source: IAwait<DomainDnsPo>, private val repository: Repository) : IAwait<DomainDnsPo> {
    override suspend fun await(): DomainDnsPo {
        source.await().let {
            repository.setSuggessDns(it)
            return it
        }
    }

}
