/*
 * Flags a package whose resources define a string named "forum" that contains "gameguardian.net",
 * and records that package's name for the warning text.
 */
package com.galtenor.kxqp.nat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

final class GameGuardianRule extends DetectionRule {
    final InstalledAppScanner scanner;

    GameGuardianRule(InstalledAppScanner scanner) {
        super(scanner, (byte)0);
        this.scanner = scanner;
    }

    @Override
    public final boolean matches(PackageInfo pinf, Context context) {
        boolean match = false;
        Resources rs = context.getResources();
        // The context passed in is the scanned package's own context, so the identifier resolves
        // against that app. An id of 0 means it has no such string, and the rule does not match.
        int id = rs.getIdentifier("forum", "string", context.getPackageName());
        if(id > 0 && rs.getString(id).contains("gameguardian.net")) {
            this.matchedPackage = pinf.packageName;
            match = true;
        }

        return match;
    }
}
