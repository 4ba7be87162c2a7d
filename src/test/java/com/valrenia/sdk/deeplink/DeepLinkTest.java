/*
 * Tests that DeepLinkActivity saves the data URI of each VIEW intent into DeepLinkStore and, on
 * create, starts the package's launch activity with clear-top and single-top before finishing. It
 * also tests that DeepLinkStore.peek leaves the saved link in place, while consume returns it and
 * clears it. A null context reads as an empty string in both.
 */
package com.valrenia.sdk.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrenia.sdk.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void linkIsSavedAndTheGameBroughtUp() {
        ComponentName game = TestApps.registerLaunchActivity(context, "com.example.GameActivity");

        // The activity is created from a custom-scheme VIEW intent, much as the system would
        // deliver a tapped link.
        ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("valrenia://reward?id=7"))).create();
        DeepLinkActivity activity = controller.get();
        assertEquals("valrenia://reward?id=7", DeepLinkStore.peek(context));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        // Only these two flags are checked; any others on the started intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(activity.isFinishing());

        // A second link delivered through onNewIntent overwrites the stored one, and no further
        // launch is queued.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valrenia://mail")));
        assertEquals("valrenia://mail", DeepLinkStore.peek(context));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A VIEW intent with no data leaves the previously stored link untouched.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW)).create();
        assertEquals("valrenia://mail", DeepLinkStore.peek(context));
    }

    @Test
    public void peekKeepsTheLinkAndConsumeClearsIt() {
        // Before any link has arrived, peek returns an empty string, not null.
        assertEquals("", DeepLinkStore.peek(context));
        Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("valrenia://shop"))).create();

        assertEquals("valrenia://shop", DeepLinkStore.peek(context));
        // Two peeks in a row return the same link, and the following consume still sees it. After
        // that, a second consume finds the store empty.
        assertEquals("valrenia://shop", DeepLinkStore.peek(context));
        assertEquals("valrenia://shop", DeepLinkStore.consume(context));
        assertEquals("", DeepLinkStore.consume(context));
        // A null context is accepted and reads as no link.
        assertEquals("", DeepLinkStore.peek((Context) null));
        assertEquals("", DeepLinkStore.consume((Context) null));
    }
}
