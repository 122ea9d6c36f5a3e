// Stand-in for the WeChat SDK: the WeChat app it hands messages to isn't on this machine.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

    void registerApp(String appId);

    boolean isWXAppInstalled();

    void sendReq(SendMessageToWX.Req req);
}
