/*
 * Awaits the city list from the source and stores it in AppParams.citys before returning it.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.CityPo
import rxhttp.IAwait

class CitysNewAwait(private val source: IAwait<List<CityPo>>) : IAwait<List<CityPo>> {
    override suspend fun await(): List<CityPo> {
        val result = source.await()
        // Reached only on success, so a failed request keeps the previous value.
        AppParams.citys = result
        return result
    }
}
