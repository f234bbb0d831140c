package com.sollario.android.reader.framework.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.android.reader.framework.R;

/**
 * Shows the web page of the "url" extra (terms, privacy, FAQ),
 * titled with the "title" extra
 */
public class PS_WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_web_activity);

		// Callers must always put both "title" and "url" in the intent; the extras bundle and its
		// values are read without any check.
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));

		WebView webView = (WebView) findViewById(R.id.ps_web_activity_webview);
		//Follow the page's links and redirects here rather than in a browser
		webView.setWebViewClient(new WebViewClient());
		// Loaded only after the client is set, so the first redirect already stays in this
		// WebView.
		webView.loadUrl(bundle.getString("url"));
	}
}
