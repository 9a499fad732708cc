// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * A task that completes once, with either a result or an exception.
 */
public abstract class d<TResult> {
    public abstract d<TResult> a(Executor executor, a_2 listener);

    public abstract d<TResult> a(Executor executor, b_2<? super TResult> listener);

    /**
     * Whether the task is complete.
     */
    public abstract boolean a();

    /**
     * Whether the task completed with a result rather than an exception.
     */
    public abstract boolean b();

    /**
     * The result; throws c wrapping the exception if the task failed.
     */
    public abstract TResult c();

    /**
     * The exception the task failed with, or null.
     */
    public abstract Exception d();
}
