/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): the error
 * code of an asset pack state; only NO_ERROR is named here, other codes come from a failing request.
 */
package com.google.android.play.core.assetpacks.model;

public final class AssetPackErrorCode {
    public static final int NO_ERROR = 0;

    private AssetPackErrorCode() {
    }
}
