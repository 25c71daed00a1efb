/*
 * Wraps one AssetPackManager behind a's a(...) and b(...) methods, turning Play Core tasks and
 * pack state updates into calls on the callback interfaces. Each listener holds a Looper and
 * delivers results by posting a Runnable to a Handler on it, so callbacks run on that looper's
 * thread. A download-status request first queries each pack's state. Packs still in progress are
 * then fetched through startFetch, which shares one registered DownloadStatusListener and the
 * pendingPacks set with that listener's update method; both sides work under the singleton's lock.
 * a(Context) must have created the instance before any listener runs, because listeners reach it
 * through a.instance.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton wrapper around the Play asset pack manager. pendingPacks holds the names of packs
 * fetched through sharedListener. sharedListener stays registered while any such fetch is pending
 * and is dropped once pendingPacks is empty.
 */
final class a implements d {

    /**
     * Set once by a(Context). The nested listeners reach the wrapper, its pending set and its lock
     * through this field.
     */
    private static a instance;
    private AssetPackManager assetPackManager;
    /**
     * Names are added by startFetch and removed by DownloadStatusListener.update when a terminal
     * status arrives. Once the set is empty, the shared listener is dropped.
     */
    private HashSet<String> pendingPacks;
    /**
     * Null while no fetch is pending. The next startFetch then creates and registers a new
     * listener.
     */
    private DownloadStatusListener sharedListener;

    private a(Context context) {
        // a(Context) constructs only while instance is null, so this guard fires only if the
        // constructor is reached some other way.
        if (instance != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }

        assetPackManager = AssetPackManagerFactory.getInstance(context);
        pendingPacks = new HashSet<>();
    }

    /**
     * The context from the first call builds the manager. Contexts passed on later calls are
     * ignored.
     */
    public static d a(Context context) {
        if (instance == null) {
            instance = new a(context);
        }

        return instance;
    }

    /**
     * Starts a fetch reported through the shared listener. Holding the singleton's lock keeps
     * registration, the pending set and the listener field consistent with the removal done in
     * DownloadStatusListener.
     */
    private void startFetch(String name,
            IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
        synchronized (instance) {
            // The first fetch creates the listener with this callback and looper. Later fetches
            // only add their callback, so all updates run on the first caller's looper and every
            // callback hears about every pack. For example, fetching "levels" with cb1 and then
            // "audio" with cb2 sends the "levels" updates to both cb1 and cb2.
            if (sharedListener == null) {
                DownloadStatusListener l = new DownloadStatusListener(callback, looper);
                assetPackManager.registerListener(l);
                sharedListener = l;
            } else {
                sharedListener.addCallback(callback);
            }

            // The name is added before fetch while the lock is held, so a terminal update must
            // wait for the lock and always finds the name in the set.
            pendingPacks.add(name);
            assetPackManager.fetch(Collections.singletonList(name));
        }
    }

    private static final class MobileDataConfirmationListener implements OnSuccessListener<Integer> {

        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        /**
         * Captures the looper of the thread that builds this listener, which is the caller of
         * a(Activity, callback). The result is posted back to that thread.
         */
        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
            this.callback = callback;
            this.looper = Looper.myLooper();
        }

        private void postResult(Integer result) {
            // With a null callback the result is dropped and nothing is posted.
            if (callback != null) {
                Handler handler = new Handler(looper);
                // Only RESULT_OK maps to true. For example, RESULT_CANCELED is delivered as false.
                handler.post(new ConfirmationRunnable(callback, result == Activity.RESULT_OK));
            }
        }

        @Override
        public final void onSuccess(Integer result) {
            postResult(result);
        }

        private static final class ConfirmationRunnable implements Runnable {
            private IAssetPackManagerMobileDataConfirmationCallback callback;
            private boolean confirmed;

            ConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed) {
                this.callback = callback;
                this.confirmed = confirmed;
            }

            @Override
            public final void run() {
                callback.onMobileDataConfirmationResult(confirmed);
            }
        }
    }

    /**
     * One listener per pack name from a(String[], callback). It reads the queried state and either
     * starts a fetch or reports the state straight to the callback.
     */
    private static final class FetchStateListener implements OnCompleteListener<AssetPackStates> {

        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        public FetchStateListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packName = packName;
        }

        private void postUpdate(String name, int status, int errorCode, long totalBytesToDownload) {
            long bytesDownloaded;
            // A state query carries no progress here, so a COMPLETED pack is reported as fully
            // downloaded and any other status as zero bytes. For example, a total of 5000 becomes
            // 5000 of 5000 when COMPLETED, otherwise 0 of 5000.
            if (status == AssetPackStatus.COMPLETED) {
                bytesDownloaded = totalBytesToDownload;
            } else {
                bytesDownloaded = 0;
            }

            Handler handler = new Handler(looper);
            // Reports to this listener's single callback with transfer percent 0, on the looper
            // captured at construction.
            handler.post(new DownloadStatusRunnable(
                    Collections.singleton(callback),
                    name, status,
                    totalBytesToDownload, bytesDownloaded, 0, errorCode));
        }

        @Override
        public final void onComplete(Task<AssetPackStates> task) {
            AssetPackStates states;
            try {
                // A failed task throws RuntimeExecutionException. The pack is then reported as
                // UNKNOWN with the exception's error code and a total of 0.
                states = task.getResult();
            } catch (RuntimeExecutionException exception) {
                postUpdate(packName, AssetPackStatus.UNKNOWN, exception.getErrorCode(), 0);
                return;
            }

            Map<String, AssetPackState> packStates = states.packStates();
            // An empty result reports nothing, so the callback gets no call for this pack.
            if (packStates.size() == 0) {
                return;
            }

            for (AssetPackState state : packStates.values()) {
                // Only error-free packs that are not yet finished are fetched. For example,
                // NOT_INSTALLED with NO_ERROR starts a fetch, while COMPLETED, FAILED, UNKNOWN or
                // any error code is reported once and nothing is fetched.
                if (state.errorCode() == AssetPackErrorCode.NO_ERROR
                        && state.status() != AssetPackStatus.COMPLETED
                        && state.status() != AssetPackStatus.FAILED
                        && state.status() != AssetPackStatus.UNKNOWN) {
                    // Passes this listener's looper, so a newly created shared listener posts on
                    // the requester's thread.
                    a.instance.startFetch(state.name(), callback, looper);
                } else {
                    // totalBytes covers the whole result. Each FetchStateListener's query names
                    // one pack, so this is that pack's total.
                    postUpdate(state.name(), state.status(), state.errorCode(), states.totalBytes());
                }
            }
        }
    }

    /**
     * Answers one multi-pack query with parallel arrays of names, statuses and error codes.
     */
    private static final class StatusQueryListener implements OnCompleteListener<AssetPackStates> {

        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback,
                String[] packageNames) {
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packNames = packageNames;
        }

        @Override
        public final void onComplete(Task<AssetPackStates> task) {
            // With a null callback the query result is discarded.
            if (callback == null) {
                return;
            }

            AssetPackStates states;
            try {
                states = task.getResult();
            } catch (RuntimeExecutionException exception) {
                String exceptionOutput = exception.getMessage();

                // Report only the pack named in the error message, if any
                for (String packName : packNames) {
                    // If the error message contains a requested name, only the first such name in
                    // packNames is reported. For example, with {"levels","audio"} and a message
                    // that mentions "audio", the callback gets one entry, "audio", as UNKNOWN with
                    // a total of 0.
                    if (exceptionOutput.contains(packName)) {
                        String[] packs = new String[1];
                        packs[0] = packName;

                        int[] statuses = { AssetPackStatus.UNKNOWN };
                        int[] errorCodes = { exception.getErrorCode() };

                        Handler handler = new Handler(looper);
                        handler.post(new StatusResultRunnable(
                                callback, 0, packs, statuses, errorCodes));

                        return;
                    }
                }

                // No requested name appears in the message, so every requested name is reported as
                // UNKNOWN with the same error code.
                int[] statuses = new int[packNames.length];
                int[] errorCodes = new int[packNames.length];

                for (int i = 0; i < packNames.length; i++) {
                    statuses[i] = AssetPackStatus.UNKNOWN;
                    errorCodes[i] = exception.getErrorCode();
                }

                Handler handler = new Handler(looper);
                handler.post(new StatusResultRunnable(
                        callback, 0, packNames, statuses, errorCodes));

                return;
            }

            Map<String, AssetPackState> packMap = states.packStates();
            // All three arrays are sized to the map and filled in values() order with a shared
            // index, so entry i of each array describes the same pack.
            String[] packs = new String[packMap.size()];
            int[] statuses = new int[packMap.size()];
            int[] errorCodes = new int[packMap.size()];

            int index = 0;
            for (AssetPackState state : packMap.values()) {
                packs[index] = state.name();
                statuses[index] = state.status();
                errorCodes[index] = state.errorCode();
                index++;
            }

            Handler handler = new Handler(looper);
            handler.post(new StatusResultRunnable(
                    callback, states.totalBytes(), packs, statuses, errorCodes));
        }

        private static final class StatusResultRunnable implements Runnable {
            private IAssetPackManagerStatusQueryCallback callback;
            private long totalBytes;
            private String[] packNames;
            private int[] statuses;
            private int[] errorCodes;

            StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback,
                    long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
                this.callback = callback;
                this.totalBytes = totalBytes;
                this.packNames = packNames;
                this.statuses = statuses;
                this.errorCodes = errorCodes;
            }

            @Override
            public final void run() {
                callback.onStatusResult(totalBytes, packNames, statuses, errorCodes);
            }
        }
    }

    /**
     * An inner class, so update can reach the outer wrapper's pendingPacks and sharedListener
     * directly.
     */
    private final class DownloadStatusListener implements AssetPackStateUpdateListener {

        private HashSet<IAssetPackManagerDownloadStatusCallback> callbacks;
        private Looper looper;

        /**
         * Uses the caller's looper. a(callback) uses this constructor for its separately
         * registered listeners.
         */
        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback) {
            this(callback, Looper.myLooper());
        }

        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
            callbacks = new HashSet<>();
            callbacks.add(callback);
            this.looper = looper;
        }

        private static Set<IAssetPackManagerDownloadStatusCallback> snapshot(
                HashSet<IAssetPackManagerDownloadStatusCallback> set) {
            // update posts a copy, so a later addCallback on another thread cannot change the set
            // while the runnable iterates it on the looper.
            return new HashSet<>(set);
        }

        private synchronized void update(AssetPackState state) {
            // COMPLETED, FAILED and UNKNOWN end a fetch, so only these statuses shrink the pending
            // set.
            if (state.status() == AssetPackStatus.COMPLETED
                    || state.status() == AssetPackStatus.FAILED
                    || state.status() == AssetPackStatus.UNKNOWN) {
                synchronized (a.instance) {
                    pendingPacks.remove(state.name());
                    // Drop the shared listener once no fetched pack is pending
                    if (pendingPacks.isEmpty()) {
                        // a(Object) unregisters the listener. If sharedListener is already null,
                        // a(null) returns at its instanceof check. Clearing the field makes the
                        // next startFetch register a fresh listener.
                        a(sharedListener);
                        sharedListener = null;
                    }
                }
            }

            if (callbacks.size() == 0) {
                return;
            }

            Handler handler = new Handler(looper);
            // Unlike FetchStateListener, forwards the real progress fields from the state update.
            handler.post(new DownloadStatusRunnable(snapshot(callbacks), state.name(), state.status(),
                    state.totalBytesToDownload(), state.bytesDownloaded(),
                    state.transferProgressPercentage(), state.errorCode()));
        }

        /**
         * Synchronized like update, so adding a callback cannot overlap the copy that snapshot
         * makes.
         */
        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public final void onStateUpdate(AssetPackState state) {
            update(state);
        }
    }

    /**
     * Delivers one update to every callback in its set, in the set's iteration order.
     */
    private static final class DownloadStatusRunnable implements Runnable {

        private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
        private String packName;
        private int status;
        private long totalBytesToDownload;
        private long bytesDownloaded;
        private int transferPercent;
        private int errorCode;

        DownloadStatusRunnable(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String packName,
                int status, long totalBytesToDownload, long bytesDownloaded,
                int transferPercent, int errorCode) {
            this.callbacks = callbacks;
            this.packName = packName;
            this.status = status;
            this.totalBytesToDownload = totalBytesToDownload;
            this.bytesDownloaded = bytesDownloaded;
            this.transferPercent = transferPercent;
            this.errorCode = errorCode;
        }

        @Override
        public final void run() {
            for (IAssetPackManagerDownloadStatusCallback callback : callbacks) {
                callback.onStatusUpdate(
                        packName, status, totalBytesToDownload, bytesDownloaded, transferPercent, errorCode);
            }
        }
    }

    @Override
    public final void a(Object listener) {
        // Anything else, null included, is ignored.
        if (!(listener instanceof DownloadStatusListener)) {
            return;
        }

        assetPackManager.unregisterListener((DownloadStatusListener) listener);
    }

    @Override
    public final Object a(IAssetPackManagerDownloadStatusCallback callback) {
        // This listener is not tracked in pendingPacks or sharedListener. The caller keeps the
        // returned object and passes it to a(Object) to unregister it.
        DownloadStatusListener listener = new DownloadStatusListener(callback);
        assetPackManager.registerListener(listener);

        return listener;
    }

    @Override
    public final void a(String[] names) {
        assetPackManager.cancel(Arrays.asList(names));
    }

    @Override
    public final void a(String[] names, IAssetPackManagerDownloadStatusCallback callback) {
        // Queries each name separately, so each FetchStateListener knows which name to report if
        // its own task fails.
        for (String name : names) {
            assetPackManager
                    .getPackStates(Collections.singletonList(name))
                    .addOnCompleteListener(new FetchStateListener(callback, name));
        }
    }

    @Override
    public final void a(String[] names, IAssetPackManagerStatusQueryCallback callback) {
        // Uses one query for all names. On failure, StatusQueryListener maps the error back to the
        // names itself.
        assetPackManager.getPackStates(Arrays.asList(names))
                .addOnCompleteListener(new StatusQueryListener(callback, names));
    }

    @Override
    public final String a(String name) {
        // When the manager returns no location, the method returns an empty string instead of an
        // assets path.
        AssetPackLocation location = assetPackManager.getPackLocation(name);

        if (location == null) {
            return "";
        }

        return location.assetsPath();
    }

    @Override
    public final void a(Activity activity,
            IAssetPackManagerMobileDataConfirmationCallback callback) {
        // The result is posted to the thread that calls this, through the looper that
        // MobileDataConfirmationListener captures.
        Task<Integer> task = assetPackManager.showCellularDataConfirmation(activity);
        // Only a success listener is attached, so the callback is called only when the
        // confirmation task succeeds.
        task.addOnSuccessListener(new MobileDataConfirmationListener(callback));
    }

    @Override
    public final void b(String name) {
        assetPackManager.removePack(name);
    }
}
