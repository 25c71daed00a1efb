package com.unity3d.player;

import android.app.Activity;

/** What Unity calls on its asset pack wrapper, which it gets through a.a(context). */
interface d {
    /** Unregisters a listener handle returned by a(IAssetPackManagerDownloadStatusCallback). */
    void a(Object listener);

    /** Registers a status listener; returns its handle. */
    Object a(IAssetPackManagerDownloadStatusCallback callback);

    /** Cancels the downloads of these packs. */
    void a(String[] names);

    /** Downloads these packs, reporting their states to the callback. */
    void a(String[] names, IAssetPackManagerDownloadStatusCallback callback);

    /** Queries the states of these packs. */
    void a(String[] names, IAssetPackManagerStatusQueryCallback callback);

    /** The assets path of a downloaded pack, else "". */
    String a(String name);

    /** Asks the user whether downloads may use mobile data. */
    void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    /** Removes a downloaded pack. */
    void b(String name);
}
