// Stand-in for the clone engine's launch service (the VM SDK's app.analytics.AppLaunchManager, which
// starts a clone's process in its virtual user space). It hands the launch to the engine stand-in
// (AppLauncher.launch, which starts the package's launch intent) and remembers, for this process,
// which clones it started, which is what hasAdFor answers (the clone is running).
package app.analytics;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AppLaunchManager {
    public static final AppLaunchManager instance = new AppLaunchManager();

    private final Set<String> started = new HashSet<>();

    /** Whether the clone (pkg, uid) was started in this process. */
    public synchronized boolean hasAdFor(String pkg, int uid) {
        return started.contains(uid + "/" + pkg);
    }

    /** Starts the clone the report names; false when the engine has no such clone. */
    public boolean sendReport(Context context, LaunchReportBuilder report) {
        boolean ok = AppLauncher.getInstance().launch(context, new AppLauncher.Builder()
                .setUid(report.uid).setPackageName(report.packageName).setPath(report.path));
        if (ok) {
            synchronized (this) {
                started.add(report.uid + "/" + report.packageName);
            }
        }
        return ok;
    }

    public static class LaunchReportBuilder {
        int uid;
        String packageName;
        String path;

        public LaunchReportBuilder withUid(int uid) {
            this.uid = uid;
            return this;
        }

        public LaunchReportBuilder withPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public LaunchReportBuilder withPath(String path) {
            this.path = path;
            return this;
        }

        public LaunchReportBuilder withFromLaunch(boolean fromLaunch) {
            return this;
        }

        public LaunchReportBuilder withAutoStart(boolean autoStart) {
            return this;
        }

        public LaunchReportBuilder withRefer(String refer) {
            return this;
        }
    }
}
