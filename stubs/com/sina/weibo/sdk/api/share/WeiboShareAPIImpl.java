// Stand-in for the Weibo SDK: the Weibo app it hands messages to isn't on this machine.
package com.sina.weibo.sdk.api.share;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers that Weibo is installed and supports the API, and keeps and logs each request instead
 * of handing it over.
 */
public class WeiboShareAPIImpl implements IWeiboShareAPI {
    public static final List<SendMultiMessageToWeiboRequest> SENT = new ArrayList<>();

    @Override
    public boolean isWeiboAppInstalled() {
        return true;
    }

    @Override
    public boolean isWeiboAppSupportAPI() {
        return true;
    }

    @Override
    public void registerApp() {
    }

    @Override
    public void sendRequest(SendMultiMessageToWeiboRequest request) {
        SENT.add(request);
        Log.i("WeiboShareAPI", "sendRequest text=" + request.multiMessage.textObject.text);
    }
}
