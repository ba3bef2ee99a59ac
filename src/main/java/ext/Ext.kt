package ext

import common.CoroutineLauncher
import kotlinx.coroutines.CoroutineScope

fun launchBackground(block: suspend CoroutineScope.() -> Unit) = CoroutineLauncher.launch(block)

fun launchMain(block: suspend CoroutineScope.() -> Unit) = CoroutineLauncher.launchMain(block)

/** Appends [value] and drops the oldest entries beyond [max]. */
fun <T> MutableList<T>.addLimited(value: T, max: Int) {
    add(value)
    while (size > max) removeAt(0)
}

/** A copy that later changes to the source list do not reach; null gives an empty list. */
val List<String>?.settingCopyOf: List<String>
    get() = this?.toList() ?: emptyList()
