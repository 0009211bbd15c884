/*
 * Shows a Twitter OAuth authorization page in a WebView and hands the resulting verifier back to
 * the activity that started it. The page address comes from the "URL" extra, which must be
 * present, and it is loaded in onResume. When a navigation targets Twitter.TWITTER_CALLBACK_URL,
 * the verifier query parameter is added to the launching intent, returned with RESULT_OK, and the
 * activity finishes.
 */
package com.seltaren.officespin.engine.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.Twitter;

public class TwitterWebviewActivity extends Activity{
	private ProgressDialog mProgress;
	private Intent mIntent;
	WebView webView;  
	String url;
	private boolean firstLoad = true;

	private String TWITTER_AUTHORIZE="authorize?oauth_token";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_webview);
		mIntent = getIntent();
		firstLoad = true;
		url= (String) mIntent.getExtras().get("URL");
		Log.d("twitter webView loaded url",url);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("Twitter loaded url", url);
				// Returning true keeps the WebView from ever loading the callback URL; the
				// verifier is taken from its query string instead.
				if (url.contains(Twitter.TWITTER_CALLBACK_URL)) {
					// oauth://t4jsample?oauth_token=x&oauth_verifier=y        
					String oauth_verifier = Uri.parse (url).getQueryParameter (Twitter.URL_TWITTER_OAUTH_VERIFIER);

					// If the callback has no verifier parameter, getQueryParameter yields null and
					// that null is what the caller receives.
					mIntent.putExtra(Twitter.URL_TWITTER_OAUTH_VERIFIER, oauth_verifier);
					setResult(Activity.RESULT_OK, mIntent);
					finish();
					return true;
				}


				// Every other page, including the login form, is loaded by the WebView itself.
				return false;
			}
			
		});

	}
	private void showDialog() {
		try {
			mProgress = ProgressDialog.show(this, "", "Loading", true);
			mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mProgress.dismiss();
					}
					return false;
				}
			});
		} catch (Exception e) {
			Log.d("facebook show dialog", e.toString());
		}
	}
	private void hideDialog() {
		if (mProgress != null) {
			mProgress.hide();
		}
	}
	@Override
	protected void onDestroy() {
		// The remote page is replaced with a bundled asset page before the activity is torn down.
		webView.loadUrl("file:///android_asset/html/close.html");
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Because the load happens here and not in onCreate, each return to the activity restarts
		// the authorization page from its first URL.
		webView.loadUrl(url);
	}
	
}
