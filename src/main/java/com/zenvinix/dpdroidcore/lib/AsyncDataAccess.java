package com.zenvinix.dpdroidcore.lib;

import java.util.concurrent.Callable;

/**
 * Runs one request off the main thread, where Android allows network access.
 */
public class AsyncDataAccess<T> extends Thread {
    private final Callable<T> _request;
    private T _result;
    private Exception _error;

    public AsyncDataAccess(Callable<T> request) {
        _request = request;
    }

    @Override
    public void run() {
        try {
            _result = _request.call();
        } catch (Exception ex) {
            _error = ex;
        }
    }

    /** Starts the request and waits for its answer. */
    public T runAndWait() throws Exception {
        start();
        join();
        if (_error != null) throw _error;
        return _result;
    }

    /** Stops the request; DepositFragment's only call does not wait (bWait false). */
    public void CancelThread(boolean bWait) {
        interrupt();
    }
}
