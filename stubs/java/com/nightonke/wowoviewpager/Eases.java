// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

public class Eases {
    public enum EaseType {
        EaseInSine;

        /** Eased progress for a linear progress in 0..1. */
        public float ease(float t) {
            return (float) (1 - Math.cos(t * Math.PI / 2));
        }
    }
}
