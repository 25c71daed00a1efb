/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): Play Core's
 * RuntimeExecutionException, thrown by Task.getResult() for a failed request. It carries the
 * asset pack error code, and its message names the pack it concerns, if any.
 */
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
