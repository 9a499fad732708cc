// Stand-in for the Firebase analytics service, which no served package holds, written from its
// callers. It keeps the collection flag and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private boolean analyticsCollectionEnabled;

    private FirebaseAnalytics() {
    }

    /**
     * One instance per process.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // Ignores context; Firebase's getInstance builds its instance from it.
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }

        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.analyticsCollectionEnabled = enabled;
    }
}
