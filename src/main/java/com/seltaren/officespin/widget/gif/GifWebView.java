/*
 * A WebView that loads the given URL as soon as it is built, so the caller only has to add it to a
 * layout.
 */
package com.seltaren.officespin.widget.gif;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that shows the page it is given, for the animated map decorations (html pages in the
 * assets that show a GIF).
 */
public class GifWebView extends WebView {

	public GifWebView(Context context, String url) {
		super(context);
		loadUrl(url);
	}
}
