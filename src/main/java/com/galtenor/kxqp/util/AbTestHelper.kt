package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore

/**
 * A/B test switches, read from the groups the server gave this user (ServiceAbUtil keeps them in
 * DataStore.abGroups).
 */
object AbTestHelper {

    /** The IP-CDN test: ApiClient then resolves through CustomDns and swaps SNI to the CDN host. */
    fun isIpCdnEnabled(): Boolean = "ip_cdn" in DataStore.abGroups.readValue()

    /** The calculator-disguise test: group fs1 or fs2 offers it (CalculatorDisguise.isDisguiseSupported). */
    fun isFsAnyEnabled(): Boolean = DataStore.abGroups.readValue().let { "fs1" in it || "fs2" in it }

    /** In group fs2 alone the disguise is offered only once a clone has been made. */
    fun isFs2Only(): Boolean = DataStore.abGroups.readValue().let { "fs2" in it && "fs1" !in it }

    /** The "fq" look of the pay page and the pay dialog. */
    fun isAlwaysEnabled(): Boolean = "fq" in DataStore.abGroups.readValue()

    /** The quarterly offer is left out: the trial pay dialog offers the yearly trial. */
    fun isDisabledOptionQ(): Boolean = "disable_option_q" in DataStore.abGroups.readValue()

    /** Refreshes this user's groups from the server (kept for two hours, see ServiceAbUtil). */
    fun applyAbTestGroups() {
        ServiceAbUtil.fetchDailyAbInfo()
    }
}
