package com.sydanor.app.lib.repository

import com.sydanor.app.lib.http.pojo.CountryPo
import kotlin.jvm.internal.Ref
import rxhttp.IAwait

class CountryListAwait(private val countlist: Ref.ObjectRef<CountryPo>) : IAwait<CountryPo?> {
    override suspend fun await(): CountryPo? {
        // Reads the ref at await time, so later assignments are seen.
        return countlist.element
    }
}
