/*
 * Plays Unity's part once: it resolves and launches the activity for a URL, calls each plug-in the
 * way the C# side would, and prints the answers and the messages Unity received. The WebView calls
 * run in order: Create gives an id, and every later call takes that id.
 */
package jp.co.calvotor.am2.mjmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part once: starts the launcher activity from the manifest with the URL given as
 * -Dexample.url, calls the device-info and WebView plug-ins as the C# side does, and prints their
 * answers and what Unity received. Not a test: Surefire runs it only when asked (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("example.url", "mjmobile://open")))
                .setPackage(context.getPackageName());
        // resolveActivity returns null when no activity matches, so a URL the manifest does not
        // accept fails here with a NullPointerException.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        System.out.println("launch activity: " + name);
        ExUnityPlayerActivity activity = Robolectric.buildActivity(ExUnityPlayerActivity.class, intent).setup().get();

        System.out.println("IsTabletDevice: " + activity.IsTabletDevice());
        System.out.println("GetNetStat: " + activity.GetNetworkInfoPlugin().GetNetStat());
        System.out.println("battery: " + activity.GetBatteryInfoPlugin().GetBatteryLevel() + "%, charging "
                + activity.GetBatteryInfoPlugin().IsCharging());
        GetMemoryInfo memory = activity.GetMemoryInfoPlugin();
        System.out.println("memory: total " + memory.GetTotalMemoryAndroid() + ", free " + memory.GetFreeMemoryAndroid()
                + ", low " + memory.IsLowMemoryAndroid() + ", threshold " + memory.GetLowMemoryThresholdAndroid());
        System.out.println("Wi-Fi SSID: " + activity.GetWifiInfoPlugin().GetSSID(true) + ", IP "
                + activity.GetWifiInfoPlugin().GetIPAddress(false));
        System.out.println("MacInfo: " + String.join(", ", MacInfo.getAddress()));

        ExUnityPlayerActivity.WebViewManager web = activity.GetWebViewPlugin();
        // Create takes x, y, width and height and returns the id that Open, LoadRequest, Close and
        // Destroy all need; Destroy comes last.
        int id = web.Create(0, 100, 640, 480);
        web.Open(id);
        web.LoadRequest(id, "https://example.com/");
        System.out.println("WebView " + id + " IsLoading: " + web.IsLoading(id) + ", CanGoBack: " + web.CanGoBack(id));
        web.Close(id);
        web.Destroy(id);

        // The log is read after every call, so it includes the launch URL message as well as
        // anything the plug-ins sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
