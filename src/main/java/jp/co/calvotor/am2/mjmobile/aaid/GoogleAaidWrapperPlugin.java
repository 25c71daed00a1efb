/*
 * Fetches the device's advertising ID and its limit-ad-tracking flag away from the calling thread,
 * then reports them through GoogleAaidListener. Any exception is reported as (false, null, false).
 * The listener runs on the worker thread, not on the Unity or main thread.
 */
package jp.co.calvotor.am2.mjmobile.aaid;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleAaidWrapperPlugin {
  public interface GoogleAaidListener {
    void onGetGoogleAaid(boolean isSuccess, String aaid, boolean limitAdTrackingEnabled);
  }

  public static void getAdvertisingInfo(final GoogleAaidListener listener) {
    final Activity activity = UnityPlayer.currentActivity;
    // A new single-thread executor is made for each call, because getAdvertisingIdInfo blocks and
    // must not run on the main thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
          listener.onGetGoogleAaid(true, advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
        } catch (Exception e) {
          listener.onGetGoogleAaid(false, null, false);
        }
      }
    });
    // The task is already queued, so shutdown lets it finish and then lets the worker thread end.
    executor.shutdown();
  }
}
