/*
 * Launches ExUnityPlayerActivity under Robolectric and checks what Unity receives, read back as
 * log lines tagged "Unity", along with the values its device-info plug-ins return. The helpers
 * chain together: view builds an ACTION_VIEW intent tied to the app package, launch runs the
 * activity through setup, and unityMessages returns the Unity messages in the order they were
 * logged. Tests that fake system services configure the shadow service after launch and before
 * calling the plug-in getter. The network test changes the shadow between calls and expects a new
 * answer each time, so that plug-in must read the service on every call.
 */
package jp.co.calvotor.am2.mjmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.List;

import jp.co.calvotor.am2.mjmobile.deviceinfo.GetWifiInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Prefix of each message the URL setter sends to Unity; the URL follows it directly, so a
     * message equal to the bare prefix means the URL was empty.
     */
    static final String URL_SETTER = "CustomURLSchemeSetter.setURLFromCustomURLScheme: ";

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, so
     * everything sent at launch is already in the log when this returns.
     */
    static ActivityController<ExUnityPlayerActivity> launch(Intent intent) {
        return Robolectric.buildActivity(ExUnityPlayerActivity.class, intent).setup();
    }

    static Intent view(String url) {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's own package makes the manifest's intent filters choose
        // the activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
    }

    static List<String> unityMessages() {
        // Keeps the log order, so tests can compare whole message sequences with List.of.
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void launchSendsSchemeUrlAndWiresPlugins() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = view("mjmobile://open?page=shop");
        // Confirms the manifest routes the mjmobile scheme to ExUnityPlayerActivity before the
        // activity is built from the same intent.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ExUnityPlayerActivity.class.getName(), resolved.activityInfo.name);

        ExUnityPlayerActivity activity = launch(intent).get();
        assertSame(activity, ExUnityPlayerActivity.currentActivity);
        // Exactly one message is expected, so the URL must be sent once per launch and not again
        // on resume.
        assertEquals(List.of(URL_SETTER + "mjmobile://open?page=shop"), unityMessages());
        assertNotNull(activity.GetBatteryInfoPlugin());
        assertNotNull(activity.GetWebViewPlugin());
        // The channel must exist right after launch; nothing else in the test creates it.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("com.calvotor.pnote.channel"));

        // The activity must stay open when back is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void plainLaunchSendsEmptyUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent carries no data URI, so Unity gets the prefix with an empty URL.
        launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals(List.of(URL_SETTER), unityMessages());
    }

    @Test
    public void newIntentSendsUrlAndKeepsLastWithoutOne() {
        ActivityController<ExUnityPlayerActivity> controller = launch(view("mjmobile://first"));
        controller.newIntent(view("mjmobile://second"));
        // An ACTION_MAIN intent without data resends the last URL, so "second" reaches Unity
        // twice: three messages for three intents.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of(URL_SETTER + "mjmobile://first", URL_SETTER + "mjmobile://second",
                URL_SETTER + "mjmobile://second"), unityMessages());
    }

    @Test
    public void newIntentFromPushTapReachesUnity() {
        ActivityController<ExUnityPlayerActivity> controller = launch(view("mjmobile://first"));
        // A push tap arrives as extras only; the "launch" and "mid" extras become keys of the same
        // names in the JSON handed to Unity.
        controller.newIntent(new Intent().putExtra("com.calvotor.pnote.launch", "stage=3")
                .putExtra("com.calvotor.pnote.mid", "m42"));
        // The notification is delivered through the main looper, so queued work must run before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = unityMessages();
        assertTrue(messages.contains("Pnote.OnRemoteNotificationReceived: {\"launch\":\"stage=3\",\"mid\":\"m42\"}"));
        // Only the prefix of the token message is checked, because the token's value is not fixed
        // here.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Pnote.OnDeviceTokenReceived: ")));
    }

    @Test
    public void batteryStateFromStickyBroadcast() {
        // The broadcast is sticky and sent before launch, so the receiver gets it as soon as it
        // registers: level 150 on scale 200 gives 150 * 100 / 200 = 75 percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ExUnityPlayerActivity activity = launch(view("mjmobile://x")).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75, activity.GetBatteryInfoPlugin().GetBatteryLevel());
        assertTrue(activity.GetBatteryInfoPlugin().IsCharging());

        // A later, non-sticky broadcast goes to the receiver that is already registered: 20 on
        // scale 100 gives 20 percent, and DISCHARGING means not charging.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, activity.GetBatteryInfoPlugin().GetBatteryLevel());
        assertFalse(activity.GetBatteryInfoPlugin().IsCharging());
    }

    @Test
    public void netStatNoneWifiMobile() {
        ExUnityPlayerActivity activity = launch(view("mjmobile://x")).get();
        NetworkInfo plugin = activity.GetNetworkInfoPlugin();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The expected codes are 0 when there is no active network, 1 for Wi-Fi and 2 for mobile,
        // and each call reflects the shadow's current state.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, plugin.GetNetStat());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals(1, plugin.GetNetStat());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals(2, plugin.GetNetStat());
    }

    @Test
    public void memoryInfo() {
        ExUnityPlayerActivity activity = launch(view("mjmobile://x")).get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000L;
        info.availMem = 1500L;
        info.lowMemory = true;
        info.threshold = 500L;
        // The plug-in must hand back all four MemoryInfo fields unchanged.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        GetMemoryInfo plugin = activity.GetMemoryInfoPlugin();
        assertEquals(4000L, plugin.GetTotalMemoryAndroid());
        assertEquals(1500L, plugin.GetFreeMemoryAndroid());
        assertTrue(plugin.IsLowMemoryAndroid());
        assertEquals(500L, plugin.GetLowMemoryThresholdAndroid());
    }

    @Test
    public void wifiInfoWithIpInByteOrder() throws Exception {
        ExUnityPlayerActivity activity = launch(view("mjmobile://x")).get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID("home");
        shadow.setBSSID("02:00:00:00:00:01");
        shadow.setRssi(-55);
        shadow.setLinkSpeed(72);
        shadow.setNetworkId(7);
        shadow.setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 203, 0, 113, 9}));
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);

        GetWifiInfo plugin = activity.GetWifiInfoPlugin();
        // With true, the expected SSID includes the surrounding double quotes.
        assertEquals("\"home\"", plugin.GetSSID(true));
        assertEquals("02:00:00:00:00:01", plugin.GetBSSID(false));
        assertFalse(plugin.GetHiddenSSID(false));
        assertEquals(-55, plugin.GetRssi(false));
        // An RSSI of -55 split into 5 levels is expected to land in level 4, the strongest.
        assertEquals(4, plugin.CalculateSignalLevel(plugin.GetRssi(false), 5));
        assertEquals("203.0.113.9", plugin.GetIPAddress(false));
        assertEquals(72, plugin.GetLinkSpeed(false));
        assertEquals("Mbps", plugin.GetLinkSpeedUnits());
        assertEquals(7, plugin.GetNetworkID(false));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFrom600dp() {
        assertTrue(launch(view("mjmobile://x")).get().IsTabletDevice());
    }

    @Test
    @Config(qualifiers = "sw599dp")
    public void phoneBelow600dp() {
        assertFalse(launch(view("mjmobile://x")).get().IsTabletDevice());
    }

    @Test
    public void macInfoGivesEmptyAddressesAndFreshUuid() {
        // The first two strings are empty under Robolectric, and the third must be a UUID in
        // canonical form that changes on every call.
        String[] first = MacInfo.getAddress();
        assertEquals("", first[0]);
        assertEquals("", first[1]);
        assertEquals(first[2], java.util.UUID.fromString(first[2]).toString());
        assertNotEquals(first[2], MacInfo.getAddress()[2]);
    }
}
