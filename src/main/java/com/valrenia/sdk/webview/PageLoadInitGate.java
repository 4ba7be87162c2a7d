/*
 * Init is on time only when both timestamps are positive and init is not earlier than page load.
 */
package com.valrenia.sdk.webview;

final class PageLoadInitGate {
    boolean isInitOnTime(long pageLoadedTs, long initTs) {
        if (pageLoadedTs <= 0L || initTs <= 0L) {
            return false;
        }
        long delta = initTs - pageLoadedTs;
        return delta >= 0L;
    }
}
