// Stand-in for Unity LevelPlay (com.unity3d.mediation): init succeeds at once; no ad format ever fills.
package com.unity3d.mediation;

import android.content.Context;

public class LevelPlay {
    public enum AdFormat { INTERSTITIAL }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        listener.onInitSuccess(new LevelPlayConfiguration());
    }
}
