/*
 * Holds a single outcome for an asynchronous operation: either a result value or an exception, set
 * once. The flag c, the result d and the exception e are only read or written while holding the
 * lock a. Each listener registration wraps the executor and listener, hands them to b, and then
 * calls f. Completion sets the state under the lock and hands this task to b after releasing it.
 */
package com.google.android.gms.d;

import com.google.android.gms.common.internal.x;

import java.util.concurrent.Executor;

public final class o<TResult> extends d<TResult> {
    private final Object a = new Object();
    private final m<TResult> b = new m<>();
    private boolean c;
    private TResult d;
    private Exception e;

    /**
     * Callers hold a when calling this, so checking c and then setting it happen as one step.
     */
    private final void e() {
        x.a(!this.c, "Task is already complete");
    }

    /**
     * c is read under the lock, but b.a is called after the lock is released, the same order the
     * completion methods use.
     */
    private final void f() {
        synchronized(this.a) {
            if (!this.c) {
                return;
            }
        }

        this.b.a(this);
    }

    @Override
    public final d<TResult> a(Executor executor, a_2 listener) {
        this.b.a(new h(executor, listener));
        this.f();
        return this;
    }

    @Override
    public final d<TResult> a(Executor executor, b_2<? super TResult> listener) {
        this.b.a(new j(executor, listener));
        this.f();
        return this;
    }

    /**
     * A second completion, whether by value or by exception, reaches the e() check while c is
     * already true.
     */
    public final void a(Exception e) {
        x.a(e, "Exception must not be null");
        synchronized(this.a) {
            this.e();
            this.c = true;
            this.e = e;
        }

        this.b.a(this);
    }

    /**
     * A null result is allowed: b() counts success as e == null, not d != null.
     */
    public final void a(TResult result) {
        synchronized(this.a) {
            this.e();
            this.c = true;
            this.d = result;
        }

        this.b.a(this);
    }

    @Override
    public final boolean a() {
        synchronized(this.a) {
            return this.c;
        }
    }

    @Override
    public final boolean b() {
        synchronized(this.a) {
            return this.c && this.e == null;
        }
    }

    @Override
    public final TResult c() {
        synchronized(this.a) {
            // Before completion this goes to the x.a check, and on failure the stored exception is
            // wrapped in c and thrown instead of returning d.
            x.a(this.c, "Task is not yet complete");
            if (this.e != null) {
                throw new c(this.e);
            } else {
                return this.d;
            }
        }
    }

    @Override
    public final Exception d() {
        synchronized(this.a) {
            // Returns null both before completion and after a successful completion.
            return this.e;
        }
    }
}
