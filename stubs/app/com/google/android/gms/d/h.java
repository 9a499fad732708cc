// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Queue entry that runs a failure listener on its executor when the task failed.
 */
final class h<TResult> implements l<TResult> {
    private final Executor a;
    private final a_2 b;

    public h(Executor executor, a_2 listener) {
        this.a = executor;
        this.b = listener;
    }

    @Override
    public final void a(d<TResult> task) {
        final Exception e = task.d();
        if (e == null) {
            return;
        }

        this.a.execute(new Runnable() {
            @Override
            public void run() {
                h.this.b.a(e);
            }
        });
    }
}
