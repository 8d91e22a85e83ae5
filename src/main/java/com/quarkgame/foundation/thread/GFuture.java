/*
 * Keeps a one-shot result guarded by the object's own lock. settle moves the state out of PENDING
 * once and drains the listener list, while addCompletedListener either queues a listener or runs
 * it straight away. afterCompletion and afterCompletionNext chain futures by adding such listeners
 * and pass errors and cancels down unchanged.
 */
package com.quarkgame.foundation.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that settles once: successful with a value (which may be null), an error, or cancelled.
 * Later settles are ignored. Listeners run on the thread that settles the future, or at once when
 * it is already settled.
 */
public class GFuture<T> {
    public interface GFutureListener<T> {
        void apply(GFuture<T> future);
    }

    public interface GFutureFunction<R, T> {
        R apply(T value);
    }

    private static final int PENDING = 0;
    private static final int SUCCESSFUL = 1;
    private static final int ERROR = 2;
    private static final int CANCELLED = 3;

    private int mState = PENDING;
    private T mValue;
    private Exception mError;
    /**
     * Set to null once settled; addCompletedListener adds to it only while the state is still
     * PENDING, so no listener is lost or run twice.
     */
    private List<GFutureListener<T>> mListeners = new ArrayList<>();

    public void setResultWithSuccessful(T value) {
        settle(SUCCESSFUL, value, null);
    }

    public void setResultWithError(Exception error) {
        settle(ERROR, null, error);
    }

    public void setResultWithCanceled() {
        settle(CANCELLED, null, null);
    }

    /**
     * Cancels the future if it is still pending, and tells whether it did.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return settle(CANCELLED, null, null);
    }

    private boolean settle(int state, T value, Exception error) {
        List<GFutureListener<T>> listeners;
        synchronized (this) {
            // The first settle wins; later calls return false and leave the value, the error and
            // the listeners as they were.
            if (mState != PENDING)
                return false;
            mState = state;
            mValue = value;
            mError = error;
            listeners = mListeners;
            // The list is taken and the field nulled under the lock, but the listeners run after
            // the lock is released, so their work never holds this future's monitor.
            mListeners = null;
        }
        for (GFutureListener<T> listener : listeners) {
            listener.apply(this);
        }
        return true;
    }

    private synchronized boolean isIn(int state) {
        return mState == state;
    }

    public boolean isSuccessful() {
        return isIn(SUCCESSFUL);
    }

    public boolean isError() {
        return isIn(ERROR);
    }

    public boolean isCancelled() {
        return isIn(CANCELLED);
    }

    /**
     * Null while pending and after an error or a cancel, so a null here does not by itself mean
     * success with a null value.
     */
    public synchronized T peek() {
        return mValue;
    }

    public synchronized Exception getError() {
        return mError;
    }

    public GFuture<T> addCompletedListener(GFutureListener<T> listener) {
        synchronized (this) {
            // Checked under the lock, so a listener added while settle runs is either queued
            // before the list is swapped out or applied directly, never both.
            if (mState == PENDING) {
                mListeners.add(listener);
                return this;
            }
        }
        listener.apply(this);
        return this;
    }

    public GFuture<T> addSuccessfulListener(GFutureListener<T> listener) {
        return addListenerOn(SUCCESSFUL, listener);
    }

    public GFuture<T> addCancelledListener(GFutureListener<T> listener) {
        return addListenerOn(CANCELLED, listener);
    }

    private GFuture<T> addListenerOn(final int state, final GFutureListener<T> listener) {
        return addCompletedListener(new GFutureListener<T>() {
            @Override
            public void apply(GFuture<T> future) {
                // Filters on the settled state; for example, a success listener added to an
                // errored future never fires.
                if (isIn(state))
                    listener.apply(future);
            }
        });
    }

    /**
     * Hands an error or a cancel of this future on to target, and reports whether it did.
     */
    private boolean passFailure(GFuture<?> target) {
        if (isError()) {
            target.setResultWithError(getError());
        } else if (isCancelled()) {
            target.setResultWithCanceled();
        } else {
            return false;
        }
        return true;
    }

    /**
     * On success settles target with fn's answer for the value; an error or a cancel goes to
     * target as it is.
     */
    public <R> void afterCompletion(final GFuture<R> target, final GFutureFunction<R, T> fn) {
        addCompletedListener(new GFutureListener<T>() {
            @Override
            public void apply(GFuture<T> future) {
                // passFailure settles target first on an error or a cancel, so fn only ever sees a
                // successful value, which may be null.
                if (!passFailure(target))
                    target.setResultWithSuccessful(fn.apply(future.peek()));
            }
        });
    }

    /**
     * On success follows the future that fn returns for the value. The returned future settles as
     * that one does; an error or a cancel of this future goes to target and to the returned one.
     */
    public <R> GFuture<R> afterCompletionNext(final GFuture<R> target, final GFutureFunction<GFuture<R>, T> fn) {
        final GFuture<R> next = new GFuture<>();
        addCompletedListener(new GFutureListener<T>() {
            @Override
            public void apply(GFuture<T> future) {
                // A failure here reaches both target and next; on success target is left
                // untouched, and next mirrors the future that fn returns.
                if (passFailure(target)) {
                    passFailure(next);
                    return;
                }
                fn.apply(future.peek()).addCompletedListener(new GFutureListener<R>() {
                    @Override
                    public void apply(GFuture<R> result) {
                        // result.passFailure copies the inner future's error or cancel onto next;
                        // otherwise next takes the inner future's value.
                        if (!result.passFailure(next))
                            next.setResultWithSuccessful(result.peek());
                    }
                });
            }
        });
        // Returned at once while still pending; callers learn the outcome only through listeners.
        return next;
    }
}
