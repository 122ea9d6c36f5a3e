/*
 * Shows a client's info page in a WebView, titled with the realname extra. The doctor and user ids
 * from the intent become query parameters on the page address. A progress view, hidden at first,
 * sits in the toolbar menu; it is shown while a page loads and hidden again when loading finishes.
 */
package com.norrivo.doctor.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.WebParams;

public class ClientInfoActivity extends AbsAvtivity {

    private int userId;

    private int docId;

    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initToolbar(true);

        // Missing ids default to 0 and are still sent in the query.
        userId = getIntent().getIntExtra("userid", 0);
        docId = getIntent().getIntExtra("docid", 0);

        String userName = getIntent().getStringExtra("realname");

        setTitle(userName);

        // Created before the menu exists so the WebViewClient callbacks and onCreateOptionsMenu
        // share this one view.
        progressView = View.inflate(this, R.layout.widget_progress, null);
        progressView.setVisibility(View.GONE);

        initWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        MenuItem progressItem = menu.findItem(R.id.webview_progress);
        MenuItemCompat.setActionView(progressItem, progressView);
        return true;
    }

    private void initWebView() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }

        });

        // For example, docId 5 and userId 12 produce WEB_CLIENT_INFO followed by
        // ?docid=5&userid=12.
        StringBuilder builder = new StringBuilder(WebParams.WEB_CLIENT_INFO);
        builder.append("?").append("docid").append("=").append(docId);
        builder.append("&").append("userid").append("=").append(userId);
        webView.loadUrl(builder.toString());
    }
}
