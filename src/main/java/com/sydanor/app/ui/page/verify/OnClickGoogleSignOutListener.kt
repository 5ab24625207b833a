/*
 * A Google sign-out listener; a successful sign-out triggers no further action.
 */
package com.sydanor.app.ui.page.verify

import com.sydanor.app.lib.utils.googleLogin.OnGoogleSignOutListener

/** 退出 Google 账号成功后不做任何处理。 */
class OnClickGoogleSignOutListener : OnGoogleSignOutListener {
    override fun onSignOutSuccess() {}
}
