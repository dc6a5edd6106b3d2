// Stand-in for Google Play services Tasks: a task that is already complete when it is handed out.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** A completed task: successful when exception is null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The task is complete, so the listener runs at once on the calling thread. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Play services would call the listener on the main thread instead, once the task
        // completes.
        listener.onComplete(this);
        return this;
    }
}
