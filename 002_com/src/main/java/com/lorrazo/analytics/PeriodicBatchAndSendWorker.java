/*
 * Runs one BatchAndSendJob per WorkManager invocation unless NativeConfig reports analytics
 * disabled, and returns success on every path, so job failures are only logged. A static running
 * flag is raised around the job, and PeriodicWorkUtility reads it to avoid starting overlapping
 * runs. onStopped clears the flag and forwards the stop to the current job.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorrazo.config.NativeConfig;

public class PeriodicBatchAndSendWorker extends Worker
{
    /**
     * Static, so it is shared by every worker instance in the process; it is true only while
     * doWork is executing the job.
     */
    private static boolean s_isRunning = false;
    public static boolean getIsRunning() { return s_isRunning; }
    private BatchAndSendJob m_job;
    public PeriodicBatchAndSendWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        if (NativeConfig.isAnalyticsDisabled(getApplicationContext()))
        {
            Log.d("CANative", "PeriodicBatchAndSendWorker: doWork: disabled, no-op.");
            return Result.success();
        }
        s_isRunning = true;
        try
        {
            doWorkInternal();
        }
        catch (Exception e)
        {
            AnalyticsUtility.logEx(new Exception("doWork exception: " + e.getMessage(), e));
        }
        s_isRunning = false;

        return Result.success();
    }


    @Override
    public void onStopped()
    {
        s_isRunning = false;
        if (m_job != null)
        {
            m_job.onStopped();
        }
        super.onStopped();
    }

    private Result doWorkInternal()
    {
        Log.d("CANative", "PeriodicWork: doWorkInternal");

        m_job = new BatchAndSendJob(getApplicationContext());
        m_job.run();
        return Result.success();
    }

}
