/*
 * Compresses strings or byte arrays into gzip bytes held in memory.
 */
package com.brivovia.gamecenter.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip 压缩工具
 */
public class GZIP {

    /**
     * gzip of the UTF-8 bytes of str.
     */
    public static byte[] compressToByte(String str) throws IOException {
        return gzipByteArray(str.getBytes("utf-8"));
    }

    public static byte[] gzipByteArray(byte[] rawData) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os = new GZIPOutputStream(baos);
        os.write(rawData);
        os.flush();
        // Closing writes the gzip trailer, so the bytes must be read only after close.
        os.close();

        return baos.toByteArray();
    }
}
