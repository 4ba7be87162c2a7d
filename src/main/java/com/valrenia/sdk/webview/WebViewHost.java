/*
 * Owns one WebView inside an overlay added over an Activity's content, and exposes commands (open,
 * close, run script, zoom, width ratio, dispose) that may be called from any thread. init stores
 * the activity and dispatcher and posts a main-thread step that sets initialized. Until that step
 * runs, runWhenReady buffers commands in pendingCommands; after it, commands are posted to the
 * main looper. The first openUrl creates the WebView and overlay lazily, and close or dispose
 * tears them down. Page-load callbacks, the JavaScript bridge object and the state machine all
 * feed timing and error data into a shared WebViewDiagnostics, which is sent through the
 * dispatcher.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;

import java.util.Collections;

final class WebViewHost
{
	private static final String TAG = "ValreniaWebView";

	/**
	 * Bound to the main looper, so every posted command runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final AppClock clock;
	private final WebViewStateMachine stateMachine = new WebViewStateMachine();
	private final PageLoadInitGate initGate = new PageLoadInitGate();
	private final PendingWebViewCommandQueue pendingCommands = new PendingWebViewCommandQueue();

	private Activity activity;
	private WebViewEventDispatcher dispatcher;
	private ValreniaWebOverlayRootLayout overlayRoot;
	private WebView webView;
	/**
	 * Written and read under this object's lock, which pairs it with runWhenReady.
	 */
	private boolean initialized;
	private boolean initReceived;
	private boolean debugLogEnabled;
	/**
	 * Kept so a zoom requested before the WebView exists is applied when it is created.
	 */
	private float pendingZoom;
	private int lastWebViewErrorCode;
	private int lastHttpStatus;
	/**
	 * Replaced by a fresh instance on each openUrl; the callbacks and the bridge object write into
	 * whichever instance is current.
	 */
	private WebViewDiagnostics diagnostics = new WebViewDiagnostics();
	private boolean bridgeFeatureSupported;
	private WebViewFeatureSupport.BridgeInstallMode bridgeInstallMode =
		WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK;

	/**
	 * Always clamped to 0..1 by setEmbeddedWidthRatio, and reapplied whenever a new overlay is
	 * built.
	 */
	private float latestEmbeddedWidthRatio = 1.0f;

	WebViewHost(AppClock clock)
	{
		this.clock = clock;
	}

	/**
	 * Used below API level R; reads the deprecated system-window inset getters.
	 */
	private static void applyLegacySafeInsets(ValreniaWebOverlayRootLayout overlay, WindowInsets insets)
	{
		@SuppressWarnings("deprecation")
		int safeLeft = insets.getSystemWindowInsetLeft();
		@SuppressWarnings("deprecation")
		int safeTop = insets.getSystemWindowInsetTop();
		@SuppressWarnings("deprecation")
		int safeRight = insets.getSystemWindowInsetRight();
		@SuppressWarnings("deprecation")
		int safeBottom = insets.getSystemWindowInsetBottom();

		overlay.updateSafeInsets(safeLeft, safeTop, safeRight, safeBottom);
	}

	/**
	 * Runs after the overlay and WebView exist, so width ratio and zoom set earlier take effect on
	 * the new views.
	 */
	private void applyPendingPresentationState()
	{
		if (overlayRoot != null)
			overlayRoot.setWidthRatio(latestEmbeddedWidthRatio);
		if (webView != null)
		{
			// A result of zero leaves the WebView's default scale in place; only a positive
			// percentage is applied.
			int initialScale = WebViewZoomPolicy.toInitialScalePercent(pendingZoom);
			if (initialScale > 0)
				webView.setInitialScale(initialScale);
		}
	}

	private static void applySafeInsets(ValreniaWebOverlayRootLayout overlay, WindowInsets insets)
	{
		// From API level R, the system-bar insets come from the typed getInsets API.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
			overlay.updateSafeInsets(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
		}
		else
		{
			applyLegacySafeInsets(overlay, insets);
		}
	}

	/**
	 * If the feature is missing, or registration throws a RuntimeException or LinkageError, the
	 * mode ends as page-finished, and onPageFinished injects the script instead. Diagnostics
	 * record the outcome on every path.
	 */
	private void configureBridgeInstallation(WebView view)
	{
		bridgeFeatureSupported = WebViewFeatureSupport.isDocumentStartScriptSupported();
		bridgeInstallMode = WebViewFeatureSupport.resolveBridgeInstallMode(bridgeFeatureSupported);

		if (!bridgeFeatureSupported)
		{
			diagnostics.bridgeFeatureSupported = false;
			diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
			return;
		}

		try
		{
			// The single "*" rule matches every origin, so the script runs at the start of each
			// document in every frame origin.
			WebViewCompat.addDocumentStartJavaScript(
				view,
				WebViewBridgeScript.build(),
				Collections.singleton("*"));
			diagnostics.bridgeFeatureSupported = true;
			diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
		}
		catch (RuntimeException ex)
		{
			bridgeFeatureSupported = false;
			bridgeInstallMode = WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK;
			diagnostics.bridgeFeatureSupported = false;
			diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
			android.util.Log.w(TAG, "Document-start bridge install unavailable: " + ex.getMessage());
		}
		catch (LinkageError ex)
		{
			bridgeFeatureSupported = false;
			bridgeInstallMode = WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK;
			diagnostics.bridgeFeatureSupported = false;
			diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
			android.util.Log.w(TAG, "Document-start bridge install unavailable: " + ex.getMessage());
		}
	}

	/**
	 * The order is: cancel any pending file chooser, detach the JavaScript interface, stop and
	 * destroy the WebView, then remove the overlay from its parent. Nulling both references lets
	 * ensureWebViewCreated build fresh views on the next open.
	 */
	private void destroyWebView()
	{
		FileChooserBridgeFragment.cancelPendingIfAny(activity);
		if (webView != null)
		{
			webView.removeJavascriptInterface("ValreniaWebView");
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}

		if (overlayRoot != null)
		{
			overlayRoot.setOnApplyWindowInsetsListener(null);
			ViewGroup parent = (ViewGroup) overlayRoot.getParent();
			if (parent != null)
				parent.removeView(overlayRoot);
			overlayRoot = null;
		}
	}

	private void emitDiagnostics(String category)
	{
		// The category is written into the shared diagnostics object before sending, so it stays
		// set until the next emit overwrites it.
		diagnostics.category = category;
		dispatcher.dispatchDiagnostics(diagnostics);
	}

	private void ensureWebViewCreated()
	{
		// Does nothing once a WebView exists. Both views start GONE and only openUrl makes them
		// visible.
		if (webView != null)
			return;

		overlayRoot = new ValreniaWebOverlayRootLayout(activity);
		overlayRoot.setVisibility(View.GONE);
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

		webView = new WebView(activity);
		webView.setVisibility(View.GONE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// The name matches the one removed in destroyWebView, and page scripts reach
		// UnityBridgeJs.postMessage through it.
		webView.addJavascriptInterface(new UnityBridgeJs(), "ValreniaWebView");
		// Done before the client is set and before any loadUrl, so a document-start script applies
		// from the first page load.
		configureBridgeInstallation(webView);
		webView.setWebViewClient(new BridgeWebViewClient());
		webView.setWebChromeClient(new BridgeWebChromeClient());
		FileChooserBridgeFragment.ensureAttached(activity);

		overlayRoot.setEmbeddedWebView(webView);
		FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);
		overlayRoot.addView(webView, webParams);

		final ValreniaWebOverlayRootLayout root = overlayRoot;
		root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
			{
				// With no insets, the overlay falls back to zero safe insets.
				if (insets == null)
				{
					root.updateSafeInsets(0, 0, 0, 0);
					return null;
				}
				applySafeInsets(root, insets);
				return insets;
			}
		});
		activity.addContentView(overlayRoot, rootParams);
		// Asks for insets right after attaching, so the listener runs and sets the safe area.
		root.requestApplyInsets();
		applyPendingPresentationState();
	}

	/**
	 * The lock pairs with the flag write in init. Each command therefore either goes into the
	 * queue before the flag flips, or is posted to the handler after it.
	 */
	private synchronized void runWhenReady(Runnable action)
	{
		if (initialized)
		{
			uiHandler.post(action);
			return;
		}

		// Commands issued before the UI-thread init completes are replayed by flush().
		diagnostics.commandBuffered = true;
		pendingCommands.enqueue(action);
	}

	void close()
	{
		if (activity == null || dispatcher == null)
			return;

		runWhenReady(new Runnable()
		{
			@Override
			public void run()
			{
				// Does nothing when no view exists, e.g. a close before any open or a second
				// close.
				if (webView == null)
					return;
				webView.setVisibility(View.GONE);
				overlayRoot.setVisibility(View.GONE);
				stateMachine.onClosed();
				dispatcher.dispatchClosed();
				// Destroyed after the closed event is sent, so the next openUrl creates new views.
				destroyWebView();
			}
		});
	}

	synchronized void dispose()
	{
		if (activity == null || dispatcher == null)
			return;

		// Before the UI-thread init has run there are no views, so only the buffered commands are
		// dropped.
		if (!initialized)
		{
			pendingCommands.clear();
			return;
		}

		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				pendingCommands.clear();
				destroyWebView();
				stateMachine.onDisposed();
				// Cleared on the UI thread after teardown, which lets a later init run again.
				initialized = false;
			}
		});
	}

	void executeJs(final String script)
	{
		if (activity == null || dispatcher == null)
			return;

		runWhenReady(new Runnable()
		{
			@Override
			public void run()
			{
				if (webView == null)
					return;
				// A null script is evaluated as an empty string, and the result callback is null,
				// so any return value is discarded.
				webView.evaluateJavascript(script != null ? script : "", null);
			}
		});
	}

	boolean init(final Activity activity, String unityObject, String callbackMethod)
	{
		synchronized (this)
		{
			if (initialized)
				return true;
			// Returns true if already initialized or once the setup step is posted; returns false
			// if any argument is null.
			if (activity == null || unityObject == null || callbackMethod == null)
				return false;

			this.activity = activity;
			this.dispatcher = new WebViewEventDispatcher(unityObject, callbackMethod);

			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the main thread: state change, ready timestamp, flag set under the
					// lock, then the buffered commands are flushed.
					stateMachine.onInitialized();
					diagnostics.nativeReadyTs = clock.nowMs();
					synchronized (WebViewHost.this)
					{
						initialized = true;
					}
					FileChooserBridgeFragment.ensureAttached(activity);
					pendingCommands.flush();
				}
			});
			return true;
		}
	}

	synchronized boolean isInitialized()
	{
		return initialized;
	}

	void openUrl(final String url)
	{
		if (activity == null || dispatcher == null)
			return;

		runWhenReady(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ensureWebViewCreated();
					// A fresh diagnostics object starts each open, but the commandBuffered flag
					// carries over, so a command buffered before init is still reported.
					boolean commandBuffered = diagnostics.commandBuffered;
					diagnostics = new WebViewDiagnostics();
					diagnostics.commandBuffered = commandBuffered;
					// A null URL is recorded as an empty string in diagnostics but loads
					// about:blank.
					diagnostics.url = url != null ? url : "";
					diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
					diagnostics.bridgeFeatureSupported = bridgeFeatureSupported;
					diagnostics.nativeReadyTs = clock.nowMs();
					initReceived = false;
					lastWebViewErrorCode = 0;
					lastHttpStatus = 0;
					stateMachine.onOpenRequested();
					webView.setVisibility(View.VISIBLE);
					overlayRoot.setVisibility(View.VISIBLE);
					webView.loadUrl(url != null ? url : "about:blank");
				}
				catch (RuntimeException ex)
				{
					android.util.Log.e(TAG, "openUrl failed", ex);
					dispatcher.dispatchError("open-url-failed",
						ex.getMessage() != null ? ex.getMessage() : "openUrl failed");
				}
			}
		});
	}

	void setDebugLogEnabled(boolean enabled)
	{
		// Applied immediately, with no readiness check; the callbacks read the flag on later
		// events.
		this.debugLogEnabled = enabled;
	}

	void setEmbeddedWidthRatio(final float widthRatio)
	{
		if (activity == null || dispatcher == null)
			return;

		// Clamped before queuing, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
		latestEmbeddedWidthRatio = widthRatio < 0f ? 0f : (widthRatio > 1f ? 1f : widthRatio);
		runWhenReady(new Runnable()
		{
			@Override
			public void run()
			{
				if (overlayRoot != null)
					overlayRoot.setWidthRatio(latestEmbeddedWidthRatio);
			}
		});
	}

	/**
	 * Only logs the rectangle, and only when debug logging is on; layout is driven by the width
	 * ratio.
	 */
	void setRect(int x, int y, int width, int height)
	{
		if (activity == null || dispatcher == null)
			return;

		if (debugLogEnabled)
			android.util.Log.d(TAG, "[setRect] ignored on Android (layout uses setEmbeddedWidthRatio only) x=" + x
				+ " y=" + y + " w=" + width + " h=" + height);
	}

	void setZoom(final float zoom)
	{
		if (activity == null || dispatcher == null)
			return;

		// Stored for views created later; the queued task applies the value to an existing
		// WebView.
		pendingZoom = zoom;
		runWhenReady(new Runnable()
		{
			@Override
			public void run()
			{
				if (webView == null)
					return;

				int initialScale = WebViewZoomPolicy.toInitialScalePercent(zoom);
				if (initialScale > 0)
					webView.setInitialScale(initialScale);
			}
		});
	}

	private final class BridgeWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// A null URL keeps the previously recorded one.
			diagnostics.url = url != null ? url : diagnostics.url;
			diagnostics.pageLoadedTs = clock.nowMs();
			diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
			diagnostics.bridgeFeatureSupported = bridgeFeatureSupported;

			// In fallback mode the bridge is injected after every page load and diagnostics go out
			// under "non-external". In document-start mode nothing is emitted here, and the init
			// message reports instead.
			if (bridgeInstallMode == WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK)
			{
				view.evaluateJavascript(WebViewBridgeScript.build(), null);
				emitDiagnostics("non-external");
			}

			if (debugLogEnabled)
				android.util.Log.d(TAG, "onPageFinished: " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Returning true cancels the navigation, so a URL with the custom scheme never loads;
			// any other URL loads normally.
			String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;
			boolean consumed = WebViewNavigationPolicy.shouldConsumeNavigation(url);
			if (consumed && debugLogEnabled)
				android.util.Log.d(TAG, "Consumed custom scheme navigation: " + url);
			return consumed;
		}

		/**
		 * Older-API overload; applies the same rule to the raw URL string.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean consumed = WebViewNavigationPolicy.shouldConsumeNavigation(url);
			if (consumed && debugLogEnabled)
				android.util.Log.d(TAG, "Consumed custom scheme navigation: " + url);
			return consumed;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Only main-frame failures are recorded; sub-resource errors are ignored.
			if (request == null || !request.isForMainFrame() || error == null)
				return;
			lastWebViewErrorCode = error.getErrorCode();
			diagnostics.webViewErrorCode = lastWebViewErrorCode;
			emitDiagnostics("external");
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			if (request == null || !request.isForMainFrame() || errorResponse == null)
				return;
			lastHttpStatus = errorResponse.getStatusCode();
			diagnostics.httpStatus = lastHttpStatus;
			// A 5xx status is "external", anything else "non-external", e.g. 503 is external and
			// 404 is non-external.
			diagnostics.category = (lastHttpStatus >= 500 && lastHttpStatus <= 599)
				? "external"
				: "non-external";
			emitDiagnostics(diagnostics.category);
		}
	}

	private final class BridgeWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onShowFileChooser(
			WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams)
		{
			Activity current = activity;
			// Without an activity, the callback is answered with null and false is returned, so no
			// chooser opens.
			if (current == null || filePathCallback == null)
			{
				if (filePathCallback != null)
					filePathCallback.onReceiveValue(null);
				return false;
			}

			FileChooserBridgeFragment fragment = FileChooserBridgeFragment.ensureAttached(current);
			if (fragment == null)
			{
				filePathCallback.onReceiveValue(null);
				return false;
			}
			return fragment.offerFileChooser(filePathCallback, fileChooserParams);
		}
	}

	/**
	 * WebView calls these methods on its own background thread, not the main thread.
	 */
	private final class UnityBridgeJs
	{
		@JavascriptInterface
		public void postMessage(String message)
		{
			if (message == null)
				return;
			if (debugLogEnabled)
				android.util.Log.d(TAG, "Received bridge message: " + message);

			// Only the exact string "init" is handled here; every other message is forwarded to
			// the dispatcher unchanged.
			if ("init".equals(message))
			{
				initReceived = true;
				diagnostics.initTs = clock.nowMs();
				// Elapsed time is initTs minus pageLoadedTs, e.g. page finished at 1000 and init
				// at 1250 gives 250. It is -1 when no page-finished time is recorded.
				diagnostics.elapsedMsFromPageLoaded = diagnostics.pageLoadedTs > 0L
					? diagnostics.initTs - diagnostics.pageLoadedTs
					: -1L;
				boolean onTime = initGate.isInitOnTime(diagnostics.pageLoadedTs, diagnostics.initTs);
				if (!onTime)
				{
					emitDiagnostics("non-external");
					dispatcher.dispatchError("init-invalid-order",
						"init was received before onPageFinished");
					return;
				}

				stateMachine.onInitMessage();
				dispatcher.dispatchInit(diagnostics.url);
				emitDiagnostics("non-external");
				return;
			}

			dispatcher.dispatchMessage(message);
		}
	}
}
