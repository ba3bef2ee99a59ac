/*
 * Background watchdog that waits 10 seconds, then polls every 180 seconds. A pass runs its
 * detectors only once the privacy marker is accepted, and the one-time detectors run only on the
 * first accepted pass. On any hit, showWarning turns this thread into a looper, shows the
 * detector's name as a long toast and schedules process exit five seconds later.
 */
package com.galtenor.kxqp.nat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

public final class DetectionThread extends Thread {
    private final ArrayList detectors = new ArrayList();
    private final HashSet oneTimeDetectors = new HashSet();
    private Context context;

    public DetectionThread(Context context) {
        this.context = context;
        this.detectors.add(new InstalledAppScanner(context));
        this.oneTimeDetectors.add(new OneTimeDetector());
    }

    /**
     * Handler and Toast need a Looper on this non-main thread, so one is prepared here.
     * Looper.loop() then blocks until ExitRunnable ends the process, so the scan loop does not
     * continue past the first hit.
     */
    private void showWarning(String message) {
        Looper.prepare();
        Handler handler = new Handler();
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        handler.postDelayed(new ExitRunnable(this), 5000L);
        Looper.loop();
    }

    @Override
    public final void run() {
        boolean oneTimePerformed = false;
        try {
            // Interrupts during either sleep are swallowed, so interrupting the thread only
            // shortens the current wait.
            sleep(10000L);
        } catch (InterruptedException e) {
        }

        while(true) {
            if(NativeHelper.isPrivacyAccepted()) {
                // one-time detectors run only on the first pass after privacy was accepted
                if(!oneTimePerformed) {
                    oneTimePerformed = true;
                    for(Detector detector1 : (HashSet<Detector>) this.oneTimeDetectors) {
                        if(detector1.detect()) {
                            this.showWarning(detector1.getName());
                        }
                    }
                }

                for(Detector detector1 : (ArrayList<Detector>) this.detectors) {
                    if(detector1.detect()) {
                        this.showWarning(detector1.getName());
                    }
                }
            }

            try {
                sleep(180000L);
            } catch (InterruptedException e) {
            }
        }
    }
}
