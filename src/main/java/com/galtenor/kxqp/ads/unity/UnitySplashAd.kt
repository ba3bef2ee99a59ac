package com.galtenor.kxqp.ads.unity

import com.galtenor.kxqp.ads.base.SplashAd

/** Unity's splash: a LevelPlay interstitial (UnityFactory inits LevelPlay for that format only). */
class UnitySplashAd : SplashAd()
