package com.lorrazo.utility;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Device and application identifiers.
 */
public class Utility
{
    /**
     * The application whose package name getBundleId() gives, kept from getAndroidId.
     */
    private static volatile Context s_appContext;

    public static String getAndroidId(Context ctx)
    {
        s_appContext = ctx.getApplicationContext();
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text. A null text throws NullPointerException.
     */
    public static String MD5(String text)
    {
        try
        {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The package name of the application, or "" before getAndroidId has seen it.
     */
    public static String getBundleId()
    {
        Context app = s_appContext;
        return app == null ? "" : app.getPackageName();
    }

    static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
