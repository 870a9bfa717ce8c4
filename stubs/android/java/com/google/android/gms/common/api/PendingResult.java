// Stand-in for Google Play services (PendingResult): every call of the stand-ins finishes at once,
// so setResultCallback hands the result over immediately.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
