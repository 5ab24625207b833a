/*
 * A Facebook login action that does nothing and shares the launcher's function type.
 */
package com.sydanor.app.ui.page.verify

object FaceBookLoginNoop : () -> Unit { override fun invoke() {} }
