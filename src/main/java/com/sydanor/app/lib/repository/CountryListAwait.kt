/*
 * Wraps a CountryPo that is already loaded as an IAwait, without making any request.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.CountryPo
import rxhttp.IAwait

class CountryListAwait(private val countlist: CountryPo) : IAwait<CountryPo> {
    override suspend fun await(): CountryPo {
        return countlist
    }
}
