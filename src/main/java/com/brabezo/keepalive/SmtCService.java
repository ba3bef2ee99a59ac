/*
 * Keeps a companion service, SmtServService, running from a separate foreground service. On
 * creation it records a start time, binds to SmtServService, registers its process with
 * ProcessMonitor and calls a native init through initSafely. It then goes to the foreground and
 * starts SmtServService with a ready action, while a one-minute CheckTask timer keeps re-sending
 * SmtServService an smtsrv action. A "stop" extra in onStartCommand unbinds, stops this service
 * and kills its process two seconds later; without it, onDestroy unbinds and restarts
 * SmtServService. The timer is guarded by the service's monitor; the connection and remote
 * interface are static and outlive any one instance.
 */
package com.brabezo.keepalive;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.SmtServService;
import com.galtenor.kxqp.util.BuildUtil;
import com.brabezo.keepalive.notification.NotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SmtCService extends Service {

    static {
        try {
            // Load failures are swallowed so the class still loads; initPlt then throws
            // UnsatisfiedLinkError, which initSafely turns into false.
            System.loadLibrary("apmeplt");
        } catch (Throwable e) {
        }

    }

    /**
     * Taken from the "stop" extra of each non-null start intent, so a later start without the
     * extra sets it back to false; when true, onDestroy neither unbinds nor restarts
     * SmtServService.
     */
    private boolean stopRequested = false;

    private static boolean debug = false;
    private Timer timer;
    /**
     * Static and shared across instances; CheckTask compares it with the clock to spot runs less
     * than one second apart.
     */
    private static long lastCheckTime = 0L;

    private Context serviceContext;
    private IBinder binder = new HelperBinder();
    /**
     * Static so a later instance in the same process reuses it in bindRemoteService instead of
     * creating a new one.
     */
    private static ServiceConnection connection = null;
    private static IRemoteService remoteService = null;


    static boolean isDebug() {
        return debug;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debug) {
            Log.d("SmtCntService", "onBind, mCntSvcHelper = " + binder);
        }
        return binder;
    }

    public SmtCService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        serviceContext = this;

        if (timer == null) {
            // Stores this creation time under "cnt_time"; onStartCommand later compares the clock
            // against this value, and commit writes it synchronously.
            SharedPreferences sp = getSharedPreferences("srvtime", MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long last = sp.getLong("cnt_time", 0);
            sp.edit().putLong("cnt_time", now).commit();

            timer = new Timer();
            // First run after 60 s, then every 60 s at a fixed rate.
            timer.scheduleAtFixedRate(new CheckTask(), 60000L, 60000L);
        }
        bindRemoteService();

        ProcessMonitor pm = ProcessMonitor.getInstance();
        pm.init(serviceContext);
        pm.setProcessName(getPackageName() + ":smtcnt", true);

        // Passes "0" as the app id, this component's name as the second argument and 1230 as the
        // level; the result is ignored.
        initSafely("0", getPackageName() + "/" + SmtCService.class.getName(), 1230);

        Notification notification = NotificationHelper.buildNotification(serviceContext);
        if (notification != null) {
            try {
                // On Q and above the overload with an explicit service type flag is used; a
                // failure is only printed so SmtServService still gets started below, and a null
                // notification leaves the service in the background.
                if (BuildUtil.isAndroidQOrAbove()) {
                    startForeground(20732, notification, 1073741824);
                } else {
                    startForeground(20732, notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //启动SmtServService
        Intent ioIntent = new Intent(serviceContext, SmtServService.class);
        // The ready action with src 1 sets this start apart from the periodic smtsrv action that
        // CheckTask sends.
        ioIntent.setAction("com.galtenor.kxqp.action.srvready");
        ioIntent.putExtra("src", 1);
        try {
            serviceContext.startService(ioIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public native boolean initPlt(String appId, String signMd5, int loglevel);

    /**
     * Any Throwable from the native call, including a library that failed to load, yields false
     * instead of crashing onCreate.
     */
    public boolean initSafely(String appId, String signMd5, int loglevel) {
        try {
            return initPlt(appId, signMd5, loglevel);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Returned only on the stop path of onStartCommand.
     */
    private final int startMode = START_STICKY;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the creating thread;
     * message 1 kills this process.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (isDebug()) {
                Log.d("SmtCntService", "handleMessage: msg = " + msg);
            }
            if (msg.what == 1) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same monitor CheckTask and onStartCommand use, so the timer is not replaced while being
        // cancelled.
        synchronized (this) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        }
        // Skipped on a requested stop, where unbindRemoteService has already run; clearing the
        // static fields makes the next onCreate bind afresh.
        if (connection != null && !stopRequested) {
            try {
                getApplicationContext().unbindService(connection);
            } catch (Exception e) {
            }
            connection = null;
            remoteService = null;
        }

        // Unless a stop was requested, destruction restarts SmtServService.
        if (!stopRequested) {
            Intent intent = new Intent(serviceContext, SmtServService.class);
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (debug) {
            Log.d("SmtCntService", "onDestroy, mCntSvcHelper = " + binder);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (debug) {
            Log.d("SmtCntService", "onStartCommand, mCntSvcHelper = " + binder);
        }

        String action = null;
        if (intent != null) {
            // A null intent leaves stopRequested at its previous value.
            stopRequested = intent.getBooleanExtra("stop", false);
            action = intent.getAction();
        }

        // MODE_MULTI_PROCESS on API 11+ makes the read pick up values written by other processes.
        SharedPreferences sp = getSharedPreferences("srvtime",
                Build.VERSION.SDK_INT >= 11 ? MODE_MULTI_PROCESS : MODE_PRIVATE);
        long last = sp.getLong("cnt_time", 0);
        // A stored time more than 5 s ahead of the clock restarts an existing timer with a 3 s
        // first delay; e.g. last = 100000 and now = 90000 gives 95000 < 100000.
        if (System.currentTimeMillis() + 5000 < last) {
            synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;

                timer = new Timer();
                timer.scheduleAtFixedRate(new CheckTask(), 3000, 60000L);
            }
            }
        }

        // Starts with the smtsrv action return START_NOT_STICKY and skip the stop handling.
        if ("com.galtenor.multiaccount.action.smtsrv".equals(action)) {
            return START_NOT_STICKY;
        } else {
            if (stopRequested) {
                unbindRemoteService();
                stopService(new Intent(SmtCService.this, SmtCService.class));

                // Removing any pending message first leaves a single kill, due two seconds after
                // the latest stop request.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 2000);
                return startMode;
            }
            if (debug) {
                Log.d("SmtCntService", "onStartCommand startId = " + startId);
            }

            // Falls back to the default Service result.
            return super.onStartCommand(intent, flags, startId);
        }
    }

    class CheckTask extends TimerTask {

        @Override
        public void run() {

            synchronized (SmtCService.this) {
            // Fixed-rate timers can fire missed runs back to back; e.g. a run at 10400 after one
            // at 10000 is 400 ms apart, so the timer is replaced with a fresh 60 s schedule and
            // lastCheckTime is left unchanged.
            if (timer != null && System.currentTimeMillis() - lastCheckTime < 1000) {
                Log.d("SmtCntService", "timer is error.");
                try {
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new CheckTask(), 60000L, 60000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            }

            Intent intent = new Intent(serviceContext, SmtServService.class);
            intent.setAction("com.galtenor.multiaccount.action.smtsrv");
            try{
                serviceContext.startService(intent);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Stamped after the start attempt, whether or not it threw.
            lastCheckTime = System.currentTimeMillis();
        }
    }

    private void bindRemoteService() {
        // An existing static connection is reused, but bindService is still called on every
        // creation.
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    remoteService = IRemoteService.Stub.asInterface(service);
                    if (isDebug()) {
                        Log.d("SmtCntService", "onServiceConnected: mIssc = " + remoteService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (isDebug()) {
                        Log.d("SmtCntService", "onServiceDisconnected: mIssc = " + remoteService);
                    }
                    remoteService = null;
                    // A missing "bg_running" value counts as true, so SmtServService is restarted
                    // by default.
                    boolean run = SmtCService.this.getSharedPreferences("gameCenter_setting", MODE_MULTI_PROCESS)
                            .getBoolean("bg_running", true);
                    if (isDebug()) {
                        Log.d("SmtCntService", "onServiceDisconnected: bgRunning = " + run + ",mIssc = " + remoteService);
                    }
                    if (run) {
                        try{
                            startService(new Intent(serviceContext, SmtServService.class));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        try {
            Intent intent = new Intent(serviceContext, SmtServService.class);
            getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    private void unbindRemoteService() {
        // Unbinds only once onServiceConnected has set remoteService; a binding still waiting to
        // connect is left in place, and here an unbind failure is not caught.
        if (connection != null && remoteService != null) {
            getApplicationContext().unbindService(connection);
            connection = null;
            remoteService = null;
        }
    }

    /**
     * Returned from onBind; ping does nothing, so binding only serves to connect.
     */
    public class HelperBinder extends IKeepAlive.Stub {

        @Override
        public void ping() {

        }
    }
}
