/*
 * Tests WebViewBridge from start to finish. init takes a receiver and a method name, and openUrl,
 * after the main looper runs, places a WebView inside an overlay under the activity's decor view.
 * Messages the page posts through the ValreniaWebView interface, as well as bridge events, reach
 * the game as URL-encoded query strings appended to UnityPlayer.SENT. Each test clears SENT first,
 * and disposes the bridge and idles the looper afterwards, so no WebView or initialized state
 * carries into the next test. The helpers open a page, fake a resource request, lay out the
 * overlay and read the last message sent.
 */
package com.valrenia.sdk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.valrenia.sdk.TestApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private static final String PAGE = "https://example.com/page";
    /**
     * Each SENT entry begins with the receiver name, the method name and a space, followed by the
     * query string.
     */
    private static final String SENT_TO = "Receiver OnEvent ";

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void clearMessages() {
        UnityPlayer.SENT.clear();
    }

    @After
    public void disposeBridge() {
        // Dispose is followed by an idle because the view work it queues runs on the main looper.
        WebViewBridge.dispose();
        TestApps.idle();
    }

    private WebView open(String url) {
        assertTrue(WebViewBridge.init(game, "Receiver", "OnEvent"));
        WebViewBridge.openUrl(url);
        TestApps.idle();
        return TestApps.findWebView(game.getWindow().getDecorView());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers only isForMainFrame; every other method returns null, which fails with
        // a NullPointerException for any primitive return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /** A 1000 x 500 window, as the activity's own layout pass would give it. */
    private static void layOut(View overlay) {
        // Measuring with exact specs and then laying out fixes each margin view's bounds, so the
        // tests can read positions from them.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 1000, 500);
    }

    private static String lastSent() {
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return UnityPlayer.SENT.get(UnityPlayer.SENT.size() - 1);
    }

    @Test
    public void pageLoadsAndTalksToTheGame() throws Exception {
        assertTrue(WebViewBridge.init(game, "Receiver", "OnEvent"));
        WebViewBridge.openUrl(PAGE);
        // A script run before the looper is idled is still evaluated once the page is created.
        WebViewBridge.executeJs("window.queued=1");
        TestApps.idle();
        WebView webView = TestApps.findWebView(game.getWindow().getDecorView());

        assertTrue(WebViewBridge.isInitialized());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("window.queued=1", shadowOf(webView).getLastEvaluatedJavascript());

        // Finishing the page injects the bridge script built by WebViewBridgeScript, which then
        // becomes the last script evaluated.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(WebViewBridgeScript.build(), shadowOf(webView).getLastEvaluatedJavascript());
        TestApps.postFromPage(webView, "init");
        TestApps.postFromPage(webView, "a b&c");

        List<String> sent = UnityPlayer.SENT;
        // The order of messages is: diagnostics for the load (category non-external, with the
        // encoded URL), init with the URL, diagnostics again, then the page's message. In that
        // message, form encoding turns the space into + and & into %26.
        assertEquals(4, sent.size());
        assertTrue(sent.get(0).startsWith(SENT_TO + "event=diagnostics&category=non-external&url=https%3A%2F%2Fexample.com%2Fpage&"));
        assertEquals(SENT_TO + "event=init&url=https%3A%2F%2Fexample.com%2Fpage", sent.get(1));
        assertTrue(sent.get(2).startsWith(SENT_TO + "event=diagnostics"));
        assertEquals(SENT_TO + "event=message&data=a+b%26c", sent.get(3));
    }

    @Test
    public void earlyInitAndLoadErrorsAreReported() throws Exception {
        WebView webView = open(PAGE);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An init posted before the page has finished is reported as an init-invalid-order error
        // instead of init.
        TestApps.postFromPage(webView, "init");
        assertTrue(lastSent().startsWith(SENT_TO + "event=error&code=init-invalid-order&"));

        // A host-lookup failure, code -2, on the main frame is reported in the external category.
        client.onReceivedError(webView, request(true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
        assertTrue(lastSent().contains("category=external&") && lastSent().contains("&errorCode=-2&"));

        int sentBefore = UnityPlayer.SENT.size();
        // An HTTP error on a sub-frame request sends nothing.
        client.onReceivedHttpError(webView, request(false), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(sentBefore, UnityPlayer.SENT.size());
        // For main-frame HTTP errors, 503 is reported as external and 404 as non-external.
        client.onReceivedHttpError(webView, request(true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertTrue(lastSent().contains("category=external&") && lastSent().contains("&httpStatus=503&"));
        client.onReceivedHttpError(webView, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(lastSent().contains("category=non-external&") && lastSent().contains("&httpStatus=404&"));
    }

    @Test
    public void controlsRunScriptsSplitTheWidthAndConsumeCustomLinks() {
        WebView webView = open(PAGE);
        // The overlay is the WebView's parent, and its child views act as margins around the page.
        ValreniaWebOverlayRootLayout overlay = (ValreniaWebOverlayRootLayout) webView.getParent();

        WebViewBridge.executeJs("document.title='x'");
        WebViewBridge.setEmbeddedWidthRatio(0.5f);
        WebViewBridge.setZoom(2f);
        // Debug logging is on only for the first setRect, so exactly one "[setRect]" line is
        // expected.
        WebViewBridge.setDebugLogEnabled(true);
        WebViewBridge.setRect(1, 2, 3, 4);
        WebViewBridge.setDebugLogEnabled(false);
        WebViewBridge.setRect(5, 6, 7, 8);
        TestApps.idle();
        // The system-bar insets are 40 on the left, 20 on the top, 60 on the right and 0 on the
        // bottom.
        overlay.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(40, 20, 60, 0)).build());
        // With width 1000, the room between the insets is 1000 - 40 - 60 = 900. At ratio 0.5 the
        // page spans 450, so the top margin ends at 40 + 450 = 490. The right margin is hidden,
        // and a touch at x=700 is not consumed.
        layOut(overlay);

        assertEquals("document.title='x'", shadowOf(webView).getLastEvaluatedJavascript());
        // Robolectric's WebView keeps no frame of its own: the margins show where it stands.
        View marginTop = overlay.getChildAt(0);
        View marginLeft = overlay.getChildAt(2);
        View marginRight = overlay.getChildAt(3);
        assertEquals(40, marginLeft.getRight());
        assertEquals(490, marginTop.getRight());
        assertEquals(View.GONE, marginRight.getVisibility());
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 100, 0)));
        long setRectLogs = ShadowLog.getLogsForTag("ValreniaWebView").stream()
                .filter(log -> log.msg.startsWith("[setRect]")).count();
        assertEquals(1, setRectLogs);

        // At ratio 1 the top margin reaches 1000 and the right margin covers the 60-pixel inset
        // from 940. A touch at x=970, inside that margin, is consumed.
        WebViewBridge.setEmbeddedWidthRatio(1f);
        TestApps.idle();
        layOut(overlay);
        assertEquals(View.VISIBLE, marginRight.getVisibility());
        assertEquals(940, marginRight.getLeft());
        assertEquals(1000, marginTop.getRight());
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 970, 100, 0)));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A uniwebview link is consumed by the client, while an https link loads normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, "uniwebview://action?x=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
    }

    @Test
    public void closeDestroysTheWebViewAndDisposeEndsTheBridge() {
        WebView first = open(PAGE);
        // Close sends "closed", destroys the WebView and removes it, but the bridge stays
        // initialized, so a later openUrl builds a new WebView.
        WebViewBridge.close();
        TestApps.idle();

        assertEquals(SENT_TO + "event=closed", lastSent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNull(TestApps.findWebView(game.getWindow().getDecorView()));

        WebViewBridge.openUrl("https://example.com/again");
        TestApps.idle();
        WebView second = TestApps.findWebView(game.getWindow().getDecorView());
        assertNotSame(first, second);
        assertEquals("https://example.com/again", shadowOf(second).getLastLoadedUrl());

        // Dispose ends initialization and removes the view; init then has to run again before
        // another page can open.
        WebViewBridge.dispose();
        TestApps.idle();
        assertFalse(WebViewBridge.isInitialized());
        assertNull(TestApps.findWebView(game.getWindow().getDecorView()));
        assertNotNull(open(PAGE));
        assertTrue(WebViewBridge.isInitialized());
    }

    @Test
    public void pickedFilesReachThePage() {
        WebView webView = open(PAGE);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri photo = Uri.parse("content://media/photo/1");
        Uri video = Uri.parse("content://media/video/2");

        // The chooser is started for result with request code 59149. A result for that code
        // returns true, and a single data URI reaches the page as a one-element array.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(59149, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertTrue(WebViewBridge.onActivityResult(game, 59149, Activity.RESULT_OK, new Intent().setData(photo)));

        chrome.onShowFileChooser(webView, answers::add, null);
        // When several files are picked, the ClipData items come back in order, as photo and then
        // video.
        ClipData several = ClipData.newRawUri("", photo);
        several.addItem(new ClipData.Item(video));
        Intent picked = new Intent();
        picked.setClipData(several);
        WebViewBridge.onActivityResult(game, 59149, Activity.RESULT_OK, picked);

        chrome.onShowFileChooser(webView, answers::add, null);
        // A cancelled result answers the page with null.
        WebViewBridge.onActivityResult(game, 59149, Activity.RESULT_CANCELED, null);

        // A second chooser opened before any result answers the first callback with null, so the
        // five answers are photo, photo and video, null, null, video.
        chrome.onShowFileChooser(webView, answers::add, null);
        chrome.onShowFileChooser(webView, answers::add, null);
        WebViewBridge.onActivityResult(game, 59149, Activity.RESULT_OK, new Intent().setData(video));

        assertEquals(5, answers.size());
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
        assertArrayEquals(new Uri[] {photo, video}, answers.get(1));
        assertNull(answers.get(2));
        assertNull(answers.get(3));
        assertArrayEquals(new Uri[] {video}, answers.get(4));
        // A result with any other request code is not handled and returns false.
        assertFalse(WebViewBridge.onActivityResult(game, 1, Activity.RESULT_OK, null));
    }
}
