/*
 * Stand-in for the download library's status listener (the library is not served here); see
 * README.md. Written from OTAUpdateService2's calls only.
 */
package com.thin.downloadmanager;

/**
 * Download status, delivered on the main looper.
 */
public interface DownloadStatusListenerV1 {

    /** The download is complete and stands at the destination. */
    void onDownloadComplete(DownloadRequest request);

    /** The download failed: an HTTP status, or one of the codes in ThinDownloadManager. */
    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    /** Bytes arrived; progress is in percent. */
    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
