package com.brivovia.gamecenter.download;

/**
 * Download events of one record. type 1 is the APK; any other type is an OBB file, named by its
 * signature. The byte counts are: the current file's downloaded bytes, the record's total
 * downloaded bytes, the current file's length and the record's total length.
 */
public interface DownloadStateChangeNotifier {
    public void onPrepare(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength);

    public void onResume(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength);

    public void onReceiveFileLength(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, String signature);

    public void onProgressUpdate(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, String signature);

    public void onComplete(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, String signature);

    public void onError(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, Exception e, String signature);
}
