/*
 * Shows a web page inside the app, with the title and URL taken from the Intent extras "title" and
 * "url".
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;

public class BrowserActivity extends BaseActivity {
	
	private TextView title;
	private WebView browser;
	
	/**
	 * Returning true after loadUrl keeps every followed link in this same WebView instead of
	 * handing it to another app.
	 */
	private final WebViewClient webClient = new WebViewClient() {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            view.loadUrl(url);  
            return true;  
        }  
 
    };
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_browser;
	}

	@Override
	public void initControl() {
		title = (TextView) findViewById(R.id.browser_title);
		title.setText(getIntent().getStringExtra("title"));
		
		browser = (WebView) findViewById(R.id.browser_browser);
		browser.setWebViewClient(webClient);
		
		browser.loadUrl(getIntent().getStringExtra("url"));
	}
	
	/**
	 * Public, with a View parameter, which matches a layout onClick handler; closes the page.
	 */
	public void browser_go_myself(View view){
		this.finish();
	}
}
