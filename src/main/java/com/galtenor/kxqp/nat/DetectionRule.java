/*
 * Base for the per-package rules that InstalledAppScanner runs: matches() inspects one installed
 * package and, on a hit, records its name so that describe() can build the warning text.
 */
package com.galtenor.kxqp.nat;

import android.content.Context;
import android.content.pm.PackageInfo;

abstract class DetectionRule {
    final InstalledAppScanner owner;
    /**
     * Set by matches() only on a hit, so describe() gives a meaningful package name only after a
     * true result.
     */
    String matchedPackage;

    private DetectionRule(InstalledAppScanner scanner) {
        this.owner = scanner;
    }

    String describe() {
        return "检测到修改器: " + this.matchedPackage + "!";
    }

    abstract boolean matches(PackageInfo pipk, Context context);

    DetectionRule(InstalledAppScanner scanner, byte unused) {
        this(scanner);
    }
}
