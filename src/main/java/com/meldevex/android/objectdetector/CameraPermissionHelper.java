/*
 * Wraps an Activity to check for and request the CAMERA runtime permission. hasCameraPermission
 * asks the activity directly. retryListener, when clicked, requests the permission again with
 * request code 1, so the outcome reaches the activity's permission-result callback under that
 * code. snackbarCallback clears the snackbar field once the snackbar is dismissed.
 */
package com.meldevex.android.objectdetector;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.view.View;

public final class CameraPermissionHelper {

    public static final Companion Companion = new Companion((byte) 0);
    final String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Reads the activity field when clicked, after the constructor has set it, not while the field
     * initializers run.
     */
    final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            activity.requestPermissions(permissions, 1);
        }};

    Snackbar snackbar = null;
    /**
     * Forgets the snackbar once it is dismissed.
     */
    final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
            snackbar = null;
        }};
    Activity activity;

    public final boolean hasCameraPermission()
    {
        // Activity.checkSelfPermission needs API level 23 or later.
        return this.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public CameraPermissionHelper(Activity activity)
    {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(activity, "activity");
        this.activity = activity;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte constructorMarker) {
            this();
        }
    }
}
