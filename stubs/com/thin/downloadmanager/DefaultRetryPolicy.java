/*
 * Stand-in for the download library's retry policy (the library is not served here); see
 * README.md. Written from OTAUpdateService2's calls only.
 */
package com.thin.downloadmanager;

/**
 * Initial timeout in ms, number of retries after the first attempt, and the backoff multiplier that
 * grows the timeout after each failed attempt.
 */
public class DefaultRetryPolicy {

    final int initialTimeout;
    final int retries;
    final float backoff;

    public DefaultRetryPolicy(int initialTimeout, int retries, float backoff) {
        this.initialTimeout = initialTimeout;
        this.retries = retries;
        this.backoff = backoff;
    }
}
