package com.sydanor.app.lib.utils

/**
 * 本地音乐(以 JSON 发给小程序, 属性名即字段名)
 */
class MusicPo {
    var id: String = ""
    var name: String? = null
    /** 时长(秒) */
    var duration: Int = 0
    var fileUrl: String? = null
    var artist: String? = null
    var size: Long = 0
}
