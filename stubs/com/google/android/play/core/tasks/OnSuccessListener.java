/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): Play Core's
 * OnSuccessListener, handed a Task's result when it succeeds.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
