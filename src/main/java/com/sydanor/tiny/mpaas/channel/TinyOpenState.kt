/*
 * Lists the stages a tiny app goes through when opened: an update request, then download and
 * install, each ending in success or failure.
 */
package com.sydanor.tiny.mpaas.channel

enum class TinyOpenState {

    /**
     * 请求更新
     */
    REQUEST_UPDATEING,
    /**
     * 下载中
     */
    DOWLOADING,
    /**
     * 下载成功
     */
    DOWLOAD_SUCCESS,
    /**
     * 下载失败
     */
    DOWLOAD_FAIL,
    /**
     * 安装中
     */
    INSTALLING,
    /**
     * 安装成功
     */
    INSTALL_SUCCESS,
    /**
     * 安装失败
     */
    INSTALL_FAIL
}
