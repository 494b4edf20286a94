/*
 * Starts analytics batching and sending in two ways: a one-off run on a background thread,
 * triggered from the Unity activity, and WorkManager periodic jobs for PeriodicBatchAndSendWorker
 * and ChargingWorker. Both paths first check NativeConfig's disabled flag. Both also consult
 * PeriodicBatchAndSendWorker's running flag, so they don't start batch work while the worker is
 * running. scheduleNow restarts the 15-minute batch schedule but keeps an existing charging job.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorrazo.config.NativeConfig;
import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;

import java.util.concurrent.TimeUnit;

public class PeriodicWorkUtility
{
    /**
     * Takes its context from the Unity activity singleton and returns without doing anything when
     * that instance is null.
     */
    public static void scheduleFromUnity()
    {
        Log.d("CANative", "PeriodicWorkUtility: scheduleFromUnity");
        Context ctx = CypherUnityPlayerActivitySingleton.Instance;
        if (ctx == null)
        {
            Log.e("CANative", "PeriodicWorkUtility: scheduleFromUnity: no Activity, aborting.");
            return;
        }

        Context appctx = ctx.getApplicationContext();
        if (NativeConfig.isAnalyticsDisabled(appctx))
        {
            Log.d("CANative", "PeriodicWorkUtility: scheduleFromUnity: disabled, no-op.");
            return;
        }

        if(PeriodicBatchAndSendWorker.getIsRunning())
        {
            Log.d("CANative", "PeriodicWorkUtility: scheduleFromUnity: PeriodicBatchAndSendWorker is already running, not starting runNow thread.");
            return;
        }
        runNow(appctx);
    }

    /**
     * Runs a BatchAndSendJob on a new untracked thread after roughly two seconds. Exceptions from
     * the job are logged and not rethrown.
     */
    private static void runNow(final Context ctx)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // short delay before running the job
                    Thread.sleep(2000);
                } catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }

                // Checked again after the sleep, because the worker may have started during the
                // two-second wait.
                if(PeriodicBatchAndSendWorker.getIsRunning())
                {
                    Log.d("CANative", "run: PeriodicBatchAndSendWorker is already running, aborting runNow thread.");
                    return;
                }
                BatchAndSendJob job = new BatchAndSendJob(ctx);
                try
                {
                    job.run();
                } catch (Exception ex)
                {
                    Log.d("CANative", "run: PeriodicBatchAndSendJob exception: " + ex.getMessage());
                }
                finally
                {
                    // Runs whether run returned or threw, matching how the worker stops its job.
                    job.onStopped();
                }
            }
        });
        t.start();
    }

    public static void scheduleNow(Context ctx)
    {
        scheduleNow(ctx,2000);
    }
    /**
     * Work is enqueued under fixed unique names, so repeated calls replace or keep a single job
     * per name instead of adding duplicates.
     */
    public static void scheduleNow(Context ctx, int initialDelayMillis)
    {
        Log.d("CANative", "PeriodicWorkUtility: scheduleNow with delay: " + initialDelayMillis);
        if (NativeConfig.isAnalyticsDisabled(ctx))
        {
            Log.d("CANative", "PeriodicWorkUtility: scheduleNow: disabled, no-op.");
            return;
        }

        WorkManager mgr = WorkManager.getInstance(ctx);
        if(PeriodicBatchAndSendWorker.getIsRunning())
        {
            Log.d("CANative", "PeriodicWorkUtility: scheduleNow: PeriodicBatchAndSendWorker is already running, not enqueueing new work");
        }
        else
        {
            Log.d("CANative", "PeriodicWorkUtility: scheduleNow: PeriodicBatchAndSendWorker is not running, enqueueing new work");
            Constraints constraints = getConstraints();
            // 15 minutes is WorkManager's minimum periodic interval. CANCEL_AND_REENQUEUE cancels
            // any job with this name and starts the schedule over with the new initial delay.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PeriodicBatchAndSendWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("CANative")
                    .addTag("CAPeriodicBatchAndSendWorker")
                    .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();
            mgr.enqueueUniquePeriodicWork(
                    "CAPeriodicBatchAndSendWorker",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    req);
        }

        // Enqueued even when the batch worker is running. KEEP leaves an already scheduled
        // charging job untouched, so only the first call sets its timing.
        Log.d("CANative", "PeriodicWorkUtility: scheduleNow: scheduling ChargingWorker");
        Constraints chargingConstraints = getChargingConstraints();
        // The initial delay adds 67 minutes to the given one; with the default 2000 ms, that is
        // 2000 + 4,020,000 = 4,022,000 ms.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(ChargingWorker.class, 67, TimeUnit.MINUTES)
                .addTag("CANative")
                .addTag("CAChargingWorker")
                .setInitialDelay(initialDelayMillis + 1000 * 60 * 67,TimeUnit.MILLISECONDS)
                .setConstraints(chargingConstraints)
                .build();
        mgr.enqueueUniquePeriodicWork(
                "CAChargingWorker",
                ExistingPeriodicWorkPolicy.KEEP,
                req);
    }

    /**
     * Only a network connection is required; battery, charging, storage and idle state are not.
     */
    private static Constraints getConstraints()
    {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresStorageNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * Every listed condition must hold at once: charging, battery not low, and a network
     * connection.
     */
    private static Constraints getChargingConstraints()
    {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(true)
                .setRequiresStorageNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }
}
