/*
 * Wraps a city list that is already loaded as an IAwait, without making any request.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.CityPo
import rxhttp.IAwait

class CitysAwait(private val citys: List<CityPo>) : IAwait<List<CityPo>> {
    override suspend fun await(): List<CityPo> {
        return citys
    }
}
