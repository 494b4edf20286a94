package com.lorrazo.analytics;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * Fetches the App Set ID from Google Play services.
 */
public class AppSetIdFetcher
{
    /**
     * Blocks for at most waitMs, so it must not run on the main thread. Returns {id, scope}, or
     * null when no id is given; throws when Play services fail or do not answer in time.
     */
    public static String[] fetch(Context ctx, long waitMs) throws Exception
    {
        AppSetIdInfo info = Tasks.await(AppSet.getClient(ctx).getAppSetIdInfo(), waitMs, TimeUnit.MILLISECONDS);
        if (info == null || info.getId() == null) return null;
        return new String[]{info.getId(), String.valueOf(info.getScope())};
    }
}
