package com.unity3d.player;

/** Unity's callback for the state updates of a pack being downloaded. */
public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String name, int status, long totalBytesToDownload, long bytesDownloaded,
            int transferProgressPercentage, int errorCode);
}
