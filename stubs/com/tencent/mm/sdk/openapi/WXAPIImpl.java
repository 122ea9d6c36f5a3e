// Stand-in for the WeChat SDK: the WeChat app it hands messages to isn't on this machine.
package com.tencent.mm.sdk.openapi;

import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers that WeChat is installed, and keeps and logs each request instead of handing it over.
 */
public class WXAPIImpl implements IWXAPI {
    public static final List<SendMessageToWX.Req> SENT = new ArrayList<>();

    @Override
    public void registerApp(String appId) {
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public void sendReq(SendMessageToWX.Req req) {
        SENT.add(req);
        WXMediaMessage msg = req.message;
        String what = msg.mediaObject instanceof WXTextObject
                ? "text=" + ((WXTextObject) msg.mediaObject).text
                : "title=" + msg.title + " url=" + ((WXWebpageObject) msg.mediaObject).webpageUrl
                + " description=" + msg.description
                + " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length) + " bytes";
        Log.i("WXAPI", "sendReq scene=" + req.scene + " " + what);
    }
}
