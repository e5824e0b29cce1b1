// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: an outcome
// computed when asked for and delivered to the callback on the main thread, as the real one is.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * This stub has no await() or cancel(), unlike Play services.
 */
public class PendingResult<R extends Result> {

    private final Callable<R> outcome;

    public PendingResult(Callable<R> outcome) {
        this.outcome = outcome;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(outcome.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
