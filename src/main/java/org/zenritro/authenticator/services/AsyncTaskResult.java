package org.zenritro.authenticator.services;

/**
 * Outcome of a UrlLoadingTask: the requested URL with either the parsed result or the error that
 * ended the request.
 */
public class AsyncTaskResult<T> {

    private final String url;
    private T result;
    private Exception error;

    public AsyncTaskResult(String url) {
        this.url = url;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
