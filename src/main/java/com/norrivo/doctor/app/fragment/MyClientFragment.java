/*
 * Shows the client list as a web page in a WebView. newInstance puts docid, docrole and token into
 * the arguments, and onCreate reads them back. onCreateView builds the page URL from them once and
 * keeps the inflated view for later calls. onDestroyView detaches that view, and reloadWebview
 * reloads the page on request.
 */
package com.norrivo.doctor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.WebParams;

/**
 * 我的患者: the client list page of a senior doctor (role 2).
 */
public class MyClientFragment extends Fragment {

    private int docId;
    private int docRole;
    private String token;
    private View rootView;
    private WebView webView;

    /**
     * The values go through the arguments bundle, which Android restores when it recreates the
     * fragment with its no-argument constructor.
     */
    public static MyClientFragment newInstance(int docId, int docRole, String token) {
        MyClientFragment fragment = new MyClientFragment();
        Bundle args = new Bundle();
        args.putInt("docid", docId);
        args.putInt("docrole", docRole);
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids stay 0 and token stays null, which StringBuilder appends as
        // the text "null".
        if (getArguments() != null) {
            docId = getArguments().getInt("docid");
            docRole = getArguments().getInt("docrole");
            token = getArguments().getString("token");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and loads; later calls return the same view with its page
        // as it stands.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
            webView = (WebView) rootView.findViewById(R.id.web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            // With docid 5, role 2 and token abc, the URL is
            // WEB_CLIENT_LIST?docid=5&docrole=2&token=abc.
            StringBuilder sb = new StringBuilder(WebParams.WEB_CLIENT_LIST);
            sb.append("?").append("docid").append("=").append(docId);
            sb.append("&").append("docrole").append("=").append(docRole);
            sb.append("&").append("token").append("=").append(token);
            webView.loadUrl(sb.toString());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is kept across view recreation, so it is detached from its old parent here.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    /**
     * Called by MainActivity each time this tab is shown. The instance MainActivity holds has no
     * view when the pager reuses a fragment restored after the activity was recreated.
     */
    public void reloadWebview() {
        // webView stays null until onCreateView has run.
        if (webView != null) {
            webView.reload();
        }
    }
}
