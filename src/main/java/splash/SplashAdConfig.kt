package splash

import com.galtenor.kxqp.model.SplashInfo

/** What LocalSplashActivity shows: the house ad, the place it stands for, and what to do when it closes. */
class SplashAdConfig(val adInfo: SplashInfo, val placeId: Int, val closeCallback: () -> Unit)
