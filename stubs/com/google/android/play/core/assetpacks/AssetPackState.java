/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): the state
 * of one asset pack at one moment. Downloads here do not fail, so its error code is always NO_ERROR
 * (a failing request throws instead).
 */
package com.google.android.play.core.assetpacks;

import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;

public final class AssetPackState {
    private final String name;
    private final int status;
    private final long totalBytesToDownload;
    private final long bytesDownloaded;
    private final int transferProgressPercentage;

    AssetPackState(String name, int status, long totalBytesToDownload, long bytesDownloaded,
            int transferProgressPercentage) {
        this.name = name;
        this.status = status;
        this.totalBytesToDownload = totalBytesToDownload;
        this.bytesDownloaded = bytesDownloaded;
        this.transferProgressPercentage = transferProgressPercentage;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return AssetPackErrorCode.NO_ERROR;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public int transferProgressPercentage() {
        return transferProgressPercentage;
    }
}
