/*
 * Keeps a shared, reference-counted set of package names that handle messaging, wireless-settings
 * and dial intents, and reorders app lists so a fixed set of social packages comes first.
 * collectResolvers raises the count and fills the set. release lowers the count and empties the
 * set when it reaches zero. isExcluded tests a package against that set plus a few name rules.
 * sortSocialFirst works on lists of CachedAppInfo, matching their gameLib against SOCIAL_PACKAGES.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppListHelper {
    /**
     * Maps package name to true for every activity found by collectResolvers; only membership is
     * ever read. It is static, so all callers share it, and it is emptied whenever refCount
     * returns to zero.
     */
    private static Map resolvedPackages = new HashMap();
    /**
     * Counts collectResolvers calls not yet matched by release; the set is cleared when this is
     * zero at the start of a collect or at the end of a release.
     */
    private static int refCount = 0;
    public static String gameDataTag = "AddGameData";
    /**
     * Array order is the priority order in sortSocialFirst: an app matching an earlier entry is
     * placed before one matching a later entry.
     */
    public static final String[] SOCIAL_PACKAGES = {"com.facebook.katana", "com.whatsapp", "com.twitter.android", "com.supercell.clashofclans", "com.supercell.clashroyale", "com.hcg.cok.gp", "com.facebook.orca", "com.facebook.lite", "com.snapchat.android", "com.instagram.android", "com.skype.rover", "com.skype.raider", "co.vine.android", "jp.gree.android.app", "com.tumblr", "com.viber.voip", "jp.naver.line.android", "org.telegram.messenger", "com.kakao.talk", "com.facebook.groups", "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.qqlite", "com.immomo.momo", "com.sina.weibo", "com.alibaba.android.babylon", "com.duowan.mobile"};

    public static boolean isExcluded(String pkgName) {
        // Returns true for null or empty names, for any package collected by collectResolvers, and
        // for names ending in .stk, .stk1 or .stk2. For example, "a.b.stk1" is excluded but
        // "a.b.stk3" is not. Before any collect the set is empty, so only the name rules apply.
        if (pkgName == null || pkgName.length() == 0 || resolvedPackages.get(pkgName) != null || pkgName.endsWith(".stk") || pkgName.endsWith(".stk1") || pkgName.endsWith(".stk2")) {
            return true;
        }
        return false;
    }

    public static void release() {
        refCount--;
        // Clamped so that a release without a matching collectResolvers cannot push the count
        // below zero and put off the next clearing.
        if (refCount < 0) {
            refCount = 0;
        }

        // The last holder leaving empties the shared set, so isExcluded falls back to its name
        // rules alone.
        if (refCount == 0) {
            resolvedPackages.clear();
        }
    }

    public static void collectResolvers(Context context) {
        // The first holder starts from an empty set; later holders add to what earlier ones
        // collected.
        if (refCount == 0) {
            resolvedPackages.clear();
        }
        refCount++;
        ResolveInfo info;
        Intent intent;
        List<ResolveInfo> resolvers;
        try {
            PackageManager pm = context.getPackageManager();
            intent = new Intent("android.intent.action.SENDTO");
            pm.queryIntentActivities(intent, 0);
            intent = new Intent("android.intent.action.VIEW");
            intent.setType("vnd.android-dir/mms-sms");
            resolvers = pm.queryIntentActivities(intent, 0);
            // Falls back to a plain SENDTO query when nothing handles the SMS/MMS view type.
            if (resolvers == null || resolvers.size() == 0) {
                intent = new Intent("android.intent.action.SENDTO");
                resolvers = pm.queryIntentActivities(intent, 0);
            }

            // Each loop adds the owning package of every matching activity; a package found by
            // several queries is stored once.
            for (int i = 0; i < resolvers.size(); i++) {
                info = (ResolveInfo) resolvers.get(i);
                if (!resolvedPackages.containsKey(info.activityInfo.packageName)) {
                    resolvedPackages.put(info.activityInfo.packageName, true);
                }
            }

            intent = new Intent("android.settings.WIRELESS_SETTINGS");
            resolvers = pm.queryIntentActivities(intent, 0);

            for (int i = 0; i < resolvers.size(); i++) {
                info = (ResolveInfo) resolvers.get(i);
                if (!resolvedPackages.containsKey(info.activityInfo.packageName)) {
                    resolvedPackages.put(info.activityInfo.packageName, true);
                }
            }

            intent = new Intent("android.intent.action.DIAL");
            resolvers = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < resolvers.size(); i++) {
                info = (ResolveInfo) resolvers.get(i);
                if (!resolvedPackages.containsKey(info.activityInfo.packageName)) {
                    resolvedPackages.put(info.activityInfo.packageName, true);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Mutates and returns the same list. For each SOCIAL_PACKAGES entry in array order, the first
     * app whose gameLib equals it is taken out. The rest are sorted with SortKeyComparator, and
     * the taken apps are put back in front. For example, [X, com.whatsapp, com.facebook.katana]
     * becomes [com.facebook.katana, com.whatsapp, X], because katana comes first in the array.
     */
    public static ArrayList sortSocialFirst(ArrayList appList) {
        ArrayList localArrayList = new ArrayList();
        int i = 0;
        while (i < SOCIAL_PACKAGES.length) {
            String packageName = SOCIAL_PACKAGES[i];
            int j = 0;
            while (j < appList.size()) {
                // Every element is cast to CachedAppInfo; a list holding any other type fails
                // here.
                if (packageName.equals(((CachedAppInfo) appList.get(j)).gameLib)) {
                    localArrayList.add(appList.get(j));
                    break;
                }
                j++;
            }
            i++;
        }
        // removeAll goes by equals, which CachedAppInfo does not override, so only the very
        // objects picked above are removed. A second app with the same package name stays among
        // the sorted rest.
        appList.removeAll(localArrayList);
        Collections.sort(appList, new SortKeyComparator());
        appList.addAll(0, localArrayList);
        i= 0;
        while (i < appList.size()) {
            i++;
        }

        return appList;
    }


}
