package com.evtator.lib.request;

/**
 * Callback interface for RequestExecutor
 *
 */
public interface RequestCallback {
    /**
     * Called on the main thread by makeRequestInBackground; onFail receives a result that is a
     * ServerError.
     */
    public void onSuccess(Object obj);
    public void onFail(ServerError e);
}
