/*
 * Receives a request's outcome: onSuccess or onError, then onFinally in either case.
 */
package com.meldalia.android.network;

public interface NetworkCallback<T> {
    public void onSuccess(T responseObject);
    public void onError();
    public void onFinally();
}
