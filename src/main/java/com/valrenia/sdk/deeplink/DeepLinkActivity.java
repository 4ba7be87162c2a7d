/*
 * Takes the URI string from each incoming intent and passes it to the delegate. The delegate saves
 * it through DeepLinkStore and, on first creation only, starts the app's own launch activity. This
 * activity then finishes right after onCreate.
 */
package com.valrenia.sdk.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {
    private final DeepLinkActivityDelegate delegate = new DeepLinkActivityDelegate(
        value -> DeepLinkStore.save(DeepLinkActivity.this, value),
        this::launchUnityActivity);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(extractRawPayload(getIntent()));
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        delegate.onNewIntent(extractRawPayload(intent));
    }

    /**
     * Returns null when there is no intent or no data URI, so the delegate saves nothing and keeps
     * any earlier link.
     */
    private static String extractRawPayload(Intent intent) {
        if (intent == null)
            return null;
        Uri data = intent.getData();
        if (data == null)
            return null;
        return data.toString();
    }

    private void launchUnityActivity() {
        // If the package has no launch intent, the link stays saved but nothing is started.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null)
            return;

        // CLEAR_TOP with SINGLE_TOP brings a launch activity already in the task to the front
        // instead of stacking a second copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }
}
