/*
 * Resolves per-version storage folders for queued event files (.txt) and batch files (.gz), lists
 * them, and reads, writes and deletes files there. Each folder is a subfolder of either the app's
 * external files directory or its internal one. The single-folder getters prefer external storage
 * and fall back to internal when the external root can't be resolved. The listing methods scan
 * both roots, so files written under either are found. Version 2 selects the V02 folder names, and
 * every other version number selects the unsuffixed ones.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import com.lorrazo.io.CyGZIPOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FileUtility
{
    /**
     * These names are relative to a files-directory root and are joined to it with "/".
     */
    public final static String DispatchQueueFolderV1 = "Analytics/DispatchQueue";
    public final static String DispatchQueueFolderV2 = "Analytics/DispatchQueueV02";
    public final static String BatchFolder = "Analytics/Batches";
    public final static String BatchFolderV02 = "Analytics/BatchesV02";

    /**
     * Returns the internal files directory's absolute path, or null when ctx is null or the lookup
     * throws, so callers treat null as "no root available".
     */
    private static String getInternalFilesDir(Context ctx)
    {
        if (ctx == null) {
            return null;
        }
        try
        {
            return ctx.getApplicationContext().getFilesDir().getAbsolutePath();
        } catch (Exception ex)
        {
            Log.e("CANative", "getFilesDir: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Same contract as getInternalFilesDir. getExternalFilesDir returns null when external storage
     * is unavailable, and the NullPointerException that follows is caught here and turned into a
     * null result.
     */
    private static String getExternalFilesDir(Context ctx)
    {
        if (ctx == null) {
            return null;
        }
        try
        {
            return ctx.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception ex)
        {
            Log.e("CANative", "getFilesDirExternal: " + ex.getMessage());
            return null;
        }

    }

    /**
     * For example, version 2 gives <filesDir>/Analytics/DispatchQueueV02, and version 1 or 3 gives
     * <filesDir>/Analytics/DispatchQueue; the result is null when the root is unavailable.
     */
    private static String getInternalEventsDir(Context ctx, int version)
    {

        String base = getInternalFilesDir(ctx);
        if (base == null) return null;
        String suffix;
        if (version == 2)
            suffix = DispatchQueueFolderV2;
        else
            suffix = DispatchQueueFolderV1;

        return base + "/" + suffix;
    }

    private static String getExternalEventsDir(Context ctx, int version)
    {
        String base = getExternalFilesDir(ctx);
        if (base == null) return null;
        String suffix;
        if (version == 2)
            suffix = DispatchQueueFolderV2;
        else
            suffix = DispatchQueueFolderV1;

        return base + "/" + suffix;
    }

    private static String getInternalBatchDir(Context ctx, int version)
    {
        String base = getInternalFilesDir(ctx);
        if (base == null) return null;
        String suffix;
        if (version == 2)
            suffix = BatchFolderV02;
        else
            suffix = BatchFolder;

        return base + "/" + suffix;
    }

    private static String getExternalBatchDir(Context ctx, int version)
    {
        String base = getExternalFilesDir(ctx);
        if (base == null) return null;
        String suffix;
        if (version == 2)
            suffix = BatchFolderV02;
        else
            suffix = BatchFolder;

        return base + "/" + suffix;
    }

    /**
     * Picks one folder for event files: external when its root resolves, otherwise internal, and
     * null only if both roots fail.
     */
    public static String getEventsDir(Context ctx, int version)
    {
        String eventsDir = getExternalEventsDir(ctx, version);
        if (eventsDir != null) return eventsDir;
        return getInternalEventsDir(ctx, version);
    }

    public static String getBatchDir(Context ctx, int version)
    {
        String batchDir = getExternalBatchDir(ctx, version);
        if (batchDir != null) return batchDir;
        return getInternalBatchDir(ctx, version);
    }

    /**
     * Merges the matching plain files from every non-null folder and creates any missing folder as
     * a side effect. It then sorts by last-modified time ascending, so the oldest file comes
     * first. A null extensions array accepts every file, and a listing that returns null counts as
     * empty.
     */
    private static String[] getFiles(String[] folders, String[] extensions)
    {
        File[] all = {};
        for (String f : folders)
        {
            if (f == null) continue;
            File folder = new File(f);
            if (!folder.exists()) folder.mkdirs();

            File[] files = folder.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (file.isDirectory()) return false;
                    if (extensions == null) return true;
                    for (String ext : extensions)
                    {
                        if (file.getName().endsWith(ext)) return true;
                    }

                    return false;
                }
            });
            if (files == null) files = new File[0];
            Log.d("CANative", "getFiles: Found " + files.length + " files in directory: " + f);
            if (files.length != 0)
            {
                // Grows the result array and copies this folder's files into the new tail; for
                // example, 3 existing plus 2 new gives length 5, with the new files at indices 3
                // and 4.
                all = Arrays.copyOf(all, all.length + files.length);
                System.arraycopy(files, 0, all, all.length - files.length, files.length);
            }
        }

        Arrays.sort(all, (o1, o2) ->
        {
            return Long.compare(o1.lastModified(), o2.lastModified());
        });

        String[] allReturn = new String[all.length];
        for (int i = 0; i < all.length; i++)
        {
            allReturn[i] = all[i].getAbsolutePath();
        }

        return allReturn;
    }

    public static String[] getEventFiles(Context ctx, int version)
    {
        // Unlike getEventsDir, this scans both the internal and the external root, so queued files
        // in either one are returned together in one age-sorted list.
        String[] allFolders = {getInternalEventsDir(ctx, version), getExternalEventsDir(ctx, version)};
        String[] extensions = {".txt"};
        return getFiles(allFolders, extensions);
    }

    public static String[] getBatchFiles(Context ctx, int version)
    {
        String[] allFolders = {getInternalBatchDir(ctx, version), getExternalBatchDir(ctx, version)};
        String[] extensions = {".gz"};
        return getFiles(allFolders, extensions);
    }

    /**
     * The buffer is sized from File.length(), and readFully throws EOFException if fewer bytes
     * arrive. A missing file raises FileNotFoundException rather than returning null.
     */
    public static byte[] readFile(String path)
            throws IOException
    {
        File file = new File(path);
        if (!file.exists())
        {
            throw new FileNotFoundException("File not found: " + path);
        }
        byte[] buffer = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            in.readFully(buffer);
        }

        return buffer;
    }

    public static int writeFile(String path, byte[] buffer)
            throws IOException
    {
        return writeFile(path, buffer, false);
    }

    /**
     * Creates the parent folders and the file if needed, then writes the buffer raw or through
     * CyGZIPOutputStream. It returns the bytes on disk: the buffer length when uncompressed, or
     * the file's length after writing when compressed. On an IOException the file is deleted if it
     * exists, and then the exception is rethrown.
     */
    public static int writeFile(String path, byte[] buffer, boolean compress)
            throws IOException
    {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        if (!file.exists()) file.createNewFile();
        try
        {
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                try (OutputStream os = compress ? new CyGZIPOutputStream(fos) : fos)
                {
                    os.write(buffer);
                }

                fos.close();
                if (compress)
                {
                    // Read after the inner try-with-resources has closed the stream, so the length
                    // includes everything written on close.
                    int outLen = (int) file.length();
                    System.out.println("CANativewriteFile: Compressed file: " + file.getName() + " from " + buffer.length + " bytes to " + outLen + " bytes");
                    return outLen;
                }
                else
                {
                    return buffer.length;
                }
            }
        } catch (IOException ex)
        {
            if (file.exists()) file.delete();
            throw ex;
        }
    }

    /**
     * Encodes the string as UTF-8 before writing; a null str throws NullPointerException here.
     */
    public static int writeFile(String path, String str, boolean compress)
            throws IOException
    {
        return writeFile(path, str.getBytes(StandardCharsets.UTF_8), compress);
    }

    /**
     * A missing file is a no-op, and exceptions raised while deleting go to AnalyticsUtility.logEx
     * instead of propagating to the caller.
     */
    public static void deleteFile(String path)
    {
        try
        {
            File file = new File(path);
            if (file.exists()) file.delete();
        } catch (Exception ex)
        {
            AnalyticsUtility.logEx(new Exception("FileUtility: failed to delete file: " + path, ex));
        }
    }
}
