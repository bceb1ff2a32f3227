/*
 * Hosts the cocos2d-x game and bridges it to Android services. The engine calls OnPostMessage with
 * an action, data and a callback id for work whose answer arrives later through sendResult, and
 * calls OnSendMessage_OnThread for string values returned at once. Behind these two dispatchers
 * sit WeChat login and sharing, GCloudVoice record, upload, download and playback, AMap one-shot
 * location, XGPush binding, APK download and install, contacts export, and device, network,
 * battery and notch queries. Voice work is serialized through voiceController.operation, with -1
 * as idle, and MessageHandler turns voice events into JSON replies. Lifecycle callbacks set
 * activityInstance, build the voice controller, and start and stop monitoring and the wake lock in
 * a fixed order.
 */
package com.draneren.qkds.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import app.util.image.ImageCompressor;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Implements AMapLocationListener so that onLocationChanged receives the fix requested by the
 * "gps" action or by the permission result with request code 200.
 */
public class AppActivity extends Cocos2dxActivity implements AMapLocationListener {
    private String chargeCallback = null;
    /**
     * Obtained in onCreate, used by the "vibrate" key and cancelled in onStop.
     */
    private Vibrator vibrator;

    // 网络信号
    AppActivity activityInstance = null;
    /**
     * Filled by initTelephony from activityInstance, so it stays null until onCreate has set that
     * field.
     */
    private TelephonyManager telephonyManager = null;
    private SignalListener signalListener = null;
    /**
     * Cellular bars from 0 to 4, written by SignalListener and read through getSignalLevel into
     * NetworkState.cellSignal.
     */
    private int signalLevel = 0;
    private WifiInfo wifiInfo = null;
    private WifiManager wifiManager = null;
    /**
     * Recomputed from the current RSSI on every getWifiLevel call rather than by a listener.
     */
    private int wifiLevel = 0;

    // 电池
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    /**
     * Sticky battery broadcast filter, registered with batteryReceiver in startMonitoring and
     * dropped in stopMonitoring.
     */
    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Battery percentage from 0 to 100, updated by BatteryReceiver and reported by the
     * "phoneState" key.
     */
    int batteryLevel = 0;

    // GPS
    public AMapLocationClientOption locationOption = null;
    /**
     * Replaced by a new client on each location request; the listener is always this activity.
     */
    public AMapLocationClient locationClient = null;

    // 存储目录
    public static String appFolder = "demogame";
    /**
     * Computed once when the class loads; voice recordings, downloaded voice files and the web
     * share icon all live under its cache subfolder.
     */
    private static final String appRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appFolder;

    // 配置文件地址
    String configUrl = "http://203.0.113.10:81/localconfig.txt";

    private boolean uploadComplete;
    /* *****************************  微信分享 */
    public static boolean wxRegistered = false;
    /**
     * Static so it outlives the activity; the "wxid" key overwrites it with non-empty data before
     * the WeChat API is created.
     */
    public static String wxAppId = "";
    public static String wxAppSecret = "";
    IWXAPI wxApi = null;
    /* ***************************  微信分享结束 */
    GCloudVoiceEngine voiceEngine = null;
    /**
     * Single-thread scheduler that runs voiceEngine.Poll every 100 ms once INIT_GVOICE has run.
     */
    ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Runs the 100 ms mic-level reporter; it is shut down and set to null when a recording ends
     * and is recreated on the next MSG_MIC_READY.
     */
    ScheduledExecutorService micExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Created in onStart before voiceController, which receives it in its constructor.
     */
    Handler messageHandler = null;
    /**
     * Its operation field is the voice state used across actions: -1 idle, 0 recording, 1
     * uploading, 2 downloading, 3 playing.
     */
    VoiceController voiceController = null;
    private String voiceStatus = "";
    private String voiceFileId = "";
    /**
     * Holds the start time in milliseconds while recording; RECEND overwrites it with the elapsed
     * seconds, which MSG_UPLOAD reports as len and then resets to 0.
     */
    long recordStartTime = 0;

    /**
     * Overwritten by every OnPostMessage call, so a location fix is reported to whichever callback
     * arrived most recently.
     */
    String callbackId;
    /**
     * Indexed by position: 1 is camera, 4 fine location, 6 audio recording and 8 contacts,
     * matching the checks in the two dispatchers.
     */
    String[] permissions = {
            "",
            Manifest.permission.CAMERA,
            "",
            "",
            Manifest.permission.ACCESS_FINE_LOCATION,
            "",
            Manifest.permission.RECORD_AUDIO,
            "",
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Set by MSG_RECORD_ERROR when its code is 7.
     */
    boolean micFailed;

    // 更新apk，下载进度
    private boolean downloading = false;
    /**
     * Progress dialog maximum in bytes, shared with the download task's progress callback and
     * doubled when the real size outgrows it.
     */
    private int downloadTotal = 100;
    private int downloadProgress = 0;

    // 唤醒锁
    PowerManager.WakeLock wakeLock;

    /**
     * 网络状态
     */
    private NetworkState networkState = new NetworkState();
    // 图片按JPEG质量100压缩后的大小(KB)
    private static float getImageSizeKb(Bitmap image) {
        // Compresses at quality 100 and divides the byte count by 1024 as integers before
        // widening, so 2047 bytes reports 1 KB and 1023 bytes reports 0.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imgbytes = baos.toByteArray();
        return imgbytes.length / 1024;
    }

    // 发送结果给cocos2d-x
    public static void sendResult(String callback, String result) {
        // Delivers a result string to the engine under the callback id it supplied; every
        // asynchronous reply in this class goes through here.
        Cocos2dxHelper.SetPostResult(callback, result);
    }

    /**
     * Returns JPEG bytes within kb when possible, used for WeChat thumbnails with a 25 KB limit.
     */
    public static byte[] compressToSize(Bitmap bp, float kb) {
        // Images already at or under the limit skip the quality loop and are converted directly by
        // ImageCompressor.
        if (getImageSizeKb(bp) > kb) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // 首先质量压缩到kb以内
            int quality = 100;
            // Steps quality 100, 96, 92 and so on down to 4, at most 25 encodings, and returns the
            // first result whose size divided by 1024.0 is at or under kb.
            do {
                baos.reset();
                bp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                if(baos.toByteArray().length / 1024.0f <= kb)
                    return baos.toByteArray();
                quality -= 4;
            } while(quality > 0);

            // Reached when even quality 4 stays above kb; that last, smallest encoding is returned
            // anyway.
            return baos.toByteArray();
        }
        // 图片已经小于kb大小
        return ImageCompressor.toByteArray(bp, false);
    }

    // 下载并安装apk
    private void downloadApk(final String url, final String appName) {
        // Only one download runs at a time; a second request while downloading is true is ignored
        // without a message.
        if (this.downloading) return;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return;
        }
        if (url.length() == 0) {
            return;
        }

        // Cleared again in onPostExecute, whether the download succeeded or failed.
        downloading = true;

        // Local holder carried into the background task and back, so the dialog, paths and outcome
        // travel together.
        class DownloadTask {
            ProgressDialog progressDialog = null;
            String url;
            String localPath;
            String fileName;
            /**
             * Stays -1 unless the whole body has been written, so onPostExecute treats anything
             * else as failure.
             */
            int resultCode = -1;
            String errorMessage = null;
        }
        final DownloadTask task = new DownloadTask();
        task.url = url;

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("");
        // The file name combines appFolder, the formatted current time and the .apk suffix, and
        // the file is written under appFolder/cache on external storage.
        task.fileName = appFolder + formatter.format(date) + ".apk";

        task.localPath = Environment.getExternalStorageDirectory() + "/" + appFolder + "/cache/" + task.fileName;

        task.progressDialog = new ProgressDialog(this);
        task.progressDialog.setTitle(appName.isEmpty() ? "" + getString(R.string.app_name) : "" + appName);
        task.progressDialog.setIndeterminate(false);
        task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A placeholder maximum until the first progress update supplies the content length.
        task.progressDialog.setMax(1);
        task.progressDialog.setProgress(0);
        // Not cancelable, so the user waits until onPostExecute dismisses it.
        task.progressDialog.setCancelable(false);
        task.progressDialog.show();

        // Downloads on a background thread and installs on the main thread; onProgressUpdate tells
        // the two kinds of progress message apart by how many values they carry.
        AsyncTask<DownloadTask, Object, DownloadTask> downloadTask = new AsyncTask<DownloadTask, Object, DownloadTask>() {
            @Override
            protected DownloadTask doInBackground(DownloadTask... tasks) {
                HttpURLConnection urlConnection = null;
                DownloadTask task = tasks[0];
                try {
                    URL url = new URL(task.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.connect();

                    int totalLength = urlConnection.getContentLength();
                    // Three values mark the initial message carrying the total length, with 0 when
                    // the server gives no length.
                    this.publishProgress(task.progressDialog, 0, totalLength > 0 ? totalLength : 0);

                    try (InputStream in = urlConnection.getInputStream();
                         FileOutputStream output = new FileOutputStream(task.localPath)) {
                        // Copies in 2048-byte chunks and publishes the running byte total after
                        // each chunk.
                        byte data[] = new byte[2048];
                        int count;
                        int total = 0;
                        while ((count = in.read(data, 0, 2048)) != -1) {
                            output.write(data, 0, count);
                            total += count;
                            // Two values mark a plain progress message with the bytes written so
                            // far.
                            this.publishProgress(task.progressDialog, total);
                        }
                        output.flush();
                    }
                    System.gc();
                    // Set only after the output stream has been flushed and closed by the
                    // try-with-resources block.
                    task.resultCode = 0;
                }
                catch (Exception e) {
                    // Any exception, including a malformed URL or a failed write, ends here with
                    // resultCode still -1.
                    task.errorMessage = e.getMessage();
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Returned on success and failure alike; onPostExecute reads resultCode to decide.
                return task;
            }

            @Override
            protected void onPostExecute(DownloadTask task) {
                // Runs on the main thread: it dismisses the dialog, clears the downloading flag,
                // then either starts the package installer or shows the error.
                super.onPostExecute(task);
                if (task.progressDialog != null) {
                    task.progressDialog.dismiss();
                    task.progressDialog = null;
                }
                downloading = false;
                if (task.resultCode == 0) {
                    Intent installApk = new Intent(Intent.ACTION_VIEW);
                    installApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri apkUri;
                    // From Android 7.0 a file URI cannot be handed to another app, so the APK is
                    // exposed through FileProvider with the package name plus .fileprovider as the
                    // authority.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                        File file = new File(Environment.getExternalStorageDirectory() + "/" + appFolder + "/cache/",task.fileName);
                        installApk.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        apkUri = FileProvider.getUriForFile(AppActivity.this, getPackageName() + ".fileprovider", file);
                    }
                    else {
                        // Before Android 7.0 a plain file URI is passed to the installer.
                        apkUri = Uri.fromFile(new File(task.localPath));
                        }
                    installApk.setDataAndType(apkUri,
                            "application/vnd.android.package-archive");
                    startActivity(installApk);
                }
                else {
                    // Shows the exception message with the result code, for example "timeout(-1)".
                    Toast.makeText(AppActivity.this, task.errorMessage + "(" + task.resultCode + ")", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // The dialog travels as the first value; a null dialog makes the update a no-op.
                ProgressDialog pd = (ProgressDialog) values[0];
                if (pd != null) {
                    // For the three-value message a missing or zero length falls back to 30 MiB,
                    // 31457280 bytes, and progress restarts at 0.
                    if (values.length == 3) {
                        downloadTotal = (int)values[2];
                        if (downloadTotal <= 0) {
                            // 默认为30M
                            downloadTotal = 30 * 1024 * 1024;
                        }
                        pd.setMax(downloadTotal);
                        pd.setProgress(0);
                        downloadProgress = 0;
                    }
                    else if (values.length == 2) {
                        downloadProgress = (int)values[1];
                        // When the byte count passes the assumed total, the maximum doubles: past
                        // 30 MiB it becomes 60 MiB, then 120 MiB, keeping the bar below full.
                        if (downloadProgress > downloadTotal) {
                            downloadTotal += downloadTotal;
                            pd.setMax(downloadTotal);
                        }
                        pd.setProgress(downloadProgress);
                    }
                }
            }
        };
        downloadTask.execute(task);
    }

    /**
     * Appends the current time in milliseconds to make WeChat transaction ids distinct; a null
     * input yields just the digits of the time.
     */
    private String appendTimestamp(String str) {
        if (str == null) {
            str = String.valueOf(System.currentTimeMillis());
        }
        else {
            str += System.currentTimeMillis();
        }
        return str;
    }

    /**
     * Removes spaces and the characters = & ? - and comma, so "12 34-56" becomes "123456" and the
     * comma-separated contact list stays parseable; null gives an empty string.
     */
    private String normalizePhone(String phoneNum) {
        if (phoneNum == null) {
            return "";
        }
        return phoneNum.replaceAll(" ", "")
				.replaceAll("=", "").replaceAll("&", "")
				.replaceAll("[?]", "").replaceAll("-", "")
				.replaceAll(",", "").replaceFirst("", "");
    }

    /*
     * 调用java成员函数
     * * action == upgrade 时，data 为下载地址
     */
    @Override
    public void OnPostMessage(final String action, String data, String callback) {
        // Saved before dispatch because onLocationChanged replies later through this field instead
        // of a parameter.
        callbackId = callback;
        // Data containing "cap" opens the camera crop flow in TakePhoto, "file" opens the picker
        // flow, and anything else answers "cancel".
        if (action.equals("pickhead")) {
            Intent capture = new Intent( AppActivity.this, TakePhoto.class );
            if (data.contains("cap")) {
                // Without camera permission the engine is told "cancel" at once and the permission
                // dialog is shown; the user must trigger the action again after granting.
                if(checkCallingOrSelfPermission(permissions[1])!= PackageManager.PERMISSION_GRANTED) {
                    sendResult(callback, "cancel");
                    ActivityCompat.requestPermissions(this, new String[]{permissions[1]}, 100);
                }
                else {
                    capture.putExtra( "startCameraPicCut", callback );
                    capture.putExtra( "type", 0 );
                    startActivity( capture );
                }
            }
            else if(data.contains("file")) {
                capture.putExtra( "startImageCapture", callback );
                capture.putExtra("type",0);
                startActivity(capture);
            }
            else {
                sendResult(callback, "cancel");
            }

        } else if (action.equals("opengps")) {
            // Only asks for location permission with request code 100, which
            // onRequestPermissionsResult ignores, and replies with an empty result straight away.
            if(checkCallingOrSelfPermission(permissions[4])!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{
                        permissions[4]
                },100);
            }
            sendResult(callback, "");
        } else if (action.equals("gps")) {
            // Request code 200 is the one onRequestPermissionsResult acts on, so granting
            // permission continues into a location request without a second call.
            this.callbackId = callback;
            if(checkCallingOrSelfPermission(permissions[4])!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{
                        permissions[4]
                },200);
            }
            else {
                    // Same setup as in onRequestPermissionsResult: address lookup, high accuracy
                    // mode and a single fix, whose result goes to onLocationChanged.
                    locationClient = new AMapLocationClient(this);
                    locationOption = new AMapLocationClientOption();
                    locationOption.setNeedAddress(true);
                    locationClient.setLocationListener(this);
                    locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    locationOption.setInterval(2000);// 可选，设置定位间隔。
                    locationOption.setOnceLocation(true);
                    locationClient.setLocationOption(locationOption);// 设置定位参数
                    locationClient.startLocation();
                }
        } else if (action.equals("WEILOGON")) {
            // Without a WeChat API, which only the "wxid" key creates, login is dropped and no
            // result is sent.
            if (wxApi == null) {
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The callback id is carried in the auth state so the reply from WeChat can be matched
            // to the request.
            req.state = callback;
            req.transaction = appendTimestamp(callback + "WXLogin");
            wxApi.sendReq(req);
        } else if (action.equals("COPY")) {
            // Empty or null text is ignored and no reply is sent; otherwise the text becomes the
            // plain-text clipboard clip.
            if (data == null || data.length() <= 0)
                return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, data));
            sendResult(callback, "");
        } else if (action.equals("WEISHARE")) {
            // Fields are separated by "$"; fewer than four fields reply with error 1, and
            // otherwise nothing is sent.
            String[] datas = data.split( "\\$" );
            if (datas.length < 4) {
                sendResult( callback, "{\"error\":" + "1" + "}" );
            }
        } else if (action.equals("RECBEGIN")) {
            // Without audio permission the engine gets error -1 and the permission dialog is
            // shown.
            if (checkCallingOrSelfPermission(permissions[6])==PackageManager.PERMISSION_GRANTED) {
                // Recording starts only from idle; any upload, download, playback or running
                // recording makes it reply error -1.
                if (voiceController.operation != -1) {
                    sendResult(callback, "{\"error\":" + -1 + "}");
                    return;
                }

                // Stops any recording left in the engine before a new one starts.
                voiceEngine.StopRecording();

                String path = appRootPath + "/cache/";
                new File(path + "voice").mkdirs();
                String fileName = path + "voice/record";

                // Always records to the same file, cache/voice/record, so each recording
                // overwrites the previous one.
                int result = voiceEngine.StartRecording(fileName);
                if (result != 0) {
                    sendResult(callback, "{\"error\":" + result + "}");
                    return;
                }

                // The operation becomes recording and the callback is stored; the mic level stream
                // starts later, when MSG_MIC_READY arrives.
                voiceController.setOperation(0);
                voiceController.setCallback(callback);
            }
            else {
                sendResult( callback, "{\"error\":" + "-1" + "}" );
                ActivityCompat.requestPermissions(this,new String[]{
                        permissions[6]
                },100);
            }
        } else if (action.equals("RECEND")) {
            // When no recording is active, RECEND only stops playback if operation is 3 and
            // returns to idle, sending nothing.
            if (voiceController.operation != 0) {
                switch (voiceController.operation) {
                    case 3: {
                        voiceEngine.StopPlayFile();
                    }
                        break;
                    default:
                        break;
                }
                voiceController.setOperation(-1);
                return;
            }

            // The "cancel" data discards the recording: the mic reporter stops and a final
            // miclevel of 0 goes to the recording's callback.
            if (data.equals("cancel")) {
                voiceController.setOperation(-1);
                voiceEngine.StopRecording();
                // shutdownNow stops the scheduled level task at once; the field is then nulled so
                // MSG_MIC_READY creates a fresh executor.
                if (micExecutor != null) {
                    micExecutor.shutdown();
                    micExecutor.shutdownNow();
                }
                micExecutor = null;
                sendResult(voiceController.callback, "{\"miclevel\":0}");
                voiceController.setCallback("");
                return;
            }

            // 非主动取消，进入上传阶段
            recordStartTime = (System.currentTimeMillis() - recordStartTime) / 1000;
            // recordStartTime now holds seconds rather than a timestamp: a start at T and an end
            // at T plus 4500 ms gives 4, reported later by MSG_UPLOAD.
            voiceEngine.StopRecording();

            String path = appRootPath + "/cache/";
            String fileName = path + "voice/record";

            // Uploads the fixed record file with 60000 as the timeout argument; a non-zero return
            // means the upload never started.
            int result = voiceEngine.UploadRecordedFile(fileName, 60000);
            if (result != 0) {
                sendResult(callback, "{\"error\":" + result + "}");
                // 上传未启动：回到空闲并停止麦克风音量回调
                voiceController.setOperation(-1);
                if (micExecutor != null)
                    micExecutor.shutdownNow();
                micExecutor = null;
            } else {
                voiceController.setCallback(callback);
                // Marks the upload as running; MSG_UPLOAD finishes it and answers this callback.
                voiceController.setOperation(1);
            }
        } else if (action.equals("PLAYVOICE")) {
            // Upload or download in progress answers with the current step; during playback the
            // same action acts as a stop toggle.
            switch (voiceController.operation) {
                // 正在上传、下载中
                case 1:
                case 2: {
                    sendResult(callback, "{\"step\":" + voiceController.operation + "}");
                    return;
                }
                case 3: {
                    // 播放已启动，停止
                    voiceController.setOperation(-1);
                    voiceEngine.StopPlayFile();
                    return;
                }
                default: {
                }
            }

            // Stored before the file check so the download or play events can answer this request.
            voiceController.setCallback(callback);

            String path = appRootPath + "/cache/";

            int result;
            String fileName = path + "voice/" + data;
            // The data is used both as the remote file id and as the local file name under
            // cache/voice, so a file downloaded once plays locally the next time.
            if (new File(fileName).exists()) {
                // 本地存在，直接播放
                voiceController.setOperation(3);
                result = voiceEngine.PlayRecordedFile(fileName);
            } else {
                // 本地不存在，开始下载音频文件
                voiceController.setOperation(2);
                // Download first; MSG_DOWNLOAD starts playback if operation is still 2 when it
                // arrives.
                result = voiceEngine.DownloadRecordedFile(data, fileName, 60000);
            }
            if (result != 0) {
                sendResult(callback, "{\"error\":" + result + "}");
                return;
            }
        } else if (action.equals("CHARGE")) {
            sendResult(callback, "{\"error\":" + 0 + "}");
        } else if (action.contains("WXSHARE")) {
            // The separator follows "WXSHARE" in the action name: "WXSHARE|" splits into an empty
            // string and "|", so the data is split on "|".
            String[] actionParts = action.split("WXSHARE");
            if(wxApi==null){
                return;
            }
            String sp = ",";
            if (actionParts.length > 0) {
                sp = actionParts[1];
            }
            // The separator is quoted, so characters such as "|" or "." are taken literally rather
            // than as a regex.
            String[] all = data.split(Pattern.quote(sp));

            // "timeline" selects scene 1, "favorite" scene 2, and an empty or other value scene 0.
            int sce;
            if (all[0].compareTo("") != 0) {
                if (all[0].compareTo("timeline") == 0) {
                    sce = 1;
                } else if (all[0].compareTo("favorite") == 0) {
                    sce = 2;
                } else {
                    sce = 0;
                }
            } else {
                sce = 0;
            }
            // For appdata, all[2] becomes the extInfo and the text before its first dot is
            // appended to the invitation description.
            if (all[1].compareTo("appdata") == 0) {
                WXAppExtendObject msg = new WXAppExtendObject();
                String[] gameId = all[2].split("\\.");
                msg.extInfo = all[2];
                WXMediaMessage wxmsg = new WXMediaMessage();
                wxmsg.title = "";
                wxmsg.description = "您的好友邀请您一起打牌" + gameId[0];
                wxmsg.mediaObject = msg;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp( "appdata" );
                req.message = wxmsg;
                req.scene = sce;
                wxApi.sendReq(req);
            } else if (all[1].compareTo("img") == 0) {// 图片
                // Shares an image from the app files directory: all[2] names both the full PNG and
                // its JPG thumbnail, and the thumbnail is compressed to 25 KB.
                String fpath = getFilesDir().getAbsolutePath() + "/"
                        + all[2] + ".png";
                String thumL = getFilesDir().getAbsolutePath() + "/"
                        + all[2] + "Thum.jpg";
                Bitmap bmp = BitmapFactory.decodeFile(fpath);
                Bitmap thum = BitmapFactory.decodeFile(thumL);
                WXImageObject imgobj = new WXImageObject(bmp);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgobj;
                msg.thumbData = compressToSize(thum, 25.0f);
                thum.recycle();
                bmp.recycle();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp(callback + "img");
                req.message = msg;
                req.scene = sce;
                wxApi.sendReq(req);
            } else if (all[1].compareTo("imgurl") == 0) {
                // all[2] is fetched off the main thread; the decoded bitmap serves both as image
                // and as source of the 25 KB thumbnail.
                new AsyncTask<String, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        try {
                            // 构造Url，并发起网络请求
                            URL url = new URL(params[0]);
                            try (InputStream in = url.openStream()) {
                                return BitmapFactory.decodeStream(in);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null) {
                            WXImageObject imgobj = new WXImageObject(bitmap);
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgobj;
                            msg.thumbData = compressToSize(bitmap, 25.0f);
                            bitmap.recycle();
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = appendTimestamp(callback + "img");
                            req.message = msg;
                            req.scene = sce;
                            wxApi.sendReq(req);
                        }
                    }
                }.execute(all[2]);
            } else if (all[1].compareTo("webpage") == 0) {
                // Webpage fields are all[2] title, all[3] description and all[4] URL, with the
                // launcher icon as thumbnail.
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = all[4];
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = all[2];
                msg.description = all[3];
                msg.thumbData = compressToSize(BitmapFactory.decodeResource( getResources( ), R.mipmap.ic_launcher ), 25.0f);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp(callback + "webpage");
                req.message = msg;
                req.scene = sce;
                wxApi.sendReq(req);
            } else if (all[1].compareTo("webpageicon") == 0) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = all[4];
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = all[2];
                msg.description = all[3];
                // Same webpage share, but the thumbnail comes from cache/webicon/webShareIcon.png
                // under appRootPath.
                msg.thumbData = compressToSize(
                        BitmapFactory.decodeFile(appRootPath
                                + "/cache/webicon/webShareIcon.png"), 25.0f);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp(callback + "webpage");
                req.message = msg;
                req.scene = sce;
                wxApi.sendReq(req);
            }

            return;
        } else if (action.equals("upgrade")) {
            // Without install permission the user sees the dialog leading to settings and the
            // engine gets "fail".
            if (canInstallApps()) {
                downloadApk(data, "");
                sendResult(callback, "succ");
            }
            else {
                showUnknownSourceDialog();
                sendResult(callback, "fail");
            }
            return;
        } else if (action.equals("OpenOrDownloadPackage")) {
            if (canInstallApps()) {
                // Data is "name,packageId,url"; missing trailing fields become empty strings.
                String[] info = data.split(",");
                String packName = (info.length > 0) ? info[0] : "";
                String packId = (info.length > 1) ? info[1] : "";
                String packUrl = (info.length > 2) ? info[2] : "";
                // An installed package is launched and the engine gets "1" or "0" for the launch
                // result.
                if (isPackageInstalled(packId)) {
                    boolean result = launchPackage(packId);
                    sendResult(callback, result ? "1" : "0");
                    }
                else {
                    // Asks before downloading; OK downloads the url with the name as dialog title
                    // and sends "1" to the callback.
                    new AlertDialog.Builder(this)
                            .setTitle("" + packName + "?")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Commfunc.refreshSystemUi();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                Commfunc.refreshSystemUi();
                                if (packUrl != null && packUrl.length() > 0) {
                                    downloadApk(packUrl, packName);
                                    sendResult(callback, "1");
                                }
                                }
                            })
                            .create()
                            .show();
                }
                // Reached on both branches, so "succ" is also sent before the user answers the
                // dialog.
                sendResult(callback, "succ");
            }
            else {
                showUnknownSourceDialog();
                sendResult(callback, "fail");
            }
            return;
        } else if (action.equals("buy")) {
            // Only data whose first comma field is "0" opens the AlipayDialog, which gets the full
            // action, data and callback.
            String[] keyValue = data.split(",");
            if (keyValue[0].compareTo("0") == 0) {
                AlipayDialog alipay = new AlipayDialog(this,action,data,callback);
                alipay.show();
            }
        } else if (action.equals("getAdderssBook")) {
            // Without contacts permission the reply is "fail" and the permission dialog is shown.
            if (checkCallingOrSelfPermission(permissions[8]) != PackageManager.PERMISSION_GRANTED) {
                sendResult(callback, "fail");
                ActivityCompat.requestPermissions( this, new String[]{ permissions[8] }, 100 );
                return;
            }

            ContentResolver cr = getContentResolver();
            if (cr == null) {
                sendResult(callback, "fail");
            }

            // Walks every contact and, for each one with a phone number, queries its phone rows by
            // contact_id.
            final Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            StringBuilder all = new StringBuilder();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (name == null || name.isEmpty()) {
                        continue;
                    }

                    // Names go through normalizePhone too, so commas in names cannot break the
                    // output format.
                    name = normalizePhone(name);

                    // HAS_PHONE_NUMBER is read as a string and parsed; contacts without numbers
                    // skip the second query.
                    if (Integer
                            .parseInt(cursor
                                    .getString(cursor
                                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // 根据id查询电话
                        Cursor c = cr
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null, "contact_id=?", new String[]{id},
                                        null);
                        while (c.moveToNext()) {
                            String phone = c
                                    .getString(c
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (phone == null || phone.isEmpty()) {
                                continue;
                            }
                            phone = normalizePhone(phone);
                            // Emits one "phone,name," pair per number, so a contact with two
                            // numbers appears twice and the result ends with a comma.
                            all.append(phone).append(",");
                            all.append(name).append(",");
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // With no contacts the reply is an empty string.
            sendResult(callback, all.toString());
            return;
        }
        else
            sendResult(callback, "FAIL");
    }

    /*
     * 调用java函数
     * * key 字段描述
     * * key = gameName 时，用此函数获取游戏名称
     * * key = VERSION 时，用此函数获取版本名
     * * key = PLAT 时，用此函数获取游戏包名
     */
    @Override
    public String OnSendMessage_OnThread(String key, String data) {
        // Synchronous lookups: the engine gets the return value directly, and unknown keys, as
        // well as keys that only act, return an empty string.
        if (key.equals("FEATURE")) {
            return "phone";
        } else if (key.equals("ANDROID_CACHE")) {
            // Without mounted external storage a fixed "/sdcard/" path is returned and no folders
            // are created.
            String sdStatus = Environment.getExternalStorageState();
            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                return "/sdcard/";
            }

            String path = Environment.getExternalStorageDirectory().toString()
                    + "/";
            File root = new File(path + appFolder + "/");
            if (!root.exists()) {
                root.mkdirs();
            }

            File cache = new File(Environment.getExternalStorageDirectory()
					+ "/" + appFolder + "/cache");
            if (!cache.exists()) {
                cache.mkdirs();
            }

            // An empty .nomedia file keeps the media scanner from indexing the app folder; a
            // failure to create it is only logged.
            File noMedia = new File(Environment.getExternalStorageDirectory() + "/"
					+ appFolder + "/.nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returned with a trailing slash, while ANDROID_SD returns the same folder without
            // one.
            return path + appFolder + "/";
        } else if (key.equals("ANDROID_SD")) {
            String sdStatus = Environment.getExternalStorageState();
            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                return "/sdcard";
            }

            return (Environment.getExternalStorageDirectory().toString() + "/" + appFolder);
        } else if (key.equals("PLAT")) {
            return getPackageName();
        } else if (key.equals("AREAID")) {
            return "1";
        } else if (key.equals("VERSION")) {
            String version = "1.0.0";
            try {
                version = "" + getPackageManager( ).getPackageInfo(
                        getPackageName( ), 0
                ).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace( );
            }

            return version;
        } else if (key.equals("model")) {
            if (android.os.Build.MODEL == null
                    || android.os.Build.VERSION.RELEASE == null)
                return "";
                // Returns model and OS release joined by "&", or an empty string if either is
                // null.
                return android.os.Build.MODEL + "&"
					+ android.os.Build.VERSION.RELEASE;
        } else if (key.equals("phoneState")) {
            // Builds "connectionType,generation,wifiFlag,cellBars,wifiBars,battery,HH:MM"; Wi-Fi
            // with full bars and 85% battery at 09:05 gives "2,0,1,3,4,85,09:05".
            int batteryLevel = getBatteryLevel();
            NetworkState networkState = getNetworkState();
            Calendar calendar = Calendar.getInstance();
            return "" + networkState.connectionType + ","
					+ networkState.networkGeneration + "," + networkState.wifiFlag + ","
					+ networkState.cellSignal + "," + networkState.wifiSignal + ","
					+ batteryLevel + ","
					+ String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d", calendar.get(Calendar.MINUTE));
        } else if (key.equals("gameName")) {
            return "" + getString( R.string.app_name );
        } else if (key.equals("vibrate")) {
            // Starts after no delay, vibrates 75 ms, and the -1 means the pattern does not repeat.
            long[] pattern = { 0, 75 }; // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, -1);
            return "";
        } else if (key.equals("VERSION_CODE")) {
            String version = "0";
            try {
                version = "" + getPackageManager( ).getPackageInfo(
						getPackageName( ), 0
                ).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace( );
            }

            return version;
        } else if (key.equals("DEVICE_USERID")) {
            // Starts from ANDROID_ID and appends "#mac" and "#imei" for each value that is not
            // null.
            String androidId = Settings.Secure.getString(
					getContentResolver( ),
					Settings.Secure.ANDROID_ID
					);
            String mac = Commfunc.getMacAddress();

            String imei = Commfunc.getImei(Cocos2dxActivity.getContext());

            if (mac != null) {
                androidId += "#";
                androidId += mac;
            }

            if (imei != null) {
                androidId += "#";
                androidId += imei;
            }

            return androidId;

        } else if (key.equals("DEVICEUUID")) {
            return Settings.Secure.getString(
					getContentResolver( ),
					Settings.Secure.ANDROID_ID
			);
        } else if (key.equals("INIT_GVOICE")) {
            // Data must be "gameID|openID|openKey"; the voice engine is initialized, given
            // voiceController for notifications, and polled from then on.
            String[] ids = data.split("\\|");
            String gameID = ids[0];
            String openID = ids[1];
            String openKey = ids[2];

            voiceEngine = GCloudVoiceEngine.getInstance();
            // Relies on activityInstance having been set in onCreate.
            voiceEngine.init(activityInstance.getApplicationContext( ), activityInstance);
            voiceEngine.SetAppInfo( gameID, openID, openKey);
            voiceEngine.Init();
            voiceEngine.ApplyMessageKey(60000);
            voiceEngine.SetNotify(voiceController);
            voiceEngine.SetMode(1);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    voiceEngine.Poll();
                }
            };
            // Poll runs every 100 ms with no initial delay, for as long as pollExecutor lives.
            pollExecutor.scheduleAtFixedRate(runnable, 0, 100, TimeUnit.MILLISECONDS); // 线程初始化延迟为0，间隔为100ms
        } else if (key.equals("CFG_URL")) {
            // Non-empty data replaces the configuration URL; the current value is always returned.
            if (data != null && !("").equals(data)) {
                configUrl = data;
            }
            return configUrl;
        } else if (key.equals("STARTUP_INTENT")) {
        } else if (key.equals("wxid")) {
            // Non-empty data sets the app id; the WeChat API is created and registered while
            // wxRegistered is false.
            if(data!=null&&!"".equals(data)) {
                AppActivity.wxAppId = data;
            }

            if (!AppActivity.wxRegistered) {
                wxApi = WXAPIFactory.createWXAPI(this, AppActivity.wxAppId, true);
                wxApi.registerApp(AppActivity.wxAppId);
            }
        } else if (key.equals("wxsecret")) {
            if (!data.equals("") && data != null) {
                AppActivity.wxAppSecret = data;
            }
        } else if (key.equals("XGPushBindAccount")) {
            // Push account and tag calls do nothing for null or empty data.
            if (data != null && data.length() > 0) {
                XGPushManager.bindAccount(Cocos2dxActivity.getContext(), data);
            }
        } else if (key.equals("XGPushUnbindAccount")) {
            // Deletes the bound account using "*" as the account argument.
            XGPushManager.delAccount(Cocos2dxActivity.getContext(), "*");
        } else if (key.equals("XGPushBindTag")) {
            if (data != null && data.length() > 0) {
                XGPushManager.setTag(Cocos2dxActivity.getContext(), data);
            }
        } else if (key.equals("XGPushUnbindTag")) {
            if (data != null && data.length() > 0) {
                XGPushManager.deleteTag(Cocos2dxActivity.getContext(), data);
            }
        } else if (key.equals("stopXGNotification")) {
            XGPushManager.unregisterPush(Cocos2dxActivity.getContext());
        } else if(key.equals("startXGNotification")){
            XGPushManager.registerPush(Cocos2dxActivity.getContext());
        }else if(key.equals("appchannel")) {
            return "democo";
        } else if(key.equals("notch")) {
            // Returns "1" if any notch check reports one, else "0".
            return hasNotch(this)?"1":"0";
        }
        else if(key.equals("pheight")) {
            // Returns the status bar height in pixels as text, "0" when the resource is missing.
            return String.valueOf(getStatusBarHeight(this.getApplicationContext()));
        }
        else if(key.equals("AddressBookPermission")) {
            // Granted returns "succ"; otherwise the permission dialog is shown and "fail" is
            // returned right away.
            if(checkCallingOrSelfPermission(permissions[8])== PackageManager.PERMISSION_GRANTED) {
                return "succ";
            }
            else  {
                ActivityCompat.requestPermissions(this,new String[]{
                        permissions[8]
                },100);
            }
            return  "fail";
        }
        return "";
    }

    /**
     * 获取系统属性，库同标准库，但是这些都是隐藏的，如果使用普通方法，要进行反射
     *
     * @param key          需要获取属性的key
     * @param activity     活动Activity的入口
     * @return 指定属性的值
     */
    public int getSystemPropertyInt(String key, Activity activity) {

        // Reads an int system property through reflection on android.os.SystemProperties.getInt,
        // with 0 as default.
        int ret = 0;

        // Returns 0 without any reflection unless hasEmptyManufacturer reports true.
        if (!hasEmptyManufacturer())
            return ret;

        try {
            ClassLoader cl = activity.getClassLoader();

            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //参数类型
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            // Get方法
            Method get = SystemProperties.getMethod("getInt", typeArgs);

            //参数
            Object[] valueArgs = new Object[2];
            // getInt is static, so the class object passed to invoke as receiver is ignored; any
            // reflection failure is logged and leaves ret at 0.
            valueArgs[0] = key;
            valueArgs[1] = 0;

            // 第一个参数为要调用属性方法的对象,其余为参数
            ret = (Integer) get.invoke(SystemProperties, valueArgs);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * 获取网络制式：1为2G，2为3G，3为4G，其他为0
     */
    public int getNetworkGeneration(int t) {
        // Maps TelephonyManager network subtypes to 1 for the 2G group, 2 for the 3G group and 3
        // for LTE; unknown and unlisted types give 0.
        switch (t) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return 0;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            default:
                return 0;
        }
    }

    /** 获得状态栏的高度，取不到时为0 */
    public int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name; an id of 0 means it is
        // absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Scans every installed package and compares names ignoring case.
     */
    public boolean isPackageInstalled(String packageName){
        final Context context = Cocos2dxActivity.getContext();
        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> allPackages = pm.getInstalledPackages(0);
        for (int i = 0; i < allPackages.size(); i++){
            PackageInfo info = allPackages.get(i);
            if (info.packageName.equalsIgnoreCase(packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the package is installed and has a launch intent that started without
     * an exception.
     */
    public boolean launchPackage(String packageName) {
        if (!isPackageInstalled(packageName)){
            return false;
        }
        try {
            final PackageManager packageManager = this.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null){
                startActivity(intent);
                return true;
            }
        }
        catch (Exception ee){
            return false;

        }
        return false;
    }

    /**
     * Plain snapshot for the "phoneState" reply: connectionType 0 none, 1 mobile, 2 Wi-Fi;
     * wifiFlag 1 on Wi-Fi; signals are bar counts from 0 to 4.
     */
    public class NetworkState{
        public int connectionType=0;
        public int wifiFlag=0;
        public int wifiSignal=0;
        public int networkGeneration=0;
        public int cellSignal=0;
    }

    /**
     * 信号监听器
     */
    private class SignalListener extends PhoneStateListener {

        /**
         * Maps GSM ASU to bars: 99, the unknown value, and 0 to 2 give 0, 3 to 4 give 1, 5 to 7
         * give 2, 8 to 11 give 3, 12 and up give 4.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // asu与dBm： 0-31代表dBm的-113~-51；
            int asu = signalStrength.getGsmSignalStrength();
            // With dBm equal to 2 times ASU minus 113, an ASU of 10 is -93 dBm and shows 3 bars.
            if (asu <= 2 || asu == 99)
                AppActivity.this.signalLevel = 0;
            else if (asu >= 12)// 信号非常好4格
                AppActivity.this.signalLevel = 4;
            else if (asu >= 8)// 信号较好3格
                AppActivity.this.signalLevel = 3;
            else if (asu >= 5)// 信号一般2格
                AppActivity.this.signalLevel = 2;
            else
                // 信号差1格
                AppActivity.this.signalLevel = 1;
        }

    }

    /**
     * 启动监听
     */
    public void startMonitoring() {
        // Needs both initTelephony and onCreate to have run; before activityInstance is set it
        // does nothing.
        if (AppActivity.this.activityInstance == null)
            return;

        AppActivity.this.telephonyManager
                .listen(AppActivity.this.signalListener,
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);// 开始监听

        AppActivity.this.activityInstance
                .registerReceiver(AppActivity.this.batteryReceiver,
                        AppActivity.this.batteryFilter);
    }

    /**
     * 停止监听
     */
    public void stopMonitoring() {
        // Undoes startMonitoring and is called from onPause.
        if (AppActivity.this.activityInstance == null)
            return;

        AppActivity.this.telephonyManager
                .listen(AppActivity.this.signalListener,
                        PhoneStateListener.LISTEN_NONE);// 停止监听

        AppActivity.this.activityInstance
                .unregisterReceiver(AppActivity.this.batteryReceiver);
    }

    /**
     * 获取信号强度
     *
     * @return 信号强度取值范围【0、1、2、3、4】
     */
    public int getSignalLevel() {
            return signalLevel;
    }

    /**
     * 配置参数
     */

    public boolean initTelephony() {
        // Creates the listener and looks up the telephony and Wi-Fi managers; onCreate starts
        // monitoring only when all three are present.
        if (AppActivity.this.activityInstance == null)
            return false;

        AppActivity.this.signalListener = new SignalListener();
        AppActivity.this.telephonyManager = (TelephonyManager) AppActivity.this.activityInstance
                .getSystemService(Context.TELEPHONY_SERVICE);
        AppActivity.this.wifiManager = (WifiManager) AppActivity.this.activityInstance
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return AppActivity.this.signalListener != null &&
                AppActivity.this.telephonyManager != null &&
                AppActivity.this.wifiManager != null;
    }



    /**
     * Returns the last value received by BatteryReceiver, which is 0 until the first broadcast.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * 实时获取WiFi强度
     *
     */
    public int getWifiLevel() {
        // Queries the current connection each time; the RSSI is bucketed into 0 to 4 bars.
        wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        // Thresholds: 0 to -50 gives 4, down to -70 gives 3, down to -80 gives 2, down to -100
        // gives 1; -65 gives 3, and positive or lower values give 0.
        if (rssi <= 0 && rssi >= -50) {
            wifiLevel = 4;
        } else if (rssi < -50 && rssi >= -70) {
            wifiLevel = 3;
        } else if (rssi < -70 && rssi >= -80) {
            wifiLevel = 2;
        } else if (rssi < -80 && rssi >= -100) {
            wifiLevel = 1;
        } else {
            wifiLevel = 0;
        }
        return wifiLevel;
    }

    /**
     * Rebuilds the snapshot on each call and stores it in the networkState field as well as
     * returning it.
     */
    public NetworkState getNetworkState() {
        final Context context = Cocos2dxActivity.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        networkState = new NetworkState();
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network every field stays 0.
        if (networkInfo == null)
            return networkState; // 无网络

        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            networkState.connectionType = 1;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            networkState.connectionType = 2;
            networkState.wifiFlag = 1;
        }
        // Signal bars and generation are filled for any active network, so a Wi-Fi connection
        // still carries cellular bars and generation 0 or the mobile subtype.
        networkState.wifiSignal = getWifiLevel();
        networkState.cellSignal = getSignalLevel();
        networkState.networkGeneration = getNetworkGeneration(networkInfo.getSubtype());
        return networkState;
    }

    /**
     * 电池电量
     */
    class BatteryReceiver extends BroadcastReceiver {
        /**
         * Converts the raw level into a percentage: level 45 of scale 50 gives 90.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                // A missing scale defaults to 100, so the division cannot be by zero.
                int scale = intent.getIntExtra("scale", 100);

                AppActivity.this.batteryLevel = level * 100 / scale;
            }
        }
    }


    // 判空
    public boolean hasEmptyManufacturer() {
        return "".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * Checks short-circuit in order and stop at the first true: the system property,
     * hasHuaweiNotch, hasOppoNotch, hasVivoNotch, then the platform DisplayCutout.
     */
    public boolean hasNotch(Activity activity) {
        Context ctx = activity.getApplicationContext( );
        return getSystemPropertyInt("", activity) == 1
                || hasHuaweiNotch(ctx)
                || hasOppoNotch(ctx)
                || hasVivoNotch(ctx)
                || getDisplayCutout(activity) != null;
    }

    /**
     * Calls hasNotchInScreen through reflection; on devices without that class the lookup fails,
     * is logged, and false is returned.
     */
    public boolean hasHuaweiNotch(Context ctx) {
        boolean ret = false;
        try {
            ClassLoader cL = ctx.getClassLoader();
            Class HwNotchSizeUtil = cL.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("", "hasNotchAtHuawei Exception");
        } finally {
            // Returning from finally makes every exception end in the current ret value.
            return ret;
        }
    }

    public boolean hasOppoNotch(Context ctx) {
        // Asks the package manager for a system feature flag; no reflection is needed.
        return ctx.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Calls isFeatureSupport with 0x20 through reflection and returns false when the class or
     * method is absent.
     */
    public boolean hasVivoNotch(Context ctx){
        boolean ret = false;
        try {
            ClassLoader cL = ctx.getClassLoader();
            Class FtFeature = cL.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, 0x20);
        } catch (ClassNotFoundException e) {
            Log.e("hasNotchAtVivo", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("hasNotchAtVivo", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("hasNotchAtVivo", "hasNotchAtVivo Exception");
        } finally {
            return ret;
        }
    }

    public DisplayCutout getDisplayCutout(Activity activity){
        View decorView = activity.getWindow().getDecorView();
        // The platform cutout API exists only from Android 9; older versions report null.
        if (decorView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;

        WindowInsets insets = decorView.getRootWindowInsets();
        if (insets == null)
            return null;

        // Null when the window has no cutout, or when the insets are not yet available before the
        // view is attached.
        return insets.getDisplayCutout();
    }

    /**
     * 展示未知来源权限提示框
     */
    public void showUnknownSourceDialog() {
        // Not cancelable; OK opens the settings page for installing from unknown sources so the
        // user can allow it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                }).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // From Android 8 the per-app unknown sources screen is opened for this
                    // package; earlier versions open general security settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    } else {
                        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    startActivity(intent);
                }).create();
        dialog.show();
    }

    /**
     * Before Android 8 installing needs no per-app permission, so true is returned.
     */
    public boolean canInstallApps(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        }else{
            return true;
        }
    }

    /**
     * Prepares the window and the shared helpers; activityInstance must be set before
     * initTelephony, which returns false without it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commfunc.refreshSystemUi();
        // From Android 9 the layout extends under the status bar and into the short-edge cutout,
        // which the "notch" and "pheight" keys let the game allow for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = getWindow().getDecorView();

            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);

            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            if (attributes != null) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            }
        }

        activityInstance = this;
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager)getSystemService( Context. POWER_SERVICE) ;
        // Acquired in onResume and released in onPause, keeping the screen bright while the game
        // is in front.
        wakeLock = pm .newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK , "");

        // 启动电池、信号检测
        if (initTelephony()) {
            // Monitoring starts here and starts again in onResume.
            startMonitoring();
        }
    }

    /**
     * Rebuilds the voice controller with a new handler on each start and hands it to the voice
     * engine; the voice actions in OnPostMessage use it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        voiceEngine = GCloudVoiceEngine.getInstance();
        messageHandler = new MessageHandler();
        voiceController = new VoiceController(activityInstance.getApplicationContext(), messageHandler);
        voiceEngine.SetNotify(voiceController);
        Intent intent = getIntent();
        String extInfo = intent.getStringExtra("WXextInfo");
        // The WeChat extInfo extra is handled once and then removed, so a later onStart with the
        // same intent does not repeat it.
        if (extInfo != null) {
            Commfunc.WXCall(extInfo);
            intent.removeExtra("WXextInfo");
        }

        Commfunc.refreshSystemUi();
    }

    @Override
    protected void onStop() {
        // Stops any running vibration when the activity leaves the screen.
        super.onStop();
        vibrator.cancel();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // Requests RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * Back shows an exit confirmation instead of leaving; all other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("确定要退出吗？")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Commfunc.refreshSystemUi();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Commfunc.refreshSystemUi();
                            // This listener is attached only to the positive button, so OK
                            // finishes the activity and ends the process with System.exit.
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    finish();
                                    System.exit(0);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    })
                    .show();
            // super.onKeyDown is skipped for back, so the activity's default back handling is not
            // started from here.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: the wake lock and monitoring are held only while the activity is in
        // the foreground.
        wakeLock.acquire();
        startMonitoring();
    }

    // 纬度,经度,国家,省份,城市,城市编码,城区,街道名称,门牌号码,POI名称
    @Override
    public void onLocationChanged(AMapLocation loc) {
        // Fixes with a non-zero error code are dropped and the callback gets no reply.
        if (null != loc && loc.getErrorCode()==0) {
            StringBuffer sb = new StringBuffer(256);
            sb.append(Double.toString(loc.getLatitude()));
            sb.append(","+Double.toString(loc.getLongitude()));
            sb.append(","+loc.getCountry());
            sb.append(","+loc.getProvince());
            sb.append(","+loc.getCity());
            sb.append(","+loc.getCityCode());
            sb.append(","+loc.getDistrict());
            sb.append(","+loc.getStreet());
            sb.append(","+loc.getStreetNum());
            sb.append(","+loc.getPoiName());
            sendResult(callbackId, sb.toString());
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code 200 used by the "gps" action continues into a location request; grants for
        // code 100 need the action to be sent again.
        if(200 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationOption.setNeedAddress(true);
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setInterval(2000);// 可选，设置定位间隔。
            locationOption.setOnceLocation(true);
            locationClient.setLocationOption(locationOption);// 设置定位参数
            locationClient.startLocation();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause( );
        // Releases the lock taken in onResume and stops signal and battery listening.
        wakeLock .release( ) ;
        stopMonitoring();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the one in onStart, see this intent;
        // the extra is removed after WXCall so it fires once.
        setIntent(intent);

        String extInfo = intent.getStringExtra("WXextInfo");
        if (extInfo != null) {
            Commfunc.WXCall(extInfo);
            intent.removeExtra("WXextInfo");
        }
    }

    /**
     * Runs voice events on the main thread and turns them into JSON replies to the callback
     * carried in msg.obj.
     */
    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                // 麦克风初始化完成：每隔一定时间回调出当前麦克风音量大小
                case VoiceController.MSG_MIC_READY:
                    // micExecutor is null after an earlier recording ended, so a new scheduler is
                    // made here.
                    if (micExecutor==null)
                        micExecutor = Executors.newScheduledThreadPool(1);
                    String cb = (String)msg.obj;

                    // 发送初始化完成事件
                    sendResult(cb, "{\"event\":\"mic_init_ok\"}");

                    Runnable runnable = new Runnable() {

                        @Override

                        public void run() {

                            // Every 100 ms after a 100 ms delay, the current mic level is sent to
                            // the recording callback as {"miclevel":N}.
                            int level = voiceEngine.GetMicLevel();
                            sendResult(cb, "{\"miclevel\":" + level + "}");

                        }

                    };
                    // The recording timer starts when the mic is ready, not when RECBEGIN was
                    // called.
                    micExecutor.scheduleAtFixedRate(runnable, 100, 100, TimeUnit.MILLISECONDS); // 初始延迟100ms，间隔为100ms
                    recordStartTime = System.currentTimeMillis();

                    break;

                // 录音过程中发生错误
                case VoiceController.MSG_RECORD_ERROR:
                    // Only error code 7 sets micFailed; other codes change nothing here.
                    if (msg.arg1 == 7) {
                        micFailed = true;
                    }

                    break;

                // 录音文件上传完成回调
                case VoiceController.MSG_UPLOAD:
                    // Only completion code 11 counts as success and reports fileID and len to the
                    // engine; other codes are only logged.
                    if (msg.arg1 == 11)
                    {
                        uploadComplete = true;

                        Bundle data = msg.getData();
                        voiceFileId = data.getString("fileId");
                        voiceStatus = "" + voiceFileId;
                        sendResult( (String) msg.obj, "{\"CompleteCode\":" + msg.arg1 + ",\"fileID\":\"" + voiceFileId + "\",\"len\":" + recordStartTime + "}");
                    }
                    else
                    {
                        voiceStatus = "录音文件上传失败 \t Error code: " + msg.arg1;
                    }
                    // On success and failure alike, the timer resets, the operation returns to
                    // idle and the mic level reporter is stopped.
                    recordStartTime = 0;
                    Logger.info(voiceStatus);
                    voiceController.setOperation(-1);
                    micExecutor.shutdown();
                    micExecutor.shutdownNow();
                    micExecutor = null;
                    break;

                // 语音文件下载完成回调
                case VoiceController.MSG_DOWNLOAD:
                    {
                        Bundle data = msg.getData();
                        voiceFileId = data.getString("fileId");
                        String path = appRootPath + "/cache/";
                        String fileName = path + "voice/" + voiceFileId;
                        int result = 0;
                        // Plays the downloaded file only if the operation is still 2; a PLAYVOICE
                        // stop in between leaves it unplayed.
                        if (voiceController.operation == 2)
                        {
                            result = voiceEngine.PlayRecordedFile(fileName);
                        }

                        voiceStatus = "" + voiceFileId + "" + result;
                        Logger.info(voiceStatus);
                        // The operation returns to -1 even while the downloaded file plays, so the
                        // next PLAYVOICE starts a new request instead of stopping this one.
                        voiceController.setOperation(-1);

                        if (result != 0) {
                            sendResult((String) msg.obj, "{\"error\":" + result + "}");
                            break;
                        }
                        sendResult((String) msg.obj, "{\"CompleteCode\":" + msg.arg1 + ",\"fileID\":\"" + voiceFileId + "\"}");
                    }
                    break;

                // 语音文件播放结束回调
                case VoiceController.MSG_PLAY:
                    // Playback end resets to idle and reports the file id last stored by a
                    // download or upload.
                    voiceController.setOperation(-1);
                    sendResult((String) msg.obj, "{\"CompleteCode\":" + msg.arg1 + ",\"fileID\":\"" + voiceFileId + "\"}");
                    break;
                default:
                    break;
            }
        }
    }
}
