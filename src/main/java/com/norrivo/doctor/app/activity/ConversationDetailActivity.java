/*
 * Loads a consultation's chat page for viewing. onCreate reads the patient name and ids from the
 * intent, then opens the chat page in a plain WebView with docid and userid in the query. The
 * WebViewClient shows a progress view made in onCreate while a page loads. onCreateOptionsMenu
 * places that view in the menu beside a button that opens ClientInfoActivity for the same patient.
 */
package com.norrivo.doctor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.WebParams;

/**
 * 聊天记录
 * Read-only view of the same chat page, with no input bar or sending.
 */
public class ConversationDetailActivity extends AbsAvtivity {

    private String userName;//病人名字
    private int userId;//病人id
    private int docId;//咨询id

    View progressView;//加载进度条

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initToolbar(true);

        userName = getIntent().getStringExtra("realname");
        setTitle(userName);
        docId = getIntent().getIntExtra("docid", 0);
        userId = getIntent().getIntExtra("userid", 0);

        progressView = View.inflate(this, R.layout.widget_progress, null);
        progressView.setVisibility(View.GONE);

        initWebView();
    }

    private void initWebView() {
        // Unlike the chat screen, there is no size listener and no script call, so the page is
        // loaded once and never refreshed from here.
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this same WebView.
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
        // With docid 42 and userid 7, "?docid=42&userid=7" is appended to WEB_CONVERSATION_DETAIL;
        // missing extras become 0.
        StringBuilder builder = new StringBuilder(WebParams.WEB_CONVERSATION_DETAIL);
        builder.append("?").append("docid").append("=").append(docId);
        builder.append("&").append("userid").append("=").append(userId);
        webView.loadUrl(builder.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_detail, menu);
        MenuItem progressItem = menu.findItem(R.id.conversation_progress);
        // progressView already exists because onCreate inflates it before the menu is built.
        MenuItemCompat.setActionView(progressItem, progressView);
        //患者信息
        ImageView userInfoImg = (ImageView) View.inflate(this, R.layout.widget_menu_image, null);
        userInfoImg.setImageResource(R.drawable.conversation_to_userinfo);
        userInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the same three extras this screen received, so the info screen shows
                // the same patient and consultation.
                Intent intent = new Intent(ConversationDetailActivity.this, ClientInfoActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("docid", docId);
                intent.putExtra("realname", userName);
                startActivity(intent);
            }
        });
        MenuItemCompat.setActionView(menu.findItem(R.id.conversation_to_userinfo), userInfoImg);
        return true;
    }
}
