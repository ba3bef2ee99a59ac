package ad.event

import ad.track.PlaceAdRequest

/** The stages of taking an ad from a cache pool, or of readying an ad network's SDK before a load. */
enum class CacheCheckStage : PlaceAdRequest {
    SDK_CHECK_INIT, SDK_INIT_DONE, CHECK_CACHE, CHECK_CACHE_LEGAL
}
