/*
 * Shares text and web links through the Weibo and WeChat SDKs, and hands a prefilled message to
 * the SMS app. The constructor registers with both SDKs once and caches whether Weibo is installed
 * and supports its API. Each share method then builds a message and wraps it in a request tagged
 * with a timestamped transaction id. It passes that request to the matching SDK. When the target
 * app is missing, the method returns silently, so callers get no signal that nothing was sent.
 */
package com.norrivo.doctor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareHelper {
    /**
     * Prefix for transaction ids; the current milliseconds are appended so requests made at
     * different times carry different ids.
     */
    private static final String API_TRANSCTION_PREFIX = "AidingDoctor";
    public static final String WB_APPKEY = "YOUR_WEIBO_APP_KEY";     // 微博登陆appkey
    public static final String WX_APPID = "YOUR_WECHAT_APP_ID";   // 微信登陆appid
    public static final String WX_APPID_TEST = "YOUR_WECHAT_TEST_APP_ID";
    /**
     * Thumbnail limit in bytes, 32 * 1000 = 32000; a thumbnail over the limit is left off the
     * message, and the link is still shared.
     */
    private static final int MAX_THUMB_SIZE = 32 * 1000;

    private Context context;
    private IWeiboShareAPI wbAPI;
    private IWXAPI wxApi;

    /**
     * Both flags are captured once in initAPI, so this instance does not notice if Weibo is
     * installed or updated later.
     */
    private boolean isWeiboAppInstalled;
    private boolean isWeiboAppSupportAPI;

    public ShareHelper(Context context) {
        this.context = context;
        initAPI();
    }

    /**
     * WeChat is registered unconditionally. Weibo is registered only when it is installed and
     * supports the API, the same condition shareByWeibo checks before sending.
     */
    private void initAPI() {
        wxApi = WXAPIFactory.createWXAPI(context, WX_APPID, false);
        wxApi.registerApp(WX_APPID);

        wbAPI = WeiboShareSDK.createWeiboAPI(context, WB_APPKEY);
        isWeiboAppInstalled = wbAPI.isWeiboAppInstalled();
        isWeiboAppSupportAPI = wbAPI.isWeiboAppSupportAPI();
        if (isWeiboAppInstalled && isWeiboAppSupportAPI) {
            wbAPI.registerApp();
        }
    }

    public void shareByWeibo(String text) {
        if (!(isWeiboAppInstalled && isWeiboAppSupportAPI)) {
            return;
        }
        WeiboMultiMessage msg = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = text;
        msg.textObject = textObject;

        SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
        req.transaction = API_TRANSCTION_PREFIX + System.currentTimeMillis();
        req.multiMessage = msg;
        wbAPI.sendRequest(req);
    }

    /**
     * When isWXFriend is true the request targets the timeline scene; otherwise it targets the
     * chat session scene.
     */
    public void shareByWX(boolean isWXFriend, String text) {
        if (!wxApi.isWXAppInstalled()) {
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();
        WXTextObject textObject = new WXTextObject(text);
        msg.mediaObject = textObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = API_TRANSCTION_PREFIX + System.currentTimeMillis();
        req.message = msg;
        req.scene = isWXFriend ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Shares a web page link. The bitmap's size is estimated as row bytes times height and must be
     * below 32000. E.g. a 100x100 ARGB_8888 image has 400 row bytes, 400 * 100 = 40000, so it is
     * sent without a thumbnail.
     */
    public void shareByWX(boolean isWXFriend, String title, String url, String content, Bitmap img) {
        if (!wxApi.isWXAppInstalled()) {
            return;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        WXWebpageObject wXWebpageObject = new WXWebpageObject(url);
        msg.mediaObject = wXWebpageObject;

        // 注意缩略图有大小限制
        msg.description = content;
        int bytesPerRow = img.getRowBytes();
        int byteCount = bytesPerRow * img.getHeight();
        if (byteCount < MAX_THUMB_SIZE) {
            msg.setThumbImage(img);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = API_TRANSCTION_PREFIX + System.currentTimeMillis();
        req.message = msg;
        req.scene = isWXFriend ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Same as the Bitmap variant, but it takes already encoded thumbnail bytes. A null array or
     * one longer than 32000 bytes is dropped, while exactly 32000 bytes is kept.
     */
    public void shareByWX(boolean isWXFriend, String title, String url, String content, byte[] img) {
        if (!wxApi.isWXAppInstalled()) {
            return;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        WXWebpageObject wXWebpageObject = new WXWebpageObject(url);
        msg.mediaObject = wXWebpageObject;

        // 注意缩略图有大小限制
        if (null != img && img.length <= MAX_THUMB_SIZE) {
            msg.thumbData = img;
        }
        msg.description = content;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = API_TRANSCTION_PREFIX + System.currentTimeMillis();
        req.message = msg;
        req.scene = isWXFriend ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Opens an SMS composer through an smsto: intent with no recipient, placing the text in the
     * sms_body extra.
     */
    public void sendSmsMessage(String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", message);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app sends SMS: the share does nothing.
        }
    }

}
