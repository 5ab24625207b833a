/*
 * Awaits a DomainDnsPo, passes it to setSuggessDns and returns the same object.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.DomainDnsPo
import rxhttp.IAwait

class DnsDomainNewAwait(private val source: IAwait<DomainDnsPo>,private val repository: Repository) : IAwait<DomainDnsPo> {
    override suspend fun await(): DomainDnsPo {
        return source.await().apply {
            // Not reached if the source throws.
            repository.setSuggessDns(this)
        }
    }
}
