package com.galtenor.kxqp.util

import android.util.Log

object LogUtil {
    @JvmStatic fun d(tag: String, msg: String) = Log.d(tag, msg).let {}
    @JvmStatic fun debug(tag: String, msg: String) = d(tag, msg)
    @JvmStatic fun log(tag: String, msg: String) = d(tag, msg)
    @JvmStatic fun logUL(tag: String, msg: String) = d(tag, msg)
    @JvmStatic fun i(tag: String, msg: String) = Log.i(tag, msg).let {}
    @JvmStatic fun info(tag: String, msg: String) = i(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) = Log.e(tag, msg, t).let {}

    fun log(tag: String, msg: () -> String) = d(tag, msg())
    fun logULLazy(tag: String, msg: () -> String) = d(tag, msg())
}
