/*
 * Holds four opaque margin views and positions them, with the registered WebView, on every layout
 * pass. Each pass asks EmbeddedOverlayLayoutSpec for rectangles from the current size, safe insets
 * and width ratio. The inset and ratio setters request a new layout. setEmbeddedWebView only
 * stores a reference and triggers no layout.
 */
package com.valrenia.sdk.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Insets the embedded {@link WebView} with opaque dark margins and, when the web view covers only part of the width,
 * lets touches to its right pass through.
 */
final class ValreniaWebOverlayRootLayout extends FrameLayout {

    /**
     * Below this ratio the layout is split. EmbeddedOverlayLayoutSpec uses it too, so touch
     * pass-through and the hidden right margin agree.
     */
    static final float SPLIT_RATIO_THRESHOLD = 0.999f;

    private static void layoutView(View v, OverlayLayoutRect rect) {
        v.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private final View marginTop;
    private final View marginBottom;
    private final View marginLeft;
    private final View marginRight;

    private WebView embeddedWebView;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Starts at 1, meaning full width, so no touch passes through until a smaller ratio is set.
     */
    private float widthRatio = 1f;

    ValreniaWebOverlayRootLayout(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        marginTop    = new View(context);
        marginBottom = new View(context);
        marginLeft   = new View(context);
        marginRight  = new View(context);

        final int fill = Color.rgb(29, 38, 48);

        View[] all = new View[] {
            marginTop, marginBottom, marginLeft, marginRight
        };

        for (View v : all) {
            v.setBackgroundColor(fill);
            // Clickable margins consume their touches, so taps on the bands do not reach the views
            // behind them.
            v.setClickable(true);
            // Zero-size params are enough, because onLayout places these views directly with
            // layout() and ignores measured sizes.
            addView(v, new LayoutParams(0, 0));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In split mode, a touch right of the web view's right edge returns false so it falls
        // through to views beneath. Returning false on the down event also keeps the rest of that
        // gesture away from this layout. Example: with the right edge at 490, a touch at x 600
        // passes through.
        if (widthRatio < SPLIT_RATIO_THRESHOLD && embeddedWebView != null
            && ev.getX() > embeddedWebView.getRight()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    float getWidthRatio() {
        return widthRatio;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are laid out in this layout's own coordinates, so only the size matters and the
        // origin is 0.
        int totalW = right - left;
        int totalH = bottom - top;

        OverlayLayoutResult layout = EmbeddedOverlayLayoutSpec.compute(
            totalW, totalH, insetLeft, insetTop, insetRight, insetBottom, widthRatio);

        layoutView(marginTop, layout.marginTop);
        layoutView(marginBottom, layout.marginBottom);
        layoutView(marginLeft, layout.marginLeft);

        // GONE plus non-clickable keeps the hidden band from drawing or taking touches in the
        // pass-through zone.
        if (layout.rightMarginVisible) {
            marginRight.setVisibility(View.VISIBLE);
            marginRight.setClickable(true);
            layoutView(marginRight, layout.marginRight);
        } else {
            marginRight.setVisibility(View.GONE);
            marginRight.setClickable(false);
        }

        // Until a web view is registered, only the margins are placed.
        if (embeddedWebView != null) {
            embeddedWebView.layout(
                layout.webView.left,
                layout.webView.top,
                layout.webView.right,
                layout.webView.bottom);
        }
    }

    void setEmbeddedWebView(WebView embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    void setWidthRatio(float widthRatio) {
        // Same clamp as the layout spec. A new layout is requested only on a real change: setting
        // 1.5 twice clamps to 1 and requests at most one layout.
        float clamped = widthRatio < 0f ? 0f : (widthRatio > 1f ? 1f : widthRatio);
        if (this.widthRatio != clamped) {
            this.widthRatio = clamped;
            requestLayout();
        }
    }

    /**
     * Requests a new layout even when the insets are unchanged.
     */
    void updateSafeInsets(int left, int top, int right, int bottom) {
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
        requestLayout();
    }
}
