/*
 * Pairs a string-keyed integer map with a list of integer attributes.
 */
package com.sydanor.app.ui.page.main.index.scene

data class Data(val data:Map<String,Int>, val attr:List<Int>)
