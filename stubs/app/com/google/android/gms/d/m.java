// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Listener queue. Each entry runs once: a(task) removes the entries it runs, so an entry added
 * after completion runs on the next a(task) call. Entries run outside the lock.
 */
final class m<TResult> {
    private final Object a = new Object();
    private final Queue<l<TResult>> b = new ArrayDeque<>();

    public final void a(l<TResult> entry) {
        synchronized(this.a) {
            this.b.add(entry);
        }
    }

    public final void a(d<TResult> task) {
        while (true) {
            l<TResult> entry;
            synchronized(this.a) {
                entry = this.b.poll();
                if (entry == null) {
                    return;
                }
            }

            entry.a(task);
        }
    }
}
