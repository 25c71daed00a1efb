/*
 * Checks the callback-based advertising ID lookup, which depends on an activity being registered
 * as UnityPlayer.currentActivity.
 */
package jp.co.calvotor.am2.mjmobile.aaid;

import static org.junit.Assert.*;

import android.content.Intent;
import com.unity3d.player.UnityPlayer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import jp.co.calvotor.am2.mjmobile.ExUnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAaidWrapperPluginTest {
    /**
     * Blocks for up to 10 seconds until the callback runs once, then returns its three arguments
     * in order: success flag, ID and limit flag.
     */
    private static Object[] ask() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Object[] got = new Object[3];
        GoogleAaidWrapperPlugin.getAdvertisingInfo((ok, aaid, limited) -> {
            got[0] = ok; got[1] = aaid; got[2] = limited;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void givesTheIdAndLimitFlagOrAFailure() throws Exception {
        // Building the activity sets UnityPlayer.currentActivity, which the lookup needs in order
        // to succeed.
        Robolectric.buildActivity(ExUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Object[] first = ask();
        assertEquals(true, first[0]);
        assertFalse(((String) first[1]).isEmpty());
        assertEquals(false, first[2]);
        // A second lookup must return the same ID.
        assertEquals(first[1], ask()[1]);
        // With no current activity, the lookup must fail with false, a null ID and false.
        UnityPlayer.currentActivity = null;
        assertArrayEquals(new Object[] {false, null, false}, ask());
    }
}
