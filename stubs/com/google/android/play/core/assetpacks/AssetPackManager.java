/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): the AssetPackManager.
 * The store serves the packs a test names (with their sizes; others have size 0). A pack is
 * NOT_INSTALLED until fetched; fetch takes it, one main-looper turn per state, through PENDING,
 * DOWNLOADING and TRANSFERRING to COMPLETED and reports each state to the registered listeners;
 * a completed pack is a folder under the app's files. cancel stops a download (CANCELED),
 * removePack deletes the pack. A test may make the next states request fail.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    private static final int[] STEPS = {AssetPackStatus.PENDING, AssetPackStatus.DOWNLOADING,
            AssetPackStatus.TRANSFERRING, AssetPackStatus.COMPLETED};
    private static final Map<String, Long> SIZES = new HashMap<>();
    private static volatile RuntimeExecutionException nextFailure;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    /** Packs being downloaded or canceled; any other pack is COMPLETED if its folder exists. */
    private final Map<String, AssetPackState> unfinished = new ConcurrentHashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    /** A test's own call: the store serves this pack, of this many bytes. */
    public static void serve(String name, long bytes) {
        SIZES.put(name, bytes);
    }

    /** A test's own call: the next states request fails with this code, naming the pack (null: none). */
    public static void failNextRequest(int errorCode, String packName) {
        nextFailure = new RuntimeExecutionException("Asset pack request failed, error " + errorCode
                + (packName == null ? "" : ", pack " + packName), errorCode);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> names) {
        RuntimeExecutionException failure = nextFailure;
        nextFailure = null;
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long total = 0;
        for (String name : names) {
            AssetPackState state = state(name);
            states.put(name, state);
            total += state.totalBytesToDownload();
        }
        Task<AssetPackStates> task = new Task<>();
        task.complete(failure == null ? new AssetPackStates(states, total) : null, failure);
        return task;
    }

    public void fetch(List<String> names) {
        for (String name : names) {
            main.post(() -> step(name, 0));
        }
    }

    public void cancel(List<String> names) {
        for (String name : names) {
            AssetPackState s = unfinished.get(name);
            if (s != null) {
                AssetPackState canceled = new AssetPackState(name, AssetPackStatus.CANCELED,
                        s.totalBytesToDownload(), s.bytesDownloaded(), s.transferProgressPercentage());
                unfinished.put(name, canceled);
                report(canceled);
            }
        }
    }

    public void removePack(String name) {
        unfinished.remove(name);
        delete(folder(name));
    }

    public AssetPackLocation getPackLocation(String name) {
        if (state(name).status() != AssetPackStatus.COMPLETED) {
            return null;
        }
        return new AssetPackLocation(new File(folder(name), "assets").getPath());
    }

    /** Asks the user; the task's result is Activity.RESULT_OK if they accept, else RESULT_CANCELED. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download asset packs over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> task.complete(Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.complete(Activity.RESULT_CANCELED, null))
                .setOnCancelListener(dialog -> task.complete(Activity.RESULT_CANCELED, null))
                .show();
        return task;
    }

    private AssetPackState state(String name) {
        AssetPackState s = unfinished.get(name);
        if (s != null) {
            return s;
        }
        long size = SIZES.getOrDefault(name, 0L);
        return folder(name).isDirectory()
                ? new AssetPackState(name, AssetPackStatus.COMPLETED, size, size, 100)
                : new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, size, 0, 0);
    }

    /** One download step; the next runs on a later turn unless a cancel or removal came between. */
    private void step(String name, int i) {
        long size = SIZES.getOrDefault(name, 0L);
        AssetPackState s = new AssetPackState(name, STEPS[i], size,
                i == 0 ? 0 : i == 1 ? size / 2 : size, Math.max(0, (i - 1) * 50));
        if (STEPS[i] == AssetPackStatus.COMPLETED) {
            new File(folder(name), "assets").mkdirs();
            unfinished.remove(name);
            report(s);
            return;
        }
        unfinished.put(name, s);
        report(s);
        main.post(() -> {
            if (unfinished.get(name) == s) {
                step(name, i + 1);
            }
        });
    }

    private void report(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    private File folder(String name) {
        return new File(context.getFilesDir(), "assetpacks/" + name);
    }

    private static void delete(File file) {
        File[] inner = file.listFiles();
        if (inner != null) {
            for (File f : inner) {
                delete(f);
            }
        }
        file.delete();
    }
}
