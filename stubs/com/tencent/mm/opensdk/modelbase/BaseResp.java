// Stand-in for WeChat OpenSDK's base answer: WeChat and its SDK can't be had here.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_BAN = -6;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    /**
     * These bundle keys belong to this stub and differ from the real SDK's "_wxapi_" keys, and no
     * openId is written.
     */
    public void toBundle(Bundle b) {
        b.putInt("wx_command_type", getType());
        b.putInt("wx_err_code", errCode);
        b.putString("wx_err_str", errStr);
        b.putString("wx_transaction", transaction);
    }

    public void fromBundle(Bundle b) {
        errCode = b.getInt("wx_err_code");
        errStr = b.getString("wx_err_str");
        transaction = b.getString("wx_transaction");
    }
}
