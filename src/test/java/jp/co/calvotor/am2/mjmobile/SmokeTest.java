package jp.co.calvotor.am2.mjmobile;

import static org.junit.Assert.*;
import android.content.Intent;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ShadowLog.stream = System.out;
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        System.out.println("launch=" + launch + " pkg=" + c.getPackageName());
        ExUnityPlayerActivity a = Robolectric.buildActivity(ExUnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mjmobile://x"))).setup().get();
        assertEquals("mjmobile://x", a.GetCustomSchemeUrl());
        System.out.println("tablet=" + a.IsTabletDevice() + " net=" + a.GetNetworkInfoPlugin().GetNetStat() + " batt=" + a.GetBatteryInfoPlugin().GetBatteryLevel());
    }
}
