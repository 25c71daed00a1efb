/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): where a
 * downloaded pack's assets are: a folder under the app's files.
 */
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
