package com.taltador.android.media;

import java.util.concurrent.ExecutionException;

/**
 * Work yielding a T; cancellation is only requested and can fail, as requestCancel's result
 * reports.
 */
public interface Cancelable<T> {
    /**
     * Waits if necessary for the computation to complete, and then
     * retrieves its result.
     *
     * @return The computed result.
     *
     * @throws InterruptedException
     * @throws ExecutionException
     */
    T get() throws InterruptedException, ExecutionException;

    /**
     * Attempts to cancel execution of a worker.
     *
     * @return false if the task could not be cancelled; true otherwise
     */
    boolean requestCancel();

    void await() throws InterruptedException;
}
