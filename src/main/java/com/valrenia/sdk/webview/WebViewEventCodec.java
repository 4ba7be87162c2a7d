/*
 * Builds key=value strings joined by &, one per event type, each starting with event=. String
 * values are URL-encoded, while numbers and booleans are appended as is.
 */
package com.valrenia.sdk.webview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class WebViewEventCodec {
    private WebViewEventCodec() {
    }

    static String init(String url) {
        return "event=init&url=" + encode(url);
    }

    static String closed() {
        return "event=closed";
    }

    static String message(String data) {
        return "event=message&data=" + encode(data);
    }

    static String error(String code, String message) {
        return "event=error&code=" + encode(code) + "&message=" + encode(message);
    }

    /**
     * Only the three string fields need encoding; the ints, longs and booleans print as plain
     * digits or true/false.
     */
    static String diagnostics(WebViewDiagnostics d) {
        return "event=diagnostics"
            + "&category=" + encode(d.category)
            + "&url=" + encode(d.url)
            + "&bridgeInstallMode=" + encode(d.bridgeInstallMode)
            + "&errorCode=" + d.webViewErrorCode
            + "&httpStatus=" + d.httpStatus
            + "&bridgeFeatureSupported=" + d.bridgeFeatureSupported
            + "&commandBuffered=" + d.commandBuffered
            + "&pageLoadedTs=" + d.pageLoadedTs
            + "&initTs=" + d.initTs
            + "&nativeReadyTs=" + d.nativeReadyTs
            + "&elapsedMsFromPageLoaded=" + d.elapsedMsFromPageLoaded;
    }

    /**
     * Null encodes as the empty string. Form encoding turns a space into + and & into %26, so "a
     * b&c" becomes a+b%26c and cannot split a pair. UTF-8 support is required on the platform, so
     * the catch branch should not run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return "";
        }
    }
}
