package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore

/**
 * A/B test switches, read from the groups the server gave this user (ServiceAbUtil keeps them in
 * DataStore.abGroups).
 */
object AbTestHelper {

    /** The IP-CDN test: ApiClient then resolves through CustomDns and swaps SNI to the CDN host. */
    fun isIpCdnEnabled(): Boolean = "ip_cdn" in DataStore.abGroups.readValue()

    /** The ad cache test: full-screen ads come from the cache pool (CachePoolUtil), filled ahead. */
    fun isTestGroup(): Boolean = "ad_cache" in DataStore.abGroups.readValue()

    /** The cache pool is read unless the server turns it off for this user. */
    fun isEnabledByDefault(): Boolean = "ad_cache_off" !in DataStore.abGroups.readValue()

    /** The AdMob price test: full-screen bids take learnt prices (AdMobPriceUtil). */
    fun isOptionZEnabled(): Boolean = "ad_price" in DataStore.abGroups.readValue()

    /** The free-VIP offer after a closed pay dialog (RewardUtil.checkLimit). */
    fun isFq1Enabled(): Boolean = "fq1" in DataStore.abGroups.readValue()

    /** The calculator-disguise test: group fs1 or fs2 offers it (CalculatorDisguise.isDisguiseSupported). */
    fun isFsAnyEnabled(): Boolean = DataStore.abGroups.readValue().let { "fs1" in it || "fs2" in it }

    /** In group fs2 alone the disguise is offered only once a clone has been made. */
    fun isFs2Only(): Boolean = DataStore.abGroups.readValue().let { "fs2" in it && "fs1" !in it }

    /** The "fq" look of the pay page and the pay dialog. */
    fun isAlwaysEnabled(): Boolean = "fq" in DataStore.abGroups.readValue()

    /** The quarterly offer is left out: the trial pay dialog offers the yearly trial. */
    fun isDisabledOptionQ(): Boolean = "disable_option_q" in DataStore.abGroups.readValue()

    /** The home tutorial guides (OpTutorialGuide): groups fp1 and fp2. */
    @JvmStatic
    fun isFp1OrFp2Enabled(): Boolean = DataStore.abGroups.readValue().let { "fp1" in it || "fp2" in it }

    /** The one-tap clone page (OneTapCloneActivity, StartupHotAppListUtil): groups fp1 and fp3. */
    @JvmStatic
    fun isFp1OrFp3Enabled(): Boolean = DataStore.abGroups.readValue().let { "fp1" in it || "fp3" in it }

    /** Refreshes this user's groups from the server (kept for two hours, see ServiceAbUtil). */
    fun applyAbTestGroups() {
        ServiceAbUtil.fetchDailyAbInfo()
    }
}
