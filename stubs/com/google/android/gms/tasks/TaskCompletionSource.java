// Stand-in for Google Play services tasks (not served by any registry): the producer side of a
// Task; the other stand-ins complete their tasks through it.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final TaskImpl<TResult> task = new TaskImpl<>();

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(@NonNull Exception e) {
        // Null is not rejected here, unlike Play services; complete(null, null) leaves exception
        // null, so the task counts as a success with a null result.
        task.complete(null, e);
    }

    private static final class TaskImpl<T> extends Task<T> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private T result;
        private Exception exception;

        void complete(T value, Exception failure) {
            List<Runnable> toRun;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = value;
                exception = failure;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) {
                mainHandler.post(r);
            }
        }

        private void whenComplete(Runnable r) {
            synchronized (this) {
                if (!complete) {
                    pending.add(r);
                    return;
                }
            }
            mainHandler.post(r);
        }

        private static boolean gone(Activity activity) {
            // Activity-scoped listeners are skipped only once the activity is destroyed, checked
            // when the posted listener runs; Play services removes them already at the activity's
            // onStop.
            return activity != null && activity.isDestroyed();
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized T getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public <X extends Throwable> T getResult(@NonNull Class<X> exceptionType) throws X {
            Exception failure;
            synchronized (this) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                failure = exception;
            }
            if (failure != null) {
                if (exceptionType.isInstance(failure)) {
                    throw exceptionType.cast(failure);
                }
                throw new RuntimeExecutionException(failure);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener) {
            whenComplete(() -> listener.onComplete(this));
            return this;
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(@NonNull OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(null, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(Activity activity, @NonNull OnSuccessListener<? super T> listener) {
            whenComplete(() -> {
                if (isSuccessful() && !gone(activity)) {
                    listener.onSuccess(result);
                }
            });
            return this;
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(@NonNull OnFailureListener listener) {
            return addOnFailureListener(null, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(Activity activity, @NonNull OnFailureListener listener) {
            whenComplete(() -> {
                Exception failure = getException();
                if (failure != null && !gone(activity)) {
                    listener.onFailure(failure);
                }
            });
            return this;
        }
    }
}
