package com.galtenor.kxqp.ads;

/**
 * What every ad plugin of the older generation (AdsFactory and the ads it makes) carries: the network
 * it came from (ad_source, an AdsFactory type such as ADMOB). An ad copies it from its factory.
 */
public class BaseAd {
    protected int ad_source = AdsFactory.DEFAULT_AD_TYPE;

    public void setAd_source(int adSource) {
        this.ad_source = adSource;
    }

    public void cloneBaseData(AdsFactory factory) {
        if (factory != null) {
            ad_source = factory.ad_source;
        }
    }
}
