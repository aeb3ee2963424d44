// Stand-in for the Weibo SDK's WeiboMultiMessage: the message handed to IWBAPI.shareMessage.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
}
