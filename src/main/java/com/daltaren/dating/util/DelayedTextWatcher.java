/*
 * Delays reporting text changes until typing pauses. Each afterTextChanged cancels the pending
 * task and starts a new one that sleeps for delayMillis, then calls onDelayedTextChanged on the UI
 * thread. Example: with a delay of 300 ms and edits at 0 ms and 100 ms, the first task is
 * cancelled and a single callback arrives at about 400 ms. Subclasses implement only
 * onDelayedTextChanged.
 */
package com.daltaren.dating.util;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;

public abstract class DelayedTextWatcher implements TextWatcher {

    /**
     * Replaced on every edit inside the synchronized block, so at most one task is meant to
     * deliver.
     */
    private DelayTask pendingTask;

    private long delayMillis;

    public DelayedTextWatcher(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        synchronized (this) {
            if (pendingTask != null) {
                // cancel(true) interrupts the sleep. The interrupted task still returns, but a
                // cancelled AsyncTask skips onPostExecute, so its result never reaches
                // onDelayedTextChanged.
                pendingTask.cancel(true);
            }
            pendingTask = new DelayTask();
            // The same Editable instance is passed along, so the callback sees the field's text as
            // it is at delivery time.
            pendingTask.execute(editable);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    public abstract void onDelayedTextChanged(Editable editable);

    private class DelayTask extends AsyncTask<Editable, Void, Editable> {

        protected void deliverResult(Editable result) {
            super.onPostExecute(result);
            onDelayedTextChanged(result);
        }

        @Override
        protected Editable doInBackground(Editable... params) {
            return sleepAndReturn(params);
        }

        @Override
        protected void onPostExecute(Editable result) {
            deliverResult(result);
        }

        protected Editable sleepAndReturn(Editable... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // ignore
            }
            return params[0];
        }

    }
}
