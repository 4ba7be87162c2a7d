package com.valrenia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;

/** Installed apps, the page's bridge and the main looper, played for the tests as JOBS.md says. */
public final class TestApps {
    private TestApps() {
    }

    /** Registers the game's launch activity as the package's MAIN/LAUNCHER entry. */
    public static ComponentName registerLaunchActivity(Context context, String className) {
        ComponentName game = new ComponentName(context.getPackageName(), className);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, filter);
        return game;
    }

    /** A browser for http and https links, with or without a Custom Tabs service. */
    public static void installBrowser(Context context, String packageName, boolean customTabsService) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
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

    /** The WebView that the SDK added under the view, or null. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(index));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page posting through the JavaScript interface that the SDK registered. */
    public static void postFromPage(WebView webView, String message) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ValreniaWebView");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
