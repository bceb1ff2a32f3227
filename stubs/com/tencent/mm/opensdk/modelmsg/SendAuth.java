// Stand-in for WeChat OpenSDK's sign-in request and answer: WeChat and its sign-in can't be had here.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        /**
         * Only the code and the state go through the bundle here, while the OpenSDK's sign-in
         * answer also carries url, lang and country.
         */
        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("wx_auth_code", code);
            b.putString("wx_auth_state", state);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString("wx_auth_code");
            state = b.getString("wx_auth_state");
        }
    }
}
