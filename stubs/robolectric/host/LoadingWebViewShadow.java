package host;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host shadow (Robolectric): Robolectric's WebView loads nothing unless told to, so it keeps no
 * page history and never reports a page started or finished. On a device each loaded page goes
 * into the history (back, forward) and the clients hear of its progress. This one has every
 * loadUrl end as a successful page load (Robolectric's WebView shadow then calls the clients)
 * that enters the history as the device's does.
 */
@Implements(WebView.class)
public class LoadingWebViewShadow extends ShadowWebView {

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url, additionalHttpHeaders);
		pushEntryToHistory(url);
	}
}
