package com.unity3d.player;

/** Unity's callback for the user's answer on downloading over mobile data. */
public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean accepted);
}
