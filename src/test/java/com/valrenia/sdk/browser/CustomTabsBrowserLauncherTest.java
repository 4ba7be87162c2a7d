/*
 * Tests the choice of browser in CustomTabsBrowserLauncher.openUrl. A Custom Tabs intent is pinned
 * to the first matching browser that offers the service. Without such a browser, a plain browsable
 * VIEW intent is sent with no package. Links that are not http or https with a host, or that come
 * with a null context, start nothing. The last test drives pickCustomTabsPackage with a recording
 * checker to show how candidates are filtered and in what order.
 */
package com.valrenia.sdk.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valrenia.sdk.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBrowserLauncherTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void customTabIsPinnedToTheFirstBrowserWithTheService() {
        // Robolectric lists matches by package name and takes the first as the default handler.
        TestApps.installBrowser(game, "com.example.c.later", true);
        TestApps.installBrowser(game, "com.example.a.plain", false);
        TestApps.installBrowser(game, "com.example.b.tabs", true);

        // Sorted by package, the candidates are a.plain, b.tabs and c.later. a.plain has no
        // service, so b.tabs is the first with one and is chosen over c.later, even though c.later
        // was installed first.
        CustomTabsBrowserLauncher.openUrl(game, "https://example.com/news");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        assertEquals("com.example.b.tabs", started.getPackage());
        // The session extra is what marks the started intent as a Custom Tab rather than a plain
        // view.
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void withoutCustomTabsThePlainBrowserIntentIsStarted() {
        TestApps.installBrowser(game, "com.example.plain", false);

        // The spaces around the link are trimmed before it is parsed, as the expected data string
        // shows.
        CustomTabsBrowserLauncher.openUrl(game, "  http://example.com/a?b=c ");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://example.com/a?b=c", started.getDataString());
        // No package is set, so the system's resolver picks the browser.
        assertNull(started.getPackage());
    }

    @Test
    public void urlsThatAreNotHttpWithAHostOrNoActivityStartNothing() {
        TestApps.installBrowser(game, "com.example.tabs", true);
        // Each case is rejected: null, empty, a non-http scheme, no scheme, https with no host,
        // and a javascript link. None of them may start an activity.
        for (String url : new String[] {null, "", "ftp://example.com", "example.com", "https://", "javascript:alert(1)"}) {
            CustomTabsBrowserLauncher.openUrl(game, url);
        }
        // A null context is also ignored rather than throwing.
        CustomTabsBrowserLauncher.openUrl(null, "https://example.com");

        assertNull(shadowOf(game).getNextStartedActivity());
        // An upper-case scheme is accepted, and the returned Uri keeps the text exactly as given.
        assertEquals("HTTPS://Example.com", CustomTabsBrowserLauncher.parseHttpUri("HTTPS://Example.com").toString());
    }

    @Test
    public void packageChoiceSkipsEmptyAndRepeatedCandidates() {
        final List<String> checked = new ArrayList<>();
        // The checker records each package it is asked about and accepts only "c".
        CustomTabsBrowserLauncher.CustomTabsSupportChecker onlyLast = packageName -> {
            checked.add(packageName);
            return packageName.equals("c");
        };

        // Trace: "a" is checked and refused, "" and null are skipped, the second "a" is skipped as
        // a repeat, "b" is refused, and "c" is accepted. The checked list is therefore a, b, c.
        assertEquals("c", CustomTabsBrowserLauncher.pickCustomTabsPackage(Arrays.asList("a", "", null, "a", "b", "c"), onlyLast));
        assertEquals(Arrays.asList("a", "b", "c"), checked);
        // When no candidate is accepted the result is null, and a null list also gives null
        // without calling the checker.
        assertNull(CustomTabsBrowserLauncher.pickCustomTabsPackage(Arrays.asList("a", "b"), onlyLast));
        assertNull(CustomTabsBrowserLauncher.pickCustomTabsPackage(null, onlyLast));
    }
}
