package com.galtenor.kxqp.model

/** Cloud-game banner config; only stored and compared, no field is read yet. */
class ActivityBannerInfo {
    override fun equals(other: Any?) = other is ActivityBannerInfo
    override fun hashCode() = 0
}
