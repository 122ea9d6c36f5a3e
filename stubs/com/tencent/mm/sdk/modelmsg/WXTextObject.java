// Stand-in for the WeChat SDK: the WeChat app it hands messages to isn't on this machine.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }
}
