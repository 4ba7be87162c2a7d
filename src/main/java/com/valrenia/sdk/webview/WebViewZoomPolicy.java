package com.valrenia.sdk.webview;

final class WebViewZoomPolicy
{
	private WebViewZoomPolicy()
	{
	}

	// Always 0, so callers leave the WebView's default initial scale untouched.
	static int toInitialScalePercent(float zoom)
	{
		return 0;
	}
}
