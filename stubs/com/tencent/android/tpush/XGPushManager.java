// Stand-in for the XG (Tencent) push SDK: the push service can't be had here.
// It keeps the registration, account and tags it was given, in public fields a test can read.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    public static volatile boolean registered = false;
    public static volatile String account = null;
    public static final Set<String> tags = Collections.synchronizedSet(new HashSet<String>());

    public static void registerPush(Context context) {
        registered = true;
    }

    public static void unregisterPush(Context context) {
        registered = false;
    }

    public static void bindAccount(Context context, String name) {
        account = name;
    }

    // "*" removes whatever account is bound.
    public static synchronized void delAccount(Context context, String name) {
        if ("*".equals(name) || name.equals(account)) {
            account = null;
        }
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }
}
