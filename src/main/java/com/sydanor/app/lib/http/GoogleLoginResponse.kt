/*
 * Binds ResponseParse to LoginPo, adding no members or behaviour.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.LoginPo

class GoogleLoginResponse: ResponseParse<LoginPo>()
