/*
 * Checks MainActivity's start-up and how it handles the answer to its camera permission request.
 * It covers the layout and title, the request with code 1, the snackbar with Retry after a
 * refusal, the snackbar's removal after a grant, and answers to other request codes being handed
 * on without a snackbar. Answers go in through the shadow's activity-result path, as answer
 * explains. The main looper is idled afterwards so that posted UI work, such as showing or
 * dismissing the snackbar, has run before the checks.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLayoutAndAsksForTheCamera() {
        // Robolectric builds the application class the manifest names, so this checks that MyApp
        // is the one in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.cameraTextureView));
        assertEquals("Object Detector", activity.getTitle().toString());
        assertNotNull(activity.getActionBar());
        // The activity asks for the permission by itself during setup.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    }

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Answers the pending request the way the system does (through dispatchActivityResult, which
     * clears the activity's pending-request flag; a direct onRequestPermissionsResult call leaves it
     * set, and Retry's request would then be cancelled at once with empty arrays).
     */
    private static void answer(MainActivity activity, int result) {
        // Takes the request the activity started and removes it from the queue, so a later request
        // is the next one found.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result code is RESULT_OK even for a refusal. The refusal is carried in the results
        // extra, paired by position with the names extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CAMERA)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Runs the posted work that shows or removes the snackbar.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void refusalShowsRetrySnackbarAndGrantDismissesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        answer(activity, PackageManager.PERMISSION_DENIED);
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar's views are found by the design library's ids in the activity's view tree.
        assertEquals(activity.getString(R.string.cameraPermissionRequired), message.getText().toString());
        TextView retry = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());

        // Retry must ask again with code 1 and only the camera permission.
        retry.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // peek leaves the request queued so that the next answer call can take it.
        assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // A second refusal keeps a snackbar showing.
        assertNotNull(activity.findViewById(android.support.design.R.id.snackbar_text));
        // the grant comes while the activity is paused, as under the permission dialog
        controller.pause();
        // Granted in the shadow first, so any permission check the activity makes agrees with the
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Called directly because no Retry follows here, so the pending-request flag answer avoids
        // makes no difference.
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the grant the snackbar is gone from the view tree, not merely hidden.
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void otherRequestCodeIsHandedOnWithoutSnackbar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Code 2 is not the activity's request, so even a refusal must not bring up the camera
        // snackbar.
        activity.onRequestPermissionsResult(2, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
    }
}
