// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

/**
 * Failure listener.
 */
public interface a_2 {
    void a(Exception e);
}
