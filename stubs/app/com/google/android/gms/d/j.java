// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Queue entry that runs a success listener on its executor with the result when the task
 * succeeded.
 */
final class j<TResult> implements l<TResult> {
    private final Executor a;
    private final b_2<? super TResult> b;

    public j(Executor executor, b_2<? super TResult> listener) {
        this.a = executor;
        this.b = listener;
    }

    @Override
    public final void a(d<TResult> task) {
        if (!task.b()) {
            return;
        }

        final TResult result = task.c();
        this.a.execute(new Runnable() {
            @Override
            public void run() {
                j.this.b.a(result);
            }
        });
    }
}
