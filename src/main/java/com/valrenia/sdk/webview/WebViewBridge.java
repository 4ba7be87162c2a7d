/*
 * Static entry point. Each call forwards to one shared WebViewHost built with SystemAppClock, so
 * every caller in the process shares its state.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public final class WebViewBridge {
    /**
     * Created once when the class loads and never replaced, so dispose and a later init act on the
     * same host.
     */
    private static final WebViewHost HOST = new WebViewHost(new SystemAppClock());

    private WebViewBridge() {
    }

    public static void setDebugLogEnabled(boolean enabled) {
        HOST.setDebugLogEnabled(enabled);
    }

    public static boolean init(Activity activity, String unityObject, String callbackMethod) {
        return HOST.init(activity, unityObject, callbackMethod);
    }

    public static void openUrl(String url) {
        HOST.openUrl(url);
    }

    public static void setRect(int x, int y, int w, int h) {
        HOST.setRect(x, y, w, h);
    }

    public static void setEmbeddedWidthRatio(float widthRatio) {
        HOST.setEmbeddedWidthRatio(widthRatio);
    }

    public static void setZoom(float zoom) {
        HOST.setZoom(zoom);
    }

    public static void executeJs(String js) {
        HOST.executeJs(js);
    }

    public static void close() {
        HOST.close();
    }

    public static void dispose() {
        HOST.dispose();
    }

    public static boolean isInitialized() {
        return HOST.isInitialized();
    }

    /**
     * Forwards {@link Activity#onActivityResult(int, int, android.content.Intent)} to the file-chooser fragment.
     *
     * @return true if {@code requestCode} was handled for the embedded file chooser.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any other request code returns false at once, leaving the result to the caller's own
        // handling.
        if (activity == null || requestCode != FileChooserBridgeFragment.REQUEST_FILE_CHOOSER) {
            return false;
        }
        // Returns false when no fragment was ever attached. If the framework also delivers the
        // result to the fragment, the second call finds no pending callback and does nothing.
        Fragment f = activity.getFragmentManager().findFragmentByTag(FileChooserBridgeFragment.FRAGMENT_TAG);
        if (f instanceof FileChooserBridgeFragment) {
            ((FileChooserBridgeFragment) f).onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }
}
