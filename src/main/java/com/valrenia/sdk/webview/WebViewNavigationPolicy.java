/*
 * Returns true only for a parseable URL whose scheme equals UNIWEBVIEW_SCHEME, ignoring case, and
 * WebViewHost then cancels that navigation. Null, empty or unparseable input, such as a string
 * with a space, gives false.
 */
package com.valrenia.sdk.webview;

import java.net.URI;
import java.net.URISyntaxException;

final class WebViewNavigationPolicy
{
	private static final String UNIWEBVIEW_SCHEME = "uniwebview";

	private WebViewNavigationPolicy()
	{
	}

	static boolean shouldConsumeNavigation(String url)
	{
		if (url == null || url.isEmpty())
			return false;

		try
		{
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return scheme != null && UNIWEBVIEW_SCHEME.equalsIgnoreCase(scheme);
		}
		catch (URISyntaxException ignored)
		{
			return false;
		}
	}
}
