package vast.model

/** Why an ad did not load or show: a network's own code and message, or one of the framework's below. */
data class AdError(val code: Int, val message: String?) {
    companion object {
        @JvmField val NO_REWARD = AdError(1001, "no rewarded ad for this network")
        @JvmField val LOAD_FAILED_BY_SDK_NOT_INIT = AdError(1002, "the network has no rewarded ad ready")
        @JvmField val NO_CACHE = AdError(1003, "no ad loaded or cached")
        fun sdkMissing() = AdError(1004, "no SDK for this network")
        fun adFactoryMissing() = AdError(1005, "no ad factory for this network")
        fun factoryNotFound() = adFactoryMissing()
        fun loaderNotFound() = AdError(1006, "no ad loader for this network")
        fun impressionTimeout() = AdError(1007, "the ad was not shown in time")
        fun timeoutError() = impressionTimeout()
        fun notLoaded() = AdError(1008, "no ad loaded")
        fun notRewarded() = AdError(1009, "closed before the reward")
        fun claimFailed() = AdError(1010, "the reward could not be claimed")
    }
}
