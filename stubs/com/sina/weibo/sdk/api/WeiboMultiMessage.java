// Stand-in for the Weibo SDK: the Weibo app it hands messages to isn't on this machine.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
}
