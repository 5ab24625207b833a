/*
 * Declares a ResponseParse subclass typed to ConfigPo, adding no members.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.ConfigPo

class ConfigByUsResponse : ResponseParse<ConfigPo>()
