/*
 * Passes each start command's intent to onHandleIntent on a private HandlerThread, one at a time
 * in arrival order. After each one it waits a fixed delay and then stops for that command's start
 * id. A later command therefore postpones shutdown, because stopSelf(startId) has no effect while
 * a newer start id exists. Subclasses put setup into didCreate, which handleStart calls before the
 * first message is queued. They put teardown into didDestroy, which runs after the looper quits.
 */
package nl.ralmevio.android.deviceprofiler.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Handles intents on a worker thread. The delay duration parameter specifies
 * how long the service stays active after each command, awaiting more
 * commands before exit.
 */
public abstract class LingerService extends Service
{
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private final String mName;
    private boolean mIsFirstRun;
    private final long mDuration;

    public LingerService(String name, int delaySeconds) {
        super();
        mName = name;
        // Converts seconds to milliseconds in long arithmetic, so 120 becomes 120000.
        mDuration = delaySeconds * 1000L;
        mIsFirstRun = true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        HandlerThread thread = new HandlerThread("LingerService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    @Deprecated
    public final void onStart(Intent intent, int startId)
    {
        // This should not really be used.
        handleStart(intent, startId);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        handleStart(intent, startId);
        // With START_STICKY the system may restart the service with a null intent. handleStart
        // then stops the service instead of calling didCreate.
        return START_STICKY;
    }

    private void handleStart(Intent intent, int startId)
    {
        if ( mIsFirstRun ) {
            mIsFirstRun = false;
            if (intent == null)
            {
                stopSelf();
            } else {
                didCreate();
            }
        }
        // The message is queued even for a null intent, so its start id still gets a delayed stop.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy()
    {
        // Quitting the looper also discards any pending RunStopSelf callbacks.
        mServiceLooper.quit();
        didDestroy();
    }

    protected void didCreate() {
    }

    protected void didDestroy() {
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // With a 120 second delay, ids 1 and 2 handled at 0 s and 60 s post stops for 120 s
            // and 180 s. stopSelf(1) is ignored because id 2 is newer, and stopSelf(2) ends the
            // service.
            final int startId = msg.arg1;
            if (msg.obj != null && msg.obj instanceof Intent)
            {
                onHandleIntent((Intent) msg.obj);
            }
            // Stop this start id after lingering for the configured duration
            ServiceHandler.this.postDelayed(new RunStopSelf(startId), mDuration);
        }
    }

    private final class RunStopSelf implements Runnable {
        private final int startId;
        public RunStopSelf( final int startId )
        {
            this.startId = startId;
        }
        @Override
        public void run() {
            stopSelf(startId);
        }
    }
}
