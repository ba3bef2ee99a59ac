package app.coroutine

import common.ValueUtils
import kotlinx.coroutines.CoroutineScope

fun <T> blockingCall(block: suspend CoroutineScope.() -> T): T = ValueUtils.blockingGet(block)
