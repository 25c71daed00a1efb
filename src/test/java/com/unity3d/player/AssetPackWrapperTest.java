/*
 * Each callback appends one line to got, and take idles the main looper so posted reports arrive,
 * then returns and clears them, so every assertion sees only the reports since the previous take.
 * AssetPackManager.serve gives maps 1000 bytes and voices 400, which the byte counts in the
 * expected strings follow, and statuses print as AssetPackStatus numbers.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.calvotor.am2.mjmobile.ExUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Unity's asset pack wrapper, got through a.a(context) with the launcher activity running. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackWrapperTest {
    private static final String[] MAPS = {"maps"}, VOICES = {"voices"}, BOTH = {"maps", "voices"};
    private final List<String> got = new ArrayList<>();
    /**
     * Prints the total, then the names, statuses and error codes arrays, e.g. "1400 [maps,
     * voices][4, 8][0, 0]".
     */
    private final IAssetPackManagerStatusQueryCallback states = (total, names, statuses, errors) ->
            got.add(total + " " + Arrays.toString(names) + Arrays.toString(statuses) + Arrays.toString(errors));
    private Activity activity;
    private d wrapper;

    @Before
    public void start() throws Exception {
        // The wrapper is a singleton: forget the one an earlier test's app made.
        Field f = a.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        activity = Robolectric.buildActivity(ExUnityPlayerActivity.class, new Intent()).setup().get();
        wrapper = a.a(activity);
        AssetPackManager.serve("maps", 1000);
        AssetPackManager.serve("voices", 400);
    }

    private IAssetPackManagerDownloadStatusCallback updates(String tag) {
        return (name, status, total, done, percent, error) ->
                got.add(tag + name + " " + status + " " + total + " " + done + " " + percent + " " + error);
    }

    private String take() {
        shadowOf(Looper.getMainLooper()).idle();
        String s = got.toString();
        got.clear();
        return s;
    }

    @Test
    public void fetchIsReportedUntilCompletedThenItsListenerIsDropped() {
        wrapper.a(MAPS, updates(""));
        // Status runs PENDING 1, DOWNLOADING 2, TRANSFERRING 3, COMPLETED 4; the percentage is
        // transfer progress, so it stays 0 while downloading and reads 50, then 100.
        assertEquals("[maps 1 1000 0 0 0, maps 2 1000 500 0 0, maps 3 1000 1000 50 0, maps 4 1000 1000 100 0]", take());
        // The first callback hears nothing of a later fetch.
        wrapper.a(VOICES, updates("2:"));
        assertEquals("[2:voices 1 400 0 0 0, 2:voices 2 400 200 0 0, 2:voices 3 400 400 50 0, 2:voices 4 400 400 100 0]", take());
        // A pack already there is reported COMPLETED once.
        wrapper.a(MAPS, updates(""));
        assertEquals("[maps 4 1000 1000 0 0]", take());
    }

    @Test
    public void statusQueryAndPathOfFetchedAndUnfetchedPacks() {
        wrapper.a(MAPS, updates(""));
        take();
        wrapper.a(BOTH, states);
        // The total 1400 sums both packs' sizes; maps is 4, COMPLETED, and voices 8,
        // NOT_INSTALLED.
        assertEquals("[1400 [maps, voices][4, 8][0, 0]]", take());
        File assets = new File(activity.getFilesDir(), "assetpacks/maps/assets");
        assertTrue(assets.isDirectory());
        // A completed pack's path is its assets folder under filesDir/assetpacks; an unfetched
        // pack gives "".
        assertEquals(assets.getPath(), wrapper.a("maps"));
        assertEquals("", wrapper.a("voices"));
    }

    @Test
    public void mobileDataConfirmationReportsTheAnswer() {
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Positive then negative button; each click reports one answer, true then false.
            wrapper.a(activity, accepted -> got.add("" + accepted));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        }
        assertEquals("[true, false]", take());
    }

    @Test
    public void cancelStopsADownloadAndRemoveUninstallsAPack() {
        wrapper.a(VOICES, updates(""));
        take();
        wrapper.a(MAPS, (name, status, total, done, percent, error) -> {
            got.add(name + " " + status);
            if (status == AssetPackStatus.DOWNLOADING) {
                // Cancelling inside the DOWNLOADING report stops the fetch, so the last report is
                // 6, CANCELED.
                wrapper.a(MAPS);
            }
        });
        assertEquals("[maps 1, maps 2, maps 6]", take());
        wrapper.b("voices");
        wrapper.a(BOTH, states);
        // After removal voices reads 8, NOT_INSTALLED, again, while maps stays 6.
        assertEquals("[1400 [maps, voices][6, 8][0, 0]]", take());
        assertEquals("", wrapper.a("voices"));
    }

    @Test
    public void registeredListenerHearsDownloadsUntilUnregistered() {
        IAssetPackManagerDownloadStatusCallback none = (name, status, total, done, percent, error) -> { };
        Object handle = wrapper.a((IAssetPackManagerDownloadStatusCallback) (name, status, total, done, percent, error) ->
                got.add(name + " " + status));
        wrapper.a(MAPS, none);
        assertEquals("[maps 1, maps 2, maps 3, maps 4]", take());
        // After unregistering, the handle's listener hears nothing, and the fetch's own callback
        // ignores its reports, so got stays empty.
        wrapper.a(handle);
        wrapper.a(VOICES, none);
        assertEquals("[]", take());
    }

    @Test
    public void failedRequestsReportTheNamedPackElseAllAsUnknown() {
        // A failure naming one pack reports only that pack with the error; with no name, every
        // requested pack gets status 0 and the error; a failed fetch reports status 0, zero bytes
        // and its error code.
        AssetPackManager.failNextRequest(-6, "voices");
        wrapper.a(BOTH, states);
        AssetPackManager.failNextRequest(-6, null);
        wrapper.a(BOTH, states);
        AssetPackManager.failNextRequest(-2, "maps");
        wrapper.a(MAPS, updates(""));
        assertEquals("[0 [voices][0][-6], 0 [maps, voices][0, 0][-6, -6], maps 0 0 0 0 -2]", take());
    }
}
