/*
 * Robolectric tests drive WXEntryActivity through its start-up: it asks for permissions with
 * request code 100, creates the demogame/cache folder and a .nomedia file, installs a CrashLogger
 * as the default uncaught-exception handler, and within 1.5 s of idle time starts AppActivity and
 * finishes. Other tests put WeChat answers and messages into intent extras and check what reaches
 * the game through results(...). setUp resets static state and notification importance so each
 * test starts fresh, and tearDown restores the default handler that a launch replaces.
 */
package com.draneren.qkds.launcher.wxapi;

import static com.draneren.qkds.app.AppActivityTest.assertExits;
import static com.draneren.qkds.app.AppActivityTest.click;
import static com.draneren.qkds.app.AppActivityTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.draneren.qkds.app.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The tests expect the activity to ask for exactly these three; grant() grants them, and they
     * are passed back to onRequestPermissionsResult.
     */
    private static final String[] REQUIRED = {
            Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    };
    /**
     * A launch installs a CrashLogger for the whole process, so the earlier handler is saved here
     * and put back after each test; otherwise it would carry over into later tests.
     */
    private Thread.UncaughtExceptionHandler oldHandler;

    @Before
    public void setUp() {
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Static fields survive between tests in the same JVM, so each launch must behave as the
        // first one.
        ReflectionHelpers.setStaticField(WXEntryActivity.class, "currentActivity", null);
        CrashLogger.instance = null;
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With default importance, notifications count as on, so launches don't stop at the
        // notification dialog that notificationsOffAskFirstAndCancelLetsLaunchGoOn brings up with
        // IMPORTANCE_NONE.
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        // Results posted by earlier tests would otherwise remain.
        Cocos2dxHelper.postResults.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    private static void grant() {
        // Granting all three before a launch lets it skip the request and the denied-permission
        // dialog.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(REQUIRED);
    }

    // Starts WXEntryActivity with the intent, lets its 1.5 s timer run, and returns what it started next.
    private static Intent launch(Intent intent) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    /**
     * Only a BaseResp or a ShowMessageFromWX.Req is accepted, since any other object fails the
     * cast; the intent has no action, and buildActivity supplies the component.
     */
    private static Intent fromWeChat(Object message) {
        Bundle extras = new Bundle();
        if (message instanceof BaseResp) {
            ((BaseResp) message).toBundle(extras);
        } else {
            ((ShowMessageFromWX.Req) message).toBundle(extras);
        }
        return new Intent().putExtras(extras);
    }

    @Test
    public void launchAsksPermissionsPreparesFolderAndHandsOverToApp() throws Exception {
        // The URI arrives as the data of a VIEW intent, and the same string is later expected
        // under "WXCall".
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("qkds://join?room=8"));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, view).setup().get();
        // Nothing is granted yet, so the activity must have asked on create.
        ShadowActivity.PermissionsRequest asked = shadowOf(entry).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(3, asked.requestedPermissions.length);

        grant();
        shadowOf(entry).getNextStartedActivity();
        // new int[3] is all zeros, i.e. PERMISSION_GRANTED for each of the three permissions.
        entry.onRequestPermissionsResult(100, REQUIRED, new int[3]);
        File folder = new File(Environment.getExternalStorageDirectory(), "demogame");
        assertTrue(new File(folder, "cache").isDirectory());
        assertTrue(new File(folder, ".nomedia").exists());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);

        // The hand-over waits 1.5 s, so nothing is expected before this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // Creating AppActivity with the handed-over intent is what makes the URI reach the game.
        Robolectric.buildActivity(AppActivity.class, next).setup();
        assertEquals("qkds://join?room=8", results("WXCall").get(0));
    }

    @Test
    public void deniedPermissionShowsDialogWhoseCancelFinishes() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The -1 (PERMISSION_DENIED) for WRITE_EXTERNAL_STORAGE alone is enough to bring up the
        // dialog.
        entry.onRequestPermissionsResult(100, REQUIRED, new int[]{0, -1, 0});
        shadowOf(entry).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已禁用权限，请手动授予", shadowOf(dialog).getMessage().toString());
        // The positive button opens this app's details page in Settings.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(entry).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + entry.getPackageName(), settings.getDataString());

        // The same dialog then takes the negative click, which finishes the activity without
        // handing over.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void notificationsOffAskFirstAndCancelLetsLaunchGoOn() {
        grant();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_NONE);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling 3000 ms, twice the normal delay, shows the launch is held while the notification
        // dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(entry).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // After cancel, the normal 1.5 s delay runs and AppActivity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatAnswersReachTheirCallbacks() throws Exception {
        grant();
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        // The test expects the callback key to be the leading "cbN" of the transaction: cb7 with
        // ERR_OK gets "ok", and cb8 with ERR_USER_CANCEL gets "fail".
        shared.transaction = "cb7webpage1700000000000";
        // The same Resp object is reused for the second launch; only its errCode and transaction
        // change.
        launch(fromWeChat(shared));
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        shared.transaction = "cb8img1700000000000";
        launch(fromWeChat(shared));
        assertEquals("ok", results("cb7").get(0));
        assertEquals("fail", results("cb8").get(0));

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "c0de";
        login.state = "cb9";
        login.transaction = "cb9WXLogin1700000000000";
        // A sign-in answer still hands over to AppActivity.
        Intent next = launch(fromWeChat(login));
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in callback gets a JSON object carrying code, state and errCode, not "ok" or
        // "fail".
        JSONObject json = new JSONObject(results("cb9").get(0));
        assertEquals("c0de", json.getString("code"));
        assertEquals("cb9", json.getString("state"));
        assertEquals(0, json.getInt("errCode"));

        login.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        login.transaction = "cb10WXLogin1700000000000";
        launch(fromWeChat(login));
        // -2 is ERR_USER_CANCEL, passed through as it is rather than turned into "fail".
        assertEquals(-2, new JSONObject(results("cb10").get(0)).getInt("errCode"));
    }

    @Test
    public void weChatMessageGivesItsExtInfoToTheGame() {
        grant();
        WXAppExtendObject appdata = new WXAppExtendObject();
        // The game's data rides in the extInfo of a WXAppExtendObject inside the message.
        appdata.extInfo = "123456.1";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(appdata);
        Intent next = launch(fromWeChat(req));
        // extInfo goes to AppActivity as the extra "WXextInfo", and from there to the game under
        // "WXCall", the same key the deep-link URI uses.
        assertEquals("123456.1", next.getStringExtra("WXextInfo"));
        Robolectric.buildActivity(AppActivity.class, next).setup();
        assertEquals("123456.1", results("WXCall").get(0));
    }

    @Test
    public void crashLoggerWritesTheExceptionAndItsStack() throws Exception {
        grant();
        // Permissions are granted before this launch, so the CrashLogger handler is in place.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertExits(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        String text = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "demogame/cache/zexception.txt").toPath()), "UTF-8");
        // The log starts with "EXCEPTION:" and the exception's toString(), then CRLF and a tab
        // before the first stack frame.
        assertTrue(text.startsWith("EXCEPTION:java.lang.IllegalStateException: boom\r\n\t"));
    }
}
