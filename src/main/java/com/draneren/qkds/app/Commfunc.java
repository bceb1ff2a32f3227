/*
 * Static helpers the app calls for device and platform chores. One hides the system bars over the
 * current Cocos2d-x activity. Two read the wlan0 MAC address and the IMEI. One hands a WeChat
 * invite's extra info to the game through AppActivity.sendResult under the name WXCall. The
 * methods share no state, and the two device readers return null when the data or the permission
 * is missing.
 */
package com.draneren.qkds.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.net.NetworkInterface;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Commfunc {
    // 全屏沉浸模式
    public static void refreshSystemUi() {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        // With no current context the bars are left as they are.
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // WiFi网卡的MAC地址，没有时为null
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only the interface named wlan0, in any letter case, counts. Other interfaces,
                // and one whose hardware address is null or empty, are skipped, so when nothing
                // matches the result is null.
                if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X:", b));
                }
                // Each byte becomes two hex digits and a colon, so the bytes 0x0A and 0xFF build
                // "0A:FF:", and the cut drops the last colon to give "0A:FF".
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 设备IMEI，无READ_PHONE_STATE权限时为null
    public static String getImei(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    // 微信邀请带来的extInfo交给游戏
    public static void WXCall(String extInfo) {
        AppActivity.sendResult("WXCall", extInfo);
    }
}
