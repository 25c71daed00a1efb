/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): a listener
 * registered with AssetPackManager, handed each AssetPackState a download goes through.
 */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
