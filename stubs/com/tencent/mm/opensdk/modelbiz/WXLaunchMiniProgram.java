// Stand-in for WeChat OpenSDK's mini-program launch: WeChat and its SDK can't be had here.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXLaunchMiniProgram {
    public static class Resp extends BaseResp {
        public String extMsg;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("wx_ext_msg", extMsg);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            extMsg = b.getString("wx_ext_msg");
        }
    }
}
