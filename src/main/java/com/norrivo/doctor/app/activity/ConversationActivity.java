/*
 * Runs a doctor's chat screen with one patient: the chat history is a web page in a WebView, and a
 * native input bar below it sends text, quick replies, photos, or a hand-off to a senior doctor.
 * Every send goes through ConversationPostTask, which posts to the server. On success it updates
 * the locally stored conversation header and asks the page's script to fetch new messages. Images
 * first pass through UploadFileTask, which compresses and uploads the file and then chains a
 * ConversationPostTask with the content the server returned. Input views are disabled while a
 * request is in flight, and the task that ends the chain enables them again on success or failure.
 */
package com.norrivo.doctor.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.Constant;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.db.ConversationHeaderProvider;
import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.ResponseEntity;
import com.norrivo.doctor.entity.ResponseHead;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.znisea.commons.HideSoftInputListener;
import com.znisea.commons.net.HttpClientImp;
import com.znisea.commons.net.UrlConnectImp;
import com.znisea.commons.util.BitmapUtil;
import com.znisea.commons.util.MediaUtil;
import com.znisea.commons.util.StringUtil;
import com.znisea.commons.widget.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 聊天页面
 */
public class ConversationActivity extends AbsAvtivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

    private static final String TAG = "ConversationActivity";

    /**
     * Width and height limits handed to BitmapUtil.getCompressedBitmap in compressImage before
     * each image upload.
     */
    private static final int IMG_MAX_WIDTH = 1280;
    private static final int IMG_MAX_HEIGHT = 720;

    private String userName;//病人名字
    private int userId;//病人id
    private int docId;//咨询id
    /**
     * Sent as the "token" request header on every ConversationPostTask; when the server reports it
     * expired, the screen switches to login.
     */
    private String token;//用户token
    private int docRole;//医生角色

    /**
     * Inflated with no parent in initView and later set as the action view of the menu's progress
     * item; the WebViewClient shows it only while a page is loading.
     */
    View progressView;//加载进度条
    CustomWebView webView;//聊天记录
    EditText editText;
    View sendBtn;
    View sendAddBtn;
    View bottomLayout;
    View addLayout;
    ListView quickReplyListView;

    TextView quickReplyTv;//快捷回复
    TextView cameraTv;//拍照
    TextView picTv;//图片
    MediaUtil mediaUtil;
    /**
     * Path of the image being sent: set before the camera starts so onActivityResult knows where
     * the photo was written, and replaced by the resolved path for a gallery pick.
     */
    private String filePath;

    //消息体
    ConversationHeaderProvider conversationHeaderProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        initToolbar(true);

        // Missing int extras fall back to 0 and missing strings to null; docid and userid then go
        // into the page URL and into every post.
        userName = getIntent().getStringExtra("realname");
        setTitle(userName);
        docId = getIntent().getIntExtra("docid", 0);
        docRole = getIntent().getIntExtra("docrole", 0);
        userId = getIntent().getIntExtra("userid", 0);
        token = getIntent().getStringExtra("token");

        mediaUtil = MediaUtil.getInstance(this, getString(R.string.folder_name));
        conversationHeaderProvider = new ConversationHeaderProvider(this);

        // initView must run here, before the options menu is built, because onCreateOptionsMenu
        // installs the progressView it creates.
        initView();
    }

    private void initView() {
        progressView = View.inflate(this, R.layout.widget_progress, null);
        progressView.setVisibility(View.GONE);

        editText = (EditText) findViewById(R.id.conversation_edittext);
        sendBtn = findViewById(R.id.conversation_send);
        sendAddBtn = findViewById(R.id.conversation_send_add);
        quickReplyListView = (ListView) findViewById(R.id.conversation_quick_listview);
        quickReplyTv = (TextView) findViewById(R.id.conversation_quick_reply);
        cameraTv = (TextView) findViewById(R.id.conversation_camera);
        picTv = (TextView) findViewById(R.id.conversation_pic);

        bottomLayout = findViewById(R.id.conversation_bottom);
        addLayout = findViewById(R.id.conversation_add_layout);
        // Lets the attachment panel close itself and reset the plus icon once focus moves away;
        // onClick requests focus for the panel when it opens so that this can fire.
        addLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    addLayout.setVisibility(View.GONE);
                    sendAddBtn.setBackgroundResource(R.drawable.conversation_send_add);
                }
            }
        });

        editText.setOnFocusChangeListener(new HideSoftInputListener(this));
        editText.addTextChangedListener(this);
        sendAddBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        quickReplyTv.setOnClickListener(this);
        cameraTv.setOnClickListener(this);
        picTv.setOnClickListener(this);
        quickReplyListView.setOnItemClickListener(this);

        initQuickReply();
        initWebView();
    }

    /**
     * JS方法，webView自适应大小
     */
    private void webViewJSResize() {
        // Runs the page's own ScrollRefresh function on every WebView size change; the name must
        // match a function the loaded chat page defines.
        webView.loadUrl("javascript:ScrollRefresh()");
    }

    /**
     * JS方法，webView从服务器取最新数据
     */
    private void webViewJSRefresh() {
        // Asks the page script to pull new messages; it is called after a successful text or image
        // send so the sent item appears in the history.
        webView.loadUrl("javascript:getLatestNews()");
    }

    /**
     * 初始化聊天记录WebView
     */
    private void initWebView() {
        webView = (CustomWebView) findViewById(R.id.conversation_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this same WebView, so navigation stays in the chat
                // screen instead of going to another app.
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
        webView.setOnSizeChangedListener(new CustomWebView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                webViewJSResize();
            }
        });
        // With docId 42 and userId 7, the URL is WEB_CONVERSATION_DETAIL followed by
        // "?docid=42&userid=7"; ConversationDetailActivity builds the same query.
        StringBuilder builder = new StringBuilder(WebParams.WEB_CONVERSATION_DETAIL);
        builder.append("?").append("docid").append("=").append(docId);
        builder.append("&").append("userid").append("=").append(userId);
        webView.loadUrl(builder.toString());
    }

    private void initQuickReply() {
        // The list shows short labels from conversation_quick_reply, while onItemClick reads the
        // text to insert from conversation_quick_reply_detail at the same position, so both arrays
        // must keep the same order and length.
        ListAdapter adapter = new ArrayAdapter<>(this, R.layout.list_item_quick_reply,
                getResources().getStringArray(R.array.conversation_quick_reply));
        quickReplyListView.setAdapter(adapter);
        quickReplyListView.setOnItemClickListener(this);
        // Hides the quick-reply list once it loses focus; onClick requests focus for it when it is
        // shown.
        quickReplyListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    quickReplyListView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        //进度条
        MenuItemCompat.setActionView(menu.findItem(R.id.conversation_progress), progressView);

        //查看患者信息
        ImageView userInfoImg = (ImageView) View.inflate(this, R.layout.widget_menu_image, null);
        userInfoImg.setImageResource(R.drawable.conversation_to_userinfo);
        userInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, ClientInfoActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("docid", docId);
                intent.putExtra("realname", userName);
                startActivity(intent);
            }
        });
        MenuItemCompat.setActionView(menu.findItem(R.id.conversation_to_userinfo), userInfoImg);

        //转交给高级医生
        if (docRole == Constant.ROLE_DOCTOR_SENIOR) {
            // Senior doctors get no hand-off item.
            menu.findItem(R.id.conversation_to_senior).setVisible(false);
        } else {
            ImageView seniorImg = (ImageView) View.inflate(this, R.layout.widget_menu_image, null);
            seniorImg.setImageResource(R.drawable.conversation_to_senior);
            seniorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts a hand-off with empty content; unlike a text send, nothing is disabled
                    // first. On success the patient's local header row is deleted and the screen
                    // closes.
                    new ConversationPostTask(Constant.CONVERSATION_TYPE_TO_SENIOR, "", ConversationActivity.this).execute(WebParams.CONVERSATION_POST);
                }
            });
            MenuItemCompat.setActionView(menu.findItem(R.id.conversation_to_senior), seniorImg);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Input and send stay disabled until ConversationPostTask gets status 0, 1 or no answer.
            // This prevents a second send of the same text.
            case R.id.conversation_send:
                //发送消息
                editText.setEnabled(false);
                sendBtn.setEnabled(false);
                // The text is read at click time, and on success the same string becomes the local
                // header's content.
                new ConversationPostTask(Constant.CONVERSATION_TYPE_TEXT, editText.getText().toString(), this).execute(WebParams.CONVERSATION_POST);
                break;
            case R.id.conversation_send_add:
                //显示或关闭添加界面
                quickReplyListView.setVisibility(View.GONE);
                // The plus button toggles the attachment panel and swaps its own icon between add
                // and close; the quick-reply list is hidden first so only one panel shows.
                if (addLayout.getVisibility() == View.VISIBLE) {
                    addLayout.setVisibility(View.GONE);
                    sendAddBtn.setBackgroundResource(R.drawable.conversation_send_add);
                } else {
                    addLayout.setVisibility(View.VISIBLE);
                    addLayout.requestFocus();
                    sendAddBtn.setBackgroundResource(R.drawable.conversation_send_close);
                }
                break;
            case R.id.conversation_quick_reply:
                //快速回复
                addLayout.setVisibility(View.GONE);
                // Opening quick replies closes the attachment panel and resets the plus icon,
                // mirroring the toggle above.
                quickReplyListView.setVisibility(View.VISIBLE);
                quickReplyListView.requestFocus();
                sendAddBtn.setBackgroundResource(R.drawable.conversation_send_add);
                break;
            case R.id.conversation_camera:
                //拍照
                filePath = mediaUtil.createJpgFilePath("" + System.currentTimeMillis());
                // Request code 1 must match the camera branch in onActivityResult, which uploads
                // whatever was written to filePath.
                mediaUtil.takePic(this, 1, filePath);
                break;
            case R.id.conversation_pic:
                //从相册选取图片
                filePath = mediaUtil.createJpgFilePath("" + System.currentTimeMillis());
                // Request code 2 leads onActivityResult to take the path from the returned Uri
                // rather than the filePath set just above.
                mediaUtil.takeLocalPic(this, 2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, cancelled or not, so the attachment panel is always closed and
        // its icon reset on return.
        addLayout.setVisibility(View.GONE);
        sendAddBtn.setBackgroundResource(R.drawable.conversation_send_add);

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) { //相机
                // Input and the plus button stay disabled until UploadFileTask fails or the
                // chained ConversationPostTask reports success or failure.
                editText.setEnabled(false);
                sendAddBtn.setEnabled(false);
                new UploadFileTask(filePath, this).execute(WebParams.FILE_UPLOAD);
            } else if (requestCode == 2) { //相册
                editText.setEnabled(false);
                sendAddBtn.setEnabled(false);
                // MediaUtil turns the gallery's returned Uri into a file path so compressImage can
                // read the file.
                filePath = mediaUtil.getFilePath(data.getData());
                new UploadFileTask(filePath, this).execute(WebParams.FILE_UPLOAD);
            }
        }
    }

    //压缩图片、另存为文件
    private String compressImage(String originImgPath) {
        Bitmap bitmap = null;
        try {
            Log.i(TAG, "start compress image " + originImgPath);
            // Runs on the UploadFileTask worker thread; an exception while decoding is logged and
            // treated like a null bitmap.
            bitmap = BitmapUtil.getCompressedBitmap(IMG_MAX_WIDTH, IMG_MAX_HEIGHT, originImgPath);
            Log.i(TAG, "complete compress image " + originImgPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no bitmap there is nothing to save, and null goes back to the caller.
        if (bitmap == null) {
            return null;
        }
        Log.i(TAG, "start save image " + originImgPath);
        // The compressed copy goes to a new timestamp-named file, leaving the original image as it
        // was.
        String compressedPath = mediaUtil.createJpgFilePath("" + System.currentTimeMillis());
        mediaUtil.saveToSd(bitmap, new File(compressedPath), true);
        Log.i(TAG, "complete save image " + originImgPath);
        // Recycling after the save frees the bitmap's pixel memory, so the bitmap must not be used
        // past this point.
        bitmap.recycle();
        return compressedPath;
    }

    //控制按钮的显示
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text shows the plus button and any text shows send. Clearing the field after a
        // successful send swaps back to the plus button, and a quick reply inserted by onItemClick
        // shows send.
        if (StringUtil.isEmpty(s.toString())) {
            sendBtn.setVisibility(View.GONE);
            sendAddBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.VISIBLE);
            sendAddBtn.setVisibility(View.GONE);
        }
    }

    //快捷回复
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] detailList = getResources().getStringArray(R.array.conversation_quick_reply_detail);
        // Replaces the field's text rather than appending; tapping the third label, for example,
        // inserts the third entry of the detail array.
        editText.setText(detailList[position]);
        quickReplyListView.setVisibility(View.GONE);
    }

    /**
     * 上传图片
     */
    private class UploadFileTask extends AsyncTask<String, Void, ResponseEntity<String>> {
        private String filePath;
        private Context context;

        private UploadFileTask(String filePath, Context context) {
            this.filePath = filePath;
            this.context = context;
        }

        @Override
        protected ResponseEntity<String> doInBackground(String... params) {
            // Compression runs here, off the main thread, before the upload starts.
            String compressedImgPath = compressImage(filePath);
            UrlConnectImp urlConnectImp = UrlConnectImp.getInstance();
            ResponseEntity<String> entity = null;
            try {
                Log.i(TAG, "start upload image " + filePath);
                // Any network or parsing error leaves entity null, which onPostExecute treats as a
                // failed upload.
                String response = urlConnectImp.post(params[0], null, compressedImgPath);
                Log.i(TAG, "complete upload image " + filePath);
                entity = new Gson().fromJson(response, new TypeToken<ResponseEntity<String>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return entity;
        }

        @Override
        protected void onPostExecute(ResponseEntity<String> entity) {
            super.onPostExecute(entity);
            // The image message is sent only for a non-null entity whose status is not 1. Every
            // other outcome enables the input again and shows the send-failure toast.
            if (entity != null && entity.getStatus() != Constant.RESPONSE_FAIL) {
                // The server's returned content string becomes the body of a normal message post
                // of the image type.
                new ConversationPostTask(Constant.CONVERSATION_TYPE_IMG, entity.getContent(), context).execute(WebParams.CONVERSATION_POST);
            } else {
                editText.setEnabled(true);
                sendAddBtn.setEnabled(true);
                Toast.makeText(context, R.string.conversation_send_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 发送消息
     */
    private class ConversationPostTask extends AsyncTask<String, Void, ResponseHead> {
        private int type;
        private String content;
        private Context context;

        private ConversationPostTask(int type, String content, Context context) {
            this.type = type;
            this.content = content;
            this.context = context;
        }

        @Override
        protected ResponseHead doInBackground(String... params) {
            HttpClientImp httpClientImp = HttpClientImp.getInstance();
            // The four form fields carry patient id, consultation id, message type and body, while
            // the token travels separately as a header.
            List<NameValuePair> paramList = new ArrayList<>(4);
            paramList.add(new BasicNameValuePair("userid", "" + userId));
            paramList.add(new BasicNameValuePair("docid", "" + docId));
            paramList.add(new BasicNameValuePair("type", "" + type));
            paramList.add(new BasicNameValuePair("content", content));
            NameValuePair header = new BasicNameValuePair("token", token);
            ResponseHead result = null;
            // Network errors and replies Gson cannot parse both leave result null.
            try {
                String response = httpClientImp.postForString(params[0], header, paramList);
                Gson gson = new Gson();
                result = gson.fromJson(response, ResponseHead.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResponseHead result) {
            super.onPostExecute(result);
            // Status 0 is success, 1 is failure and 10 is an expired token; no answer counts as a
            // failure. Any other status changes nothing on screen.
            switch (result == null ? Constant.RESPONSE_FAIL : result.getStatus()) {
                case Constant.RESPONSE_SUCCESS:
                    editText.setEnabled(true);
                    editText.setText("");
                    sendBtn.setEnabled(true);
                    sendAddBtn.setEnabled(true);
                    if (type == Constant.CONVERSATION_TYPE_TO_SENIOR) {
                        //转交给高级医生
                        conversationHeaderProvider.delete(ConversationHeaderColumn.COLUMN_PATIENTID, "" + userId);
                        Toast.makeText(context, R.string.conversation_to_senior_success, Toast.LENGTH_LONG).show();
                        finish();
                    } else if (type == Constant.CONVERSATION_TYPE_TEXT) {
                        //更新消息体
                        ConversationHeader body = conversationHeaderProvider.get(ConversationHeaderColumn.COLUMN_PATIENTID, "" + userId);
                        if (body != null) {
                            body.setContent(content);
                            body.setReplied(true);
                            conversationHeaderProvider.update(body, body.get_id());
                        }

                        // A junior doctor loses the input bar after one successful text reply in
                        // this screen instance.
                        if (docRole == Constant.ROLE_DOCTOR_JUNIOR) {
                            bottomLayout.setVisibility(View.GONE);
                        }
                        webViewJSRefresh();
                    } else if (type == Constant.CONVERSATION_TYPE_IMG) {
                        //更新消息体
                        ConversationHeader body = conversationHeaderProvider.get(ConversationHeaderColumn.COLUMN_PATIENTID, "" + userId);
                        if (body != null) {
                            // Image messages store a fixed placeholder as the preview text and,
                            // unlike text, do not mark the chat as replied.
                            body.setContent(getString(R.string.conversation_image_content));
                            conversationHeaderProvider.update(body, body.get_id());
                        }

                        webViewJSRefresh();
                    }
                    break;
                case Constant.RESPONSE_FAIL:
                    editText.setEnabled(true);
                    sendBtn.setEnabled(true);
                    sendAddBtn.setEnabled(true);
                    Toast.makeText(context, R.string.conversation_send_fail, Toast.LENGTH_LONG).show();
                    break;
                case Constant.RESPONSE_RELOGIN:
                    //token失效
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra(LoginActivity.NEED_LOGIN, true);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
