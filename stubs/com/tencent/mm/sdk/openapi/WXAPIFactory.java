// Stand-in for the WeChat SDK: the WeChat app it hands messages to isn't on this machine.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPIImpl();
    }
}
