/*
 * Turns each WebView event into a payload string through WebViewEventCodec and hands it to
 * UnityPlayer.UnitySendMessage, addressed to the object and method given at construction. Every
 * payload is logged at debug level first, and diagnostics payloads are also logged at info level.
 * A failed reflective lookup or call is logged as an error and the payload is dropped, so callers
 * never see an exception.
 */
package com.valrenia.sdk.webview;

import java.lang.reflect.Method;

final class WebViewEventDispatcher
{
	private static final String TAG = "ValreniaWebView";
	private final String callbackMethod;
	private final String unityObject;

	WebViewEventDispatcher(String unityObject, String callbackMethod)
	{
		this.unityObject = unityObject;
		this.callbackMethod = callbackMethod;
	}

	void dispatchClosed()
	{
		dispatch(WebViewEventCodec.closed());
	}

	void dispatchError(String code, String message)
	{
		dispatch(WebViewEventCodec.error(code, message));
	}

	void dispatchDiagnostics(WebViewDiagnostics diagnostics)
	{
		String payload = WebViewEventCodec.diagnostics(diagnostics);
		android.util.Log.i(TAG, payload);
		dispatch(payload);
	}

	void dispatchInit(String url)
	{
		dispatch(WebViewEventCodec.init(url));
	}

	void dispatchMessage(String data)
	{
		dispatch(WebViewEventCodec.message(data));
	}

	private void dispatch(String payload)
	{
		android.util.Log.d(TAG, payload);
		try
		{
			// UnityPlayer is resolved reflectively so the SDK has no compile-time Unity dependency.
			Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			Method sendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class,
				String.class);
			// UnitySendMessage is static, so the receiver is null; the arguments are target
			// object, method name, then payload.
			sendMessage.invoke(null, unityObject, callbackMethod, payload);
		}
		catch (Exception ex)
		{
			android.util.Log.e(TAG, "UnitySendMessage failed: " + ex.getMessage());
		}
	}
}
