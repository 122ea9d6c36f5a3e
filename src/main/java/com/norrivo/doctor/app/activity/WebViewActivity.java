/*
 * Shows a web page in an embedded WebView, taking the title, URL, doctor id, user id and token
 * from the launching Intent, and closes at once when the URL is empty. The WebView client
 * intercepts every link: a link with the back prefix starts a login using the phone number from
 * its query string, and any other link loads in the same WebView. A progress view is created in
 * onCreate and attached to a menu item in onCreateOptionsMenu. The client shows it when a page
 * starts loading and hides it when the page finishes.
 */
package com.norrivo.doctor.app.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrivo.doctor.R;
import com.norrivo.doctor.asyntask.UserLoginTask;
import com.norrivo.doctor.constant.WebParams;
import com.znisea.commons.util.StringUtil;

/**
 * Description: 内置浏览器</br>
 * 参数:1.URL 标题 2.医生id 3. 用户id(用于指定答题，没有则为0) 4.TOKEN
 * 
 */
public class WebViewActivity extends AbsAvtivity {
	public static final String TITLE = "title";
	private View progressView;
	private String url;
	private String token;
	private String phone;
	/**
	 * Prefix of links the page uses to hand control back to the app; shouldOverrideUrlLoading
	 * matches it with startsWith.
	 */
	private static final String BACK = "aiding://back";
	// 默认密码
	private String defaultPassword = "111111";
	// 提问参数
	private int docId, userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initToolbar(true);

		// 设置默认标题
		setTitle(getIntent().getStringExtra(TITLE));
		// Inflated on its own rather than found in the layout because it becomes the action view
		// of the progress menu item; it stays hidden until a page starts loading.
		progressView = View.inflate(this, R.layout.widget_progress, null);
		progressView.setVisibility(View.GONE);

		// 获取URL
		docId = getIntent().getIntExtra("docid", 0);
		userId = getIntent().getIntExtra("userid", 0);
		url = getIntent().getStringExtra("url");
		token = getIntent().getStringExtra("token");
		// Without a URL there is nothing to show, so the activity finishes instead of setting up
		// the WebView.
		if (StringUtil.isEmpty(url)) {
			finish();
		} else {
			initWebView();
		}
	}

	private void initWebView() {
		WebView webView = (WebView) findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			/**
			 * URL重定向，执行跳转操作
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// For a back link carrying a phone query parameter, that phone and the default
				// password go to UserLoginTask, which posts to the doctor login endpoint; the link
				// itself is never loaded.
				if (url.startsWith(BACK)) {
					Uri uri = Uri.parse(url);
					phone = uri.getQueryParameter("phone");
					new UserLoginTask(phone, defaultPassword, WebViewActivity.this)
							.execute(WebParams.DOCTOR_LOGIN);
				} else {
					view.loadUrl(url);
				}
				// Returning true in both branches means the WebView never follows a link by
				// itself, so every navigation passes through this method.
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

		// With a positive doctor id, the ids and token are appended as a query string, e.g. docId
		// 5, userId 0 gives url?docid=5&userid=0&token=<token>; the "?" is added whatever url
		// already holds.
		if (docId > 0) {
			StringBuilder sb = new StringBuilder(url);
			sb.append("?").append("docid").append("=").append(docId);
			sb.append("&").append("userid").append("=").append(userId);
			sb.append("&").append("token").append("=").append(token);
			webView.loadUrl(sb.toString());
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_web_view, menu);
		MenuItem progress = menu.findItem(R.id.webview_progress);
		MenuItemCompat.setActionView(progress, progressView);
		return true;
	}
}
