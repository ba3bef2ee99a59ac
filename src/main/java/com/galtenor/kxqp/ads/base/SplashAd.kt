package com.galtenor.kxqp.ads.base

/** A network's splash (interstitial) ad, as BaseFactory.getSplashAd gives it. */
abstract class SplashAd : BaseAd()
