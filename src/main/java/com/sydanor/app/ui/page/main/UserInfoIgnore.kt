/*
 * Accepts a UserInfoPo and discards it, so invoking it has no effect.
 */
package com.sydanor.app.ui.page.main

import com.sydanor.app.lib.http.pojo.UserInfoPo

object UserInfoIgnore:(UserInfoPo)->Unit{
    override fun invoke(it: UserInfoPo) {
    }
}
