/*
 * Updates the reward, activity, native-icon and VIP items in the home adapter. It records whether
 * any step reported a change and redraws the grid once at the end only if one did.
 */
package com.brabezo.home.grid

import com.galtenor.kxqp.model.ActivityInfoM
import com.galtenor.kxqp.util.VipUtils
import kotlinx.coroutines.CoroutineScope

internal class UpdateActivityIconSuspendLambda(
    private val home: HomeFragment,
    private val nativeIconList: Boolean,
    private val activityList: Boolean,
    private val nativeList: List<ActivityInfoM>,
    private val appList: Boolean
) : suspend (CoroutineScope) -> Unit {
    
    override suspend fun invoke(scope: CoroutineScope) {
        // The boolean from setRewardItemShown is the starting value; later steps can only set
        // refresh to true, never back to false.
        var refresh = this.home.mAppAdapter.setRewardItemShown(this.nativeIconList)
        if (this.activityList) {
            this.home.mAppAdapter.setActivityList(this.nativeList)
            refresh = true
        }
        
        if (this.appList) {
            // Check if list is not empty
            if (this.home.mAppAdapter.getNativeIconList().isNotEmpty()) {
                // Clearing happens only when icons exist, so an empty list causes no extra redraw.
                this.home.mAppAdapter.setNativeIconList(ArrayList())
                refresh = true
            }
        }
        
        // The VIP item is requested only for users who are not VIP.
        refresh = if (this.home.mAppAdapter.setVipItemShown(!VipUtils.isVip(this.home.mContext))) true else refresh
        
        if (refresh) {
            this.home.mAppAdapter.notifyDataSetChanged()
        }
    }
}
