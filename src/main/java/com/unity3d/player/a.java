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
 * Singleton wrapper around the Play asset pack manager. c holds the names of packs fetched through
 * the shared listener d. d stays registered while any such fetch is pending and is dropped once c
 * is empty.
 */
final class a implements com.unity3d.player.d {

    private static a a_4;
    private AssetPackManager b;
    private HashSet c;
    private Object d;

    private a(Context context) {
        // A second construction throws, so a(Context) below must be the only way in. It returns
        // the cached instance after the first call.
        if (a_4 != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }

        b = AssetPackManagerFactory.getInstance(context);
        c = new HashSet();
    }

    public static com.unity3d.player.d a(Context context) {
        if (a_4 == null) {
            a_4 = new a(context);
        }

        return a_4;
    }

    /**
     * Starts a fetch reported through the shared listener. Holding the singleton's lock keeps
     * registration, the pending set and the listener field consistent with the removal done in b.
     */
    private void a(String p_name,
            IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
        synchronized (a_4) {
            // Only the first pending fetch registers a listener, and that fetch's looper is kept.
            // Later fetches only add their callback, so their updates are posted on the first
            // looper.
            if (d == null) {
                b l = new b(callback, looper);
                b.registerListener(l);
                d = l;
            } else {
                b l = (b) d;
                l.a(callback);
            }

            // The name is recorded before fetching so a terminal update for this pack can find it
            // and remove it.
            c.add(p_name);
            b.fetch(Collections.singletonList(p_name));
        }
    }

    private static final class c implements OnSuccessListener {

        private IAssetPackManagerMobileDataConfirmationCallback a;
        private Looper b;

        public c(IAssetPackManagerMobileDataConfirmationCallback callback) {
            this.a = callback;
            // Results are posted back to the constructing thread's looper, so this must be built
            // on a thread that has one.
            this.b = Looper.myLooper();
        }

        private void a(Integer i) {
            if (a != null) {
                Handler handler = new Handler(b);
                // Any result other than RESULT_OK is reported as not confirmed, including a
                // cancel.
                handler.post(new a_2(a, i == Activity.RESULT_OK));
            }
        }

        @Override
        public final void onSuccess(Object i) {
            a((Integer) i);
        }

        private static final class a_2 implements Runnable {
            private IAssetPackManagerMobileDataConfirmationCallback a;
            private boolean b;

            a_2(IAssetPackManagerMobileDataConfirmationCallback p_callback, boolean p_confirmed) {
                a = p_callback;
                b = p_confirmed;
            }

            @Override
            public final void run() {
                a.onMobileDataConfirmationResult(b);
            }
        }
    }

    private static final class d implements OnCompleteListener {

        private IAssetPackManagerDownloadStatusCallback a_4;
        private Looper b;
        private String c;

        public d(IAssetPackManagerDownloadStatusCallback callback, String p_packName) {
            this.a_4 = callback;
            this.b = Looper.myLooper();
            this.c = p_packName;
        }

        /**
         * Builds a single update for one pack. Only a COMPLETED status reports the full size as
         * downloaded; anything else reports 0 bytes. Progress is always 0 percent. For example,
         * COMPLETED with a total of 5000 reports 5000 of 5000.
         */
        private void a(String name, int status, int errorCode, long totalBytesToDownload) {
            long bytesDownloaded;
            if (status == AssetPackStatus.COMPLETED) {
                bytesDownloaded = totalBytesToDownload;
            } else {
                bytesDownloaded = 0;
            }

            Handler handler = new Handler(b);
            handler.post(new a_2(
                    Collections.singleton(a_4),
                    name, status,
                    totalBytesToDownload, bytesDownloaded, 0, errorCode));
        }

        @Override
        public final void onComplete(Task task) {
            AssetPackStates states;
            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException exception) {
                // On failure no states come back, so the name given at construction is reported.
                a(c, AssetPackStatus.UNKNOWN, exception.getErrorCode(), 0);
                return;
            }

            Map<String, AssetPackState> packStates = states.packStates();
            // An empty result produces no callback at all.
            if (packStates.size() == 0) {
                return;
            }

            for (AssetPackState state : packStates.values()) {
                // A pack still in progress with no error is handed to a fetch on the shared
                // listener, so later progress reaches the callback. Errors and terminal states are
                // reported once here. totalBytes covers the whole query, which holds only this one
                // name.
                if (state.errorCode() == AssetPackErrorCode.NO_ERROR
                        && state.status() != AssetPackStatus.COMPLETED
                        && state.status() != AssetPackStatus.FAILED
                        && state.status() != AssetPackStatus.UNKNOWN) {
                    a.a_4.a(state.name(), a_4, b);
                } else {
                    a(state.name(), state.status(), state.errorCode(), states.totalBytes());
                }
            }
        }
    }

    private static final class e implements OnCompleteListener {

        private IAssetPackManagerStatusQueryCallback a;
        private Looper b;
        private String[] c;

        public e(IAssetPackManagerStatusQueryCallback callback,
                String[] packageNames) {
            this.a = callback;
            this.b = Looper.myLooper();
            this.c = packageNames;
        }

        @Override
        public final void onComplete(Task task) {
            // Without a callback the query result is dropped.
            if (a == null) {
                return;
            }

            AssetPackStates states;
            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException exception) {
                String exceptionOutput = exception.getMessage();

                // Report only the pack named in the error message, if any
                for (String packName : c) {
                    // Only the first requested name found in the error message is reported, with
                    // total bytes 0.
                    if (exceptionOutput.contains(packName)) {
                        String[] packs = new String[1];
                        packs[0] = packName;

                        int[] statuses = { AssetPackStatus.UNKNOWN };
                        int[] errorCodes = { exception.getErrorCode() };

                        Handler handler = new Handler(b);
                        handler.post(new a_2(
                                a, 0, packs, statuses, errorCodes));

                        return;
                    }
                }

                // If no name matches, every requested pack is reported UNKNOWN with the same error
                // code.
                int[] statuses = new int[c.length];
                int[] errorCodes = new int[c.length];

                for (int i = 0; i < c.length; i++) {
                    statuses[i] = AssetPackStatus.UNKNOWN;
                    errorCodes[i] = exception.getErrorCode();
                }

                Handler handler = new Handler(b);
                handler.post(new a_2(
                        a, 0, c, statuses, errorCodes));

                return;
            }

            Map<String, AssetPackState> packMap = states.packStates();
            // The three arrays share one index per pack. They are filled in map order, which need
            // not match the requested order.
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

            Handler handler = new Handler(b);
            handler.post(new a_2(
                    a, states.totalBytes(), packs, statuses, errorCodes));
        }

        private static final class a_2 implements Runnable {
            private IAssetPackManagerStatusQueryCallback a;
            private long b;
            private String[] c;
            private int[] d;
            private int[] e;

            a_2(IAssetPackManagerStatusQueryCallback p_callback,
                    long p_totalBytes, String[] p_packNames, int[] p_statuses, int[] p_errorCodes) {
                a = p_callback;
                b = p_totalBytes;
                c = p_packNames;
                d = p_statuses;
                e = p_errorCodes;
            }

            @Override
            public final void run() {
                a.onStatusResult(b, c, d, e);
            }
        }
    }

    /**
     * Listener with its own callback set and looper. Callbacks can be added from other threads, so
     * both methods are synchronized.
     */
    private final class b implements AssetPackStateUpdateListener {

        private HashSet b;
        private Looper c;

        public b(IAssetPackManagerDownloadStatusCallback callback) {
            this(callback, Looper.myLooper());
        }

        public b(IAssetPackManagerDownloadStatusCallback callback, Looper p_looper) {
            b = new HashSet();
            b.add(callback);
            c = p_looper;
        }

        private static Set a(HashSet set) {
            // Posted runnables get a snapshot, so callbacks added later do not change the set
            // being iterated on the looper thread.
            return (Set) set.clone();
        }

        private synchronized void a(AssetPackState state) {
            // A terminal status ends the pending fetch for this pack.
            if (state.status() == AssetPackStatus.COMPLETED
                    || state.status() == AssetPackStatus.FAILED
                    || state.status() == AssetPackStatus.UNKNOWN) {
                synchronized (a.a_4) {
                    a.this.c.remove(state.name());
                    // Drop the shared listener once no fetched pack is pending
                    if (a.this.c.isEmpty()) {
                        // Unregisters the shared listener. The next fetch will register a new one.
                        a.this.a(a.this.d);
                        a.this.d = null;
                    }
                }
            }

            if (b.size() == 0) {
                return;
            }

            Handler handler = new Handler(c);
            handler.post(new a_2(a(b), state.name(), state.status(),
                    state.totalBytesToDownload(), state.bytesDownloaded(),
                    state.transferProgressPercentage(), state.errorCode()));
        }

        public final synchronized void a(IAssetPackManagerDownloadStatusCallback p_callback) {
            b.add(p_callback);
        }

        @Override
        public final void onStateUpdate(Object state) {
            a((AssetPackState) state);
        }
    }

    private static final class a_2 implements Runnable {

        private Set a;
        private String b;
        private int c;
        private long d;
        private long e;
        private int f;
        private int g;

        a_2(Set p_callbacks, String p_packName, int p_status,
                long p_totalBytesToDownload, long p_bytesDownloaded,
                int p_transferPercent, int p_errorCode) {
            a = p_callbacks;
            b = p_packName;
            c = p_status;
            d = p_totalBytesToDownload;
            e = p_bytesDownloaded;
            f = p_transferPercent;
            g = p_errorCode;
        }

        @Override
        public final void run() {
            // Every callback in the snapshot receives the same update.
            for (Object obj : a) {
                IAssetPackManagerDownloadStatusCallback callback =
                        (IAssetPackManagerDownloadStatusCallback) obj;
                callback.onStatusUpdate(
                        b, c, d, e, f, g);
            }
        }
    }

    @Override
    public final void a(Object listener) {
        // Only listeners created by this class are unregistered. Anything else is ignored.
        if (!(listener instanceof b)) {
            return;
        }

        b.unregisterListener((b) listener);
    }

    @Override
    public final Object a(IAssetPackManagerDownloadStatusCallback callback) {
        // Each call registers an independent listener outside the pending-fetch bookkeeping. The
        // returned object is the handle to pass to a(Object).
        b listener = new b(callback);
        b.registerListener(listener);

        return listener;
    }

    @Override
    public final void a(String[] p_names) {
        b.cancel(Arrays.asList(p_names));
    }

    @Override
    public final void a(String[] p_names, IAssetPackManagerDownloadStatusCallback callback) {
        // One query per name, so each result or failure is tied to its own pack name.
        for (String p_name : p_names) {
            b
                    .getPackStates(Collections.singletonList(p_name))
                    .addOnCompleteListener(new d(callback, p_name));
        }
    }

    @Override
    public final void a(String[] p_names, IAssetPackManagerStatusQueryCallback callback) {
        // A single query covers all names. One failure therefore applies to all of them unless the
        // message names one.
        b.getPackStates(Arrays.asList(p_names))
                .addOnCompleteListener(new e(callback, p_names));
    }

    @Override
    public final String a(String p_name) {
        AssetPackLocation location = b.getPackLocation(p_name);

        if (location == null) {
            return "";
        }

        return location.assetsPath();
    }

    @Override
    public final void a(Activity activity,
            IAssetPackManagerMobileDataConfirmationCallback callback) {
        // The result is posted to the thread that calls this, through the looper c captures.
        Task<Integer> task = b.showCellularDataConfirmation(activity);
        task.addOnSuccessListener(new c(callback));
    }

    @Override
    public final void b(String p_name) {
        b.removePack(p_name);
    }
}
