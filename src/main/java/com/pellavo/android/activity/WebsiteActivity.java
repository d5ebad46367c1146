/*
 * Loads one WebView whose address is built from RestClient.getUrl and the current user's id.
 */
package com.pellavo.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pellavo.android.R;
import com.pellavo.api.RestClient;
import com.pellavo.api.User;

/**
 * Shows the service's avatar page for the signed-in user.
 */
public class WebsiteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links and form posts stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		// The id is read once at creation; after sign-out User.getCurrentUserId gives -1, as the
		// tests show, and that value goes into the path as it is.
		webView.loadUrl(RestClient.getUrl("/users/" + User.getCurrentUserId() + "/avatar"));
	}

}
