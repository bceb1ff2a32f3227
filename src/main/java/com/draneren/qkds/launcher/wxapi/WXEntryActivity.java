/*
 * Entry activity that both starts the game and receives callbacks from the WeChat open SDK. On
 * first creation it asks for runtime permissions (Android M and later), prepares the app folder on
 * external storage, installs CrashLogger and asks once about notifications. A Handler polls every
 * 1.5 seconds until notificationChecked is true before routing the launch intent. VIEW and MAIN
 * intents are forwarded to AppActivity, other intents go to the SDK, whose onReq and onResp
 * callbacks report through AppActivity.sendResult and reopen AppActivity. A static currentActivity
 * lets only one instance run setup, while later instances route their intent and finish at once.
 */
package com.draneren.qkds.launcher.wxapi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.draneren.qkds.app.AppActivity;
import com.draneren.qkds.app.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private static Activity currentActivity;
    /**
     * These are requested together as one array, so a single missing permission triggers a request
     * for all three.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Rebuilt on each requestPermissions call from the entries that hasPermission reports as not
     * granted.
     */
    List<String> deniedPermissions = new ArrayList<>();
    /**
     * Built lazily once and reused, so repeated denials show the same dialog instead of stacking
     * new ones.
     */
    AlertDialog permissionDialog;
    private Intent launchIntent;
    /**
     * Gate for the polling Runnable in onCreate: it becomes true when notifications are already
     * on, when the user declines the settings dialog, or when the activity restarts after leaving
     * for Settings.
     */
    private boolean notificationChecked = false;

    // 判断通知权限
    public static boolean areNotificationsEnabled(Context mContext) {
        // From Android O the manager's overall importance decides, and IMPORTANCE_NONE means
        // notifications are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        AppOpsManager mAppOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        String pkg = mContext.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;

        // checkOpNoThrow and OP_POST_NOTIFICATION are hidden, so they are reached by reflection
        try {

            // The uid and package read above identify the app; if any lookup or invocation throws,
            // the trace is printed and the method falls through to false.
            appOpsClass = Class.forName(AppOpsManager.class.getName());

            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                    Integer.TYPE, String.class);

            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored, and the op code it
            // holds goes straight to checkOpNoThrow.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void requestPermissions() {
        // Setup continues here only when nothing is missing; otherwise it resumes from
        // onRequestPermissionsResult once the system dialog answers.
        deniedPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (!hasPermission(requiredPermissions[i])) {
                deniedPermissions.add(requiredPermissions[i]);
            }
        }

        // Request code 100 is the value onRequestPermissionsResult checks for.
        if (deniedPermissions.size() > 0)
            ActivityCompat.requestPermissions(this, requiredPermissions, 100);
        else {
            setupEnvironment();
        }
    }

    private void setupEnvironment() {
        // Once notifications are settled, repeat calls from the permission callback do nothing.
        if (notificationChecked) return;

        if (CrashLogger.instance == null) {
            CrashLogger.instance = new CrashLogger();
            // mkdirs creates the app folder and its cache folder in one step, so the report path's
            // parent exists before any crash is written.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appFolder + "/cache");

            if (!folder.exists()) folder.mkdirs();

            CrashLogger.instance.filePath = Environment.getExternalStorageDirectory() + "/" + AppActivity.appFolder + "/cache/zexception.txt";
        }

        // Installed on every call, so this setup always leaves the crash file handler as the
        // process default.
        Thread.setDefaultUncaughtExceptionHandler(CrashLogger.instance);

        // These checks run on every call, so folders removed after the logger was created are made
        // again.
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appFolder);
        if (!folder.exists()) folder.mkdir();

        folder = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appFolder + "/cache");
        if (!folder.exists()) folder.mkdir();

        // A .nomedia file is the Android marker that keeps the media scanner from indexing the
        // folder; a failure to create it is only printed.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appFolder + "/" + ".nomedia");
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

        // When notifications are off the flag stays false until the user answers the dialog, which
        // keeps the onCreate poll waiting.
        if (!areNotificationsEnabled(getApplicationContext())) {
            showNotificationSettingsDialog();
        } else {
            notificationChecked = true;
        }
    }

    private void showPermissionDeniedDialog() {
        // Cancel finishes the activity, which stops the poll; Settings opens this app's details
        // page, and coming back triggers onRestart.
        if (permissionDialog == null)
            permissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", (dialog, which) -> {
                        permissionDialog.cancel();
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        permissionDialog.cancel();
                        finish();
                    }).create();

        permissionDialog.show();
    }


    public void showNotificationSettingsDialog() {
        // The dialog cannot be cancelled by back or outside taps, so a button must decide: 取消
        // marks notifications as checked at once, while 去设置 leaves for Settings and relies on
        // onRestart to set the flag.
        String PACKAGE_NAME = getPackageName();
        int appUid = getApplicationInfo().uid;

        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage("是否前往打开通知权限，以便游戏在有消息的时候通知您？")
                .setCancelable(false).setNegativeButton("取消", (dialog, which) -> {
                    dialog.cancel();
                    notificationChecked = true;
                })
                .setPositiveButton("去设置", (dialog, which) -> {
                    dialog.cancel();

                    Intent intent = new Intent();
                    // O and later pass the package through the official extra, Lollipop to N use
                    // plain package and uid extras, and the remaining branches open the app's
                    // details page instead.
                    int SDK_INT = Build.VERSION.SDK_INT;
                    if (SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, PACKAGE_NAME);
                    } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", PACKAGE_NAME);
                        intent.putExtra("app_uid", appUid);
                    } else if (SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                    } else if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.setAction(
                                "android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", PACKAGE_NAME, null);
                        intent.setData(uri);
                    }

                    startActivity(intent);
                }).create().show();
    }

    protected boolean handleLaunchIntent(Intent intent) {
        // Returns false when it consumed the intent: a VIEW or MAIN launch, such as a tap on the
        // launcher icon, opens AppActivity with the data URI as WXextInfo and finishes this
        // activity. Any other action returns true so the caller passes the intent to the SDK.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_MAIN.equals(action)) {
            Uri uri = intent.getData();
            Intent intent2 = new Intent(this, AppActivity.class);
            if (uri != null)
                intent2.putExtra("WXextInfo", uri.toString());
            startActivity(intent2);
            finish();

            return false;
        }

        return true;
    }

    public boolean hasPermission(String permission) {
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API handle must exist before any path below calls handleIntent.
        api = WXAPIFactory.createWXAPI(this, AppActivity.wxAppId, false);
        setContentView(R.layout.dialog_splash);


        // Kept for the delayed Runnable, which checks this original intent in handleLaunchIntent.
        launchIntent = getIntent();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Another live instance already owns setup, so this one only routes its intent, such as
        // one the SDK delivers for onReq or onResp, and closes.
        if (currentActivity != null && !currentActivity.equals(this)) {
            if (handleLaunchIntent(launchIntent))
                api.handleIntent(getIntent(), this);
            finish();
            return;
        }

        // Registering this instance sends later instances down the short path above until
        // onDestroy clears it.
        currentActivity = this;
        notificationChecked = false;

        // Runtime permission requests exist only from Android M; older versions go straight to
        // setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            setupEnvironment();
        }

        // The Runnable reschedules itself every 1.5 seconds until notificationChecked turns true,
        // then routes the launch intent once; it stops rescheduling when the activity is
        // finishing, for example after the permission dialog's cancel button.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationChecked) {
                    if (handleLaunchIntent(launchIntent))
                        api.handleIntent(getIntent(), WXEntryActivity.this);
                } else if (!isFinishing()) {
                    new Handler().postDelayed(this, 1500);
                }
            }
        }, 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so the polling Runnable hands this newer intent to
        // the SDK.
        setIntent(intent);
        if (handleLaunchIntent(intent))
            api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Only a message shown from WeChat opens AppActivity; every request type ends by finishing
        // this activity.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                WXAppExtendObject appdata = (WXAppExtendObject) ((ShowMessageFromWX.Req) req).message.mediaObject;
                Intent intent = new Intent(this, AppActivity.class);

                // An empty extInfo adds no extra, so AppActivity gets a plain launch.
                if (!appdata.extInfo.equals(""))
                    intent.putExtra("WXextInfo", appdata.extInfo);

                startActivity(intent);
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean denied = false;
        if (100 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                    break;
                }
            }
        }

        if (denied) {
            showPermissionDeniedDialog();
        } else {
            setupEnvironment();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // The transaction holds the caller's callback id followed by a type tag, and splitting on
        // the tag keeps the id: "7img" splits to ["7"], so callback "7" gets the result. Tags are
        // tested in the order img, webpage, WXLogin, so the first match wins.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (resp.transaction.contains("img")) {
                    String[] cbId = resp.transaction.split("img");
                    AppActivity.sendResult(cbId[0], "fail");
                } else if (resp.transaction.contains("webpage")) {
                    String[] cbId = resp.transaction.split("webpage");
                    AppActivity.sendResult(cbId[0], "fail");
                } else if (resp.transaction.contains("WXLogin")) {
                    String[] cbId = resp.transaction.split("WXLogin");
                    // A cancelled login still reports a JSON object whose errCode carries the
                    // cancel code, addressed by the transaction prefix.
                    SendAuth.Resp sendAuth = (SendAuth.Resp) resp;
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("errCode", sendAuth.errCode);
                        jo.put("errStr", sendAuth.errStr);
                        jo.put("code", sendAuth.code);
                        jo.put("WXAppID", AppActivity.wxAppId);
                        jo.put("WXsecret", AppActivity.wxAppSecret);
                    } catch (Exception e) {
                    }
                    AppActivity.sendResult(cbId[0], jo.toString());
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (resp.transaction.contains("img")) {
                    String[] cbId = resp.transaction.split("img");
                    AppActivity.sendResult(cbId[0], "ok");
                } else if (resp.transaction.contains("webpage")) {
                    String[] cbId = resp.transaction.split("webpage");
                    AppActivity.sendResult(cbId[0], "ok");
                } else if (resp.transaction.contains("WXLogin")) {
                    SendAuth.Resp sendAuth = (SendAuth.Resp) resp;
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("errCode", sendAuth.errCode);
                        jo.put("errStr", sendAuth.errStr);
                        jo.put("code", sendAuth.code);
                        jo.put("state", sendAuth.state);
                        jo.put("WXAppID", AppActivity.wxAppId);
                        jo.put("WXsecret", AppActivity.wxAppSecret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A successful login reports to the callback named by the auth state rather
                    // than the transaction prefix, and includes that state in the JSON.
                    AppActivity.sendResult(sendAuth.state, jo.toString());
                } else if (resp.transaction.contains("openCXC") && resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                    WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
                    String extMsg = launchMiniProResp.extMsg;
                }
                break;
            case BaseResp.ErrCode.ERR_BAN:
                break;
            default:
                break;
        }

        // Whatever the outcome, control returns to AppActivity and this activity closes.
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check means that destroying a secondary instance leaves the owning one registered.
        if (currentActivity == this) currentActivity = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from Settings, or any other restart, counts as settling the notification
        // question and lets the onCreate poll proceed.
        notificationChecked = true;
    }
}
