/*
 * Tests NoahUnityPlugin against the Noah SDK's static state and the view layers that initialize
 * adds to the activity, reading each callback's payload from the "Unity" log. setUp resets the
 * SDK, launches the activity and initializes the plug-in, then clears the log, so sent returns
 * only the payloads a test caused, grouped by method and in order. layer addresses the three
 * layers by position from the end of the content view, so nothing may be added after them. Most
 * features need connect first; without it nothing starts and getters return empty values.
 */
package jp.co.calvotor.noah.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import jp.co.calvotor.am2.mjmobile.ExUnityPlayerActivity;
import jp.noahapps.sdk.Noah;
import jp.noahapps.sdk.NoahAlertInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NoahUnityPluginTest {
    /**
     * Payload of a successful callback, where result 900 means success; other payloads add fields
     * after the result.
     */
    private static final String OK = "{\"result\":900}";
    private Activity activity;
    private NoahUnityPlugin plugin;

    @Before
    public void setUp() {
        // The SDK state is static and shared across tests.
        Noah.reset();
        activity = Robolectric.buildActivity(ExUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The plug-in uses the activity registered at launch, which is the activity the test
        // inspects.
        plugin = new NoahUnityPlugin(UnityPlayer.currentActivity);
        plugin.initialize();
        // Drops anything logged during initialize.
        ShadowLog.clear();
    }

    /** What GameObject Noah received on the method, in order. */
    private static String sent(String method) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("Noah." + method + ": ")) out.add(item.msg.substring(method.length() + 7));
        return out.toString();
    }

    /** 0 banners, 1 rewards, 2 widget: the layers initialize adds last. */
    private ViewGroup layer(int i) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The three layers are the last three children: with 5 children, i = 0 gives index 2 and i
        // = 2 gives index 4.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 3 + i);
    }

    @Test
    public void n2_connectsBothWaysCommitsAndKeepsDebugMode() {
        plugin.setDebugMode(true);
        plugin.connect("key", "secret");
        plugin.commit("a1");
        // The three-argument connect also commits its action ID, so two connects give two
        // OnConnect and two OnCommit payloads.
        plugin.connect("key", "secret", "a2");
        assertTrue(plugin.getDebugMode());
        assertTrue(plugin.isConnect());
        assertEquals("[" + OK + ", " + OK + "]", sent("OnConnect"));
        assertEquals("[{\"result\":900,\"action_id\":\"a1\"}, {\"result\":900,\"action_id\":\"a2\"}]", sent("OnCommit"));
    }

    @Test
    public void n3_bannerIsShownClickedAndClosedAndRewardViewShown() {
        plugin.connect("key", "secret");
        assertTrue(plugin.getBannerFlag());
        plugin.setBannerEffect(1);
        plugin.getBannerView(1);
        // Clicking the shown banner sends OnBannerClickOfferUnity, and closeBanner empties the
        // banner layer.
        layer(0).getChildAt(0).performClick();
        plugin.closeBanner();
        assertEquals(0, layer(0).getChildCount());
        // One reward sets the reward flag and makes the reward count 1.
        Noah.reward(10);
        assertTrue(plugin.getRewardFlag());
        assertEquals(1, plugin.getRewardNum());
        plugin.setRewardEffect(1);
        // The second argument is used as the reward layer's top padding.
        plugin.getRewardView(5, 6);
        assertEquals(1, layer(1).getChildCount());
        assertEquals(6, layer(1).getPaddingTop());
        assertEquals("[" + OK + "]", sent("OnBannerView"));
        assertEquals("[" + OK + "]", sent("OnBannerClickOfferUnity"));
        assertEquals("[" + OK + "]", sent("OnRewardView"));
    }

    @Test
    public void bannerIsPlacedAtXYAndTheSameViewMovedNotAddedTwice() {
        plugin.connect("key", "secret");
        // The banner position is applied as the banner layer's left and top padding.
        plugin.getBannerView(1, 20, 40);
        assertEquals(20, layer(0).getPaddingLeft());
        assertEquals(40, layer(0).getPaddingTop());
        // A second request moves the same banner and does not add another child.
        plugin.getBannerView(1, 7, 9, "tag");
        assertEquals(1, layer(0).getChildCount());
        assertEquals(7, layer(0).getPaddingLeft());
        assertEquals(9, layer(0).getPaddingTop());
    }

    @Test
    public void n4_reviewPointsGuidAlertsTokenAndDelete() {
        plugin.connect("key", "secret");
        // 30 points rewarded, minus 10 used, gives 20 in OnUsedPoint.
        Noah.reward(30);
        assertTrue(plugin.getReviewFlag());
        plugin.review();
        plugin.getPoint();
        plugin.usePoint(10);
        plugin.setGUID("guid");
        plugin.setSSLConnectFlag(true);
        assertTrue(plugin.getSSLConnectFlag());
        Noah.alerts.add(new NoahAlertInfo("T", "M", "B"));
        // Each alert becomes an object with title, msg and btn keys.
        assertEquals("[{\"title\":\"T\",\"msg\":\"M\",\"btn\":\"B\"}]", plugin.getAlertMessage());
        assertNotNull(plugin.getCheckToken());
        assertNotEquals("null", plugin.getNoahID());
        plugin.delete();
        assertFalse(plugin.isConnect());
        assertEquals("[" + OK + "]", sent("OnReview"));
        assertEquals("[{\"result\":900,\"point\":30}]", sent("OnGetPoint"));
        assertEquals("[{\"result\":900,\"point\":20}]", sent("OnUsedPoint"));
        assertEquals("[" + OK + "]", sent("OnGUID"));
        assertEquals("[" + OK + "]", sent("OnDelete"));
    }

    @Test
    public void purchasedGoodsAreCountedAndNumberedFromZeroOnlyOnSuccess() {
        plugin.connect("key", "secret");
        Noah.goods.add("g1");
        Noah.goods.add("g2");
        plugin.getPurchased();
        // With result 910 the payload carries only the result; on success the goods are counted
        // and numbered from goods_id0.
        Noah.nextResult = 910;
        plugin.getPurchased();
        assertEquals("[{\"result\":900,\"goods_count\":2,\"goods_id0\":\"g1\",\"goods_id1\":\"g2\"}, {\"result\":910}]",
                sent("OnPurchased"));
    }

    @Test
    public void n5_offersShopAndBannerWallAreStartedAndBitmapsGivenAsPng() {
        plugin.connect("key", "secret");
        assertTrue(plugin.getOfferFlag() && plugin.getShopFlag() && plugin.getBannerWallFlag() && plugin.hasNewOffer());
        byte[] badge = plugin.getNewBadge(1);
        // Bitmaps are returned as PNG bytes, so the data starts with 0x89 and 'P'.
        assertEquals((byte) 0x89, badge[0]);
        assertEquals('P', badge[1]);
        assertTrue(plugin.getOfferBitmap(1).length > 0);
        plugin.offer("portrait", 1);
        plugin.offerGlobalOrientation("landscape");
        plugin.offerFromBanner();
        plugin.shop("portrait", 1);
        plugin.bannerWall(1, true);
        ShadowActivity started = shadowOf(activity);
        Intent intent = null;
        // the last started comes first
        for (String screen : new String[] {"NoahBannerWallActivity", "NoahShopActivity", "NoahOfferActivity",
                "NoahOfferActivity", "NoahOfferActivity"}) {
            // Five screens are started: offer, offerGlobalOrientation, offerFromBanner, shop and
            // bannerWall. getNextStartedActivity returns the newest first, so the last one read is
            // the first offer, which carries "portrait".
            intent = started.getNextStartedActivity();
            assertEquals("jp.noahapps.sdk." + screen, intent.getComponent().getClassName());
        }
        assertEquals("portrait", intent.getStringExtra("vendor_orientation"));
        // Starting the offers clears the new-offer flag.
        assertFalse(plugin.hasNewOffer());
    }

    @Test
    public void withoutConnectionNothingIsStartedBitmapsAreEmptyNoAlertsAndIdIsNull() {
        // Without a connection nothing starts, both bitmaps are empty, there are no alerts and the
        // ID is the string "null".
        plugin.offer("portrait", 1);
        plugin.offerFromBanner();
        plugin.bannerWall(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, plugin.getOfferBitmap(1).length);
        assertEquals(0, plugin.getNewBadge(1).length);
        assertEquals("[]", plugin.getAlertMessage());
        assertEquals("null", plugin.getNoahID());
    }

    @Test
    public void n6_widgetStatusAndViewThenSuspendAndResume() {
        plugin.connect("key", "secret");
        plugin.getWidgetStatus();
        // The widget is added to layer 2; suspending removes the banner and pauses "widget" while
        // the widget is open.
        plugin.startWidgetView("guid", 1);
        assertEquals(1, layer(2).getChildCount());
        plugin.getBannerView(1);
        plugin.suspend();
        assertEquals(0, layer(0).getChildCount());
        assertEquals("widget", Noah.paused);
        // Three status calls produce only two OnWidgetStatus payloads, and the update flag changes
        // from 1 to 0 across suspend and resume.
        plugin.getWidgetStatus();
        plugin.resume();
        plugin.getWidgetStatus();
        assertEquals("[{\"result\":900,\"isWidgetAvailable\":1,\"isWidgetUpdated\":1}, "
                + "{\"result\":900,\"isWidgetAvailable\":1,\"isWidgetUpdated\":0}]", sent("OnWidgetStatus"));
        assertEquals("[" + OK + "]", sent("OnWidget"));
    }

    @Test
    public void widgetResultOtherThan900ClosesItAndSuspendThenTakesTheAppPause() {
        plugin.connect("key", "secret");
        plugin.startWidgetView("guid", 1);
        // Clicking the widget yields result 903, which is sent to both OnWidget and
        // OnWidgetAppOrientation and closes it, so a later suspend pauses "app" instead.
        layer(2).getChildAt(0).performClick();
        assertEquals("[" + OK + ", {\"result\":903}]", sent("OnWidget"));
        assertEquals("[{\"result\":903}]", sent("OnWidgetAppOrientation"));
        plugin.suspend();
        assertEquals("app", Noah.paused);
    }
}
