/*
 * Holds one mutable, process-wide error URL, empty until assigned.
 */
package com.sydanor.tiny.mpaas.utils

object OverallUtil {
    var errorFormpassUrl :String=""
}
