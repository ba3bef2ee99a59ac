package com.galtenor.kxqp.util

import android.app.Application
import com.galtenor.kxqp.datastore.DataStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import prefs.SharedPrefsUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RewardCoinDialogsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The first call of a new day clears the coins collected that day, in storage and in memory. */
    @Test
    fun dailyResetStartsTheDaysCoinsAtZero() {
        DataStore.init(app)
        RewardCoinDialogs.addCoins(app, 30)
        val total = RewardCoinDialogs.getCoinCount().value

        SharedPrefsUtil.putLong(app, "mc_config", "reward_time_record", System.currentTimeMillis() - 86_400_000L * 2)
        RewardCoinDialogs.resetDailyReward(app)
        RewardCoinDialogs.addCoins(app, 10)

        assertEquals(10, RewardCoinDialogs.getRewardCoinCount().value)
        assertEquals(10, SharedPrefsUtil.getInt(app, "mc_config", "reward_coin_count", -1))
        assertEquals(total + 10, SharedPrefsUtil.getInt(app, "mc_config", "coin_count", -1))
    }
}
