/*
 * Stand-in for the download library's status listener (the library is not served here); see
 * README.md. Written from OTAUpdateService2's calls only.
 */
package c.b.a;

/**
 * Download status, delivered on the main looper.
 */
public interface g {

    /** The download is complete and stands at the destination. */
    void a(d_2 request);

    /** The download failed: an HTTP status, or one of the codes in j. */
    void a(d_2 request, int errorCode, String errorMessage);

    /** Bytes arrived; progress is in percent. */
    void a(d_2 request, long totalBytes, long downloadedBytes, int progress);
}
