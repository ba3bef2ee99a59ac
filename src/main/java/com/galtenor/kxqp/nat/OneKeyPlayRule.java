/*
 * Flags a package whose resources define a string "guagua_down_tip" that contains "一键玩".
 * describe() labels the hit as auto-play software instead of using the base class's modifier
 * message.
 */
package com.galtenor.kxqp.nat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

final class OneKeyPlayRule extends DetectionRule {
    final InstalledAppScanner scanner;

    OneKeyPlayRule(InstalledAppScanner scanner) {
        super(scanner, (byte)0);
        this.scanner = scanner;
    }

    @Override
    final String describe() {
        return "检测到挂机软件: " + matchedPackage + "!";
    }

    @Override
    public final boolean matches(PackageInfo pinf, Context context) {
        boolean match = false;
        Resources rs = context.getResources();
        // An id of 0 means the scanned package has no such string, so it does not match.
        int id = rs.getIdentifier("guagua_down_tip", "string", context.getPackageName());
        if(id > 0 && rs.getString(id).contains("一键玩")) {
            this.matchedPackage = pinf.packageName;
            match = true;
        }

        return match;
    }
}
