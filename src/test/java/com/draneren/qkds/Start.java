/*
 * A single Robolectric run that walks the app's launch path and prints what happens.
 * WXEntryActivity is launched as if from the home screen and its permission request is granted.
 * The activity it hands over to is then built as the game's AppActivity. The run queries three
 * keys, posts a copy, and prints the results recorded in Cocos2dxHelper and the clipboard's text.
 * Nothing is asserted, so a broken step shows up as an exception.
 */
package com.draneren.qkds;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draneren.qkds.app.AppActivity;
import com.draneren.qkds.launcher.wxapi.WXEntryActivity;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The start: Robolectric plays the Android host (the launcher, the user granting permissions) and this
// class plays the game's part. Not picked up by `mvn test`; run it by name: mvn -B test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // A phone whose notifications are on, as they are on a new one.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, launcher).setup().get();

        // The permissions WXEntryActivity asked for while setup() ran are read back, printed and
        // granted at the application level.
        ShadowActivity.PermissionsRequest asked = shadowOf(entry).getLastRequestedPermission();
        System.out.println("WXEntryActivity asks for " + String.join(", ", asked.requestedPermissions));
        shadowOf(entry.getApplication()).grantPermissions(asked.requestedPermissions);
        // Dropping the permission screen's intent from the started queue lets the read below get
        // the handover.
        shadowOf(entry).getNextStartedActivity(); // the system's permission screen
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        entry.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Runs everything due on the main looper within the next 1.5 seconds, so delayed work such
        // as the handover can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent handover = shadowOf(entry).getNextStartedActivity();
        System.out.println("WXEntryActivity hands over to " + handover.getComponent().getClassName());
        // AppActivity is built from the exact handover intent, so it sees any extras
        // WXEntryActivity put there.
        AppActivity game = Robolectric.buildActivity(AppActivity.class, handover).setup().get();

        for (String key : new String[]{"gameName", "VERSION", "phoneState"}) {
            System.out.println("OnSendMessage_OnThread(\"" + key + "\", \"\") -> " + game.OnSendMessage_OnThread(key, ""));
        }
        // The copy answers through postResults, which the loop below prints.
        game.OnPostMessage("COPY", "room 888", "copy1");
        for (String[] result : Cocos2dxHelper.postResults) {
            System.out.println("SetPostResult(\"" + result[0] + "\", \"" + result[1] + "\")");
        }
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
    }
}
