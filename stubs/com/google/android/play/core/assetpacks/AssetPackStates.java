/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): the states
 * of the packs of one request, by name in the order asked, and their total size.
 */
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;
    private final long totalBytes;

    AssetPackStates(Map<String, AssetPackState> packStates, long totalBytes) {
        this.packStates = packStates;
        this.totalBytes = totalBytes;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }

    public long totalBytes() {
        return totalBytes;
    }
}
