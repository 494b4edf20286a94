package com.lorrazo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

/**
 * The same batch-and-send run as PeriodicBatchAndSendWorker, enqueued with charging constraints.
 */
public class ChargingWorker extends PeriodicBatchAndSendWorker
{
    public ChargingWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }
}
