// Stand-in for WeChat OpenSDK's base request: WeChat and its SDK can't be had here.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt("wx_command_type", getType());
        b.putString("wx_transaction", transaction);
    }

    public void fromBundle(Bundle b) {
        transaction = b.getString("wx_transaction");
    }
}
