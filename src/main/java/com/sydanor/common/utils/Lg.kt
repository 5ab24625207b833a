/*
 * Wraps android.util.Log and Toast so that every log and toast call does something only when
 * isDebug is true. Each e/i/d/v/w overload formats its message through getMsgFormat, which asks
 * getFunctionName for the calling thread and source location. init must run before toast.
 */
package com.sydanor.common.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import java.io.IOException

object Lg {
    val TAG_INIT : String = "[init]-->"
    val TAG_HTTP :String = "[http]-->"
    private const val APP_TAG = "SydaNorTag"
    /**
     * Set by init; toast reads it, so calling toast with isDebug true before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
    fun init(context: Context){
        mContext = context
    }
    fun toast(msg :String,length :Int = Toast.LENGTH_SHORT) {
        if (isDebug){
            Toast.makeText(mContext,msg,length).show()
        }
    }
    private fun getFunctionName():String{
        val tId = Thread.currentThread().stackTrace
        // Frames run from innermost outward, so skipping native, Thread and Lg frames leaves the
        // code that called into Lg first.
        tId.forEach {
            if (!it.isNativeMethod
                &&it.className!=Thread::class.java.name
                &&it.className!=Lg::class.java.name
            ){
                return "[ Thread:"+Thread.currentThread().name+", at "+
                        it.className+"."+it.methodName+"("+it.fileName+":"+it.lineNumber+")"+" ]"
            }
        }
        // Reached only if every frame is filtered out; the header then has no location.
        return ""
    }
    /**
     * trimIndent strips the shared indent and the leading and trailing blank lines, leaving two
     * lines: the location plus APP_TAG, then msg.
     */
    private fun getMsgFormat(msg:String)="""
                ${getFunctionName()}-->$APP_TAG-->
                $msg
                """.trimIndent()
    fun printCurrentFunction(){
        if(!isDebug){
            return
        }
        d(getMsgFormat(""))

    }
    open var isTest = false
        set(value) {
            if (isDebug){
                field = value
            }
        }
    val isDebug = false
    fun e(msg: String) {
        if (isDebug){
            Log.e(APP_TAG, getMsgFormat(msg))
        }
    }
    fun e(tag: String?, msg: String) {
        if (isDebug){
            Log.e(tag, getMsgFormat(msg))
        }
    }
    fun i(msg: String) {
        if (isDebug){
            Log.i(APP_TAG, getMsgFormat(msg))
        }
    }
    fun i(tag: String?, msg: String) {
        if (isDebug){
            Log.i(tag, getMsgFormat(msg))
        }
    }
    fun d(msg: String) {
        if (isDebug){
            Log.d(APP_TAG, getMsgFormat(msg))
        }
    }
    fun d(tag: String?, msg: String) {
        if (isDebug){
            Log.d(tag, getMsgFormat(msg))
        }
    }
    fun v(msg: String) {
        if (isDebug){
            Log.v(APP_TAG, getMsgFormat(msg))
        }
    }
    fun v(tag: String?, msg: String) {
        if (isDebug){
            Log.v(tag, getMsgFormat(msg))
        }
    }
    fun w(msg: String) {
        if (isDebug){
            Log.w(APP_TAG, getMsgFormat(msg))
        }
    }
    fun w(tag: String?, msg: String) {
        if (isDebug){
            Log.w(tag, getMsgFormat(msg))
        }
    }
    // Writing logs to a file is disabled; this does nothing.
    @Throws(IOException::class)
    fun write(path:String?,content:String?){
    }
}
