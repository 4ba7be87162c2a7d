/*
 * Pixel rectangle with exclusive right and bottom edges, as View.layout expects. A width or height
 * of zero or less makes isEmpty return true.
 */
package com.valrenia.sdk.webview;

final class OverlayLayoutRect {

    final int left;
    final int top;
    final int right;
    final int bottom;

    OverlayLayoutRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    static OverlayLayoutRect empty() {
        return new OverlayLayoutRect(0, 0, 0, 0);
    }

    int width() {
        return right - left;
    }

    int height() {
        return bottom - top;
    }

    boolean isEmpty() {
        return left >= right || top >= bottom;
    }
}
