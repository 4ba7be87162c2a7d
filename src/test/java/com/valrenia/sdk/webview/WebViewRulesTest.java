/*
 * Checks the rules the web view overlay relies on: overlay layout, deferred command running, the
 * visibility state machine, which links are intercepted, event encoding and the timing check for
 * the init message. Each test builds its subject directly and asserts the exact results, so a
 * behaviour change in any of these classes shows up here.
 */
package com.valrenia.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebViewRulesTest {

    /**
     * Compares all four edges as one list, so a failure shows the whole rectangle at once.
     */
    private static void assertRect(int left, int top, int right, int bottom, OverlayLayoutRect rect) {
        assertEquals(Arrays.asList(left, top, right, bottom), Arrays.asList(rect.left, rect.top, rect.right, rect.bottom));
    }

    @Test
    public void layoutIsFullOrSplitWithinTheInsets() {
        // A 1000x500 area with insets 40, 20, 60 and 10 leaves a 900x470 inner box; a fraction
        // just under 1 still gives the full 40..940 width, with the right and bottom margins
        // filling the rest.
        OverlayLayoutResult full = EmbeddedOverlayLayoutSpec.compute(1000, 500, 40, 20, 60, 10, 0.9995f);
        assertTrue(full.rightMarginVisible);
        assertRect(40, 20, 940, 490, full.webView);
        assertRect(940, 20, 1000, 490, full.marginRight);
        assertRect(0, 490, 1000, 500, full.marginBottom);

        // At 0.5 the right edge is 40 + 0.5 × 900 = 490, and the right margin is hidden and empty.
        OverlayLayoutResult split = EmbeddedOverlayLayoutSpec.compute(1000, 500, 40, 20, 60, 10, 0.5f);
        assertFalse(split.rightMarginVisible);
        assertRect(40, 20, 490, 490, split.webView);
        assertRect(0, 0, 490, 20, split.marginTop);
        assertRect(0, 20, 40, 490, split.marginLeft);
        assertTrue(split.marginRight.isEmpty());
        assertEquals(490, split.webViewRightExclusive);

        // Insets of 70+60 on a width of 100 and 40+30 on a height of 50 exceed the area, so the
        // web view collapses to a zero-size box at (70, 40) even with a fraction of 2.
        OverlayLayoutResult squeezed = EmbeddedOverlayLayoutSpec.compute(100, 50, 70, 40, 60, 30, 2f);
        assertRect(70, 40, 70, 40, squeezed.webView);
    }

    @Test
    public void commandsQueuedDuringFlushWaitForTheNextFlush() {
        final PendingWebViewCommandQueue queue = new PendingWebViewCommandQueue();
        final List<String> ran = new ArrayList<>();
        queue.enqueue(() -> {
            ran.add("first");
            // Enqueued while the first flush is running, so it must not run until the second
            // flush.
            queue.enqueue(() -> ran.add("later"));
        });
        queue.enqueue(() -> ran.add("second"));

        queue.flush();
        assertEquals(Arrays.asList("first", "second"), ran);
        queue.flush();
        assertEquals(Arrays.asList("first", "second", "later"), ran);

        queue.enqueue(() -> ran.add("dropped"));
        // Clearing drops the pending command, so the list stays at three entries.
        queue.clear();
        queue.flush();
        assertEquals(3, ran.size());
    }

    @Test
    public void stateMachineFollowsOpenInitCloseAndDispose() {
        WebViewStateMachine machine = new WebViewStateMachine();
        // Opening or receiving the init message before initialization leaves the machine
        // UNINITIALIZED.
        machine.onOpenRequested();
        machine.onInitMessage();
        assertEquals(WebViewStateMachine.State.UNINITIALIZED, machine.getState());

        machine.onInitialized();
        machine.onInitMessage();
        assertEquals(WebViewStateMachine.State.INITIALIZED_HIDDEN, machine.getState());
        machine.onOpenRequested();
        assertEquals(WebViewStateMachine.State.VISIBLE_LOADING, machine.getState());
        machine.onInitMessage();
        assertEquals(WebViewStateMachine.State.VISIBLE_READY, machine.getState());
        // Opening again while ready goes back to loading, and the next init message makes it ready
        // again.
        machine.onOpenRequested();
        assertEquals(WebViewStateMachine.State.VISIBLE_LOADING, machine.getState());
        machine.onClosed();
        assertEquals(WebViewStateMachine.State.INITIALIZED_HIDDEN, machine.getState());
        machine.onDisposed();
        // After disposal, closing does not bring back the hidden state.
        machine.onClosed();
        assertEquals(WebViewStateMachine.State.UNINITIALIZED, machine.getState());
    }

    @Test
    public void onlyUniWebViewLinksAreConsumed() {
        assertTrue(WebViewNavigationPolicy.shouldConsumeNavigation("uniwebview://close"));
        // The scheme match ignores case and needs only a colon, not "//".
        assertTrue(WebViewNavigationPolicy.shouldConsumeNavigation("UniWebView:action?x=1"));
        assertFalse(WebViewNavigationPolicy.shouldConsumeNavigation("https://uniwebview.example/"));
        // A space in the link makes it rejected, like an empty or null link.
        assertFalse(WebViewNavigationPolicy.shouldConsumeNavigation("uniwebview://bad path"));
        assertFalse(WebViewNavigationPolicy.shouldConsumeNavigation(""));
        assertFalse(WebViewNavigationPolicy.shouldConsumeNavigation(null));
    }

    @Test
    public void eventsAreFormEncodedQueryStrings() {
        // Spaces become "+" and "&" and "=" are percent-encoded; a null error message becomes
        // empty.
        assertEquals("event=message&data=a+b%26c%3Dd", WebViewEventCodec.message("a b&c=d"));
        assertEquals("event=error&code=open-url-failed&message=", WebViewEventCodec.error("open-url-failed", null));
        WebViewDiagnostics diagnostics = new WebViewDiagnostics();
        diagnostics.url = "https://a.b/?q=1";
        diagnostics.httpStatus = 503;
        // Fields left unset appear with their defaults, such as category non-external and
        // elapsedMsFromPageLoaded -1.
        assertEquals("event=diagnostics&category=non-external&url=https%3A%2F%2Fa.b%2F%3Fq%3D1"
                + "&bridgeInstallMode=page-finished&errorCode=0&httpStatus=503&bridgeFeatureSupported=false"
                + "&commandBuffered=false&pageLoadedTs=0&initTs=0&nativeReadyTs=0&elapsedMsFromPageLoaded=-1",
                WebViewEventCodec.diagnostics(diagnostics));
    }

    @Test
    public void initIsOnTimeOnlyAtOrAfterPageLoad() {
        PageLoadInitGate gate = new PageLoadInitGate();
        // On time only when the second timestamp is at or after the first and neither is 0.
        assertTrue(gate.isInitOnTime(100L, 100L));
        assertTrue(gate.isInitOnTime(100L, 250L));
        assertFalse(gate.isInitOnTime(100L, 99L));
        assertFalse(gate.isInitOnTime(0L, 250L));
        assertFalse(gate.isInitOnTime(100L, 0L));
    }
}
