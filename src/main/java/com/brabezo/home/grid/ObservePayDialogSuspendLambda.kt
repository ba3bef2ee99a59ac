/*
 * Collects the pay-dialog close flow and hands each value to PayDialogStatusCollector for the home
 * fragment.
 */
package com.brabezo.home.grid

import app.prefs.VipStatusFlow
import kotlinx.coroutines.CoroutineScope

internal class ObservePayDialogSuspendLambda(
    private val home: HomeFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VipStatusFlow.getPayDialogCloseFlow().collect(PayDialogStatusCollector(this.home))
    }
}
