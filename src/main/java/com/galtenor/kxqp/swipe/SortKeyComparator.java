/*
 * Orders CachedAppInfo items by their sortLetters string and puts items whose key is "#" after all
 * others.
 */
package com.galtenor.kxqp.swipe;

import java.util.Comparator;

public final class SortKeyComparator implements Comparator {
    @Override
    public final int compare(Object objA, Object objB) {
        CachedAppInfo appA = (CachedAppInfo) objA;
        CachedAppInfo appB = (CachedAppInfo) objB;
        // Example: keys "B" and "#" give -1, so "B" comes first. Two "#" keys fall through to
        // compareTo and return 0.
        if (appB.sortLetters.equals("#") && !appA.sortLetters.equals("#")) {
            return -1;
        } else if (appA.sortLetters.equals("#") && !appB.sortLetters.equals("#")) {
            return 1;
        } else {
            return appA.sortLetters.compareTo(appB.sortLetters);
        }
    }
}
