/*
 * Declares a response parser whose result type is the LoginPo object.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.LoginPo

class FaceBookLoginResponse : ResponseParse<LoginPo>()
