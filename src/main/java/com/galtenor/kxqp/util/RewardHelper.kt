package com.galtenor.kxqp.util

import android.content.Context

/** Remembers when the reward page was last opened from the home grid. */
object RewardHelper {
    @JvmStatic
    fun markRewardShown(context: Context) {
        context.getSharedPreferences("reward_helper", Context.MODE_PRIVATE).edit()
            .putLong("last_shown", System.currentTimeMillis()).apply()
    }
}
