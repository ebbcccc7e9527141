/*
 * Provides file helpers: copying files, reading and writing UTF-8 text, turning a stream into
 * text, checking external storage, recursive deletion, and extracting zip or gzip archives. The
 * path-based unzipFile scans the archive once to count entries and sum file sizes, then reopens
 * the file and passes it to one of two private extractors that report progress either by bytes
 * written or by entries processed. Every extractor passes each entry name through
 * resolveZipEntryFile before creating anything, so a name resolving outside the target directory
 * aborts extraction with an IOException. Listener calls run in the order onPrepare,
 * onProgressUpdate repeatedly, then onComplete, or onError after an IOException.
 */
package com.brivovia.gamecenter.util;

import android.os.Environment;
import android.text.TextUtils;

import com.brivovia.gamecenter.archive.MiniArchiver;
import com.brivovia.gamecenter.listener.OnProgressUpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * Entry count (files plus directories) at which size-based progress is abandoned: an archive
     * with 10 or more entries always reports progress by entry count.
     */
    private static final int USE_FILE_COUNT_FOR_UNZIP_PROGRESS_THRESHOLD = 10;

    /**
     * 文件复制
     */
    public int CopyFileToFile(File sourceFile, File destFile) {
        // Returns 0 once the copy finishes and -1 on any exception; the finally block closes the
        // streams on the failure path, where the in-try close calls were skipped.
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(destFile);
            byte[] buff = new byte[1024];
            int len;
            while( (len = is.read(buff)) > 0){
                os.write(buff, 0, len);
            }
            is.close();
            os.close();
        }
        catch(Exception exc){
            return -1;
        } finally {
            Util.closeCloseable(is);
            Util.closeCloseable(os);
        }
        return 0;
    }

    /**
     * Decodes the whole file as UTF-8 and returns an empty string for an empty path or a missing
     * file; on a read error it returns whatever was decoded before the failure, so an empty result
     * does not tell these cases apart.
     */
    public static String readTextFile(String file) {
        if (TextUtils.isEmpty(file)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        try {
            File fin = new File(file);
            if (!fin.exists()) {
                return "";
            }
            inputStream = new FileInputStream(fin);
            InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer, 0, 1024)) != -1) {
                sb.append(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Overwrites the file with the UTF-8 bytes of pText after creating missing parent directories,
     * returning false if opening or writing throws; destFilePath needs a parent component, because
     * getParentFile() returns null for a bare name.
     */
    public static boolean writeTextToSdCard(String pText, String destFilePath) {
        File xFile = new File(destFilePath);
        if (!xFile.getParentFile().exists()) {
            xFile.getParentFile().mkdirs();
        }
        boolean bSuccess = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(xFile);
            fos.write(pText.getBytes("utf-8"));
        } catch (Exception e) {
            bSuccess = false;
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bSuccess;
    }

    /**
     * Decodes with the platform default charset through a 16 KB buffer and appends "\n" after
     * every line, so "a\r\nb" becomes "a\nb\n"; the caller's stream is closed, and on an
     * IOException the lines read so far are returned.
     */
    public static String Stream2String(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is),16384);
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) {
                response.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * 检测SD卡是否存在
     */
    public static boolean isSDCardExist() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so this returns true only for a
        // writable mounted volume.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Compares canonical paths so ".." segments are resolved first: with destFileDir /data/x, the
     * entry "../y/a.txt" becomes /data/y/a.txt, which lacks the prefix "/data/x/" and throws. The
     * appended separator keeps a sibling like /data/xy from matching /data/x, while an entry
     * resolving to the directory itself is allowed.
     */
    private static File resolveZipEntryFile(File destFileDir, String zeName) throws IOException {
        File file = new File(destFileDir, zeName);
        String destPath = destFileDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        if (!filePath.equals(destPath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + zeName);
        }
        return file;
    }

    /**
     * Extracts entries in stream order and reports 100 * processed / fileCount after each entry,
     * directories included, matching how the caller's first pass counted them; with 4 entries
     * progress goes 25, 50, 75, 100. The caller's buffer is reused for every read.
     */
    private static void unzipUsingFileCountForProgressUpdate(
            String fileName, File destFileDir,
            OnProgressUpdateListener progressUpdateListener,
            byte[] inOutBuffer, int fileCount) throws IOException {
        ZipInputStream zis = null;
        try {
            destFileDir.mkdirs();

            zis = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry ze;
            int curFileCount = 0;
            while ((ze = zis.getNextEntry()) != null) {
                String zeName = ze.getName();
                if (!ze.isDirectory()) {
                    // Path checking happens before the parent directories or the output file are
                    // created, so a rejected name leaves nothing on disk for that entry and the
                    // IOException ends the whole extraction.
                    File outputFile = resolveZipEntryFile(destFileDir, zeName);

                    File parentFile = outputFile.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(outputFile), 32768);
                    try {
                        int nDataLen = 0;
                        // Returns -1 at the end of the current entry, not of the archive, so each
                        // file receives only its own bytes.
                        while ((nDataLen = zis.read(inOutBuffer)) != -1) {
                            bos.write(inOutBuffer, 0, nDataLen);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } else {
                    File folder = resolveZipEntryFile(destFileDir, zeName);
                    folder.mkdirs();
                }

                if (progressUpdateListener != null) {
                    progressUpdateListener.onProgressUpdate((int)(100.0f * (++curFileCount) / fileCount));
                }

                zis.closeEntry();
            }
        } finally {
            Util.closeCloseable(zis);
        }

    }

    /**
     * Reports progress from cumulative bytes written over totalUnzipSize, calling the listener
     * only when the integer percentage rises; with a total of 8000 bytes and 4096-byte reads it
     * reports 51 and then 100. Directory entries add nothing to the byte count.
     */
    private static void unzipUsingFileSizeForProgressUpdate(String zipFileName,
            File destFileDir, OnProgressUpdateListener progressUpdateListener,
            byte[] inOutBuffer, long totalUnzipSize) throws IOException {
        ZipInputStream zis = null;
        try {
            // 解压
            destFileDir.mkdirs();

            zis = new ZipInputStream(new FileInputStream(zipFileName));
            ZipEntry ze;
            long curTotalWriteLen = 0;
            int curUpdateProgress = 0;

            while ((ze = zis.getNextEntry()) != null) {
                String zeName = ze.getName();
                if (!ze.isDirectory()) {
                    File outputFile = resolveZipEntryFile(destFileDir, zeName);

                    File parentFile = outputFile.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(outputFile), 32768);
                    try {
                        int nDataLen = 0;
                        while ((nDataLen = zis.read(inOutBuffer)) != -1) {
                            curTotalWriteLen += nDataLen;
                            bos.write(inOutBuffer, 0, nDataLen);
                            // curTotalWriteLen is a long, so 100 * curTotalWriteLen is computed in
                            // long arithmetic and does not overflow for large archives.
                            int tmpProgress = (int) (100 * curTotalWriteLen / totalUnzipSize);
                            if (tmpProgress > curUpdateProgress) {
                                if (progressUpdateListener != null) {
                                    progressUpdateListener
                                            .onProgressUpdate(tmpProgress);
                                }
                                curUpdateProgress = tmpProgress;
                            }
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } else {
                    File folder = resolveZipEntryFile(destFileDir, zeName);
                    folder.mkdirs();
                }
                zis.closeEntry();
            }
        } finally {
            Util.closeCloseable(zis);
        }
    }

    /**
     * Extracts without progress and returns false on any IOException, including a rejected entry
     * name. Closing the ZipInputStream also closes the given stream. File entries are opened
     * directly without creating parent folders, so a nested file needs its folder to exist or to
     * come from an earlier directory entry.
     */
    public static boolean unzipFile(InputStream input, File destFileDir) {
        boolean result = true;
        byte[] buff = new byte[4096];
        ZipInputStream zis = null;
        try {
            destFileDir.mkdirs();

            zis = new ZipInputStream(input);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String zeName = ze.getName();
                if (!ze.isDirectory()) {
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(resolveZipEntryFile(destFileDir, zeName)));
                    try {
                        int nDataLen = 0;
                        while ((nDataLen = zis.read(buff)) != -1) {
                            bos.write(buff, 0, nDataLen);
                        }
                    } finally {
                        bos.close();
                    }
                } else {
                    File folder = resolveZipEntryFile(destFileDir, zeName);
                    folder.mkdirs();
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            Util.closeCloseable(zis);
        }
        return result;
    }

    /**
     * Opens the archive twice: once to count entries and sum sizes, and again inside the chosen
     * extractor. Returns true after onComplete, or false after onError when an IOException occurs.
     */
    public static boolean unzipFile(String zipFileName, File destFileDir,
            OnProgressUpdateListener progressUpdateListener) {
        byte[] inOutBuffer = new byte[4096];
        ZipInputStream zis = null;
        BufferedInputStream bi = null;
        try {
            if (progressUpdateListener != null) {
                progressUpdateListener.onPrepare();
            }

            destFileDir.mkdirs();

            bi = new BufferedInputStream(new FileInputStream(zipFileName));
            zis = new ZipInputStream(bi);
            ZipEntry ze;

            long totalUnzipSize = 0;
            int fileCount = 0;
            boolean sizeUnknown = false;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    // getSize() is -1 when the local header carries no size, as with entries
                    // written using a data descriptor; one such entry forces count-based progress,
                    // and the sum it corrupts is then unused.
                    if (ze.getSize() < 0) {
                        sizeUnknown = true;
                    }
                    totalUnzipSize += ze.getSize();
                }
                // Counted for directories as well as files, because the count-based extractor
                // advances on both.
                fileCount++;
            }

            // Size-based progress is used only with a listener, fewer than 10 entries and all
            // file sizes known; otherwise progress advances by entry count.
            if (progressUpdateListener != null && !sizeUnknown && fileCount <USE_FILE_COUNT_FOR_UNZIP_PROGRESS_THRESHOLD) {
                unzipUsingFileSizeForProgressUpdate(zipFileName, destFileDir,
                        progressUpdateListener, inOutBuffer, totalUnzipSize);
            } else {
                unzipUsingFileCountForProgressUpdate(zipFileName, destFileDir,
                        progressUpdateListener, inOutBuffer, fileCount);
            }

            if (progressUpdateListener != null) {
                progressUpdateListener.onComplete();
            }
            // Returning here still runs the finally block, so the scan streams are closed on
            // success too.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            Util.closeCloseable(bi);
            Util.closeCloseable(zis);
        }

        if (progressUpdateListener != null) {
            progressUpdateListener.onError();
        }
        return false;
    }

    /**
     * 删除文件或文件夹递归
     */
    public static long deleteFilesRecursively(File dir,boolean deleteDir) {
        // Returns the byte total of regular files found, measured before deletion and counted
        // whether or not delete succeeded; a directory holding a 100-byte file and a subfolder
        // with a 50-byte file yields 150. Subdirectories are always removed, and dir itself only
        // when deleteDir is true.
        long total = 0;
        if (dir.exists()) {
            // listFiles returns null for a plain file or an unreadable directory; a plain file
            // passed as dir is then deleted only when deleteDir is true and adds 0 to the total.
            File[] fs = dir.listFiles();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    if (f.isDirectory()) {
                        total += deleteFilesRecursively(f,true);
                    } else {
                        total += f.length();
                        f.delete();
                    }
                }
            }
        }
        if(deleteDir){
            dir.delete();
        }
        return total;
    }

    public static void unarchiveFile(InputStream is, File outputDir) throws Exception {
        // mark(2) followed by reset lets the two header bytes be inspected and then handed back,
        // so the chosen extractor reads the stream from its first byte.
        BufferedInputStream bis = new BufferedInputStream(is);
        bis.mark(2);

        // 读取文件头的两个字节，确定文件类型
        int headerOne = bis.read() & 0xff;
        // A read past the end returns -1, which the mask turns into 0xff, so a stream shorter than
        // two bytes takes the zip branch.
        int headerTwo = bis.read() & 0xff;
        bis.reset();
        try {
            // 0x1f 0x8b is the gzip magic number; any other header is treated as zip, whose
            // failures come back only as unzipFile's boolean, which is not returned here.
            if (headerOne == 0x1f && headerTwo == 0x8b) { //gzip
                MiniArchiver.unarchive(bis, outputDir);
            } else { //zip
                FileUtil.unzipFile(bis,outputDir);
            }
        } finally {
            // Closes the caller's stream once either extractor has run or failed.
            is.close();
        }
    }




    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, or a dot as the
     * final character as in "a.", the input is returned unchanged, and null or empty input is
     * returned as is.
     */
    public static String getExtensionName(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }
}
