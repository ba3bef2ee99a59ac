/*
 * Detector that walks every installed package not yet checked, builds a package context for it and
 * asks each DetectionRule in turn whether it matches. Packages that no rule matches, or whose APK
 * fails the file checks, go into checkedPackages, so later DetectionThread passes skip them. The
 * first match sets this detector's name from the rule's describe() and ends the scan with true.
 */
package com.galtenor.kxqp.nat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class InstalledAppScanner extends Detector {
    private Context context;
    private ArrayList detectors = new ArrayList();
    /**
     * Kept across detect() calls and only ever grows, so a package that was checked once is not
     * scanned again under the same name.
     */
    private HashSet<String> checkedPackages = new HashSet();

    public InstalledAppScanner(Context context) {
        this.context = context;
        this.detectors.add(new GameGuardianRule(this));
        this.detectors.add(new OneKeyPlayRule(this));
    }

    @Override
    public final boolean detect() {
        PackageManager pm = this.context.getPackageManager();

        for(PackageInfo pinf : pm.getInstalledPackages(0)) {
            if(!this.checkedPackages.contains(pinf.packageName)) {
                Context pkgContext;
                try {
                    ApplicationInfo pkgInf = pm.getApplicationInfo(pinf.packageName, 0);
                    if(pkgInf != null && pkgInf.sourceDir != null) {
                        File pkgFile = new File(pkgInf.sourceDir);
                        // skip missing, non-file or packages larger than 100 MB
                        if(!pkgFile.exists() || !pkgFile.isFile() || pkgFile.length() > 104857600L) {
                            this.checkedPackages.add(pinf.packageName);
                            continue;
                        }
                    }

                    // Flag value 2 is Context.CONTEXT_IGNORE_SECURITY; the rules read only
                    // resources through this context.
                    pkgContext = this.context.createPackageContext(pinf.packageName, 2);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found between listing and lookup is skipped without
                    // being marked, so the next pass tries it again.
                    continue;
                }

                for(DetectionRule detector : (ArrayList<DetectionRule>) this.detectors) {
                    try {
                        if(detector.matches(pinf, pkgContext)) {
                            this.setName(detector.describe());
                            return true;
                        }

                        // The package is marked after any rule returns false. If every rule throws
                        // instead, it stays unmarked and is retried on the next pass.
                        this.checkedPackages.add(pinf.packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
