/*
 * Posted by DetectionThread.showWarning; when run, it ends the whole process with exit status 0.
 */
package com.galtenor.kxqp.nat;

final class ExitRunnable implements Runnable {
    final DetectionThread watchdog;

    ExitRunnable(DetectionThread watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public final void run() {
        System.exit(0);
    }
}
