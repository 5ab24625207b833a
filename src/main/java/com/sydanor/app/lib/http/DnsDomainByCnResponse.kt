/*
 * Declares a ResponseParse subclass typed to DomainDnsPo, adding no members.
 */
package com.sydanor.app.lib.http

import com.sydanor.app.lib.http.parse.ResponseParse
import com.sydanor.app.lib.http.pojo.DomainDnsPo

class DnsDomainByCnResponse : ResponseParse<DomainDnsPo>()
