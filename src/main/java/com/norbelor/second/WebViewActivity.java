/*
 * Shows a web page in a WebView, taking the header text and address from the "Title" and "Url"
 * intent extras, with a back icon that leaves the screen.
 */
package com.norbelor.second;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends Activity implements OnClickListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);
        
        String layoutTitle = getIntent().getStringExtra("Title");
        // A missing title shows as an empty header.
        layoutTitle = layoutTitle == null ? "" : layoutTitle;
        ((TextView)findViewById(R.id.layTitle)).setText(layoutTitle);
        
        findViewById(R.id.backIV).setVisibility(View.VISIBLE);
        findViewById(R.id.backIV).setOnClickListener(this);
        
        final String url = getIntent().getStringExtra("Url");
        // Without a Url extra the web view stays blank.
        if(url != null){
        	
        	WebView webview = (WebView)findViewById(R.id.web_view);
        	// A plain WebViewClient keeps followed links inside this view instead of handing them
        	// to an external browser.
        	webview.setWebViewClient(new WebViewClient());
        	webview.getSettings().setJavaScriptEnabled(true);
        	webview.getSettings().setLoadWithOverviewMode(true);
        	webview.getSettings().setUseWideViewPort(true);
        	webview.getSettings().setAllowFileAccess(true);
        	webview.loadUrl(url);
        }
    }

	@Override
	public void onClick(View arg0) {
		// Compares view identity, so only the back icon triggers back navigation.
		if(arg0 == findViewById(R.id.backIV)){
			onBackPressed();
		}
	}
}
