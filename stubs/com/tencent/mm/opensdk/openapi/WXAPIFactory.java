// Stand-in for WeChat OpenSDK's API factory: WeChat can't be had here. The handle it gives keeps the
// registered app id and every request handed to WeChat, and reads WeChat's replies from intent extras.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WXAPIFactory {
    /** The app id last given to registerApp, or null. */
    public static volatile String registeredAppId;
    /** Every request handed to WeChat through sendReq, in order. */
    public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api();
    }

    private static class Api implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sentRequests.add(req);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle b = intent == null ? null : intent.getExtras();
            if (b == null || !b.containsKey("wx_command_type")) {
                return false;
            }
            BaseResp resp;
            switch (b.getInt("wx_command_type")) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    resp = new SendAuth.Resp();
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                    resp = new WXLaunchMiniProgram.Resp();
                    break;
                case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
                    req.fromBundle(b);
                    handler.onReq(req);
                    return true;
                default:
                    return false;
            }
            resp.fromBundle(b);
            handler.onResp(resp);
            return true;
        }
    }
}
