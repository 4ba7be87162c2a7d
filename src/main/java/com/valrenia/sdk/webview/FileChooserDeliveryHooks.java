/*
 * One global listener slot. volatile lets notifyDelivered on any thread see the latest listener,
 * and the local copy keeps a concurrent clear from causing a null call.
 */
package com.valrenia.sdk.webview;

import android.net.Uri;

/** Lets a listener observe file-chooser result delivery. */
final class FileChooserDeliveryHooks {

    interface Listener {
        void onDelivered(Uri[] uris);
    }

    private static volatile Listener listener;

    private FileChooserDeliveryHooks() {
    }

    static void setListener(Listener l) {
        listener = l;
    }

    static void clearListener() {
        listener = null;
    }

    static void notifyDelivered(Uri[] uris) {
        Listener l = listener;
        if (l != null) {
            l.onDelivered(uris);
        }
    }
}
