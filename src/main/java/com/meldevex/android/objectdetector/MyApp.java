/*
 * Application subclass that, when the process starts, gets the FirebaseAnalytics instance and
 * turns analytics collection on.
 */
package com.meldevex.android.objectdetector;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class MyApp extends Application {
   
   
    /**
     * Kept for the life of the application.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public final void onCreate() {
        super.onCreate();
        
        this.firebaseAnalytics =  FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled( true);

    }
}
