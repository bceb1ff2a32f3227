// Stand-in for WeChat OpenSDK's app-data card (an invitation): WeChat can't be had here.
package com.tencent.mm.opensdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
