/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): Play Core's
 * OnCompleteListener, told when a Task completes, whether it succeeded or failed.
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
