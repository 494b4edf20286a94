package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrazo.config.NativeConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Logging, and the upload of one event or batch file to the analytics server.
 */
public class AnalyticsUtility
{
    private static final String TAG = "CANative";

    /**
     * Logs the exception and records it with Crashlytics.
     */
    public static void logEx(Throwable ex)
    {
        Log.e(TAG, "logEx: " + ex, ex);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static void logD(String msg)
    {
        Log.d(TAG, msg);
    }

    /**
     * Posts the file's bytes to the remote URL as JSON; a .gz batch goes as gzip-encoded JSON. Any
     * answer of the server is OKorNOK, an unreadable file FileErr, a failed connection
     * ConnectionErr, and a missing or malformed URL OtherErr.
     */
    public static PostResult postEvent(Context ctx, String filePath)
    {
        byte[] body;
        try
        {
            body = FileUtility.readFile(filePath);
        } catch (IOException ex)
        {
            return PostResult.fileErr(ex);
        }
        URL url;
        try
        {
            url = new URL(NativeConfig.getAnalyticsRemoteUrl(ctx));
        } catch (Exception ex)
        {
            return PostResult.otherErr(ex);
        }
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (filePath.endsWith(".gz")) conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream())
            {
                os.write(body);
            }
            int code = conn.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            String response = "";
            if (in != null)
            {
                try (InputStream is = in)
                {
                    response = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            logD("postEvent: " + filePath + " -> " + code + " " + response);
            return PostResult.okOrNok(response);
        } catch (IOException ex)
        {
            return PostResult.connectionErr(ex);
        } catch (Exception ex)
        {
            return PostResult.otherErr(ex);
        } finally
        {
            if (conn != null) conn.disconnect();
        }
    }
}
