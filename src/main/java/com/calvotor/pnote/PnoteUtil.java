/*
 * Sends device, tag, message and notification requests from a Unity game to a push API by HTTP
 * POST, and builds remote and local notifications on the device. Each public request method starts
 * a new thread, gathers its fields in a sorted TreeMap and hands them to post, which adds app_id
 * and api_version, signs the merged OAuth and request fields with HMAC-SHA1, and passes request
 * and response bodies to Unity through UnitySendMessage. post reads the appId and secretKey that
 * registDevice stores in static fields, so registDevice has to have run first for requests to
 * carry them. A message ID from a tapped notification goes through SharedPreferences: handleIntent
 * saves it, and the next registDevice reads it, clears it and sends a read receipt.
 */
package com.calvotor.pnote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pnoteを使用するために必要な各種APIを提供する
 */
public class PnoteUtil {
    public static final String TAG = "Pnote";
    /**
     * Name of the Unity GameObject that UnitySendMessage targets; Unity delivers callbacks such as
     * OnDeviceTokenReceived only to a GameObject with this exact name.
     */
    public static final String PNOTE_GAMEOBJECT_NAME = "Pnote";

    /**
     * Read from the pnote.base_url system property once, when the class loads, so setting the
     * property later has no effect; endpoint paths such as device/regist are appended with no
     * separator, so the value needs its trailing slash.
     */
    protected static final String BASE_URL = System.getProperty( "pnote.base_url", "https://push-api.example/" );
    /**
     * Sent as api_version in every request body, and so also covered by the signature.
     */
    protected static final String API_VERSION = "1.10.0";

    /**
     * Set by registDevice and read by post and addOAuthParams; these are static, so the most
     * recent registDevice call that got past the isRegisting check decides the ID and key for
     * every later request.
     */
    private static String appId;
    private static String secretKey;
    /**
     * Seconds getDeviceId waits for the Firebase installation ID before it gives up and returns
     * null.
     */
    private static final int deviceidTimeoutSecond = 5;
    /**
     * When true, generateNotification returns before building anything.
     */
    private static boolean hideNotification = false;

    /**
     * Intent extra keys that generateNotification writes and handleIntent reads back, so both
     * sides must use these same strings.
     */
    private final static String NOTIFICATION_KEY_LAUNCH = "com.calvotor.pnote.launch";
    private final static String NOTIFICATION_KEY_MID = "com.calvotor.pnote.mid";
    /**
     * True while a registDevice worker thread runs; volatile so that the reset on the worker
     * thread is seen by callers on other threads.
     */
    protected volatile static boolean isRegisting = false;
    /**
     * One channel ID is used for every notification; the name and description below are the
     * fallbacks used when the app has no pnote_channel_name or pnote_channel_description string
     * resource.
     */
    private static final String PNOTE_CHANNEL_ID = "com.calvotor.pnote.channel";
    private static final String PNOTE_CHANNEL_NAME = "プッシュ通知";
    private static final String PNOTE_CHANNEL_DESCRIPTION = "プッシュ配信のお知らせです。";

    /**
     * Only affects notifications built after the call, because generateNotification reads the flag
     * each time; notifications already shown stay.
     */
    public static void hideNotification( boolean hide ) {
        hideNotification = hide;
    }

    /**
     * Lets Unity check whether a registDevice worker thread is still running.
     */
    public static boolean getRegisting() {
        return isRegisting;
    }

    /**
     * Asks Firebase Messaging for the current token without blocking; on success the token goes to
     * Unity's OnDeviceTokenReceived, and on failure only a log line is written, so Unity gets no
     * callback at all.
     */
    public static void requestDeviceToken() {
        Log.d( TAG, "requestDeviceToken" );
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if ( task.isSuccessful() ) {
                            String deiceToken = task.getResult();
                            Log.d( TAG, "deiceToken auto:" + deiceToken );
                            UnitySendMessage( "OnDeviceTokenReceived", deiceToken );
                        }
                        else {
                            Log.e( TAG, "deiceToken faild" );
                        }
                    }
                } );
    }


    /**
     * デバイス情報を登録する。
     *
     * @param deviceToken Firebaseから取得した端末のトークン。
     * @param appId       自アプリのAppID。
     * @param secretKey   自アプリのSecretKey。
     */
    public synchronized static void registDevice(
            final String deviceToken,
            String appId,
            String secretKey,
            final String guid,
            final String noahId
    ) {
        Log.d( TAG, "registDevice start" );
        // synchronized makes this check and the set below one atomic step among callers; the flag
        // stays true until the worker's finally block, so a second call during a request returns
        // at once and does not store its appId or secretKey.
        if ( isRegisting ) {
            Log.d( TAG, "isRegisting" );
            return;
        }

        // Stored before the thread starts, so post on the worker signs with these values.
        PnoteUtil.appId = appId;
        PnoteUtil.secretKey = secretKey;
        isRegisting = true;
        // The work runs on a new thread because getDeviceId can block for up to
        // deviceidTimeoutSecond and post does blocking network I/O.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A TreeMap keeps keys sorted, so the body that retrieveParams builds
                        // lists fields in key order.
                        final Map< String, String > params = new TreeMap<>();

                        //deviceid
                        String deviceId = getDeviceId();
                        // Without an installation ID nothing is sent and Unity gets no callback;
                        // the flag is cleared here so that a later call can try again.
                        if ( deviceId == null ) {
                            Log.e( TAG, "uid is null" );
                            isRegisting = false;
                            return;
                        }
                        // device_id is the Firebase installation ID, not the messaging token,
                        // which is sent as device_token.
                        params.put( "device_id", deviceId );

                        //device_token
                        params.put( "device_token", deviceToken );

                        //app_version
                        params.put( "app_version", getApplicationVersionName( getContext() ) );

                        //noah_id
                        if ( noahId != null && ! noahId.isEmpty() ) {
                            // A null or empty noah_id or guid is left out of the body instead of
                            // being sent as an empty value.
                            params.put( "noah_id", noahId );
                        }

                        //guid
                        if ( guid != null && ! guid.isEmpty() ) {
                            params.put( "guid", guid );
                        }

                        //os
                        params.put( "os", "2" );

                        //os_version
                        params.put( "os_version", Build.VERSION.RELEASE );

                        //timezone
                        SimpleDateFormat sdf = new SimpleDateFormat( "Z", Locale.US );
                        // Pattern Z gives the offset from UTC as sign and four digits, e.g. +0900
                        // for a zone nine hours ahead; Locale.US keeps those digits ASCII.
                        sdf.setTimeZone( TimeZone.getDefault() );
                        params.put( "timezone", sdf.format( new Date() ) );

                        //language
                        params.put( "language", getLanguage() );

                        try {
                            // post returns null on an HTTP or network error, which Unity gets
                            // as OnDeviceTokenReceiveError.
                            String result = post( "device/regist", params );
                            if ( result == null ) {
                                throw new IOException( "device/regist failed" );
                            }
                            // The raw response body goes to Unity unparsed.
                            UnitySendMessage( "OnDeviceTokenRegistered", result );
                        }
                        catch ( Exception e ) {
                            // getMessage can be null, and UnitySendMessage then skips the callback
                            // and only logs, so Unity may get no error callback for such an
                            // exception.
                            String errMsg = e.getMessage();
                            Log.e( TAG, e.getMessage(), e );
                            UnitySendMessage( "OnDeviceTokenReceiveError", errMsg );
                        }
                        finally {
                            // Cleared before the read-receipt step, so a new registDevice can
                            // start while sendMessageCounter is still pending.
                            isRegisting = false;
                        }

                        //Midがあれば既読通知を送る
                        try {
                            // getMid removes the stored ID while reading it, so each saved ID is
                            // reported at most once through this path, whether or not the receipt
                            // request succeeds.
                            String midStr = getMid( getContext() );
                            if ( midStr != null ) {
                                // sendMessageCounter starts its own thread and looks up the device
                                // ID again.
                                sendMessageCounter( midStr );
                            }
                        }
                        catch ( Exception e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }

                        Log.d( TAG, "isRegisting:" + getRegisting() );
                        Log.d( TAG, "registDevice end" );
                    }
                }
        ).start();
    }


    /**
     * デバイス情報の削除リクエストを送る
     */
    public static void unregistDevice() {
        // Runs on its own thread; with no installation ID it returns without sending, and failures
        // are only logged, so the caller never learns the outcome.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        String deviceId = getDeviceId();
                        if ( deviceId == null ) {
                            return;
                        }

                        final Map< String, String > params
                                = new TreeMap< String, String >();
                        params.put( "device_id", deviceId );

                        try {
                            // The response, or null on an HTTP error, is not used.
                            post( "device/unregist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }

                    }
                }
        ).start();
    }


    /**
     * メッセージを指定された端末に配信する。
     *
     * @param senderGuid     送信者のGUID。
     * @param receiverGuids  受信者のGUID。
     * @param message        配信メッセージ。
     * @param launchOption   起動オプション。
     */
    public static void sendMessage(
            final String senderGuid,
            final String receiverGuids,
            final String message,
            final String launchOption
    ) {
        // Runs on a new thread; the only feedback is post's OnPnoteDebugMessage callbacks and log
        // lines.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();
                        params.put( "sender_guid", senderGuid );
                        params.put( "receiver_guids", receiverGuids );
                        // A null launchOption or receiverGuids stays in the map and retrieveParams
                        // sends it as an empty value.
                        params.put( "launch" , launchOption );
                        try {
                            // The message is percent-encoded here and retrieveParams encodes every
                            // value again for the body, so it arrives encoded twice: a space
                            // becomes %20 here and %2520 in the body. If encoding fails, the
                            // message key is left out.
                            params.put( "message", urlEncode( message ) );
                        }
                        catch ( UnsupportedEncodingException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }

                        //language
                        params.put( "language", getLanguage() );

                        //timezone
                        SimpleDateFormat sdf = new SimpleDateFormat( "Z", Locale.getDefault() );
                        // The Z pattern yields an offset such as -0500 for a zone five hours
                        // behind UTC.
                        sdf.setTimeZone( TimeZone.getDefault() );
                        params.put( "timezone", sdf.format( new Date() ) );

                        try {
                            post( "message/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }

    /**
     * Same message/regist request as sendMessage, but receivers are given as receiver_noahids
     * instead of receiver_guids; noahIds is passed as is, so the caller decides its list format.
     */
    public static void sendMessageToNoahIds(
            final String senderGuid,
            final String noahIds,
            final String message,
            final String launchOption
    ) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();
                        params.put( "sender_guid", senderGuid );
                        params.put( "receiver_noahids", noahIds );
                        params.put( "launch", launchOption );
                        try {
                            params.put( "message", urlEncode( message ) );
                        }
                        catch ( UnsupportedEncodingException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }

                        //language
                        params.put( "language", getLanguage() );

                        //timezone
                        SimpleDateFormat sdf = new SimpleDateFormat( "Z", Locale.getDefault() );
                        sdf.setTimeZone( TimeZone.getDefault() );
                        params.put( "timezone", sdf.format( new Date() ) );

                        try {
                            post( "message/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }


    /**
     * 既読通知を送る。
     *
     * @param mid メッセージID
     */
    public static void sendMessageCounter( final String mid ) {
        // Sends the read receipt for message ID mid with os fixed at 2; nothing is sent when no
        // installation ID is available.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();
                        params.put( "mid", mid );
                        params.put( "os", "2" );

                        String deviceId = getDeviceId();
                        if ( deviceId == null || deviceId.equals( "" ) ) {
                            return;
                        }
                        params.put( "device_id", deviceId );

                        try {
                            post( "message/counter", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }

    /**
     * タグを指定端末に設定する。
     *
     * @param tags 設定するタグ。
     * @param guid GUID。
     */
    public static void registTags( final String tags, final String guid ) {
        // Posts tags as given, plus device_id and a guid only when it is non-empty, to tag/regist;
        // without an installation ID nothing is sent.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();

                        params.put( "tags", tags );

                        String deviceId = getDeviceId();
                        if ( deviceId == null || deviceId.equals( "" ) ) {
                            return;
                        }
                        params.put( "device_id", deviceId );

                        if ( guid != null && ! guid.equals( "" ) ) {
                            params.put( "guid", guid );
                        }
                        try {
                            post( "tag/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }

    /**
     * タグを指定端末に設定する。
     * 空のタグの場合は負の数を指定する。
     *
     * @param tags　 設定するタグ名。
     * @param tag    設定するタグの番号の配列
     * @param guid   GUID。
     */
    public static void registTags( final String tags, final int[] tag, final String guid ) {
        // tag must be non-null, since its length is read on the worker thread before any request
        // is built.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();

                        //tags
                        params.put( "tags", tags );

                        //tag1以降
                        String strTag = "";
                        // Array positions map to tag1, tag2 and so on, and a negative entry is
                        // sent as an empty value: {5, -1, 7} gives tag1=5, tag2= and tag3=7.
                        for ( int i = 0; i < tag.length; i++ ) {
                            strTag = String.valueOf( tag[ i ] );
                            if ( tag[ i ] < 0 ) {
                                strTag = "";
                            }
                            params.put( "tag" + ( i + 1 ), strTag );
                        }

                        String deviceId = getDeviceId();
                        if ( deviceId == null || deviceId.equals( "" ) ) {
                            return;
                        }
                        params.put( "device_id", deviceId );

                        if ( guid != null && ! guid.equals( "" ) ) {
                            params.put( "guid", guid );
                        }
                        try {
                            post( "tag/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }

    /**
     * タグを1つ指定端末に設定する。
     * 空のタグの場合は負の数を指定する。
     *
     * @param tag    設定するタグの番号
     * @param index  設定するインデックス番号
     * @param guid   GUID。
     */
    public static void registSingleTag( final int tag, final int index, final String guid ) {

        // Sends one numbered tag field to the same tag/regist endpoint that registTags uses.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap< String, String >();

                        //tag
                        String strTag = String.valueOf( tag );
                        if ( tag < 0 ) {
                            strTag = "";
                        }
                        // index is used unchanged in the key, so index 3 targets tag3, the key
                        // that registTags gives to the third array entry; a negative tag, e.g. -1,
                        // sends that key with an empty value.
                        params.put( "tag" + ( index ), strTag );

                        String deviceId = getDeviceId();
                        if ( deviceId == null || deviceId.equals( "" ) ) {
                            return;
                        }
                        params.put( "device_id", deviceId );

                        if ( guid != null && ! guid.equals( "" ) ) {
                            params.put( "guid", guid );
                        }
                        try {
                            post( "tag/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }


    /**
     * optionarams is expected to be a JSON object string whose top-level entries become extra body
     * fields next to send_os and message.
     */
    public static void registNotification( final String message, final String sendOs, final String optionarams  ) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap<>();
                        params.put( "send_os", sendOs);
                        params.put( "message", message );


                        try {
                            // If the string is not a valid JSON object, no extra fields are added,
                            // but the request is still sent with send_os and message.
                            JSONObject jsonObj = new JSONObject( optionarams );
                            Iterator< String > ite = jsonObj.keys();
                            while ( ite.hasNext() ) {
                                String key = ite.next();
                                Object value = null;
                                try {
                                    value = jsonObj.get( key );
                                    // Only values that are exactly the empty string are skipped;
                                    // numbers, nested objects, arrays and JSONObject.NULL are sent
                                    // as their toString text, e.g. 3 becomes "3" and
                                    // JSONObject.NULL becomes "null".
                                    if ("".equals( value )){
                                        continue;
                                    }
                                    String valueString = value.toString();
                                    // A JSON key named message or send_os overwrites the value set
                                    // above, since TreeMap.put replaces.
                                    params.put( key, valueString );
                                }
                                catch ( JSONException e ) {
                                }
                            }
                        }
                        catch ( JSONException e ) {
                            e.printStackTrace();
                        }

                        // Each body field is logged at debug level before the request.
                        String debugMessag = "params:";
                        Log.d( TAG, debugMessag );

                        for ( Map.Entry< String, String > entry : params.entrySet() ) {
                            debugMessag = "   " + entry.getKey() + " :" + entry.getValue();
                            Log.d( TAG, debugMessag );
                        }

                        try {
                            post( "notification/regist", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }

                    }
                }
        ).start();
    }

    /**
     * optionparams must be non-null; only its start, end and page keys are read, any other keys
     * are ignored, and the response reaches Unity only through the debug callback.
     */
    public static void listNotification(
            final String by,
            final String status,
            final Map< String, String > optionparams
    ) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Map< String, String > params = new TreeMap<>();
                        params.put( "by", by );
                        params.put( "status", status );
                        String key[] = { "start", "end", "page" };
                        // A key that is present but empty is skipped, e.g. page="" sends no page
                        // field at all.
                        for ( int i = 0; i < key.length; i++ ) {
                            if ( optionparams.containsKey( key[ i ] ) ) {
                                String value = optionparams.get( key[ i ] );
                                if ( "".equals( value ) ) {
                                    continue;
                                }
                                params.put( key[ i ], value );
                            }
                        }

                        String debugMessag = "params:";
                        Log.d( TAG, debugMessag );

                        for ( Map.Entry< String, String > entry : params.entrySet() ) {
                            debugMessag = "   " + entry.getKey() + " :" + entry.getValue();
                            Log.d( TAG, debugMessag );
                        }

                        try {
                            post( "notification/list", params );
                        }
                        catch ( InvalidKeyException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( NoSuchAlgorithmException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                        catch ( IOException e ) {
                            Log.e( TAG, e.getMessage(), e );
                        }
                    }
                }
        ).start();
    }

    /**
     * APIへのPOST処理.
     *
     * @param urlAddress APIのパス
     * @param params     パラメータ
     * @return レスポンス形式の文字列
     * @throws InvalidKeyException      例外
     * @throws NoSuchAlgorithmException 例外
     * @throws IOException              例外
     */
    public static String post(
            String urlAddress,
            Map< String, String > params
    ) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            IOException {

        // These go into the caller's own map, so after post returns the caller's params also holds
        // app_id and api_version.
        params.put( "app_id", appId );
        params.put( "api_version", API_VERSION );

        URL url;
        BufferedReader in;

        // The full URL enters the signature base string, so the value signed is exactly the URL
        // requested.
        url = new URL( BASE_URL + urlAddress );

        // OAuth fields stay separate from the body: they are merged with params only to build the
        // signature, and are sent only in the Authorization header.
        Map< String, String > oauthParameters = new TreeMap< String, String >();
        addOAuthParams( oauthParameters );
        Map< String, String > tmpParams = new TreeMap< String, String >();
        tmpParams.putAll( oauthParameters );
        tmpParams.putAll( params );

        String signatureBaseString

                = createSignatureBaseString( "POST", url.toString(), tmpParams );
        // The key is secretKey plus '&', see encryptHmacSha1; the signature is over the base
        // string that createSignatureBaseString built from the sorted merged fields.
        byte[] signiture
                = encryptHmacSha1( secretKey, signatureBaseString );
        // Without NO_WRAP the encoder appends a line break, which would end up inside the
        // Authorization header.
        oauthParameters.put( "oauth_signature", Base64.encodeToString( signiture, Base64.NO_WRAP ) );
        String oauthHeaderString
                = createAuthorizationHeader( oauthParameters );
        // The body holds only params, not the OAuth fields, with each value percent-encoded by
        // retrieveParams.
        String bodyString
                = retrieveParams( params );


        // ログ
        Log.d( TAG, "BASE          :" + BASE_URL );
        Log.d( TAG, "POST          :" + urlAddress );
        Log.d( TAG, "BODY          :" + bodyString );
        Log.d( TAG, "AUTHORIZATION :" + oauthHeaderString );
        // Unity gets the request body on OnPnoteDebugMessage before the request is sent.
        UnitySendMessage( "OnPnoteDebugMessage", bodyString );


        // openConnection only creates the connection object; the network work starts when the
        // output stream is opened below.
        HttpURLConnection connection = ( HttpURLConnection ) url.openConnection();

        // An IOException while sending is only logged, and execution then goes on to read the
        // response below.
        try {
            Log.d( TAG, "connect start" );
            //Post Send
            connection.setDoOutput( true );
            connection.setRequestMethod( "POST" );
            connection.addRequestProperty( "Authorization", oauthHeaderString );
            connection.addRequestProperty( "Accept", "*/*" );
            // The body is pure ASCII after percent-encoding, so the default charset PrintStream
            // uses does not change it; opening the output stream already connects, so the connect
            // call after it adds nothing.
            PrintStream ps = new PrintStream( connection.getOutputStream() );
            ps.print( bodyString );
            ps.close();
            connection.connect();
            Log.d( TAG, "connect end" );
        }
        catch ( IOException e ) {
            Log.e( TAG, e.getMessage(), e );
        }

        // Lines are joined without separators, so a response body that spans several lines loses
        // its line breaks.
        String resultString = "";

        try {
            in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
            String line;
            while ( ( line = in.readLine() ) != null ) {
                resultString += line;
            }
            Log.d( TAG, "RESPONSE    :" + connection.getResponseCode() + " : " + resultString );
            UnitySendMessage( "OnPnoteDebugMessage", resultString );
            return resultString;

        }
        catch ( IOException e ) {
            // HttpURLConnection.getInputStream throws for status 400 and above, so an error status
            // lands here along with network failures; the error body goes to Unity's debug
            // callback and post returns null either way.
            try {
                resultString = "";
                int responseCode = connection.getResponseCode();
                // An error status without a body has no error stream.
                InputStream errorStream = connection.getErrorStream();
                if ( errorStream != null ) {
                    in = new BufferedReader( new InputStreamReader( errorStream ) );
                    String line;
                    while ( ( line = in.readLine() ) != null ) {
                        resultString += line;
                    }
                }
                Log.e( TAG, "RESPONSE    :" + responseCode + " : " + resultString );
                UnitySendMessage( "OnPnoteDebugMessage", resultString );
            }
            catch ( IOException ex ) {
                Log.e( TAG, ex.getMessage(), ex );
                UnitySendMessage( "OnPnoteDebugMessage", ex.getMessage() );
            }
            return null;
        }
        finally {
            // Runs on both paths, after the return value has been computed.
            connection.disconnect();
        }
    }

    /**
     * 認証用パラメータのセット.
     *
     * @param params 認証パラメータ
     * @return 認証パラメータ
     */
    private static Map< String, String > addOAuthParams(
            Map< String, String > params ) {
        // The consumer key is appId; the timestamp is whole Unix seconds, e.g. 1234567
        // milliseconds becomes 1234.
        params.put( "oauth_consumer_key",     appId);
        params.put( "oauth_signature_method", "HMAC-SHA1" );
        params.put( "oauth_timestamp", String.valueOf( System.currentTimeMillis() / 1000L ) );
        // A random UUID per request is the nonce, so two requests within the same second still
        // differ.
        params.put( "oauth_nonce", String.valueOf( UUID.randomUUID() ) );
        params.put( "oauth_version", "1.0" );
        return params;
    }

    /**
     * HMAC-SHA1 署名アルゴリズム.
     *
     * @param key   鍵
     * @param value 値
     * @return 署名された値
     * @throws NoSuchAlgorithmException 例外
     * @throws InvalidKeyException      例外
     */
    private static byte[] encryptHmacSha1( String key, String value ) throws
            NoSuchAlgorithmException, InvalidKeyException {
        // The OAuth 1.0 signing key is the consumer secret, '&', then the token secret; no token
        // is used, so nothing follows the '&'.
        key = key + "&";
        // getBytes here and below uses the platform default charset, which on Android is UTF-8;
        // the base string is ASCII anyway after percent-encoding.
        SecretKey signingKey = new SecretKeySpec( key.getBytes(), "HmacSHA1" );
        Mac mac = Mac.getInstance( signingKey.getAlgorithm() );
        mac.init( signingKey );
        return mac.doFinal( value.getBytes() );
    }

    /**
     * 変換.
     * 連想配列パラメーターを「(キー)=(値)」形式、「&」区切りに変換。
     *
     * @param params パラメータ
     * @return 変換後の文字列
     * @throws UnsupportedEncodingException 例外
     */
    public static String retrieveParams(
            Map< String, String > params
    ) throws
            UnsupportedEncodingException {
        // Entries are joined in the map's iteration order and keys are not encoded; with a TreeMap
        // {b="x y", a="1"} gives a=1&b=x%20y.
        String paramString = "";
        for ( Map.Entry< String, String > entry : params.entrySet() ) {
            String value = entry.getValue();
            // A null value is sent as an empty value rather than dropped, e.g. key k mapped to
            // null becomes k=.
            if ( value == null ) {
                value = "";
            }
            if ( paramString.equals( "" ) ) {
                paramString += entry.getKey() + "=" + urlEncode( value );
            }
            else {
                paramString += "&" + entry.getKey()
                        + "=" + urlEncode( value );
            }
        }
        return paramString;
    }

    /**
     * UTF-8 へのエンコード 及び '+' 記号の置き換え.
     * UTF-8 でエンコードした後、'+' を '%20' にする.
     *
     * @param value エンコードしたい文字列
     * @return UTF-8 へのエンコード及び'+'の変換
     * @throws UnsupportedEncodingException エンコードに失敗
     */
    public static String urlEncode( String value ) throws UnsupportedEncodingException {
        // 空白が'+'に変換されるので、'%20'に置き換える
        String encoded = URLEncoder.encode( value, "UTF-8" );
        // URLEncoder turns spaces into + and a literal plus into %2B, so every + left is a space:
        // "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". value must be non-null, as URLEncoder
        // throws on null.
        return ( encoded.indexOf( "+" ) == - 1 ) ? encoded : encoded.replaceAll( "\\+", "%20" );
    }

    public static String getDeviceId() {
        // Each call waits on its own holder, so concurrent calls cannot clear each other's result.
        final AtomicReference< String > deviceContainer = new AtomicReference<>();
        try {
            // addOnCompleteListener without an executor delivers on the main thread, so a call
            // from the main thread blocks that delivery and always ends in the timeout with null;
            // the callers in this class run it on worker threads.
            FirebaseInstallations.getInstance().getId()
                    .addOnCompleteListener(
                            new OnCompleteListener< String >() {
                                @Override
                                public void onComplete(
                                        Task< String > task
                                ) {
                                    if ( task.isSuccessful() ) {
                                        deviceContainer.set( task.getResult() );
                                        Log.d( TAG, "deviceid :" + deviceContainer.get() );
                                    }
                                    else {
                                        Log.e( TAG, "deviceid faild" );
                                    }
                                }
                            }
                    );
        }
        catch ( Exception e ) {
            Log.e( TAG, e.getMessage(), e );
        }

        // 取得完了をタイムアウト付きで待つ
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The task spins on the holder rather than sleeping, so it keeps one executor thread busy
        // until the ID arrives or the task is interrupted.
        Future< String > future = executorService.submit( new Callable< String >() {
            @Override
            public String call() throws Exception {
                // Ends on the interrupt of shutdownNow below when the id never comes.
                while ( deviceContainer.get() == null && ! Thread.currentThread().isInterrupted() ) {
                }
                return deviceContainer.get();
            }
        } );
        try {
            // The holder already has the id that future returns.
            future.get( deviceidTimeoutSecond, TimeUnit.SECONDS );
        }
        catch ( TimeoutException e ) {
            // cancel(true) interrupts the spinning task, which ends its loop.
            future.cancel( true );
            Log.e( TAG, e.getMessage(), e );

        }
        catch ( Exception e ) {
            future.cancel( true );
            Log.e( TAG, e.getMessage(), e );
        }
        finally {
            // shutdownNow interrupts the task again and lets the executor's single thread end on
            // every path, including success.
            executorService.shutdownNow();
        }
        // An empty ID counts as missing, so callers need only a null check to cover both cases.
        if ( deviceContainer.get() == null || deviceContainer.get().equals( "" ) ) {
            return null;
        }
        return deviceContainer.get();
    }

    /**
     * アプリのバージョン名を取得する
     *
     * @return アプリのバージョン名
     */

    private static String getApplicationVersionName( Context context ) {
        // Returns an empty string if the lookup throws, including when context is null;
        // versionName itself can be null, and retrieveParams then sends an empty value.
        String applicationVersion = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            applicationVersion = packageInfo.versionName;
        }
        catch ( Exception e ) {
            Log.e( TAG, e.getMessage(), e );
        }
        return applicationVersion;
    }

    /**
     * シグネチャー作成.
     *
     * @param method     方式
     * @param baseUrl    URL
     * @param parameters パラメータ
     * @return 整形された文字列
     */
    private static String createSignatureBaseString(
            String method, String baseUrl, Map< String, String > parameters
    ) {
        // Builds METHOD&encoded-URL&encoded-params, with the joined parameter string encoded again
        // as a whole: a=1&b=x%20y becomes a%3D1%26b%3Dx%2520y. If encoding throws, the result is
        // an empty string and that is what gets signed.
        String result = "";
        try {
            String params = retrieveParams( parameters );
            result = String.format( "%s&%s&%s", method, urlEncode( baseUrl ), urlEncode( params ) );
        }
        catch ( UnsupportedEncodingException e ) {
            Log.e( TAG, e.getMessage(), e );
        }
        return result;
    }

    /**
     * 認証ヘッダーを作成します。
     *
     * @param oauthParams パラメータ
     * @return 変換された文字列
     */
    private static String createAuthorizationHeader(
            Map< String, String > oauthParams
    ) {
        // Produces OAuth key="value" pairs separated by commas, in the map's sorted key order,
        // with keys and values percent-encoded.
        StringBuilder builder = new StringBuilder( "OAuth " );
        String result = "";
        try {
            for ( String key : oauthParams.keySet() ) {
                String oauthValue = String.format( "%s=\"%s\", ", urlEncode( key ), urlEncode( oauthParams.get( key ) ) );
                builder.append( oauthValue );
            }
            // post always passes six entries, the five from addOAuthParams plus the signature, so
            // cutting the trailing comma and space cannot reach into the OAuth prefix.
            result = builder.substring( 0, builder.length() - 2 );
        }
        catch ( UnsupportedEncodingException e ) {
            Log.e( TAG, e.getMessage(), e );
        }
        return result;
    }


    /**
     * 現在日時を設定したフォーマットで取得する
     */
    public static String getNowDateString( String format ) {
        // Uses the default locale and time zone; an invalid pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat( format );
        return sdf.format( new Date() );
    }


    /**
     * プッシュ通知から起動した場合に、起動引数とメッセージIDを取得する。通知起動でない場合は、何もしない。
     */
    public static void handleIntent( Activity activity, Intent intent ) {

        Bundle bundle;
        // getExtras returns null for an intent without extras, which ends the method with no
        // callback.
        bundle = intent.getExtras();
        if ( bundle != null ) {
            String launchOption = bundle.getString( NOTIFICATION_KEY_LAUNCH );
            Log.d( TAG, "Launch Option: " + launchOption );
            String mid = bundle.getString( NOTIFICATION_KEY_MID );
            Log.d( TAG, "mid : " + mid );

            // Only an intent with a message ID counts as a notification launch; a null launch
            // option is left out of the JSON, since Android's JSONObject.put with a null value
            // removes the key.
            if ( mid != null ) {
                // Saved so that the next registDevice sends the read receipt once registration is
                // done.
                putMid( activity, mid );
                JSONObject json = new JSONObject();
                try {
                    json.put( "launch", launchOption );
                    json.put( "mid", mid );

                    UnitySendMessage( "OnRemoteNotificationReceived", json.toString() );
                }
                catch ( JSONException e ) {
                    Log.e( TAG, e.getMessage(), e );
                }

                //デバイス情報更新
                requestDeviceToken();
            }
        }
    }

    /**
     * 言語情報取得.
     */
    private static String getLanguage() {
        // Takes the first two letters of the default language code, e.g. ja stays ja; a code
        // shorter than two letters gives unknown.
        String language;
        // 言語コードの先頭2文字だけ取得
        if ( Locale.getDefault().getLanguage().length() >= 2 ) {
            language = Locale.getDefault().getLanguage().substring( 0, 2 );
        }
        else {
            language = "unknown";
        }

        // For Chinese the script is added from the country: CN gives zh-Hans and TW gives zh-Hant,
        // while any other country, such as HK, stays plain zh.
        if ( language.equals( "zh" ) ) {
            // 国別コードを取得
            String countly_code = Locale.getDefault().getCountry();
            if ( countly_code.equals( "CN" ) ) {
                // 中華人民共和国（簡体字）
                language += "-Hans";
            }
            else if ( countly_code.equals( "TW" ) ) {
                // 中華民国（繁体字）
                language += "-Hant";
            }
        }

        return language;
    }

    /**
     * ローカルに保存されたMidを取得し、削除する。
     */
    private static String getMid( Context context ) {
        // Reads and removes in one pass; apply writes to disk later, but the in-memory preferences
        // lack the key as soon as apply returns, so a second call gets null.
        SharedPreferences mSP = context.getSharedPreferences( "com.calvotor.pnote.pref", Context.MODE_PRIVATE );
        String mid = mSP.getString( "mid", null );

        SharedPreferences.Editor editor = mSP.edit();
        editor.remove( "mid" );
        editor.apply();

        return mid;
    }

    private static void putMid( Context context, String mid ) {
        // A newer ID overwrites one not yet read, so only the ID of the last tapped notification
        // is kept.
        if ( mid != null ) {
            SharedPreferences mSP = context.getSharedPreferences( "com.calvotor.pnote.pref", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = mSP.edit();
            editor.putString( "mid", mid );
            editor.apply();
        }
    }

    /**
     * Builds a notification with the given push_id and no launch option, message ID or extra
     * fields.
     */
    static void generateNotification(
            Context context,
            int push_id,
            String message,
            int number,
            String soundPath
    ) {
        generateNotification( context, push_id, message, number, soundPath, null, null, null );
    }

    static void generateNotification(
            Context context,
            String message,
            int number,
            String soundPath,
            String launchStr,
            String mid,
            Map< String, String > big
    ) {
        // Always uses notification ID 0, so each notification built through this overload replaces
        // the previous one shown with ID 0.
        generateNotification( context, 0, message, number, soundPath, launchStr, mid, big );
    }

    static void generateNotification(
            Context context,
            int push_id,
            String message,
            int number,
            String soundPath,
            String launchStr,
            String mid,
            Map< String, String > big
    ) {

        if ( hideNotification == true ) {
            return;
        }

        // PnoteMetaData supplies the activity class opened on tap and the small icon ID used
        // below.
        PnoteMetaData metaData = new PnoteMetaData( context );


        if ( metaData.launchActivityClassName == null ) {
            Log.e( TAG, "cannot find com.calvotor.pnote.launch_activity" );
            return;
        }

        Class< ? > activityClass;

        try {
            // The class is loaded by name, so a missing or wrong name means no notification is
            // shown at all.
            activityClass = Class.forName( metaData.launchActivityClassName );
        }
        catch ( ClassNotFoundException e ) {
            Log.e( TAG, "invalid activity class name", e );
            return;
        }

        Intent intent = new Intent( context, activityClass );
        if ( launchStr != null ) {
            intent.putExtra( NOTIFICATION_KEY_LAUNCH, launchStr );
        }
        if ( mid != null ) {
            intent.putExtra( NOTIFICATION_KEY_MID, mid );
        }

        // With SINGLE_TOP an activity already on top is reused and gets this intent through
        // onNewIntent instead of being created again.
        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // The request code is push_id, so only a notification that replaces this one (same
        // push_id) shares its PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // Above Android 11 a PendingIntent has to declare whether it is mutable; here it is made
        // mutable.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.R ) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            Log.d( TAG, "Set Flags:" + Build.VERSION.CODENAME );
        }

        PendingIntent contentIntent = PendingIntent.getActivity( context, push_id, intent, flags );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, PNOTE_CHANNEL_ID );

        builder.setContentIntent( contentIntent );

        // Channels exist only from Android 8; the app's string resources, when present, take
        // precedence over the built-in defaults.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            int channel_name_id = context.getResources().getIdentifier( "pnote_channel_name", "string", context.getPackageName() );
            String channelName;
            if ( channel_name_id != 0 ) {
                channelName = context.getResources().getString( channel_name_id );
            }
            else {
                channelName = PNOTE_CHANNEL_NAME;
            }

            int channel_desc_id = context.getResources().getIdentifier( "pnote_channel_description", "string", context.getPackageName() );
            String channelDescription;
            if ( channel_desc_id != 0 ) {
                channelDescription = context.getResources().getString( channel_desc_id );
            }
            else {
                channelDescription = PNOTE_CHANNEL_DESCRIPTION;
            }

            // createChannel runs for every notification; Android keeps the sound of a channel that
            // already exists, so the sound given on the first call stays for later ones.
            createChannel( context, PNOTE_CHANNEL_ID, channelName, channelDescription, soundPath );
        }
        int smallIconId = metaData.smallIconId;
        // Zero means the metadata has no icon; the fallback is the drawable named app_icon, which
        // is also zero when absent.
        if ( smallIconId == 0 ) {
            smallIconId = context.getResources().getIdentifier( "app_icon", "drawable", context.getPackageName() );
        }
        Log.d( TAG, "app_icon:" + smallIconId );
        builder.setSmallIcon( smallIconId );


        String title = null;
        String subText = null;
        String contentInfo = null;
        String bigContentTitle = null;
        String bigText = null;
        String summaryText = null;
        String imageUrl = null;

        // big supplies optional fields under the keys title, subtext, info, big-content-title,
        // big-text, summary-text and image; absent keys leave a field null.
        if ( big != null ) {
            title = big.get( "title" );
            subText = big.get( "subtext" );
            contentInfo = big.get( "info" );
            bigContentTitle = big.get( "big-content-title" );
            bigText = big.get( "big-text" );
            summaryText = big.get( "summary-text" );
            imageUrl = big.get( "image" );
        }

        builder.setPriority( NotificationCompat.PRIORITY_HIGH );

        builder.setDefaults( NotificationCompat.DEFAULT_VIBRATE );

        // An empty or missing title falls back to the app_name string resource.
        if ( title == null || title.isEmpty() ) {
            int appNameId = context.getResources().getIdentifier( "app_name", "string", context.getPackageName() );
            Log.d( TAG, "appName:" + appNameId );
            title = context.getString( appNameId );
        }

        builder.setContentTitle( title );
        builder.setContentText( message );
        builder.setWhen( System.currentTimeMillis() );
        // A count of zero or less leaves the number unset.
        if ( number > 0 ) {
            builder.setNumber( number );
        }

        if ( subText != null && ! subText.isEmpty() ) {
            builder.setSubText( subText );
        }

        if ( contentInfo != null && ! contentInfo.isEmpty() ) {
            builder.setContentInfo( contentInfo );
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        // The big text style is applied only if a big title, a separate big text or a summary is
        // given; otherwise the plain title and message are shown, and big text falls back to
        // message.
        boolean isStyleApply = false;
        if ( bigContentTitle != null && ! bigContentTitle.isEmpty() ) {
            bigTextStyle.setBigContentTitle( bigContentTitle );
            isStyleApply = true;
        }

        if ( bigText == null || bigText.isEmpty() ) {
            bigText = message;
        }
        else {
            isStyleApply = true;
        }

        bigTextStyle.bigText( bigText );

        if ( summaryText != null && ! summaryText.isEmpty() ) {
            bigTextStyle.setSummaryText( summaryText );
            isStyleApply = true;
        }

        if ( isStyleApply ) {
            builder.setStyle( bigTextStyle );
        }

        // An image replaces the big text style, since the builder keeps only the last style set.
        if ( imageUrl != null && ! imageUrl.isEmpty() ) {
            Log.d( TAG, "imageUrl: " + imageUrl );

            // Up to three downloads are tried on the calling thread, each with a 30 s connect
            // limit; on the main thread Android refuses the network call, every attempt returns
            // null and no picture is shown.
            for ( int i = 0; i < 3; i++ ) {
                Log.d( TAG, "retry_count: " + i );
                Bitmap bitmap = getImageFromURL( imageUrl );
                if ( bitmap != null ) {
                    Log.d( TAG, "imageUrl set: " + imageUrl );
                    NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                    bigStyle.bigPicture( bitmap );
                    builder.setStyle( bigStyle );
                    break;
                }
            }

        }

        // The notification is removed when the user taps it.
        builder.setAutoCancel( true );

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
        // Posting with a push_id already shown replaces that notification.
        notificationManager.notify( push_id, builder.build() );

    }

    private static Bitmap getImageFromURL( String url_str ) {
        Bitmap bitmap = null;
        HttpsURLConnection con = null;
        InputStream is = null;
        int respons_code;

        try {
            URL url = new URL( url_str );
            // The cast needs an https URL; an http URL gives a ClassCastException, caught below,
            // and the result is null.
            con = ( HttpsURLConnection ) url.openConnection();
            con.setDoInput( true );
            // Only connecting has a 30 s limit; reading the body has no timeout set.
            con.setConnectTimeout( 30000 );
            con.connect();

            respons_code = con.getResponseCode();
            Log.d( TAG, "respons_code: " + respons_code );

            // Any status other than 200 returns null without reading the body.
            if ( respons_code == HttpsURLConnection.HTTP_OK ) {
                is = con.getInputStream();
                // decodeStream returns null for data it cannot decode, which counts as a failed
                // attempt in the retry loop.
                bitmap = BitmapFactory.decodeStream( is );
                is.close();
            }
            con.disconnect();

            return bitmap;
        }
        catch ( SocketTimeoutException e ) {
            e.printStackTrace();
            if ( is != null ) {
                try {
                    is.close();
                }
                catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
            if ( con != null ) {
                con.disconnect();
            }
            return null;
        }
        catch ( Exception e ) {
            if ( is != null ) {
                try {
                    is.close();
                }
                catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
            if ( con != null ) {
                con.disconnect();
            }
            e.printStackTrace();
            return null;
        }
    }


    public static void registerLocalPush(
            final int pushId,
            final String msg,
            final long unixTime,
            final String soundPath,
            final int badge
    ) {
        // currentActivity must be non-null; the alarm is set on its UI thread.
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(
                () -> {

                    // intent
                    Intent intent = new Intent( activity.getApplicationContext(), PnoteLocalPushReceiver.class );

                    // パラメータ指定
                    intent.putExtra( "push_id", pushId );
                    // The receiver gets the message, badge count and optional sound name as
                    // extras.
                    intent.putExtra( "message", msg );
                    intent.putExtra( "badge", badge );

                    if ( soundPath != null ) {
                        intent.putExtra( "sound", soundPath );
                    }

                    // pendingIntent
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            activity.getApplicationContext(),
                            pushId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    // pushId is the request code, so scheduling the same pushId again replaces the
                    // earlier alarm and updates its extras through FLAG_UPDATE_CURRENT, while
                    // alarms with different IDs stay side by side.
                    AlarmManager am = ( AlarmManager ) activity.getSystemService( Activity.ALARM_SERVICE );
                    if ( am != null ) {
                        // unixTime is passed straight to AlarmManager, which takes RTC_WAKEUP
                        // times in milliseconds since the epoch; set is inexact on Android 4.4 and
                        // later, so delivery can come later than that time.
                        am.set( AlarmManager.RTC_WAKEUP, unixTime, pendingIntent );
                    }
                }
        );
    }

    public static void unregisterLocalPush(
            final int pushId
    ) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                () -> {
                    // The intent matches the scheduled one by component and request code pushId;
                    // extras are not compared, so none are needed to find the same PendingIntent.
                    Intent intent = new Intent( activity.getApplicationContext(), PnoteLocalPushReceiver.class );

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            activity.getApplicationContext(),
                            pushId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE
                    );
                    // Both the PendingIntent and any alarm registered with it are cancelled.
                    pendingIntent.cancel();
                    AlarmManager am = ( AlarmManager ) activity.getSystemService( Activity.ALARM_SERVICE );
                    if ( am != null ) {
                        am.cancel( pendingIntent );
                    }
                }
        );
    }


    /**
     * 通知音を鳴らす.
     *
     * @param context   コンテキスト
     * @param soundPath サウンドパス
     */
    static void playSound(
            Context context,
            String soundPath
    ) {
        if ( soundPath == null ) {
            return;
        }


        // Raw resources are looked up by name without extension, so "chime.wav" becomes "chime".
        int fileNamePointInt = soundPath.lastIndexOf( "." );
        if ( fileNamePointInt != - 1 ) {
            soundPath = soundPath.substring( 0, fileNamePointInt );
        }

        // An unknown name gives zero and no sound is played.
        int soundId = context.getResources().getIdentifier( soundPath, "raw", context.getPackageName() );
        if ( soundId != 0 ) {
            MediaPlayer mediaPlayer = MediaPlayer.create( context, soundId );
            // The player frees itself when playback completes.
            mediaPlayer.setOnCompletionListener( player -> player.release() );
            mediaPlayer.start();
        }
    }


    /**
     * コンテキストを取得する.
     *
     * @return コンテキスト
     */
    private static Context getContext() {
        // Returns the Unity activity, which is null when none is current; registDevice reads the
        // version name and getMid through it inside a catch.
        return UnityPlayer.currentActivity;
    }


    /**
     * Push通知音用のchannelを生成する
     *
     * @param context     コンテキスト
     * @param id          channelid
     * @param name        チャンネル名
     * @param description チャンネル説明文
     * @param sound       通知音
     */
    private static void createChannel(
            Context context,
            String id,
            String name,
            String description,
            String sound
    ) {

        // Called only on Android 8 or later, where NotificationChannel exists.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel( id, name, importance );
        channel.setDescription( description );

        if ( sound != null ) {

            // 拡張子削除
            int fileNamePointInt = sound.lastIndexOf( "." );
            if ( fileNamePointInt != - 1 ) {
                sound = sound.substring( 0, fileNamePointInt );
            }

            int soundResId = context.getResources().getIdentifier( sound, "raw", context.getPackageName() );
            if ( soundResId != 0 ) {
                // 音声の指定はAttributesBuilderでできる
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
                        .setUsage( AudioAttributes.USAGE_NOTIFICATION )
                        .build();

                Uri soundURI = Uri.parse( "android.resource" + "://" + context.getPackageName() + "/" + soundResId );
                channel.setSound( soundURI, attributes );
            }
        }

        NotificationManager notificationManager = context.getSystemService( NotificationManager.class );
        if ( notificationManager == null ) {
            return;
        }

        // Creating a channel that already exists updates its name and description.
        notificationManager.createNotificationChannel( channel );
    }

    public static void UnitySendMessage(
            String methodName,
            String message
    ) {
        // Null messages are not forwarded to Unity; only a debug line records the method name.
        if ( message != null ) {
            UnityPlayer.UnitySendMessage( PNOTE_GAMEOBJECT_NAME, methodName, message );
        }
        else {
            Log.d( TAG, "UnitySendMessage parameter is null: " + methodName );
        }
    }

}
