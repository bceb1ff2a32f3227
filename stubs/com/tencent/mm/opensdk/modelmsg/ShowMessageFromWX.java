// Stand-in for WeChat OpenSDK's "show this message" request from WeChat: WeChat can't be had here.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Req writes its message's title, description and any app-extend extInfo into a Bundle, and
 * fromBundle always rebuilds a fresh message from those keys.
 */
public final class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            if (message == null) {
                return;
            }
            b.putString("wx_msg_title", message.title);
            b.putString("wx_msg_description", message.description);
            if (message.mediaObject instanceof WXAppExtendObject) {
                b.putString("wx_msg_ext_info", ((WXAppExtendObject) message.mediaObject).extInfo);
            }
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            message = new WXMediaMessage();
            message.title = b.getString("wx_msg_title");
            message.description = b.getString("wx_msg_description");
            if (b.containsKey("wx_msg_ext_info")) {
                WXAppExtendObject ext = new WXAppExtendObject();
                ext.extInfo = b.getString("wx_msg_ext_info");
                message.mediaObject = ext;
            }
        }
    }
}
