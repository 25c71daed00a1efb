package com.unity3d.player;

/** Unity's callback for a status query: the arrays share one index per pack. */
public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] names, int[] statuses, int[] errorCodes);
}
