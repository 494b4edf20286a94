package com.lorrazo.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The analytics settings, read from the application's manifest meta-data: the address events are
 * posted to ({@code com.lorrazo.analytics.REMOTE_URL}) and the switch that turns the analytics off
 * ({@code com.lorrazo.analytics.DISABLED}, a boolean).
 */
public class NativeConfig
{
    public static final String REMOTE_URL_KEY = "com.lorrazo.analytics.REMOTE_URL";
    public static final String DISABLED_KEY = "com.lorrazo.analytics.DISABLED";

    /**
     * The application last asked about, whose settings getAnalyticsRemoteUrl() reads.
     */
    private static volatile Context s_appContext;

    public static boolean isAnalyticsDisabled(Context ctx)
    {
        Bundle meta = getMetaData(ctx);
        return meta != null && meta.getBoolean(DISABLED_KEY, false);
    }

    /**
     * Null until a context has been seen, or when the setting is missing.
     */
    public static String getAnalyticsRemoteUrl()
    {
        return getAnalyticsRemoteUrl(s_appContext);
    }

    public static String getAnalyticsRemoteUrl(Context ctx)
    {
        Bundle meta = getMetaData(ctx);
        return meta == null ? null : meta.getString(REMOTE_URL_KEY);
    }

    private static Bundle getMetaData(Context ctx)
    {
        if (ctx == null) return null;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        s_appContext = app;
        try
        {
            return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ex)
        {
            return null;
        }
    }
}
