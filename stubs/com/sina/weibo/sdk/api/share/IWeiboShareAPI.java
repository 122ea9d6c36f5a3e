// Stand-in for the Weibo SDK: the Weibo app it hands messages to isn't on this machine.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    void registerApp();

    void sendRequest(SendMultiMessageToWeiboRequest request);
}
