// Stand-in for WeChat OpenSDK's shared web page link: WeChat can't be had here.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
