package com.galtenor.kxqp.ads.admob;

import android.content.Context;

import com.galtenor.kxqp.ads.AdsFactory;

/** AdMob as an older-generation ad plugin. No ad type of that generation is built in, so every getAD gives none. */
public class AdMobFactory extends AdsFactory {
    private static AdMobFactory instance;

    public static synchronized AdsFactory getInstance(Context context) {
        if (instance == null) instance = new AdMobFactory();
        return instance;
    }

    @Override
    public <T> T getAD(int type) {
        return null;
    }
}
