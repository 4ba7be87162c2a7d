/*
 * Every path shown here that ends a request gives the page callback one value, which is null for a
 * cancel or failure. FileChooserDeliveryHooks is notified with the same value. WebViewBridge finds
 * this fragment by tag to forward activity results. Only one request is open at a time, so a new
 * offer cancels the old one first.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Invisible fragment that owns the pending {@code ValueCallback<Uri[]>} of a web file chooser and starts the chooser
 * {@link android.content.Intent} via {@link Fragment#startActivityForResult}.
 */
public final class FileChooserBridgeFragment extends Fragment {
    /**
     * WebViewBridge.onActivityResult forwards only results that carry this code.
     */
    public static final int REQUEST_FILE_CHOOSER = 59149;
    /**
     * Tag used to find the one attached instance. ensureAttached reuses whichever fragment holds
     * it.
     */
    public static final String FRAGMENT_TAG = "ValreniaWebViewFileChooser";
    private static final String TAG = "ValreniaWebView";

    /**
     * Callback of the open request, or null when none is open. It is cleared before delivery, so
     * the same callback is never answered twice.
     */
    private ValueCallback<Uri[]> pendingCallback;

    /** Cancels a pending selection on the attached fragment, if any. */
    static void cancelPendingIfAny(Activity activity) {
        if (activity == null) {
            return;
        }
        Fragment f = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof FileChooserBridgeFragment) {
            ((FileChooserBridgeFragment) f).cancelPending();
        }
    }

    /**
     * Returns the tagged fragment, or adds a new one with no UI. Returns null for a missing or
     * finishing activity, or when the transaction throws.
     */
    public static FileChooserBridgeFragment ensureAttached(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        FragmentManager fm = activity.getFragmentManager();
        FileChooserBridgeFragment existing = (FileChooserBridgeFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (existing != null) {
            return existing;
        }
        FileChooserBridgeFragment fragment = new FileChooserBridgeFragment();
        try {
            // commitNow attaches the fragment synchronously, so it can start the chooser right
            // away. Allowing state loss lets the commit run after the activity state is saved.
            fm.beginTransaction()
                    .add(fragment, FRAGMENT_TAG)
                    .commitNowAllowingStateLoss();
            return fragment;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to attach file chooser fragment", e);
            return null;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The callback is taken and the field cleared first. A repeated result for the same
        // request, for example forwarded by both the framework and WebViewBridge, then finds null
        // and returns.
        final ValueCallback<Uri[]> cb = pendingCallback;
        pendingCallback = null;
        if (cb == null) {
            return;
        }
        // Any result other than OK, such as the user backing out, counts as a cancel and delivers
        // null.
        if (resultCode != Activity.RESULT_OK) {
            cb.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return;
        }
        // Whatever FileChooserResultUris builds from the intent goes unchanged to both the page
        // and the hooks.
        final Uri[] results = FileChooserResultUris.fromIntent(data);
        cb.onReceiveValue(results);
        FileChooserDeliveryHooks.notifyDelivered(results);
    }

    /**
     * Ends the open request with null; does nothing when no request is pending.
     */
    void cancelPending() {
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
            pendingCallback = null;
            FileChooserDeliveryHooks.notifyDelivered(null);
        }
    }

    /**
     * Returns true only when the chooser activity started. On false, the callback has already
     * received null, unless the callback itself was null.
     */
    boolean offerFileChooser(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) {
            return false;
        }
        final Intent intent;
        try {
            // Without params, a generic intent for openable files of any MIME type is used.
            if (fileChooserParams != null) {
                intent = fileChooserParams.createIntent();
            } else {
                intent = buildFallbackGetContentIntent();
            }
        } catch (final RuntimeException e) {
            Log.w(TAG, "createIntent failed", e);
            filePathCallback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return false;
        }
        if (intent == null) {
            filePathCallback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return false;
        }
        // A request still open is answered with null before the new one replaces it, so the older
        // callback is not left waiting.
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
        }
        pendingCallback = filePathCallback;
        // Wrapping the intent in a chooser shows the system app picker; a null title uses the
        // default one.
        final Intent chooser = Intent.createChooser(intent, null);
        try {
            startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
        } catch (final RuntimeException e) {
            Log.e(TAG, "startActivityForResult(file chooser) failed", e);
            // Resets the pending state so that a later result or cancel does not reach this
            // callback again.
            pendingCallback = null;
            filePathCallback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return false;
        }
        return true;
    }

    private static Intent buildFallbackGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }
}
