/*
 * Shows, in a WebView with JavaScript enabled, the URL passed in the intent extra
 * "za.co.lannelor.FileOpenWebPage".
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of a link followed in a book.
 */
public class ViewEmbeddedWebPageActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// Without this extra the view stays blank.
		String url = getIntent().getStringExtra("za.co.lannelor.FileOpenWebPage");

		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
