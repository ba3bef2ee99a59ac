/*
 * Passes the given apps to the home adapter's onAppsLoaded, then redraws the grid with
 * notifyDataSetChanged.
 */
package com.brabezo.home.grid

import app.manage.AppInfo
import kotlinx.coroutines.CoroutineScope

internal class AppListUpdateSuspendLambda(
    private val home: HomeFragment,
    private val apps: List<AppInfo>
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        this.home.mAppAdapter.onAppsLoaded(this.apps)
        this.home.mAppAdapter.notifyDataSetChanged()
    }
}
