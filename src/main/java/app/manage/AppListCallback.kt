/*
 * Callback interface that receives a loaded app list, a selected app and refresh requests.
 */
package app.manage

interface AppListCallback {
  fun onAppsLoaded(appList: List<AppInfo>)
  fun onAppSelected(appInfo: AppInfo)
  fun onRefresh()
}
