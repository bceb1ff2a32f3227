/*
 * Drives AppActivity the way the game does. OnPostMessage(action, data, callback) puts its answers
 * in Cocos2dxHelper.postResults, while OnSendMessage_OnThread(key, value) returns its answer
 * directly. Each test starts from setUp with cleared records and a freshly resumed activity. It
 * then plays the host's side: granting permissions, answering the activities the app starts,
 * serving bytes from a local HTTP server, or registering a contacts provider. Work that finishes
 * on other threads is waited for with await, which pumps the main looper, and answers are read per
 * callback with results or awaitResult.
 */
package com.draneren.qkds.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import payment.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity app;

    @Before
    public void setUp() {
        // postResults and sentRequests are static and outlive a test, so without clearing them
        // results() would also see earlier tests' answers.
        Cocos2dxHelper.postResults.clear();
        WXAPIFactory.sentRequests.clear();
        // Set for every test, because storagePathsFollowTheCardState unmounts the storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots across tests, and each test has its own external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() carries the activity through create, start and resume, and the controller is
        // kept so a test can pause it later.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
    }

    // Every result the game got on this callback, in order.
    public static List<String> results(String callback) {
        List<String> found = new ArrayList<>();
        // Scans under the list's own lock, since threads started by the app may append results
        // while a test reads them.
        synchronized (Cocos2dxHelper.postResults) {
            for (String[] r : Cocos2dxHelper.postResults) {
                if (r[0].equals(callback)) found.add(r[1]);
            }
        }
        return found;
    }

    // Runs the main looper until the condition holds (work on other threads posts back to it).
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, so a condition has
        // roughly five seconds. One that holds after three rounds returns after about 30 ms.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }

    static String awaitResult(String callback, String prefix) throws InterruptedException {
        // Returns the first result with the prefix and skips others on the same callback. For
        // [{"event":"mic_init_ok"}, {"miclevel":3}] and the prefix {"miclevel": it gives the
        // second.
        await(() -> results(callback).stream().anyMatch(r -> r.startsWith(prefix)));
        return results(callback).stream().filter(r -> r.startsWith(prefix)).findFirst().get();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The code under test ends the process with System.exit; this turns that into an exception.
    public static void assertExits(Runnable run) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // Only the exitVM check throws, so all other code runs on under this manager.
                if (perm.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }
        });
        try {
            run.run();
            // fail throws an AssertionError, which the catch below does not take, so a run that
            // returns normally fails the test.
            fail("did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager in finally keeps it out of later tests.
            System.setSecurityManager(null);
        }
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private String lastRequested() {
        return shadowOf(app).getLastRequestedPermission().requestedPermissions[0];
    }

    private static File writeImage(File file, int width, int height) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeding with the width gives each size the same opaque random pixels on every run.
        Random noise = new Random(width);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) bmp.setPixel(x, y, 0xFF000000 | noise.nextInt(0x1000000));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension picks PNG or full-quality JPEG.
            bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which callers read from getAddress(). The
        // caller must stop the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with the same body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void pickheadCutsThePickedImageToASquareHead() throws Exception {
        // Without CAMERA permission, the cap mode answers cancel at once and asks for the
        // permission instead of starting TakePhoto.
        app.OnPostMessage("pickhead", "cap", "h1");
        assertEquals("cancel", results("h1").get(0));
        assertEquals(Manifest.permission.CAMERA, lastRequested());

        app.OnPostMessage("pickhead", "file", "h2");
        // TakePhoto is built from the intent AppActivity started, so its onCreate sees the same
        // extras.
        TakePhoto photo = Robolectric.buildActivity(TakePhoto.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 300x200 picture makes saveHead crop the middle 200x200 before scaling.
        File picked = writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/p.png"), 300, 200);
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The answer is the saved head's path, and decoding it checks that the head is square.
        Bitmap head = BitmapFactory.decodeFile(results("h2").get(0));
        assertEquals(head.getWidth(), head.getHeight());
        assertTrue(photo.isFinishing());

        grant(Manifest.permission.CAMERA);
        app.OnPostMessage("pickhead", "cap", "h3");
        photo = Robolectric.buildActivity(TakePhoto.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The camera gets a FileProvider URI under the app's authority, not a raw file path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        shadowOf(photo).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", results("h3").get(0));

        // A mode other than cap or file also answers cancel.
        app.OnPostMessage("pickhead", "other", "h4");
        assertEquals("cancel", results("h4").get(0));
    }

    @Test
    public void gpsAsksForLocationThenAnswersTheAddress() throws Exception {
        app.OnPostMessage("gps", "", "g1");
        assertEquals(200, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequested());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setPostalCode("100010");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setSubThoroughfare("1号");
        address.setFeatureName("天安门");
        // Replays the user's grant: new int[1] holds 0, which is PERMISSION_GRANTED, and request
        // code 200 matches the request checked above.
        app.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[1]);
        // The geocoder is reached by reflection on locationClient and given its answer before
        // awaitResult starts pumping the main looper.
        Geocoder geocoder = ReflectionHelpers.getField(app.locationClient, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // The expected answer is latitude, longitude, then the address fields from country down to
        // feature name, joined with commas.
        assertEquals("39.9,116.4,中国,北京市,北京市,100010,东城区,东长安街,1号,天安门", awaitResult("g1", "39.9"));

        app.OnPostMessage("opengps", "", "g2");
        assertEquals("", results("g2").get(0));
    }

    @Test
    public void copyPutsDataOnTheClipboard() {
        app.OnPostMessage("COPY", "room 888", "c1");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 888", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("", results("c1").get(0));
        // Copying empty data sends no answer at all.
        app.OnPostMessage("COPY", "", "c2");
        assertTrue(results("c2").isEmpty());
    }

    @Test
    public void weChatLoginIsRequestedWithTheRegisteredApp() {
        // wxid registers the app ID with the WeChat API, and wxsecret is kept in the static
        // wxAppSecret.
        app.OnSendMessage_OnThread("wxid", "wx0123456789");
        app.OnSendMessage_OnThread("wxsecret", "s3cret");
        assertEquals("wx0123456789", WXAPIFactory.registeredAppId);
        assertEquals("s3cret", AppActivity.wxAppSecret);

        app.OnPostMessage("WEILOGON", "", "l1");
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        // Login uses the callback as the request state, and the transaction starts with the
        // callback followed by WXLogin.
        assertEquals("l1", req.state);
        assertTrue(req.transaction.startsWith("l1WXLogin"));
    }

    @Test
    public void shareSendsTheSceneTypeAndSmallThumb() throws Exception {
        app.OnSendMessage_OnThread("wxid", "wx0123456789");
        // The action name carries the separator: WXSHARE| splits its data on pipes, plain WXSHARE
        // on commas, and WXSHARE# on hashes.
        app.OnPostMessage("WXSHARE|", "timeline|webpage|Come play|Room 8|http://example.com/r/8", "s1");
        app.OnPostMessage("WXSHARE", "favorite,appdata,123456.8", "s2");
        writeImage(new File(app.getFilesDir(), "shot.png"), 64, 64);
        writeImage(new File(app.getFilesDir(), "shotThum.jpg"), 400, 400);
        // The img share reads shot.png as the image and shotThum.jpg as the thumbnail from the
        // files directory, both written just above.
        app.OnPostMessage("WXSHARE#", "session#img#shot", "s3");

        SendMessageToWX.Req page = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
        // Scenes map timeline to 1, favorite to 2 and session to 0.
        assertEquals(1, page.scene);
        assertTrue(page.transaction.startsWith("s1webpage"));
        assertEquals("Come play", page.message.title);
        assertEquals("http://example.com/r/8", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        SendMessageToWX.Req appdata = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(1);
        assertEquals(2, appdata.scene);
        assertEquals("123456.8", ((WXAppExtendObject) appdata.message.mediaObject).extInfo);
        SendMessageToWX.Req img = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(2);
        assertEquals(0, img.scene);
        assertTrue(img.transaction.startsWith("s3img"));
        assertTrue(((WXImageObject) img.message.mediaObject).imageData.length > 0);
        // Both thumbnails must fit in 25 * 1024 = 25600 bytes, even though the image thumbnail was
        // written from a 400x400 full-quality picture.
        assertTrue(img.message.thumbData.length <= 25 * 1024 && page.message.thumbData.length <= 25 * 1024);

        app.OnPostMessage("WEISHARE", "a$b", "s4");
        assertEquals("{\"error\":1}", results("s4").get(0));
    }

    @Test
    public void voiceRecordsUploadsDownloadsAndPlays() throws Exception {
        app.OnPostMessage("RECBEGIN", "", "v0");
        // Without RECORD_AUDIO, starting a recording answers error -1 and asks for the permission.
        assertEquals("{\"error\":-1}", results("v0").get(0));
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequested());

        grant(Manifest.permission.RECORD_AUDIO);
        // An upload refused at once (the engine isn't initialised yet) leaves the voice state idle.
        ReflectionHelpers.setField(GCloudVoiceEngine.getInstance(), "store", null);
        app.OnPostMessage("RECBEGIN", "", "v0");
        app.OnPostMessage("RECEND", "", "v0");
        assertEquals("{\"error\":1}", results("v0").get(1));
        // INIT_GVOICE takes three pipe-separated values, after which recording works.
        app.OnSendMessage_OnThread("INIT_GVOICE", "game1|open1|key1");
        app.OnPostMessage("RECBEGIN", "", "v1");
        awaitResult("v1", "{\"event\":\"mic_init_ok\"}");
        awaitResult("v1", "{\"miclevel\":");
        // Cancelling ends the level reports with a final level of 0, even when, as with v1b below,
        // the microphone was never ready.
        app.OnPostMessage("RECEND", "cancel", "v1");
        assertTrue(results("v1").contains("{\"miclevel\":0}"));
        // A second recording cancelled before its microphone is ready.
        app.OnPostMessage("RECBEGIN", "", "v1b");
        app.OnPostMessage("RECEND", "cancel", "v1b");
        assertTrue(results("v1b").contains("{\"miclevel\":0}"));

        app.OnPostMessage("RECBEGIN", "", "v2");
        awaitResult("v2", "{\"event\":\"mic_init_ok\"}");
        // RECEND may use a new callback, so the upload's answer arrives on v3, not on v2.
        app.OnPostMessage("RECEND", "", "v3");
        app.OnPostMessage("PLAYVOICE", "x", "v4");
        assertEquals("{\"step\":1}", results("v4").get(0));
        // The upload answers with CompleteCode 11 and the file ID.
        String uploaded = awaitResult("v3", "{\"CompleteCode\":11,");
        // For {"CompleteCode":11,"fileID":"abc"}, the first split leaves abc"} and the second
        // keeps abc.
        String fileId = uploaded.split("\"fileID\":\"")[1].split("\"")[0];

        app.OnPostMessage("PLAYVOICE", fileId, "v5");
        awaitResult("v5", "{\"CompleteCode\":");
        // The first answer on v5 must name the same file ID that was uploaded.
        assertTrue(results("v5").get(0).contains("\"fileID\":\"" + fileId + "\""));
    }

    @Test
    public void chargeAnswersOnItsCallback() {
        app.OnPostMessage("CHARGE", "", "ch1");
        assertEquals("{\"error\":0}", results("ch1").get(0));
    }

    @Test
    public void upgradeDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // With installs from this app refused, upgrade answers fail and shows a dialog whose
        // positive button opens the unknown-sources settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        app.OnPostMessage("upgrade", "http://127.0.0.1:1/a.apk", "u0");
        assertEquals("fail", results("u0").get(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length() > 0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // ANDROID_CACHE also creates demogame/cache, the folder where the apk is expected below.
        app.OnSendMessage_OnThread("ANDROID_CACHE", "");
        HttpServer server = serve("APK-BYTES".getBytes());
        try {
            app.OnPostMessage("upgrade", "http://127.0.0.1:" + server.getAddress().getPort() + "/g.apk", "u1");
            assertEquals("succ", results("u1").get(0));
            // succ comes back before the download ends, and the installer intent shows up later,
            // so the test waits for it.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            server.stop(0);
        }
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer gets the apk's MIME type and a FileProvider URI, and the saved file holds
        // exactly the served bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "demogame/cache/demogame.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void openOrDownloadPackageAsksThenDownloads() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The data is a display name, a package name and a download URL, separated by commas, and
        // confirming the dialog adds a second answer, 1.
        app.OnPostMessage("OpenOrDownloadPackage", "Other game,com.other.game,http://127.0.0.1:1/o.apk", "o1");
        assertEquals("succ", results("o1").get(0));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", results("o1").get(1));
    }

    @Test
    public void buyPaysThroughTheServerAndAlipay() throws Exception {
        PaymentServer server = PaymentServer.start(7081);
        try {
            PayTask.setPaidForTest(true);
            // With setPaidForTest(true), an order of eight comma-separated fields answers ok.
            app.OnPostMessage("buy", "0,6,2,10001,nick,a,b,c", "b1");
            awaitResult("b1", "ok");
            PayTask.setPaidForTest(false);
            app.OnPostMessage("buy", "0,6,2,10001", "b2");
            // With the flag off, a four-field order ends with its dialog closed, no toast and no
            // answer on b2.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            // An order of two fields, or one with 0 as its second field, ends in a toast carrying
            // its own code instead of an answer.
            app.OnPostMessage("buy", "0,6", "b3");
            await(() -> "支付异常，代码(2)".equals(ShadowToast.getTextOfLatestToast()));
            app.OnPostMessage("buy", "0,0,2,10001", "b4");
            await(() -> "支付异常，代码(3)".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Resetting the flag in finally keeps it from leaking into later tests.
            PayTask.setPaidForTest(false);
            server.stop();
        }
        // With the server stopped, the same four-field order ends in the code 13 toast.
        app.OnPostMessage("buy", "0,6,2,10001", "b5");
        await(() -> "支付异常，代码(13)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results("b2").isEmpty() && results("b5").isEmpty());
    }

    @Test
    public void addressBookNeedsContactsPermissionAndListsPhones() {
        // Without READ_CONTACTS, the permission query answers fail and asks for it, and the
        // address book fails too.
        assertEquals("fail", app.OnSendMessage_OnThread("AddressBookPermission", ""));
        assertEquals(Manifest.permission.READ_CONTACTS, lastRequested());
        app.OnPostMessage("getAdderssBook", "", "a1");
        assertEquals("fail", results("a1").get(0));

        grant(Manifest.permission.READ_CONTACTS);
        assertEquals("succ", app.OnSendMessage_OnThread("AddressBookPermission", ""));
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        app.OnPostMessage("getAdderssBook", "", "a2");
        // Each contact with a number adds its number and then its name, each followed by a comma.
        // Spaces and dashes are removed from both, and the contact without a number is left out.
        assertEquals("13800138000,张三,01012345678,李四,", results("a2").get(0));
    }

    // The phone's contacts: two with numbers, one without.
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts list has three rows, and only the first two have HAS_PHONE_NUMBER set
            // to 1.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"1", "张三", "1"});
                c.addRow(new Object[]{"2", "李 四", "1"});
                c.addRow(new Object[]{"3", "王五", "0"});
                return c;
            }
            // Any other URI is treated as a phone lookup and gets one number chosen by the first
            // selection argument: ID 1 gets one number, and every other ID gets the other.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{args[0].equals("1") ? "138 0013 8000" : "010-1234-5678"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void unknownActionFails() {
        app.OnPostMessage("nosuchaction", "", "f1");
        assertEquals("FAIL", results("f1").get(0));
    }

    @Test
    public void deviceAndAppFacts() {
        assertEquals("phone", app.OnSendMessage_OnThread("FEATURE", ""));
        assertEquals("1", app.OnSendMessage_OnThread("AREAID", ""));
        assertEquals("com.draneren.qkds.app", app.OnSendMessage_OnThread("PLAT", ""));
        assertEquals("1.0.0", app.OnSendMessage_OnThread("VERSION", ""));
        assertEquals("1", app.OnSendMessage_OnThread("VERSION_CODE", ""));
        assertEquals("demogame", app.OnSendMessage_OnThread("gameName", ""));
        assertEquals("democo", app.OnSendMessage_OnThread("appchannel", ""));
        // model joins Build.MODEL and the Android release with &.
        assertEquals(Build.MODEL + "&" + Build.VERSION.RELEASE, app.OnSendMessage_OnThread("model", ""));
        assertTrue(Integer.parseInt(app.OnSendMessage_OnThread("pheight", "")) >= 0);
        assertEquals("0", app.OnSendMessage_OnThread("notch", ""));
    }

    @Test
    public void storagePathsFollowTheCardState() {
        String sd = Environment.getExternalStorageDirectory().toString();
        // While mounted, the cache path ends with a slash and the SD path does not, and the query
        // creates the cache folder and a .nomedia file.
        assertEquals(sd + "/demogame/", app.OnSendMessage_OnThread("ANDROID_CACHE", ""));
        assertTrue(new File(sd, "demogame/cache").isDirectory() && new File(sd, "demogame/.nomedia").exists());
        assertEquals(sd + "/demogame", app.OnSendMessage_OnThread("ANDROID_SD", ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage falls back to /sdcard with the same slash rules.
        assertEquals("/sdcard/", app.OnSendMessage_OnThread("ANDROID_CACHE", ""));
        assertEquals("/sdcard", app.OnSendMessage_OnThread("ANDROID_SD", ""));
    }

    @Test
    public void phoneStateReportsBatteryFromItsBroadcastWhileResumed() {
        // Battery level 40 out of scale 50 is reported as 40 * 100 / 50 = 80, the value checked at
        // index 5 of the seven phoneState fields.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        String[] state = app.OnSendMessage_OnThread("phoneState", "").split(",");
        assertEquals(7, state.length);
        assertEquals("80", state[5]);
        assertTrue(state[6].matches("\\d\\d:\\d\\d"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A wake lock is held while the activity is resumed and released once it pauses.
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void vibrateBuzzesFor75ms() {
        app.OnSendMessage_OnThread("vibrate", "");
        // The pattern waits 0 ms and then vibrates for 75 ms.
        assertArrayEquals(new long[]{0, 75}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void deviceIdsJoinAndroidIdAndImei() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", app.OnSendMessage_OnThread("DEVICEUUID", ""));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // Without READ_PHONE_STATE the IMEI is not read, so only the ANDROID_ID prefix is checked.
        assertTrue(app.OnSendMessage_OnThread("DEVICE_USERID", "").startsWith("a1b2c3"));
        grant(Manifest.permission.READ_PHONE_STATE);
        String id = app.OnSendMessage_OnThread("DEVICE_USERID", "");
        // With the permission, the ID starts with the ANDROID_ID and a #, and ends with # and the
        // IMEI.
        assertTrue(id.startsWith("a1b2c3#") && id.endsWith("#860000000000001"));
    }

    @Test
    public void configUrlIsKeptUntilSetAgain() {
        app.OnSendMessage_OnThread("CFG_URL", "http://127.0.0.1/cfg.txt");
        // A CFG_URL call with an empty value reads back the last URL that was set.
        assertEquals("http://127.0.0.1/cfg.txt", app.OnSendMessage_OnThread("CFG_URL", ""));
    }

    @Test
    public void pushKeysReachThePushService() {
        app.OnSendMessage_OnThread("startXGNotification", "");
        app.OnSendMessage_OnThread("XGPushBindAccount", "user7");
        app.OnSendMessage_OnThread("XGPushBindTag", "vip");
        assertTrue(XGPushManager.registered);
        assertEquals("user7", XGPushManager.account);
        assertTrue(XGPushManager.tags.contains("vip"));
        app.OnSendMessage_OnThread("XGPushUnbindTag", "vip");
        app.OnSendMessage_OnThread("XGPushUnbindAccount", "");
        app.OnSendMessage_OnThread("stopXGNotification", "");
        // Unbinding and stopping clear the tag, the account and the registration.
        assertFalse(XGPushManager.registered || XGPushManager.tags.contains("vip") || XGPushManager.account != null);
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        // Back returns false and shows the quit confirmation, and the negative button closes it
        // without finishing.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.isFinishing());
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button ends the process, which assertExits turns into a caught exception,
        // and the activity is finishing afterwards.
        assertExits(() -> click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE));
        assertTrue(app.isFinishing());
    }
}
