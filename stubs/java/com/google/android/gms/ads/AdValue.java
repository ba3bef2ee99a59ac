// Stand-in for Google Mobile Ads (play-services-ads): AdValue, the paid value of an impression.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;

    public AdValue(long valueMicros) { this.valueMicros = valueMicros; }

    public long getValueMicros() { return valueMicros; }
}
