package com.valrenia.sdk.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBrowserLauncherTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowPackageManager packages = shadowOf(game.getPackageManager());

    private void installBrowser(String packageName, boolean customTabsService) {
        ComponentName browser = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
        if (customTabsService) {
            ComponentName service = new ComponentName(packageName, packageName + ".Tabs");
            packages.addServiceIfNotPresent(service);
            packages.addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void customTabIsPinnedToTheFirstBrowserWithTheService() {
        // Robolectric lists matches by package name and takes the first as the default handler.
        installBrowser("com.example.c.later", true);
        installBrowser("com.example.a.plain", false);
        installBrowser("com.example.b.tabs", true);

        CustomTabsBrowserLauncher.openUrl(game, "https://example.com/news");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        assertEquals("com.example.b.tabs", started.getPackage());
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void withoutCustomTabsThePlainBrowserIntentIsStarted() {
        installBrowser("com.example.plain", false);

        CustomTabsBrowserLauncher.openUrl(game, "  http://example.com/a?b=c ");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://example.com/a?b=c", started.getDataString());
        assertNull(started.getPackage());
    }

    @Test
    public void urlsThatAreNotHttpWithAHostOrNoActivityStartNothing() {
        installBrowser("com.example.tabs", true);
        for (String url : new String[] {null, "", "ftp://example.com", "example.com", "https://", "javascript:alert(1)"}) {
            CustomTabsBrowserLauncher.openUrl(game, url);
        }
        CustomTabsBrowserLauncher.openUrl(null, "https://example.com");

        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("HTTPS://Example.com", CustomTabsBrowserLauncher.parseHttpUri("HTTPS://Example.com").toString());
    }

    @Test
    public void packageChoiceSkipsEmptyAndRepeatedCandidates() {
        final List<String> checked = new ArrayList<>();
        CustomTabsBrowserLauncher.CustomTabsSupportChecker onlyLast = packageName -> {
            checked.add(packageName);
            return packageName.equals("c");
        };

        assertEquals("c", CustomTabsBrowserLauncher.pickCustomTabsPackage(Arrays.asList("a", "", null, "a", "b", "c"), onlyLast));
        assertEquals(Arrays.asList("a", "b", "c"), checked);
        assertNull(CustomTabsBrowserLauncher.pickCustomTabsPackage(Arrays.asList("a", "b"), onlyLast));
        assertNull(CustomTabsBrowserLauncher.pickCustomTabsPackage(null, onlyLast));
    }
}
