package com.brivovia.gamecenter.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzipped tar archive (.tar.gz). Only plain files and directories are written; other
 * entry kinds (links, devices, extended headers) are skipped.
 */
public class MiniArchiver {
    private static final int BLOCK_SIZE = 512;

    /**
     * The stream is not closed here; the caller owns it.
     */
    public static void unarchive(InputStream in, File outputDir) throws IOException {
        // Not closed on purpose: closing it would close the caller's stream.
        InputStream tar = new GZIPInputStream(in);
        byte[] header = new byte[BLOCK_SIZE];
        byte[] buffer = new byte[8192];
        outputDir.mkdirs();

        while (readFully(tar, header, BLOCK_SIZE)) {
            // An all-zero block marks the end of the archive.
            if (header[0] == 0) {
                break;
            }
            String name = readString(header, 0, 100);
            // ustar keeps the leading part of a long path in the prefix field.
            if ("ustar".equals(readString(header, 257, 6).trim())) {
                String prefix = readString(header, 345, 155);
                if (prefix.length() > 0) {
                    name = prefix + "/" + name;
                }
            }
            long size = Long.parseLong("0" + readString(header, 124, 12).trim(), 8);
            byte type = header[156];

            long remaining = size;
            if (type == '5') {
                resolveEntryFile(outputDir, name).mkdirs();
            } else if (type == '0' || type == 0) {
                File file = resolveEntryFile(outputDir, name);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    while (remaining > 0) {
                        int len = tar.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (len == -1) {
                            throw new IOException("Truncated tar entry: " + name);
                        }
                        os.write(buffer, 0, len);
                        remaining -= len;
                    }
                } finally {
                    os.close();
                }
            }
            // Skip what is left of the entry's data and the padding up to the next block.
            long padding = (BLOCK_SIZE - size % BLOCK_SIZE) % BLOCK_SIZE;
            skipFully(tar, remaining + padding);
        }
    }

    private static boolean readFully(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n == -1) {
                if (off == 0) {
                    return false;
                }
                throw new IOException("Truncated tar header");
            }
            off += n;
        }
        return true;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] skip = new byte[BLOCK_SIZE];
        while (n > 0) {
            int len = in.read(skip, 0, (int) Math.min(skip.length, n));
            if (len == -1) {
                throw new IOException("Truncated tar archive");
            }
            n -= len;
        }
    }

    /**
     * A NUL-terminated field.
     */
    private static String readString(byte[] b, int off, int len) throws IOException {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, "utf-8");
    }

    private static File resolveEntryFile(File outputDir, String name) throws IOException {
        File file = new File(outputDir, name);
        String destPath = outputDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        if (!filePath.equals(destPath) && !filePath.startsWith(prefix)) {
            throw new IOException("Tar entry is outside of the target dir: " + name);
        }
        return file;
    }
}
