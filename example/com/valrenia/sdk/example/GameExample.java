package com.valrenia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valrenia.sdk.aethir.Aethir;
import com.valrenia.sdk.aethir.AethirBroadcastReceiver;
import com.valrenia.sdk.android.ValreniaSdkAndroidBridge;
import com.valrenia.sdk.browser.CustomTabsBrowserLauncher;
import com.valrenia.sdk.deeplink.DeepLinkActivity;
import com.valrenia.sdk.deeplink.DeepLinkStore;
import com.valrenia.sdk.webview.WebViewBridge;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the game's part once through each facade and prints what comes back. Run it with
 * {@code mvn -B -q test -Dtest=GameExample}. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** The game's own launch activity. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void playTheGame() throws Exception {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        ComponentName launcher = new ComponentName(game, GameActivity.class);
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);

        // Cloud start, then the cloud's broadcast.
        Aethir aethir = Robolectric.buildActivity(Aethir.class).create().get();
        print("Aethir started", shadowOf(aethir).getNextStartedActivity() + ", finishing=" + aethir.isFinishing());
        game.sendBroadcast(new Intent("android.intent.action.CLOUD_GAMING_STARTED").putExtra("GameParas", "{\"room\":7}"));
        idle();
        print("AethirBroadcastReceiver.getGameParas", AethirBroadcastReceiver.getGameParas());

        // Stored values, device id, system info and pending messages.
        ValreniaSdkAndroidBridge.writeStoredValue(game, "lastLevel", "12");
        print("readStoredValue(lastLevel)", ValreniaSdkAndroidBridge.readStoredValue(game, "lastLevel"));
        print("getOrCreateDeviceId", ValreniaSdkAndroidBridge.getOrCreateDeviceId(game));
        print("getSystemInfoSnapshot", ValreniaSdkAndroidBridge.getSystemInfoSnapshot(game));
        ValreniaSdkAndroidBridge.savePendingMessage(game, "m1", "purchase", 0, "{\"sku\":\"gem\"}\n", "c1");
        print("getPendingMessages", ValreniaSdkAndroidBridge.getPendingMessages(game));

        // A browser with a Custom Tabs service, then a URL.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        CustomTabsBrowserLauncher.openUrl(game, "https://example.com/news");
        print("CustomTabsBrowserLauncher.openUrl started", shadowOf(game).getNextStartedActivity());

        // A link into the game.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valrenia://reward?id=7"));
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        print("DeepLinkActivity started", shadowOf(deepLink).getNextStartedActivity() + ", finishing=" + deepLink.isFinishing());
        print("DeepLinkStore.consume", DeepLinkStore.consume(game));

        // The embedded page; the page's own part is played through the WebView's shadow.
        print("WebViewBridge.init", WebViewBridge.init(game, "WebViewReceiver", "OnWebViewEvent"));
        WebViewBridge.openUrl("https://example.com/page");
        idle();
        WebView webView = findWebView(game.getWindow().getDecorView());
        ShadowWebView page = shadowOf(webView);
        print("WebView loaded", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, "https://example.com/page");
        Object js = page.getJavascriptInterface("ValreniaWebView");
        Method postMessage = js.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(js, "init");
        postMessage.invoke(js, "score=42");
        WebViewBridge.close();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
