package com.valrenia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.valrenia.sdk.TestApps;
import com.valrenia.sdk.aethir.Aethir;
import com.valrenia.sdk.aethir.AethirBroadcastReceiver;
import com.valrenia.sdk.android.ValreniaSdkAndroidBridge;
import com.valrenia.sdk.browser.CustomTabsBrowserLauncher;
import com.valrenia.sdk.deeplink.DeepLinkActivity;
import com.valrenia.sdk.deeplink.DeepLinkStore;
import com.valrenia.sdk.webview.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        TestApps.registerLaunchActivity(game, GameActivity.class.getName());

        // Cloud start, then the cloud's broadcast.
        Aethir aethir = Robolectric.buildActivity(Aethir.class).create().get();
        print("Aethir started", shadowOf(aethir).getNextStartedActivity() + ", finishing=" + aethir.isFinishing());
        game.sendBroadcast(new Intent("android.intent.action.CLOUD_GAMING_STARTED").putExtra("GameParas", "{\"room\":7}"));
        TestApps.idle();
        print("AethirBroadcastReceiver.getGameParas", AethirBroadcastReceiver.getGameParas());

        // Stored values, device id, system info and pending messages.
        ValreniaSdkAndroidBridge.writeStoredValue(game, "lastLevel", "12");
        print("readStoredValue(lastLevel)", ValreniaSdkAndroidBridge.readStoredValue(game, "lastLevel"));
        print("getOrCreateDeviceId", ValreniaSdkAndroidBridge.getOrCreateDeviceId(game));
        print("getSystemInfoSnapshot", ValreniaSdkAndroidBridge.getSystemInfoSnapshot(game));
        ValreniaSdkAndroidBridge.savePendingMessage(game, "m1", "purchase", 0, "{\"sku\":\"gem\"}\n", "c1");
        print("getPendingMessages", ValreniaSdkAndroidBridge.getPendingMessages(game));

        // A browser with a Custom Tabs service, then a URL.
        TestApps.installBrowser(game, "com.example.browser", true);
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
        TestApps.idle();
        WebView webView = TestApps.findWebView(game.getWindow().getDecorView());
        ShadowWebView page = shadowOf(webView);
        print("WebView loaded", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, "https://example.com/page");
        TestApps.postFromPage(webView, "init");
        TestApps.postFromPage(webView, "score=42");
        WebViewBridge.close();
        TestApps.idle();
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
