/*
 * Stand-in for the Noah offerwall SDK: the ad service is not rebuilt. It keeps its state in memory
 * and answers each request through the registered listener, SUCCESS (900) when it succeeds. Before
 * a connect succeeds requests fail, and screens, bitmaps, ids and tokens are null. Views are plain
 * Views (a click on the banner reports it, a click on the widget closes it); the offer, shop and
 * banner-wall screens are plain Intents; bitmaps are a small plain bitmap. A pause lets go of the
 * listeners until they are set again. What the service would hand out (points, goods, alerts) and
 * a failing next answer can be set by a test through the hooks below.
 */
package jp.noahapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class Noah {
    public static final int SUCCESS = 900, FAILURE = 902, WIDGET_CLOSED = 903;

    public interface OnConnectedListener { void onConnect(int result); }
    public interface OnCommittedListener { void onCommit(int result, String action_id); }
    public interface OnBannerViewListener { void onBannerView(int result, View view); }
    public interface OnBannerClickOfferUnityListener { void onBannerClickOfferUnity(int result); }
    public interface OnRewardViewListener { void onRewardView(int result, View view); }
    public interface OnReviewListener { void onReview(int result); }
    public interface OnGetPointListener { void onGetPoint(int result, int point); }
    public interface OnUsePointListener { void onUsedPoint(int result, int point); }
    public interface OnPurchasedListener { void onPurchased(int result, List<String> goods_list); }
    public interface OnGUIDListener { void onGUID(int result); }
    public interface OnDeletedListener { void onDelete(int result); }
    public interface On15minutesListener { void on15minutes(); }
    public interface OnWidgetListener { void onWidget(int result, View view); }
    public interface OnWidgetStatusListener { void onWidgetStatus(int result, boolean isWidgetAvailable, boolean isWidgetUpdated); }

    private static final Map<Class<?>, Object> listeners = new HashMap<>();
    private static Context context;
    private static boolean connected, debug, ssl, newOffer, widgetUpdated;
    private static String noahId, guid, checkToken, lastError;
    private static int displayType, bannerEffect, rewardEffect, webViewOrientation, rewards;
    private static View bannerView;

    // Test hooks: what the service holds for this user, the result of the next answer, and the
    // last pause asked for ("app" or "widget").
    public static int points;
    public static final List<String> goods = new ArrayList<>();
    public static final List<NoahAlertInfo> alerts = new ArrayList<>();
    public static int nextResult = SUCCESS;
    public static String paused;

    /** Test hook: the user earns points, and a reward view waits to be shown. */
    public static void reward(int point) {
        points += point;
        rewards++;
    }

    /** Test hook: forgets everything, as a fresh start of the app would. */
    public static void reset() {
        listeners.clear();
        goods.clear();
        alerts.clear();
        context = null;
        connected = debug = ssl = newOffer = widgetUpdated = false;
        noahId = guid = checkToken = lastError = paused = null;
        displayType = bannerEffect = rewardEffect = webViewOrientation = rewards = points = 0;
        bannerView = null;
        nextResult = SUCCESS;
    }

    private static int result(boolean ok) {
        int r = ok ? nextResult : FAILURE;
        nextResult = SUCCESS;
        if (r != SUCCESS) lastError = "request failed: " + r;
        return r;
    }

    private static <T> void answer(Class<T> type, Consumer<T> call) {
        T listener = type.cast(listeners.get(type));
        if (listener != null) call.accept(listener);
    }

    public static void setOnConnectedListener(OnConnectedListener l) { listeners.put(OnConnectedListener.class, l); }
    public static void setOnCommittedListener(OnCommittedListener l) { listeners.put(OnCommittedListener.class, l); }
    public static void setOnBannerViewListener(OnBannerViewListener l) { listeners.put(OnBannerViewListener.class, l); }
    public static void setOnBannerClickOfferUnityListener(OnBannerClickOfferUnityListener l) { listeners.put(OnBannerClickOfferUnityListener.class, l); }
    public static void setOnRewardViewListener(OnRewardViewListener l) { listeners.put(OnRewardViewListener.class, l); }
    public static void setOnReviewListener(OnReviewListener l) { listeners.put(OnReviewListener.class, l); }
    public static void setOnGetPointListener(OnGetPointListener l) { listeners.put(OnGetPointListener.class, l); }
    public static void setOnUsePointListener(OnUsePointListener l) { listeners.put(OnUsePointListener.class, l); }
    public static void setOnPurchasedListener(OnPurchasedListener l) { listeners.put(OnPurchasedListener.class, l); }
    public static void setOnGUIDListener(OnGUIDListener l) { listeners.put(OnGUIDListener.class, l); }
    public static void setOnDeletedListener(OnDeletedListener l) { listeners.put(OnDeletedListener.class, l); }
    public static void setOn15minutesListener(On15minutesListener l) { listeners.put(On15minutesListener.class, l); }
    public static void setOnWidgetListener(OnWidgetListener l) { listeners.put(OnWidgetListener.class, l); }
    public static void setOnWidgetStatusListener(OnWidgetStatusListener l) { listeners.put(OnWidgetStatusListener.class, l); }

    public static void setDebugMode(boolean mode) { debug = mode; }
    public static boolean isDebugMode() { return debug; }
    public static void setSSLConnectFlag(boolean flag) { ssl = flag; }
    public static boolean getSSLConnectFlag() { return ssl; }
    public static void setOfferWebViewOrientation(int orientation) { webViewOrientation = orientation; }
    public static int getOfferWebViewOrientation() { return webViewOrientation; }

    public static void connect(Context ctx, String consumerKey, String secretKey, int offerDisplayType) {
        connect(ctx, consumerKey, secretKey, offerDisplayType, null);
    }

    /** Connects and, given an action id, commits that action. */
    public static void connect(Context ctx, String consumerKey, String secretKey, int offerDisplayType, String actionId) {
        context = ctx;
        int r = result(ctx != null && !TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(secretKey));
        connected = r == SUCCESS;
        if (connected) {
            if (noahId == null) noahId = UUID.randomUUID().toString();
            checkToken = UUID.randomUUID().toString();
            displayType = offerDisplayType;
            newOffer = widgetUpdated = true;
        }
        answer(OnConnectedListener.class, l -> l.onConnect(r));
        if (actionId != null) commit(actionId);
    }

    public static boolean isConnect() { return connected; }
    public static String getNoahID() { return noahId; }
    public static String getValidityCheckToken() { return checkToken; }
    public static String getLastErrorMessage() { return lastError; }
    public static int getOfferDisplayType() { return displayType; }

    public static void commit(String actionId) {
        int r = result(connected);
        answer(OnCommittedListener.class, l -> l.onCommit(r, actionId));
    }

    public static boolean getBannerFlag() { return connected; }
    public static void setBannerEffect(int effect) { bannerEffect = effect; }

    public static void getBannerView(int bannerType) { getBannerView(bannerType, null); }

    /** The banner view stays the same until closeBanner. */
    public static void getBannerView(int bannerType, String tag) {
        int r = result(connected);
        if (r == SUCCESS && bannerView == null) {
            bannerView = new View(context);
            bannerView.setOnClickListener(v -> answer(OnBannerClickOfferUnityListener.class, l -> l.onBannerClickOfferUnity(SUCCESS)));
        }
        View view = r == SUCCESS ? bannerView : null;
        answer(OnBannerViewListener.class, l -> l.onBannerView(r, view));
    }

    public static void closeBanner() { bannerView = null; }

    public static boolean getRewardFlag() { return connected; }
    public static int getRewardNum() { return rewards; }
    public static void setRewardEffect(int effect) { rewardEffect = effect; }

    /** Shows the rewards waiting; fails when none waits. */
    public static void getRewardView() {
        int r = result(connected && rewards > 0);
        if (r == SUCCESS) rewards = 0;
        View view = r == SUCCESS ? new View(context) : null;
        answer(OnRewardViewListener.class, l -> l.onRewardView(r, view));
    }

    public static boolean getReviewFlag() { return connected; }
    public static void showReviewDialog() { showReviewDialog(null); }

    public static void showReviewDialog(String tag) {
        int r = result(connected);
        answer(OnReviewListener.class, l -> l.onReview(r));
    }

    public static void getPoint() {
        int r = result(connected);
        answer(OnGetPointListener.class, l -> l.onGetPoint(r, points));
    }

    /** Answers with the points left; fails when the user has fewer than asked. */
    public static void usePoint(int use) {
        int r = result(connected && use > 0 && use <= points);
        if (r == SUCCESS) points -= use;
        answer(OnUsePointListener.class, l -> l.onUsedPoint(r, points));
    }

    public static void getPurchased() {
        int r = result(connected);
        List<String> list = r == SUCCESS ? new ArrayList<>(goods) : null;
        answer(OnPurchasedListener.class, l -> l.onPurchased(r, list));
    }

    public static void setGUID(String id) {
        int r = result(connected);
        if (r == SUCCESS) guid = id;
        answer(OnGUIDListener.class, l -> l.onGUID(r));
    }

    /** Deletes the user: id, GUID, points and goods go, and the connection ends. */
    public static void delete() {
        int r = result(connected);
        if (r == SUCCESS) {
            noahId = guid = checkToken = null;
            points = rewards = 0;
            goods.clear();
            connected = false;
        }
        answer(OnDeletedListener.class, l -> l.onDelete(r));
    }

    public static NoahAlertInfo[] getAlertMessage() {
        return alerts.isEmpty() ? null : alerts.toArray(new NoahAlertInfo[0]);
    }

    public static boolean getOfferFlag() { return connected; }
    public static boolean hasNewOffer() { return connected && newOffer; }
    public static boolean getShopFlag() { return connected; }
    public static boolean getBannerWallFlag() { return connected; }

    private static Intent screen(String activity, String vendorOrientation, int appOrientation, String tag) {
        if (!connected) {
            lastError = "not connected";
            return null;
        }
        return new Intent().setClassName(context, "jp.noahapps.sdk." + activity)
                .putExtra("vendor_orientation", vendorOrientation)
                .putExtra("app_orientation", appOrientation)
                .putExtra("tag", tag);
    }

    /** Opening the offers clears the new-offer badge. */
    public static Intent getOfferIntent(String vendorOrientation, int appOrientation, String tag) {
        Intent intent = screen("NoahOfferActivity", vendorOrientation, appOrientation, tag);
        if (intent != null) newOffer = false;
        return intent;
    }

    public static Intent getOfferIntent(String vendorOrientation, String tag) {
        return getOfferIntent(vendorOrientation, webViewOrientation, tag);
    }

    public static Intent getOfferIntentFromBanner() {
        return getOfferIntent(null, webViewOrientation, null);
    }

    public static Intent getBannerWallIntent(int appOrientation, boolean sensor, String tag) {
        Intent intent = screen("NoahBannerWallActivity", null, appOrientation, tag);
        return intent == null ? null : intent.putExtra("sensor", sensor);
    }

    public static void startShopActivity(String vendorOrientation, int appOrientation) {
        startShopActivity(vendorOrientation, appOrientation, null);
    }

    public static void startShopActivity(String vendorOrientation, int appOrientation, String tag) {
        Intent intent = screen("NoahShopActivity", vendorOrientation, appOrientation, tag);
        if (intent != null) context.startActivity(intent);
    }

    public static Bitmap getOfferBitmap(int appOrientation) {
        return connected ? Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) : null;
    }

    public static Bitmap getNewBadge(int appOrientation) {
        return hasNewOffer() ? Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) : null;
    }

    public static void getWidgetStatus() {
        int r = result(connected);
        answer(OnWidgetStatusListener.class, l -> l.onWidgetStatus(r, connected, widgetUpdated));
    }

    /** The widget view answers WIDGET_CLOSED, without a view, when it is clicked. */
    public static void startWidgetView(String guid, int orientation) {
        int r = result(connected);
        View view = r == SUCCESS ? new View(context) : null;
        if (view != null) {
            widgetUpdated = false;
            view.setOnClickListener(v -> answer(OnWidgetListener.class, l -> l.onWidget(WIDGET_CLOSED, null)));
        }
        answer(OnWidgetListener.class, l -> l.onWidget(r, view));
    }

    public static void onPause() {
        paused = "app";
        listeners.clear();
    }

    public static void onWidgetPause() {
        paused = "widget";
        listeners.clear();
    }
}
