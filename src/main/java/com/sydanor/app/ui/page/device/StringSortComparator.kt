/*
 * Orders strings by their natural order, with null sorting before any non-null string.
 */
package com.sydanor.app.ui.page.device

class StringSortComparator : Comparator<String> {
    override fun compare(o: String?, o1: String?): Int {
        return compareValues(o, o1)
    }

}
