/*
 * Computes the pixel rectangles for the web view and the four margin bands inside a container. It
 * works from the total size, the safe-area insets, and the share of usable width given to the web
 * view. It is plain arithmetic and touches no views.
 */
package com.valrenia.sdk.webview;

final class EmbeddedOverlayLayoutSpec {
    private EmbeddedOverlayLayoutSpec() {
    }

    static OverlayLayoutResult compute(int totalWidth, int totalHeight, int insetLeft, int insetTop, int insetRight,
            int insetBottom, float widthRatio) {
        int usableW = Math.max(0, totalWidth - insetLeft - insetRight);
        int usableH = Math.max(0, totalHeight - insetTop - insetBottom);
        // The ratio is clamped to 0..1. Example: width 1000, insets 40 and 60, ratio 0.5 gives a
        // usable width of 900 and a right edge of 40 + 450 = 490.
        float ratio = widthRatio < 0f ? 0f : (widthRatio > 1f ? 1f : widthRatio);
        int widthRightExclusive = insetLeft + Math.round(usableW * ratio);
        // Ratios at or above the root layout's threshold count as full width.
        boolean splitLayout = ratio < ValreniaWebOverlayRootLayout.SPLIT_RATIO_THRESHOLD;

        int marginRightStart = totalWidth - insetRight;
        OverlayLayoutRect top;
        OverlayLayoutRect bottom;
        OverlayLayoutRect left;
        OverlayLayoutRect right;
        // At full width, the top and bottom bands span the whole container and the right band
        // fills the right inset. When split, the bands stop at the web view's right edge and the
        // right rectangle is empty.
        if (!splitLayout) {
            top = new OverlayLayoutRect(0, 0, totalWidth, insetTop);
            bottom = new OverlayLayoutRect(0, totalHeight - insetBottom, totalWidth, totalHeight);
            left = new OverlayLayoutRect(0, insetTop, insetLeft, totalHeight - insetBottom);
            right = new OverlayLayoutRect(marginRightStart, insetTop, totalWidth, totalHeight - insetBottom);
        } else {
            top = new OverlayLayoutRect(0, 0, widthRightExclusive, insetTop);
            bottom = new OverlayLayoutRect(0, totalHeight - insetBottom, widthRightExclusive, totalHeight);
            left = new OverlayLayoutRect(0, insetTop, insetLeft, totalHeight - insetBottom);
            right = OverlayLayoutRect.empty();
        }

        OverlayLayoutRect webView = new OverlayLayoutRect(insetLeft, insetTop, widthRightExclusive,
                insetTop + usableH);
        return new OverlayLayoutResult(top, bottom, left, right, webView, !splitLayout, widthRightExclusive);
    }
}
