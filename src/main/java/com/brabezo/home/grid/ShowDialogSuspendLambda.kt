/*
 * Wraps a plain callback as a coroutine body that runs it once and ignores the scope.
 */
package com.brabezo.home.grid

import kotlinx.coroutines.CoroutineScope

internal class ShowDialogSuspendLambda(
    private val onShow: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.onShow.invoke()
    }
}
