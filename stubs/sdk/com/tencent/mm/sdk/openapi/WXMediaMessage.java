// Stand-in for the WeChat SDK's WXMediaMessage: a shared message's title, description and web page.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public String description;
    public WXWebpageObject mediaObject;
}
