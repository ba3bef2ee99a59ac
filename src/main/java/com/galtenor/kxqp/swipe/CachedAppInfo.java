/*
 * Holds one app's package name, label, version, icon path and flags. At construction it derives
 * sortLetters, a single index letter, from the label's pinyin form.
 */
package com.galtenor.kxqp.swipe;

import com.galtenor.kxqp.PinyinConverter;

public final class CachedAppInfo {
    public int flags;
    public String gameLib;
    public String gameName;
    public String icon;
    public String sortLetters;
    public int verCode;
    public String verName;

    public CachedAppInfo(String pkgName, String label, int verCode, String verName, String iconPath, int flags) {
        this.gameLib = pkgName;
        this.gameName = label;
        this.verCode = verCode;
        this.verName = verName;
        this.icon = iconPath;
        this.flags = flags;
        String pinyin = PinyinConverter.getInstance().toPinyin(label);
        // Only the first character is kept, upper-cased, so toPinyin must return at least one
        // character or substring throws. For example, "weixin" gives "W", while a result starting
        // with "3" gives "3" and fails the test below.
        pinyin = pinyin.substring(0, 1).toUpperCase();
        // Anything outside A to Z, such as digits or symbols, is grouped under "#".
        if (pinyin.matches("[A-Z]")) {
            this.sortLetters = pinyin.toUpperCase();
        } else {
            this.sortLetters = "#";
        }
    }

    @Override
    public final String toString() {
        return "CachedAppInfo{gameLib='" + this.gameLib + '\'' + ", gameName='" + this.gameName + '\'' + ", verCode=" + this.verCode + ", verName='" + this.verName + '\'' + ", icon='" + this.icon + '\'' + ", flags=" + this.flags + ", sortLetters='" + this.sortLetters + '\'' + '}';
    }
}
