/*
 * Called when GoogleLoginManager's sign-out completes; usable as a lambda.
 */
package com.sydanor.app.lib.utils.googleLogin

fun interface OnGoogleSignOutListener {
    fun onSignOutSuccess()
}
