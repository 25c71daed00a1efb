/*
 * Stand-in for Play asset delivery (a Play Store service, not served here): Play Core's Task.
 * It is completed once, with a result or a failure; its listeners run on the main looper, as on a
 * device.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T result;
    private RuntimeExecutionException failure;

    /** Completes the task (a later call is ignored) and posts its listeners. */
    public synchronized void complete(T value, RuntimeExecutionException error) {
        if (done) {
            return;
        }
        done = true;
        result = value;
        failure = error;
        for (Runnable r : waiting) {
            post(r);
        }
        waiting.clear();
    }

    /** The result; throws the failure if the request failed. */
    public synchronized T getResult() {
        if (!done) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenDone(() -> {
            if (failure == null) {
                listener.onSuccess(result);
            }
        });
    }

    private synchronized Task<T> whenDone(Runnable r) {
        if (done) {
            post(r);
        } else {
            waiting.add(r);
        }
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
