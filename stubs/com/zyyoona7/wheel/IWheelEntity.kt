// Stand-in for the unserved WheelView library (com.zyyoona7.wheel): an item that gives the text
// WheelView shows for it.
package com.zyyoona7.wheel

interface IWheelEntity {
    fun getWheelText(): String
}
