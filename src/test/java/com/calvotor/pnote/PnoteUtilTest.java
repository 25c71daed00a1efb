/*
 * Exercises PnoteUtil against a local PnoteServer whose address is put in the pnote.base_url
 * system property when the class loads, with a launcher activity set up before each test. What
 * Unity receives is read back from log lines tagged Unity of the form "Pnote.<method>: <payload>".
 * await counts those lines before an action and waits for the given number of new ones; until
 * polls a check while idling the main looper. push delivers a messaging intent to whichever
 * service the manifest declares and returns the notification posted under id 0.
 */
package com.calvotor.pnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.pnote.server.PnoteServer;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import jp.co.calvotor.am2.mjmobile.ExUnityPlayerActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

// The extra instrumented package gives this class a sandbox of its own, so PnoteUtil is loaded
// there afresh and reads pnote.base_url set below (other test classes load it with the default).
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calvotor.pnote.server")
public class PnoteUtilTest {
    /**
     * APP and SECRET are what the server is built with; DEBUG is the Unity method that mirrors
     * server exchanges, two messages per call, the second being the reply as register and mid read
     * it.
     */
    private static final String APP = "app-1", SECRET = "s3cret", DEBUG = "OnPnoteDebugMessage";
    private static final PnoteServer server;
    /** While set, the server answers every request with 503 and no body. */
    private static volatile boolean down;

    static {
        try {
            server = new PnoteServer(0, APP, SECRET) {
                @Override
                public synchronized void handle(HttpExchange ex) throws IOException {
                    // Checked on every request so a test can set down to make all calls fail; -1
                    // sends the headers with no response body.
                    if (down) {
                        ex.sendResponseHeaders(503, -1);
                        ex.close();
                    } else {
                        super.handle(ex);
                    }
                }
            };
        } catch (Exception e) {
            // A server that cannot start fails the class load, so no test runs without it.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("pnote.base_url", server.baseUrl());
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ExUnityPlayerActivity> launcher;

    @Before
    public void launch() {
        // Each test gets a fresh launcher activity through setup, which tests later hand tapped
        // intents with newIntent.
        launcher = Robolectric.buildActivity(ExUnityPlayerActivity.class,
                new Intent(app, ExUnityPlayerActivity.class)).setup();
    }

    @After
    public void show() {
        // Clears the hidden flag after every test so one that fails while notifications are hidden
        // cannot silence the later tests' notifications.
        PnoteUtil.hideNotification(false);
    }

    private static <T> T until(Callable<T> check) throws Exception {
        // Polls every 10 ms for up to 15 s, idling the main looper each pass so work posted to the
        // main thread runs; a result counts when it is neither null nor Boolean.FALSE.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = check.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
        }
        throw new AssertionError("timed out");
    }

    private static List<String> unity(String method) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("Pnote." + method + ": ")) {
                // The offset skips "Pnote." (6 characters) plus the method plus ": " (2); for
                // OnDeviceTokenReceived, 21 characters long, the payload starts at 29.
                out.add(item.msg.substring(method.length() + 8));
            }
        }
        return out;
    }

    /** Runs action and waits for the next count messages Unity gets for method. */
    private static List<String> await(String method, int count, Runnable action) throws Exception {
        // Counting before the action keeps earlier messages from being taken for this one's; the
        // result is exactly the first count new messages.
        int before = unity(method).size();
        action.run();
        return until(() -> unity(method).size() >= before + count ? unity(method).subList(before, before + count) : null);
    }

    /** registDevice; answers the server's reply as mirrored to Unity. */
    private static String register(String secret, String guid) throws Exception {
        // The second debug message is the server's reply; waiting for the registering flag to
        // clear keeps the next registDevice from being skipped.
        String reply = await(DEBUG, 2, () -> PnoteUtil.registDevice("tok", APP, secret, guid, "n1")).get(1);
        until(() -> !PnoteUtil.getRegisting());
        return reply;
    }

    private static Map<String, String> device() {
        // The server's devices map is looked up by this app's Firebase installation id.
        return server.devices.get(FirebaseInstallations.getInstance().getId().getResult());
    }

    private static String mid(List<String> debug) throws Exception {
        return new JSONObject(debug.get(1)).getString("mid");
    }

    /** Delivers a push to the service the manifest declares; answers the notification shown. */
    private Notification push(String... data) throws Exception {
        // Arguments must come in key-value pairs, e.g. push("message", "hi", "badge", "4") puts
        // string extras message=hi and badge=4.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // The service class is taken from the manifest's match for the intent, not named here, and
        // startCommand delivers the intent to it.
        String name = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        // Returns null when nothing was posted under id 0, which hiddenNotificationsAreNotShown
        // relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void p1_tokenToUnityAndDate() throws Exception {
        String token = await("OnDeviceTokenReceived", 1, PnoteUtil::requestDeviceToken).get(0);
        // The token Unity gets must equal the one Firebase reports, and getNowDateString must
        // format like SimpleDateFormat with the same pattern.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()), PnoteUtil.getNowDateString("yyyy-MM"));
    }

    @Test
    public void p2_registDeviceReadReceiptUnregist() throws Exception {
        String reply = await("OnDeviceTokenRegistered", 1, () -> {
            PnoteUtil.registDevice("tok-2", APP, SECRET, "g2", "n2");
            // The flag is already set when registDevice returns, before the reply reaches Unity.
            assertTrue(PnoteUtil.getRegisting());
        }).get(0);
        until(() -> !PnoteUtil.getRegisting());
        assertEquals("tok-2", new JSONObject(reply).getString("device_token"));
        assertEquals("g2", device().get("guid"));
        assertEquals("n2", device().get("noah_id"));
        assertEquals("8.0.0", device().get("app_version"));

        String mid = mid(await(DEBUG, 2, () -> PnoteUtil.sendMessage("g1", "g2", "hi", "")));
        // Opening the launcher with a mid extra, as a tapped notification does, leaves a read
        // receipt that the next registDevice sends; that call yields four debug messages, two
        // exchanges.
        launcher.newIntent(new Intent(app, ExUnityPlayerActivity.class).putExtra("com.calvotor.pnote.mid", mid));
        await(DEBUG, 4, () -> PnoteUtil.registDevice("tok-2", APP, SECRET, "g2", "n2"));
        assertEquals("1", server.messages.get(mid).get("read"));

        // Read before unregistering so the check below can look for this device's key.
        String id = FirebaseInstallations.getInstance().getId().getResult();
        await(DEBUG, 2, PnoteUtil::unregistDevice);
        assertFalse(server.devices.containsKey(id));
    }

    @Test
    public void p3_messagesAndCounter() throws Exception {
        register(SECRET, "g1");
        // Space and '+' arrive intact, so values are encoded before sending; receivers travel as
        // one comma-separated string.
        String mid = mid(await(DEBUG, 2, () -> PnoteUtil.sendMessage("g1", "g2,g3", "hi there+", "opt")));
        Map<String, String> m = server.messages.get(mid);
        assertEquals("g1 g2,g3 hi there+ opt", m.get("sender_guid") + " " + m.get("receiver_guids") + " " + m.get("message") + " " + m.get("launch"));
        String toNoah = mid(await(DEBUG, 2, () -> PnoteUtil.sendMessageToNoahIds("g1", "n7", "yo", "")));
        assertEquals("n7", server.messages.get(toNoah).get("receiver_noahids"));
        // Marks the message read on the server, the same field the read receipt in p2 sets.
        await(DEBUG, 2, () -> PnoteUtil.sendMessageCounter(mid));
        assertEquals("1", server.messages.get(mid).get("read"));
    }

    @Test
    public void p4_tagsNumberedFromOneNegativeSentEmpty() throws Exception {
        register(SECRET, "g1");
        // Tags are numbered from 1 in array order, so 5 goes to tag1, -1 to tag2 and 12 to tag3;
        // the negative value is sent as empty, so tag2 reads empty.
        await(DEBUG, 2, () -> PnoteUtil.registTags("a,b", new int[] { 5, -1, 12 }, "g4"));
        assertEquals("a,b 5  12 g4", device().get("tags") + " " + device().get("tag1") + " " + device().get("tag2")
                + " " + device().get("tag3") + " " + device().get("guid"));
        // Value comes first and tag number second: 7 lands in tag2 and -3 empties tag1, while the
        // empty and null guids leave the stored guid g4.
        await(DEBUG, 2, () -> PnoteUtil.registSingleTag(7, 2, ""));
        await(DEBUG, 2, () -> PnoteUtil.registSingleTag(-3, 1, null));
        assertEquals(" 7 g4", device().get("tag1") + " " + device().get("tag2") + " " + device().get("guid"));
        // The two-argument form replaces the tags string and the guid.
        await(DEBUG, 2, () -> PnoteUtil.registTags("x", "g5"));
        assertEquals("x g5", device().get("tags") + " " + device().get("guid"));
    }

    @Test
    public void p5_notificationsEmptyOptionsSkipped() throws Exception {
        register(SECRET, "g1");
        int n = server.notifications.size();
        // The option with an empty value (url) is left out and the number 3 is stored as "3"; the
        // id field is cut from the comparison since it is n+1, the count of notifications so far.
        await(DEBUG, 2, () -> PnoteUtil.registNotification("sale", "2", "{\"title\":\"T\",\"url\":\"\",\"n\":3}"));
        assertEquals("{message=sale, n=3, send_os=2, title=T}", server.notifications.get(n).toString().replace("id=" + (n + 1) + ", ", ""));
        Map<String, String> options = new HashMap<>();
        options.put("start", "2020");
        options.put("end", new String("")); // as from Unity: not the interned literal
        options.put("x", "y");
        // The reply echoes start, by and status but carries neither the empty end nor x.
        JSONObject reply = new JSONObject(await(DEBUG, 2, () -> PnoteUtil.listNotification("date", "open", options)).get(1));
        assertEquals("2020 date open", reply.getString("start") + " " + reply.getString("by") + " " + reply.getString("status"));
        assertFalse(reply.has("end") || reply.has("x"));
        JSONArray list = reply.getJSONArray("notifications");
        // The notification just registered is the last in the list.
        assertEquals("sale", list.getJSONObject(list.length() - 1).getString("message"));
    }

    @Test
    public void p6_localPushAlarmNotificationAndCancel() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Reusing push id 3 replaces the first alarm and unregistering 4 cancels its alarm, so
        // only the alarm at 1000 remains.
        PnoteUtil.registerLocalPush(3, "replaced", 500L, null, 1);
        PnoteUtil.registerLocalPush(3, "local hi", 1000L, null, 2);
        PnoteUtil.registerLocalPush(4, "later", 2000L, null, 0);
        PnoteUtil.unregisterLocalPush(4);
        List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(1000L, left.get(0).triggerAtTime);
        // Firing runs the alarm's receiver, which posts under push id 3 with the badge 2 as the
        // notification's number.
        shadowOf(alarms).fireAlarm(left.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("local hi", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shown.number);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ExUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // A later remote push's launch option and mid stay off this notification's tap.
        push("message", "remote", "launch", "L2", "mid", "m2");
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("com.calvotor.pnote.mid"));
    }

    @Test
    public void p7_remotePushTapReachesUnity() throws Exception {
        // Each extended field lands in its notification extra, and the badge string "4" is parsed
        // into the number.
        Notification shown = push("message", "remote hi", "badge", "4", "launch", "L1", "mid", "m7", "title", "T7",
                "subtext", "sub", "big-content-title", "BT", "big-text", "long text", "summary-text", "S7");
        assertEquals("T7 remote hi sub BT long text S7 4", shown.extras.getString(Notification.EXTRA_TITLE) + " "
                + shown.extras.getString(Notification.EXTRA_TEXT) + " " + shown.extras.getString(Notification.EXTRA_SUB_TEXT) + " "
                + shown.extras.getString(Notification.EXTRA_TITLE_BIG) + " " + shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                + " " + shown.extras.getString(Notification.EXTRA_SUMMARY_TEXT) + " " + shown.number);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Handing the tapped intent to the launcher sends Unity a JSON object of launch and mid.
        String json = await("OnRemoteNotificationReceived", 1, () -> launcher.newIntent(tap)).get(0);
        assertEquals("{\"launch\":\"L1\",\"mid\":\"m7\"}", json);
    }

    @Test
    public void bigTextStyleOnlyWithBigFieldsTapWithoutMidIgnored() throws Exception {
        // Without big fields no style template is set, and a tap carrying no mid sends Unity
        // neither a remote-notification nor a token message.
        Notification plain = push("message", "plain", "launch", "L");
        assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
        launcher.newIntent(shadowOf(plain.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity("OnRemoteNotificationReceived").isEmpty() && unity("OnDeviceTokenReceived").isEmpty());

        // The picture cannot load (only https works), so the big-text style stays.
        Notification summary = push("message", "body", "summary-text", "S", "image", "http://127.0.0.1:1/x.png");
        // summary-text alone selects BigTextStyle, whose big text is the message body.
        assertEquals(Notification.BigTextStyle.class.getName(), summary.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("body S", summary.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + " " + summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void hiddenNotificationsAreNotShown() throws Exception {
        PnoteUtil.hideNotification(true);
        // While hidden, nothing is posted under id 0, so push returns null.
        assertNull(push("message", "quiet"));
        PnoteUtil.hideNotification(false);
        assertNotNull(push("message", "loud"));
    }

    @Test
    public void signatureCheckedAndValuesEncoded() throws Exception {
        // Space becomes %20 rather than +, '+' becomes %2B, é becomes its UTF-8 bytes, and '*' is
        // left as is.
        assertEquals("a%20b%2Bc%C3%A9*", PnoteUtil.urlEncode("a b+cé*"));
        Map<String, String> params = new TreeMap<>();
        params.put("b", null);
        params.put("a", "x y&z=1");
        // A null value is sent as empty; the TreeMap keeps keys sorted, so a comes before b.
        assertEquals("a=x%20y%26z%3D1&b=", PnoteUtil.retrieveParams(params));

        int registered = unity("OnDeviceTokenRegistered").size();
        // A wrong secret yields the server's error JSON and no OnDeviceTokenRegistered message.
        assertEquals("{\"error\":\"bad signature\"}", register("wrong", "refused"));
        assertEquals(registered, unity("OnDeviceTokenRegistered").size());
        // A guid full of reserved characters survives encoding and the signature check unchanged.
        register(SECRET, "g 1+é&=~*");
        assertEquals("g 1+é&=~*", device().get("guid"));

        // With the server down, the reply mirrored to Unity is empty; finally resets the static
        // flag even if the assertion fails, since later tests share it.
        down = true;
        try {
            assertEquals("", await(DEBUG, 2, () -> PnoteUtil.sendMessage("g1", "g2", "hi", "")).get(1));
        } finally {
            down = false;
        }
    }

    @Test
    public void registDeviceWhileOneRunsIsSkipped() throws Exception {
        await("OnDeviceTokenRegistered", 1, () -> {
            // The second call arrives while the first runs, so it is dropped and logged as
            // isRegisting under tag Pnote, and the device keeps the first token and guid.
            PnoteUtil.registDevice("t1", APP, SECRET, "first", "");
            PnoteUtil.registDevice("t2", APP, SECRET, "second", "");
        });
        until(() -> !PnoteUtil.getRegisting());
        assertTrue(ShadowLog.getLogsForTag("Pnote").stream().anyMatch(l -> l.msg.equals("isRegisting")));
        assertEquals("t1 first", device().get("device_token") + " " + device().get("guid"));
    }

    @Test
    public void noDeviceIdNothingSent() throws Exception {
        // The main looper is not run, so the installation id never arrives within getDeviceId's 5 s.
        PnoteUtil.registDevice("t", APP, SECRET, "g", "");
        // Waits on the flag without idling the looper, so the installation id stays undelivered;
        // the flag still clears and Unity gets no debug message, so nothing was sent.
        for (long end = System.currentTimeMillis() + 15000; PnoteUtil.getRegisting() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PnoteUtil.getRegisting());
        assertTrue(unity(DEBUG).isEmpty());
    }
}
