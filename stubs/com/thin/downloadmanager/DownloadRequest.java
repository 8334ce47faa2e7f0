/*
 * Stand-in for the download library's request (the library is not served here); see README.md.
 * Written from OTAUpdateService2's calls only.
 */
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * One download: the address, its retry policy, the destination file (a path Uri), a context value
 * it carries, and the listener.
 */
public class DownloadRequest {

    final Uri uri;
    DefaultRetryPolicy retryPolicy;
    Uri destination;
    String context;
    DownloadStatusListenerV1 listener;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        // Any Uri is accepted here, null included, unlike the library, which rejects a null or
        // non-HTTP(S) address.
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setDownloadContext(String context) {
        this.context = context;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
