package com.norrivo.doctor.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.activity.AccountSettingActivity;
import com.norrivo.doctor.app.activity.FeedbackActivity;
import com.norrivo.doctor.app.activity.InfoUpdateActivity;
import com.norrivo.doctor.app.activity.MainActivity;
import com.norrivo.doctor.app.activity.WebViewActivity;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.AppShare;
import com.norrivo.doctor.entity.DoctorShare;
import com.norrivo.doctor.entity.ResponseEntity;
import com.norrivo.doctor.util.ShareHelper;
import com.norrivo.doctor.util.SharedPreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.net.HttpClientImp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.message.BasicNameValuePair;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * 我的Fragment
 */
public class MyInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * 全局WebView
     */
    private WebView webView;

    //二维码名片
    private static final String QRCODECARD = "aiding://doctor/qrcodecard";
    //分享
    private static final String SHARESELF = "aiding://doctor/shareself"; //向指定人分享个人信息
    private static final String SHAREAPP = "aiding://doctor/shareapp"; //app分享
    //编辑信息
    private static final String EDIT_INFORMATION = "aiding://doctor/editinformation";
    //账户设置
    private static final String ACCOUNT_SETTING = "aiding://doctor/accountsetting";
    //在线反馈
    private static final String FEEDBACK = "aiding://doctor/feedback";
    //修改密码
    private static final String EDITPASSWORD = "aiding://doctor/editpassword";

    /**
     * Read from the arguments in onCreate and sent as "docid" in every request, page URL and
     * intent extra; it stays 0 when the fragment was created without arguments.
     */
    private int docId; //登录用户ID
    private View rootView;
    private PopupWindow shareSelfPopup;
    private PopupWindow shareAPPPopup; //分享APP浮层
    /**
     * Only the QR card, password and account-setting screens receive the token; the share requests
     * and the feedback and edit screens get the docid alone.
     */
    private String token; //用户登录产生的token
    private ShareHelper shareHelper;
    private DoctorShare doctorShare;//分享个人的实体类
    private AppShare appShare;//分享APP的实体类
    /**
     * Set to true only in the edit-information branch, and cleared again in onResume after the
     * reload.
     */
    private boolean needReload; //是否需要重新加载
    /**
     * Filled by the download thread on first use and reused afterwards; a failed download leaves
     * it null, so the Handler passes null and the next tap downloads again.
     */
    private byte[] doctorShareThumbByte; //个人分享的缩略图字节
    private byte[] appShareThumbByte; //APP分享的缩略图字节
    /**
     * These two values travel in Message.arg2 to tell the Handler which payload and which cached
     * thumbnail to share.
     */
    private static final int DOCTOR_SHARE = 1; //个人分享
    private static final int APP_SHARE = 2; //APP分享

    /**
     * These travel in Message.arg1; the Handler turns arg1 == FRIENDS into the boolean that
     * shareByWX receives.
     */
    private static final int FRIENDS = 1;//分享到朋友圈
    private static final int NOT_FRIENDS = 0; //非分享到朋友圈

     /* 分享到微信时需要将缩略图生成的byte，可以开启子线程异步执行 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The no-argument Handler is tied to the Looper of the thread that constructs the
            // fragment, so this runs there and not on the download thread. For example, a message
            // with arg1 = 1 and arg2 = 2 shares the app to the timeline using appShareThumbByte.
            switch (msg.arg2) {
                case DOCTOR_SHARE: //分享个人
                    shareHelper.shareByWX(msg.arg1 == FRIENDS,
                            doctorShare.getTitle(), WebParams.SERVER_URL + doctorShare.getLink(),
                            doctorShare.getDescription(), doctorShareThumbByte);
                    break;
                case APP_SHARE: //分享app
                    shareHelper.shareByWX(msg.arg1 == FRIENDS,
                            appShare.getTitle(), WebParams.SERVER_URL + appShare.getLink(),
                            appShare.getDescription(), appShareThumbByte);
                    break;
            }
        }
    };

    /* Required empty public constructor */
    public MyInfoFragment() {
    }

    /* Use this factory method to create a new instance of this fragment
    * using the provided parameters.
    * @param docId 医生ID
    * @param token
    * @return A new instance of fragment MyInfoFragment.
    */
    public static MyInfoFragment newInstance(int docId, String token) {
        // The keys "docid" and "token" written here are the same ones onCreate reads back.
        MyInfoFragment fragment = new MyInfoFragment();
        Bundle args = new Bundle();
        args.putInt("docid", docId);
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is fetched and shareHelper stays null. Otherwise both fetch
        // tasks start at once and report back only through fields, so a share tapped before they
        // finish ends at the Toast in conditionCheck.
        if (getArguments() != null) {
            docId = getArguments().getInt("docid");
            token = getArguments().getString("token");
            //获取分享个人数据
            new GetShareInfoTask().execute(WebParams.DOCTOR_SHARE);
            //获取分享APP数据
            new GetShareAppInfoTask().execute(WebParams.DOCTOR_SHARE_APP);
            shareHelper = new ShareHelper(getActivity());
            needReload = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // rootView is kept across onCreateView calls so the WebView and its loaded page
            // survive view re-creation; onDestroyView detaches it from its old parent so it can be
            // attached again here.
            rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
            initWebView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // needReload is set when InfoUpdateActivity is launched, so returning from an edit reloads
        // the page to show the updated data.
        if (needReload) { // 如果编辑了用户信息，重新从服务器加载数据
            webView.reload();
            needReload = false;
        }
    }

    /**
     * 初始化WebView相关
     * @param rootView 视图
     */
    private void initWebView(View rootView) {
        // Runs once per inflated rootView, and only there, so the client is installed and the
        // profile page loaded a single time.
        webView = (WebView) rootView.findViewById(R.id.web_view);
        // 启用JavaScript(否则JS无法执行)
        webView.getSettings().setJavaScriptEnabled(true);
        // 重写一个WebViewClient以使用自己的方法
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The host is cast to MainActivity because the feedback branch calls
                // setUnReadMyInfoSize on it; the cast runs for every URL, not only feedback.
                MainActivity activity = (MainActivity) getActivity();
                Intent intent;
                // Each scheme URL is matched with equals, so any variant such as an added query
                // string or trailing slash falls through to the final else and is loaded in this
                // WebView.
                if (QRCODECARD.equals(url)) { //进入二维码名片
                    intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("url", WebParams.WEB_DOCTOR_QRCODE);
                    intent.putExtra("docid", docId);
                    intent.putExtra("token", token);
                    intent.putExtra(WebViewActivity.TITLE, getString(R.string.doctor_qrccode));
                    startActivity(intent);
                } else if (SHARESELF.equals(url)) { //分享个人基本信息
                    showSharePopupWindow();
                } else if (EDITPASSWORD.equals(url)) { //修改密码
                    intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("url", WebParams.WEB_DOCTOR_EDIT_PASSWORD);
                    intent.putExtra("docid", docId);
                    intent.putExtra("token", token);
                    intent.putExtra(WebViewActivity.TITLE, getString(R.string.doctor_edit_password));
                    startActivity(intent);
                } else if (SHAREAPP.equals(url)) { //跳转分享APP
                    showShareAppPopupWindow();
                } else if (FEEDBACK.equals(url)) { //进入在线反馈
                    SharedPreferenceHelper preferenceHelper = new SharedPreferenceHelper();
                    preferenceHelper.setHasFeedbackReply(activity, false); //重置反馈信息
                    // Opening feedback clears the stored reply flag and sets the host's unread
                    // count to 0 before the screen starts.
                    activity.setUnReadMyInfoSize(0);
                    intent = new Intent(activity, FeedbackActivity.class);
                    intent.putExtra("docid", docId);
                    startActivity(intent);
                } else if (EDIT_INFORMATION.equals(url)) { //修改信息
                    intent = new Intent(getActivity(), InfoUpdateActivity.class);
                    intent.putExtra("docid", docId);
                    startActivity(intent);
                    // Set after startActivity; when the user returns, onResume sees it and reloads
                    // so the edited data shows.
                    needReload = true;
                } else if (ACCOUNT_SETTING.equals(url)) { //账户设置
                    intent = new Intent(activity, AccountSettingActivity.class);
                    intent.putExtra("docid", docId);
                    intent.putExtra("token", token);
                    startActivity(intent);
                } else {
                    //拦截URL
                    view.loadUrl(url);
                }
                // Returning true for every URL keeps the WebView from navigating on its own;
                // ordinary links only load through the explicit loadUrl in the else branch.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // With docId 42 the loaded address is WEB_DOCTOR_INFO followed by "?docid=42".
        StringBuilder sb = new StringBuilder(WebParams.WEB_DOCTOR_INFO);
        sb.append("?").append("docid").append("=").append(docId);
        webView.loadUrl(sb.toString());
    }

    /* 显示个人信息分享浮层 */
    private void showSharePopupWindow() {
        // The popup is built once on the first tap and the same instance is shown again on later
        // taps.
        if (shareSelfPopup == null) {
            shareSelfPopup = new PopupWindow(getActivity());
            shareSelfPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            shareSelfPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            shareSelfPopup.setFocusable(true);// 这个很重要，设置了之后popup内的控件才有焦点
            shareSelfPopup.setTouchable(true); // 设置popup是否可触摸
            shareSelfPopup.setOutsideTouchable(true); //点击窗口外部popup消失
            //点击空白处时隐藏掉pop窗口
            shareSelfPopup.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), (Bitmap) null));
            //2.设置View
            View view = View.inflate(getActivity(), R.layout.pop_share, null);
            //3.设置View
            shareSelfPopup.setContentView(view);
            //4.各个控件的点击响应
            view.findViewById(R.id.share_friends).setOnClickListener(this);
            // All four buttons route to this fragment's onClick, which tells them apart by view
            // id.
            view.findViewById(R.id.share_sms).setOnClickListener(this);
            view.findViewById(R.id.share_weibo).setOnClickListener(this);
            view.findViewById(R.id.share_weixin).setOnClickListener(this);
        }
        //显示PopupWindow
        shareSelfPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

    }

    /* 显示APP分享浮层 */
    private void showShareAppPopupWindow() {
        // Built the same way as the personal popup, but from pop_share_app and with share_app_*
        // ids, which onClick handles in its second group of cases.
        if (shareAPPPopup == null) {
            shareAPPPopup = new PopupWindow(getActivity());
            shareAPPPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            shareAPPPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            shareAPPPopup.setFocusable(true);// 这个很重要，设置了之后popup内的控件才有焦点
            shareAPPPopup.setTouchable(true); // 设置popup是否可触摸
            shareAPPPopup.setOutsideTouchable(true); //点击窗口外部popup消失
            //点击空白处时隐藏掉pop窗口
            shareAPPPopup.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), (Bitmap) null));
            //2.设置View
            View view = View.inflate(getActivity(), R.layout.pop_share_app, null);
            //3.设置View
            shareAPPPopup.setContentView(view);
            //4.各个控件的点击响应
            view.findViewById(R.id.share_app_weibo).setOnClickListener(this);
            view.findViewById(R.id.share_app_weixin).setOnClickListener(this);
            view.findViewById(R.id.share_app_friends).setOnClickListener(this);
            view.findViewById(R.id.share_app_sms).setOnClickListener(this);
        }
        //显示PopupWindow
        shareAPPPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Each case dismisses its popup before checking. Because conditionCheck needs both
        // doctorShare and appShare, a failed app-info fetch also blocks personal sharing, and the
        // reverse.
        switch (v.getId()) {
            case R.id.share_weixin: //分享到微信好友
                shareSelfPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareDoctorByWeixin(false);
                }
                break;
            case R.id.share_friends: //分享到微信朋友圈
                shareSelfPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareDoctorByWeixin(true);
                }
                break;
            case R.id.share_sms: //分享到短信
                shareSelfPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    // SMS and Weibo share only the text field, so they need no thumbnail download.
                    shareHelper.sendSmsMessage(doctorShare.getText());
                }
                break;
            case R.id.share_weibo: //分享微博
                shareSelfPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareHelper.shareByWeibo(doctorShare.getText());
                }
                break;

            //APP分享
            case R.id.share_app_weixin: //分享到微信好友
                shareAPPPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareAppByWeixin(false);
                }
                break;
            case R.id.share_app_friends: //分享到微信朋友圈
                shareAPPPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareAppByWeixin(true);
                }
                break;
            case R.id.share_app_sms: //分享到短信
                shareAPPPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareHelper.sendSmsMessage(appShare.getText());
                }
                break;
            case R.id.share_app_weibo: //分享微博
                shareAPPPopup.dismiss();
                if (conditionCheck()) { //条件判断
                    shareHelper.shareByWeibo(appShare.getText());
                }
                break;
            default:
                break;
        }
    }

    /* 分享APP应用到微信 */
    private void shareAppByWeixin(final boolean isFriends) {
        // A cached thumbnail means the share happens at once on the calling thread; otherwise the
        // work moves to a new thread, because Android does not allow network access on the main
        // thread.
        if (appShareThumbByte != null) {
            shareHelper.shareByWX(isFriends, appShare.getTitle(),
                    WebParams.SERVER_URL + appShare.getLink(), appShare.getDescription(), appShareThumbByte);
        } else {
            // The thread stores the bytes in the field before posting, and the Handler reads that
            // field, so the write must come before sendMessage.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //网络图片需要先下载为byte
                    appShareThumbByte = getImageByte(WebParams.SERVER_URL + appShare.getPicurl());
                    Message message = new Message();
                    // isFriends is captured here because the Handler cannot see this method's
                    // parameter.
                    message.arg1 = isFriends ? FRIENDS : NOT_FRIENDS;
                    message.arg2 = APP_SHARE;
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /* 分享个人到微信 */
    private void shareDoctorByWeixin(final boolean isFriends) {
        if (doctorShareThumbByte != null) {
            shareHelper.shareByWX(isFriends, doctorShare.getTitle(),
                    WebParams.SERVER_URL + doctorShare.getLink(), doctorShare.getDescription(), doctorShareThumbByte);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //网络图片需要先下载为byte
                    doctorShareThumbByte = getImageByte(WebParams.SERVER_URL + doctorShare.getPicurl());
                    // The same field-then-message order as in the app share, with arg2 selecting
                    // DOCTOR_SHARE so the Handler reads doctorShareThumbByte.
                    Message message = new Message();
                    message.arg1 = isFriends ? FRIENDS : NOT_FRIENDS;
                    message.arg2 = DOCTOR_SHARE;
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /* 检查条件满足与否 */
    private boolean conditionCheck() {
        // Both payloads must be present, whichever popup the tap came from.
        boolean flag = false;
        if (doctorShare != null && appShare != null) {
            flag = true;
        } else {
            // The net_error message covers both a failed fetch and one still running, since either
            // leaves a field null.
            Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * 获取网络图片的字节数组
     *
     * @param picUrl 图片URL
     * @return 得到的字节数组，失败时为null
     */
    private static byte[] getImageByte(final String picUrl) {
        // Every exception, including a malformed URL, a timeout or an HTTP error status
        // (HttpURLConnection.getInputStream throws for 4xx and 5xx), is caught below, and the
        // method then returns null.
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] bytes = null;
        try {
            //1.创建URL对象，然后通过openConnection方法获取HttpURLConnection对象
            URL url = new URL(picUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connection phase is limited, to 5000 ms; reading the body has no timeout
            // set here.
            connection.setConnectTimeout(5000);
            //2.用InputStream接收获取的图片流
            inputStream = connection.getInputStream();
            //3.将图片流读入字节数组
            outputStream = new ByteArrayOutputStream();
            // The body is copied in chunks of up to 1024 bytes until read returns -1. For example,
            // a 2500-byte image takes three reads of 1024, 1024 and 452.
            byte[] tempBytes = new byte[1024];
            int n;
            while ((n = inputStream.read(tempBytes)) != -1) {
                outputStream.write(tempBytes, 0, n);
            }
            // Closed here on success; the finally block closes it again, which is what releases it
            // when an exception skipped this line.
            inputStream.close();
            outputStream.flush();
            // bytes is assigned only after the whole stream was read, so a partial download never
            // leaves this method.
            bytes = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //4.释放相关资源
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing rootView from its parent lets the cached view be returned again from
        // onCreateView without already having a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    /**
     * 获取分享个人信息的内容
     */
    public class GetShareInfoTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Posts the docid to the URL passed to execute and parses the reply as a
            // ResponseEntity wrapping a DoctorShare.
            HttpClientImp clientImp = HttpClientImp.getInstance();
            try {
                //获取服务器端请求
                String content = clientImp.postForString(params[0], new BasicNameValuePair("docid", ""+docId));
                ResponseEntity<DoctorShare> entity = new Gson().fromJson(content,
                        new TypeToken<ResponseEntity<DoctorShare>>(){}.getType());
                // Gson returns null for empty input, so an empty reply leaves doctorShare
                // unchanged instead of throwing.
                if (entity != null) {
                    doctorShare = entity.getContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // There is no onPostExecute; the result is seen only when a share handler later reads
            // doctorShare.
            return null;
        }
    }

    /**
     * 获取分享APP信息的内容
     */
    public class GetShareAppInfoTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Same request and parsing as GetShareInfoTask, but it targets the URL given to
            // execute and fills appShare.
            HttpClientImp clientImp = HttpClientImp.getInstance();
            try {
                //获取服务器端请求
                String content = clientImp.postForString(params[0], new BasicNameValuePair("docid", ""+docId));
                ResponseEntity<AppShare> entity = new Gson().fromJson(content,
                        new TypeToken<ResponseEntity<AppShare>>(){}.getType());
                if (entity != null) {
                    // A null entity or a thrown exception leaves appShare null, and conditionCheck
                    // then blocks every share button.
                    appShare = entity.getContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
