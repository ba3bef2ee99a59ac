package com.galtenor.kxqp.util

/** Lazy debug logging for this package's helpers: the message is built only when it is logged. */
internal fun log(message: () -> String) = LogUtil.log("kxqp", message)

internal fun log2(message: () -> String) = LogUtil.log("kxqp", message)

internal fun JINFO(message: () -> String) = LogUtil.log("kxqp", message)

/** Logs under this string as the tag. */
fun String.v(message: () -> String) = LogUtil.log(this, message)

fun String.d(message: () -> String) = LogUtil.log(this, message)

/** Logs this string as an error line. */
val String.e: Unit get() = LogUtil.e("kxqp", this)
