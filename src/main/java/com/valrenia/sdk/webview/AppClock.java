/*
 * Source of the current time in milliseconds for WebViewHost.
 */
package com.valrenia.sdk.webview;

interface AppClock {
    long nowMs();
}
