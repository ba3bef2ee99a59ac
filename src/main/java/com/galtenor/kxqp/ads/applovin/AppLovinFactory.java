package com.galtenor.kxqp.ads.applovin;

import android.content.Context;

import com.galtenor.kxqp.ads.AdsFactory;

/** AppLovin as an older-generation ad plugin. No ad type of that generation is built in, so every getAD gives none. */
public class AppLovinFactory extends AdsFactory {
    private static AppLovinFactory instance;

    public static synchronized AdsFactory getInstance(Context context) {
        if (instance == null) instance = new AppLovinFactory();
        return instance;
    }

    @Override
    public <T> T getAD(int type) {
        return null;
    }
}
