package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import com.lorrazo.config.NativeConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gathers the queued event files of each version into one gzipped batch file, then posts the batch
 * files oldest first. A batch is one JSON object holding, under each event name, the events of that
 * name from all the files, in the same form as a single event file.
 */
public class BatchAndSendJob
{
    private static final int[] VERSIONS = {1, 2};
    /**
     * The longest an immediate post can take (AnalyticsUtility.postEvent's connect and read timeouts). A younger
     * event file may still be in its post, which deletes it once the server answered; a failed one stays and is
     * batched by a later run.
     */
    private static final long IMMEDIATE_POST_MS = 30_000;

    private final Context m_ctx;
    /**
     * Set for the startup run, which only batches; the batches are posted by the next full run.
     */
    private final boolean m_batchOnly;
    private volatile boolean m_stopped;

    public BatchAndSendJob(Context ctx)
    {
        this(ctx, false);
    }

    public BatchAndSendJob(Context ctx, boolean batchOnly)
    {
        m_ctx = ctx;
        m_batchOnly = batchOnly;
    }

    /**
     * Disabled analytics means nothing is batched or sent. Runs never overlap, so an event file is
     * batched once.
     */
    public void run()
    {
        if (NativeConfig.isAnalyticsDisabled(m_ctx))
        {
            Log.d("CANative", "BatchAndSendJob: disabled, no-op.");
            return;
        }
        synchronized (BatchAndSendJob.class)
        {
            for (int version : VERSIONS)
            {
                if (m_stopped) return;
                batch(version);
                if (!m_batchOnly) send(version);
            }
        }
    }

    public void onStopped()
    {
        m_stopped = true;
    }

    /**
     * A file that cannot be read or parsed stays where it is and is not batched, as does one that
     * may still be in its immediate post. The event files are deleted only once their batch is written.
     */
    private void batch(int version)
    {
        String[] files = FileUtility.getEventFiles(m_ctx, version);
        JSONObject batch = new JSONObject();
        List<String> batched = new ArrayList<>();
        for (String path : files)
        {
            if (System.currentTimeMillis() - new File(path).lastModified() < IMMEDIATE_POST_MS) continue;
            try
            {
                JSONObject event = new JSONObject(new String(FileUtility.readFile(path), StandardCharsets.UTF_8));
                for (Iterator<String> names = event.keys(); names.hasNext(); )
                {
                    String name = names.next();
                    JSONArray items = event.getJSONArray(name);
                    JSONArray all = batch.optJSONArray(name);
                    if (all == null)
                    {
                        all = new JSONArray();
                        batch.put(name, all);
                    }
                    for (int i = 0; i < items.length(); i++) all.put(items.get(i));
                }
                batched.add(path);
            } catch (Exception ex)
            {
                AnalyticsUtility.logEx(new Exception("BatchAndSendJob: skipped event file: " + path, ex));
            }
        }
        if (batched.isEmpty()) return;

        String batchPath = FileUtility.getBatchDir(m_ctx, version) + "/batch_" + System.currentTimeMillis() + ".gz";
        try
        {
            FileUtility.writeFile(batchPath, batch.toString(), true);
        } catch (Exception ex)
        {
            AnalyticsUtility.logEx(new Exception("BatchAndSendJob: failed to write batch: " + batchPath, ex));
            return;
        }
        for (String path : batched) FileUtility.deleteFile(path);
        AnalyticsUtility.logD("BatchAndSendJob: batched " + batched.size() + " event files into " + batchPath);
    }

    /**
     * A batch is deleted once the server has answered. A failed post keeps it, and the rest wait
     * for the next run.
     */
    private void send(int version)
    {
        for (String path : FileUtility.getBatchFiles(m_ctx, version))
        {
            if (m_stopped) return;
            PostResult result = AnalyticsUtility.postEvent(m_ctx, path);
            if (result.Type != PostResult.ResultType.OKorNOK)
            {
                AnalyticsUtility.logD("BatchAndSendJob: failed to send batch " + path + ". Error: " + result.getError());
                return;
            }
            AnalyticsUtility.logD("BatchAndSendJob: sent batch " + path + ". Response: " + result.Response);
            FileUtility.deleteFile(path);
        }
    }
}
