package com.lorrazo.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The gzip stream batch files are written with.
 */
public class CyGZIPOutputStream extends GZIPOutputStream
{
    public CyGZIPOutputStream(OutputStream out) throws IOException
    {
        super(out);
    }
}
