/*
 * Tests how Aethir starts up and how AethirBroadcastReceiver reports game parameters. Creating an
 * Aethir activity registers one AethirBroadcastReceiver for CLOUD_GAMING_STARTED in the process.
 * It then starts the package's launch activity with the clear-top and single-top flags, or nothing
 * when there is no other launcher, and it always finishes. The receiver keeps the last GameParas
 * value it was sent. The setup step clears a static flag before each test so that registration can
 * be observed again.
 */
package com.valrenia.sdk.aethir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.valrenia.sdk.TestApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AethirTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a fresh process, in which no receiver is registered yet. */
    @Before
    public void startWithoutReceiver() throws Exception {
        // The flag is a private static field, so it is reset by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException before any test runs.
        Field registered = AethirBroadcastReceiver.class.getDeclaredField("sRuntimeRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    @Test
    public void cloudStartRegistersTheReceiverOnceAndBringsUpTheGame() {
        ComponentName game = TestApps.registerLaunchActivity(app, "com.example.GameActivity");

        Aethir first = Robolectric.buildActivity(Aethir.class).create().get();
        // A second Aethir is created without being kept, only to show that a second start does not
        // register the receiver again.
        Robolectric.buildActivity(Aethir.class).create();

        // Only AethirBroadcastReceiver instances are counted; other receivers the application
        // registers are ignored, and each counted one must filter the cloud-start action.
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof AethirBroadcastReceiver) {
                receivers++;
                assertTrue(wrapper.getIntentFilter().hasAction("android.intent.action.CLOUD_GAMING_STARTED"));
            }
        }
        assertEquals(1, receivers);
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        // The flags are masked so that only these two are checked; any other flags on the started
        // intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(first.isFinishing());
    }

    @Test
    public void cloudStartLaunchesNothingWithoutAnotherLaunchActivity() {
        // With no launch activity registered, nothing is started, but the activity still finishes.
        Aethir withoutLauncher = Robolectric.buildActivity(Aethir.class).create().get();
        assertNull(shadowOf(withoutLauncher).getNextStartedActivity());
        assertTrue(withoutLauncher.isFinishing());

        // When Aethir itself is the only launch activity, it must not start itself, so again
        // nothing is started.
        TestApps.registerLaunchActivity(app, Aethir.class.getName());
        Aethir itself = Robolectric.buildActivity(Aethir.class).create().get();
        assertNull(shadowOf(itself).getNextStartedActivity());
        assertTrue(itself.isFinishing());
    }

    @Test
    public void gameParasAreTheLastOnesBroadcast() {
        Robolectric.buildActivity(Aethir.class).create();

        // Of these four broadcasts, only the second one determines the result: the other-action
        // intent is ignored, and the target action without the extra leaves the value as room 2.
        app.sendBroadcast(new Intent(AethirReceiverDelegate.TARGET_ACTION).putExtra("GameParas", "{\"room\":1}"));
        app.sendBroadcast(new Intent(AethirReceiverDelegate.TARGET_ACTION).putExtra("GameParas", "{\"room\":2}"));
        app.sendBroadcast(new Intent("android.intent.action.OTHER").putExtra("GameParas", "other"));
        app.sendBroadcast(new Intent(AethirReceiverDelegate.TARGET_ACTION));
        // Broadcasts are delivered on the main looper, so it has to be idled before the value is
        // read.
        TestApps.idle();

        assertEquals("{\"room\":2}", AethirBroadcastReceiver.getGameParas());
    }

    @Test
    public void delegateStartsEmptyAndAnEmptyExtraStillReplaces() {
        // The delegate is exercised directly, with action and extra passed as plain strings and no
        // Android intent.
        AethirReceiverDelegate delegate = new AethirReceiverDelegate();
        assertEquals("", delegate.getGameParas());

        delegate.onReceive(AethirReceiverDelegate.TARGET_ACTION, "a");
        // An empty extra still replaces "a", so the empty string is a stored value and not a skip.
        delegate.onReceive(AethirReceiverDelegate.TARGET_ACTION, "");
        assertEquals("", delegate.getGameParas());
    }
}
