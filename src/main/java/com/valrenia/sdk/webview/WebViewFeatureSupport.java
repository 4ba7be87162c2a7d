/*
 * Decides at runtime whether the androidx.webkit document-start script feature is available, and
 * maps that answer to the mode used to install the page bridge script. The check loads the feature
 * class without initializing it, reads the feature's string constant, then asks isFeatureSupported
 * about that constant. Everything goes through reflection, so a missing library simply yields
 * false.
 */
package com.valrenia.sdk.webview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class WebViewFeatureSupport
{
	private static final String WEBVIEW_FEATURE_CLASS = "androidx.webkit.WebViewFeature";
	private static final String DOCUMENT_START_SCRIPT_FIELD = "DOCUMENT_START_SCRIPT";
	private static final String IS_FEATURE_SUPPORTED_METHOD = "isFeatureSupported";

	private WebViewFeatureSupport()
	{
	}

	static BridgeInstallMode resolveBridgeInstallMode(boolean documentStartSupported)
	{
		return documentStartSupported
			? BridgeInstallMode.DOCUMENT_START
			: BridgeInstallMode.PAGE_FINISHED_FALLBACK;
	}

	static boolean isDocumentStartScriptSupported()
	{
		return isDocumentStartScriptSupported(
			WEBVIEW_FEATURE_CLASS,
			DOCUMENT_START_SCRIPT_FIELD,
			IS_FEATURE_SUPPORTED_METHOD,
			WebViewFeatureSupport.class.getClassLoader());
	}

	/**
	 * Any failure along the way gives false: a missing class, field or method, a linkage failure,
	 * or a runtime failure such as a non-String constant throwing ClassCastException.
	 */
	static boolean isDocumentStartScriptSupported(
		String webViewFeatureClassName,
		String documentStartFieldName,
		String isFeatureSupportedMethodName,
		ClassLoader classLoader)
	{
		try
		{
			Class<?> webViewFeatureClass = Class.forName(webViewFeatureClassName, false, classLoader);
			Field documentStartField = webViewFeatureClass.getField(documentStartFieldName);
			String feature = (String) documentStartField.get(null);

			Method isFeatureSupported = webViewFeatureClass.getMethod(isFeatureSupportedMethodName, String.class);
			Object result = isFeatureSupported.invoke(null, feature);
			// Boolean.TRUE.equals also turns a null or non-Boolean result into false.
			return Boolean.TRUE.equals(result);
		}
		catch (ReflectiveOperationException ignored)
		{
			return false;
		}
		catch (LinkageError ignored)
		{
			return false;
		}
		catch (RuntimeException ignored)
		{
			return false;
		}
	}

	enum BridgeInstallMode
	{
		/**
		 * The wire value is the string copied into diagnostics.bridgeInstallMode by WebViewHost.
		 */
		DOCUMENT_START("document-start"),
		PAGE_FINISHED_FALLBACK("page-finished");

		private final String wireValue;

		BridgeInstallMode(String wireValue)
		{
			this.wireValue = wireValue;
		}

		String wireValue()
		{
			return wireValue;
		}
	}
}
