/*
 * Output of EmbeddedOverlayLayoutSpec.compute: four margin rectangles and the web view rectangle,
 * all in container coordinates.
 */
package com.valrenia.sdk.webview;

final class OverlayLayoutResult {

    final OverlayLayoutRect marginTop;
    final OverlayLayoutRect marginBottom;
    final OverlayLayoutRect marginLeft;
    final OverlayLayoutRect marginRight;
    final OverlayLayoutRect webView;
    /**
     * False in the split layout. There marginRight is empty, and the root layout hides and
     * unclicks that view.
     */
    final boolean rightMarginVisible;
    /**
     * Always equals webView.right: the left inset plus the rounded share of usable width.
     */
    final int webViewRightExclusive;

    OverlayLayoutResult(
        OverlayLayoutRect marginTop,
        OverlayLayoutRect marginBottom,
        OverlayLayoutRect marginLeft,
        OverlayLayoutRect marginRight,
        OverlayLayoutRect webView,
        boolean rightMarginVisible,
        int webViewRightExclusive) {
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.webView = webView;
        this.rightMarginVisible = rightMarginVisible;
        this.webViewRightExclusive = webViewRightExclusive;
    }
}
