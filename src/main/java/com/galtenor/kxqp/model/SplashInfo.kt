package com.galtenor.kxqp.model

/**
 * One house splash ad (activity/adlast): an image or a video with an icon and two texts, shown for
 * [countdown] seconds. A tap opens the store page of [packageName] (clickType 1) or [linkUrl] (2).
 */
data class SplashInfo(
    var gameId: Int = 0,
    var description: String? = null,
    var callToAction: String? = null,
    var iconUrl: String? = null,
    var imageUrl: String? = null,
    var videoUrl: String? = null,
    var linkUrl: String? = null,
    var packageName: String? = null,
    var isImage: Boolean = true,
    var countdown: Int = 5,
    var clickType: Int = 0,
)
