/*
 * Loads apps for the home grid and refreshes recommendations. Without a supplied list it reads the
 * downloaded apps, passes them to AppListUpdateSuspendLambda launched separately, then asks
 * AppListHelper for recommendations and compares the result with a snapshot of the previous list.
 */
package com.brabezo.home.grid

import app.coroutine.CoroutineLauncher
import app.download.DownloadManager
import app.manage.AppInfo
import com.galtenor.kxqp.util.AppListHelper
import kotlinx.coroutines.CoroutineScope

internal class GetUseAppSuspendLambda(
    private val useList: List<AppInfo>?,
    private val home: HomeFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a given list, fall back to the downloaded apps
        val apps: List<AppInfo> = useList
            ?: DownloadManager.getInstance(home.mContext).getMDownloadedAppList(-1, 0)

        CoroutineLauncher.launch(AppListUpdateSuspendLambda(home, apps))

        // toList copies the list, so the callback compares against the list as it was before the
        // request.
        val oldRecommendList = AppAdapter.recommendList.toList()
        AppListHelper.getAppRecommendList(home.mContext, apps) { newRecommendList ->
            onRecommendListLoaded(oldRecommendList, home, newRecommendList)
        }
    }

    private fun onRecommendListLoaded(
        oldRecommendList: List<AppInfo>,
        home: HomeFragment,
        newRecommendList: List<AppInfo>
    ) {
        // List equality compares elements in order, so an unchanged result skips the adapter
        // reset, but refreshUi still runs.
        if (newRecommendList != oldRecommendList) {
            AppAdapter.setRecommendList(newRecommendList)
            home.mAppAdapter.notifyDataSetChanged()
        }
        home.refreshUi()
    }
}
