/*
 * Runs an Alipay payment from a comma-separated code string. On a background AsyncTask, the
 * constructor reads the product and channel and builds a timestamped parameter signed with
 * sha1Hex. It then fetches an order request from a payment server over HTTP GET and hands that
 * request to the Alipay SDK's PayTask. A successful payment is reported as "ok" through
 * AppActivity.sendResult. show() puts up a non-cancelable spinner, which the task's progress and
 * completion callbacks dismiss. The task's integer result decides whether the user sees an error
 * toast.
 */
package com.draneren.qkds.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AlipayDialog extends Dialog {

    /**
     * Created by show() and cleared to null by whichever task callback dismisses it first, so a
     * later callback skips the dismissal.
     */
    public ProgressDialog progressDialog = null;
    public Activity activity;
    /**
     * Filled from fields 1 and 2 of the code string on the background thread.
     */
    int productId;
    int channel;

    /**
     * strCode is the comma-separated order info. callback names the receiver passed to
     * AppActivity.sendResult on success and is skipped when empty.
     */
    public AlipayDialog( final Context activityContext, String gameName, String strCode, final String callback ) {
        super(activityContext, android.R.style.Theme_NoTitleBar_Fullscreen);
        // The context must be an Activity, because PayTask and the toast both use it.
        activity = (Activity) activityContext;
        // Result codes: 0 paid, 100 payment not completed, anything else is an error shown to the user.
        new AsyncTask<String, Object, Integer>(){

            @Override
            protected Integer doInBackground ( String... params ) {
                try {
                    String info = params[0];
                    // Input checks return the distinct small codes 1, 2 and 3, which later appear
                    // in the error toast.
                    if ( info.length() == 0 ) return 1;
                    String [] arr = info.split(",");
                    // At least four fields are required, and field 0 is never read.
                    if ( arr.length < 4 ) return 2;
                    productId = Integer.parseInt( arr[1] );
                    if ( productId == 0 ) return 3;
                    channel = Integer.parseInt( arr[2] );
                    // Seconds since the epoch. With productId 12, channel 3 and tick 1000, p
                    // becomes "12-3-1000-" followed by the 40 hex digits of the SHA-1 of
                    // "12-3-1000".
                    long tick = (new Date()).getTime() / 1000;
                    String tickStr = String.valueOf( tick );
                    String enCodedData = productId + "-" + channel + "-" + tickStr;
                    String p = enCodedData + "-" + sha1Hex( enCodedData );
                    Cocos2dxActivity.getContext().getPackageName().split("\\.");
                    String ext = "";
                    // ext is sent only when there are more than seven fields: fields 3 and 4 are
                    // joined and URL-encoded, so the comma becomes %2C.
                    if ( arr.length > 7 ) {
                        String userId = URLEncoder.encode(arr[3] + "," + arr[4], "UTF-8");
                        ext = userId;
                    }
                    URL url;
                    HttpURLConnection conn;
                    InputStream is = null;
                    url = new URL( "http://payment-server.example:7081/qkds/alipay/preq.php?p=" + p + (ext.length() > 0 ? "&ext=" + ext : "") );
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout( 10000   );
                    conn.setReadTimeout( 20000 );
                    conn.setDoOutput( false );
                    conn.setDoInput( true );
                    conn.setUseCaches( false );
                    conn.connect();
                    // Signals that the connection succeeded, so onProgressUpdate removes the
                    // spinner before Alipay's own screens appear.
                    publishProgress( 0 );
                    is = conn.getInputStream();
                    if ( is != null ) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder buff = new StringBuilder();
                        String line = "";
                        // readLine strips line breaks, so a multi-line body is joined into one
                        // string.
                        while ((line = in.readLine()) != null) {
                            buff.append(line);
                        }
                        // The reply needs at least three fields: field 1 is an error code (0 means
                        // go on) and field 2 is the request for PayTask. For example, "x,0,REQ"
                        // pays with REQ, while "x,2,REQ" returns 6.
                        arr = buff.toString().split(",");
                        if ( arr.length >= 3 ) {
                            int errCode = Integer.parseInt( arr[1].trim() );
                            if ( errCode == 0 ) {
                                String strRequest = arr[2].trim();
                                if ( strRequest.length() > 0 ) {
                                    PayTask alipay = new PayTask(activity);
                                    // pay blocks until the user finishes or leaves the Alipay
                                    // flow, which is why it runs off the UI thread.
                                    String strResult = alipay.pay(strRequest, true);
                                    // Both markers must be present. Any other outcome, such as a
                                    // cancel, returns 100, which shows no toast.
                                    if ( strResult.indexOf( "success=\"true\"" ) >= 0 && strResult.indexOf( "resultStatus={9000}" ) >= 0 ) {
                                        if ( ! "".equals(callback) ) AppActivity.sendResult( callback, "ok" );
                                        return 0;
                                    } else {
                                        return 100;
                                    }
                                } else {
                                    return 7;
                                }
                            } else {
                                return 6;
                            }
                        } else {
                            return 5;
                        }
                    } else {
                        return 4;
                    }
                } catch ( MalformedURLException ex ) {
                    ex.printStackTrace();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                // Every caught exception, including a NumberFormatException from parsing, ends
                // here with code 13.
                return 13;
            }

            @Override
            protected void onPostExecute ( Integer result ) {
                // Runs on the UI thread. Codes 0 and 100 stay silent, and any other code is shown
                // in a long toast.
                if ( result != null && result != 0  && result != 100 ) Toast.makeText( activity, "支付异常，代码(" + result.toString() + ")", Toast.LENGTH_LONG ).show();
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

        }.execute(strCode);

    }

    /**
     * Lowercase hex of the SHA-1 of the string's bytes in the platform default charset. Each byte
     * gives two digits: -1 becomes 255, shown as "ff", and 10 is padded to "0a". Returns "" if
     * SHA1 is unavailable.
     */
    public static String sha1Hex(String decript) {
        try {
            MessageDigest digest = java.security.MessageDigest .getInstance("SHA1");
            digest.update(decript.getBytes());
            StringBuffer buf = new StringBuffer();
            byte[] bits = digest.digest();
            for ( int i = 0; i < bits.length; i++) {
                int a = bits[i];
                if (a < 0) a += 256;
                if (a < 16) buf.append("0");
                buf.append(Integer.toHexString(a));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    @Override
    public void show () {
        progressDialog = new ProgressDialog( activity );
        progressDialog.setTitle( "请稍候..." );
        progressDialog.setMessage( "正在连接支付宝..." );
        progressDialog.setIndeterminate( true );
        progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progressDialog.setCancelable( false );
        progressDialog.show();
    }

}
