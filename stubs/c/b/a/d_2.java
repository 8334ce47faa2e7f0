/*
 * Stand-in for the download library's request (the library is not served here); see README.md.
 * Written from OTAUpdateService2's calls only.
 */
package c.b.a;

import android.net.Uri;

/**
 * One download: the address, its retry policy, the destination file (a path Uri), a context value
 * it carries, and the listener.
 */
public class d_2 {

    final Uri uri;
    a_2 retryPolicy;
    Uri destination;
    String context;
    g listener;
    volatile boolean cancelled;

    public d_2(Uri uri) {
        this.uri = uri;
    }

    public d_2 a(a_2 retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public d_2 a(Uri destination) {
        this.destination = destination;
        return this;
    }

    public d_2 a(String context) {
        this.context = context;
        return this;
    }

    public d_2 a(g listener) {
        this.listener = listener;
        return this;
    }
}
