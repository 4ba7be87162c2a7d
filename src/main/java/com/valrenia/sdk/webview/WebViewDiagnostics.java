/*
 * Mutable set of diagnostic fields that WebViewEventCodec.diagnostics writes out as query
 * parameters.
 */
package com.valrenia.sdk.webview;

final class WebViewDiagnostics {
    String category;
    String url;
    String bridgeInstallMode;

    int webViewErrorCode;
    int httpStatus;

    boolean bridgeFeatureSupported;
    boolean commandBuffered;

    long pageLoadedTs;
    long initTs;
    long nativeReadyTs;
    long elapsedMsFromPageLoaded;

    WebViewDiagnostics() {
        category = "non-external";
        url = "";
        bridgeInstallMode = "page-finished";
        bridgeFeatureSupported = false;
        commandBuffered = false;
        pageLoadedTs = 0L;
        initTs = 0L;
        nativeReadyTs = 0L;
        // -1 keeps elapsed time apart from a measured 0. The zero timestamps are what
        // PageLoadInitGate rejects as unset.
        elapsedMsFromPageLoaded = -1L;
        webViewErrorCode = 0;
        httpStatus = 0;
    }
}
