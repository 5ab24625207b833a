/*
 * Marker types passed as null that give otherwise clashing extension overloads distinct
 * signatures.
 */
package com.sydanor.net.api.abs

/** 占位符参数    忽略，仅用于利用泛型找出唯一的方法 */
sealed class PlaceholderParam {
    sealed class P1
    sealed class P2
    sealed class P3
}
