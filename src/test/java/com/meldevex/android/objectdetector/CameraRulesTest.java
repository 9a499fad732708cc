/*
 * Drives CameraPreviewController.startPreviewSession against cameras registered through
 * CameraStandIn. It checks what CameraHandler ends up with: the chosen preview size, which lens
 * was picked, the view's transform and the autofocus mode of the repeating request. Each check
 * clears the camera list, adds one camera, lays the view out, starts the session, idles the main
 * looper so the open completes, closes the camera and reads CameraHandler.previewWidth and
 * previewHeight. That size and the open state live on CameraHandler and its companion rather than
 * on one instance, so every check closes the camera before the next begins.
 */
package com.meldevex.android.objectdetector;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import host.CameraStandIn;
import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The camera rules through CameraPreviewController.startPreviewSession, on the default 320x470
 * portrait display with the camera view laid out at 150x200.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Frames.class, CameraStandIn.Device.class, CameraStandIn.Session.class})
public class CameraRulesTest {
    // Offering all three modes lets the focus rule take its first choice; only the focus test
    // narrows this list.
    private static final int[] ALL_AF = {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE};
    private MainActivity activity;
    private CameraManager manager;

    @Before
    public void create() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSystemService(CameraManager.class);
        Host.makeSurfacesAvailable(activity);
    }

    private void onlyCamera(int sensorOrientation, int[] afModes, Size... sizes) throws CameraAccessException {
        // Removes every registered camera, including any left by setup or an earlier call, so the
        // one added next is the only choice.
        for (String id : manager.getCameraIdList()) shadowOf(manager).removeCamera(id);
        CameraStandIn.addCamera("0", LENS_FACING_BACK, sensorOrientation, afModes, sizes);
    }

    /** Starts a preview session, lets the camera open and closes it; returns the preview size. */
    private Size preview() {
        // Gives the camera view the 150x200 size the size rule is checked against. Without a
        // layout the view would be 0x0.
        activity.findViewById(R.id.cameraTextureView).layout(0, 0, 150, 200);
        new CameraPreviewController(activity).startPreviewSession();
        // Runs what startPreviewSession posted to the main looper, so the camera has opened and
        // the size has been chosen before closing.
        shadowOf(Looper.getMainLooper()).idle();
        // Closing here lets the next call in the same test open a freshly registered camera.
        CameraHandler.Companion.closeCamera();
        return new Size(CameraHandler.previewWidth, CameraHandler.previewHeight);
    }

    private static Size s(int width, int height) {
        return new Size(width, height);
    }

    @Test
    public void previewSizeIsTheSmallestBigEnoughOfTheRatioWithinTheDisplay() throws CameraAccessException {
        // Sensor at 90: the 150x200 view and 320x470 display count as 200x150 and 470x320; 4:3 from 640x480.
        Size[] sizes = {s(640, 480), s(400, 300), s(320, 240), s(240, 180), s(160, 120)};
        onlyCamera(90, ALL_AF, sizes);
        // Swapped, the target is 200x150 within 470x320. The 4:3 sizes within 470x320 are 400x300,
        // 320x240, 240x180 and 160x120. Of these, 400x300, 320x240 and 240x180 are at least
        // 200x150, and the smallest is 240x180.
        assertEquals(s(240, 180), preview());
        onlyCamera(0, ALL_AF, sizes); // not swapped: 150x200 within 320x470
        // Within 320x470, the 4:3 sizes are 320x240, 240x180 and 160x120. Only 320x240 is at least
        // 150 wide and 200 high, since 180 < 200.
        assertEquals(s(320, 240), preview());
        onlyCamera(90, ALL_AF, s(640, 480), s(160, 120), s(120, 90)); // none big enough: the largest
        // Within 470x320, the 4:3 sizes are 160x120 and 120x90. Neither reaches 200x150, so the
        // larger, 160x120, wins.
        assertEquals(s(160, 120), preview());
        onlyCamera(90, ALL_AF, s(300, 200), s(200, 100), s(2000, 1500)); // none of 4:3 within: the first
        // 2000x1500 is the only 4:3 size, but it exceeds 470x320. 300x200 is 3:2 and 200x100 is
        // 2:1, so the first listed, 300x200, is returned.
        assertEquals(s(300, 200), preview());
    }

    @Test
    public void previewStartsWhenTheOverlaySurfaceComesAfterTheCameraSurface() {
        // A separate activity, so only the camera view has a surface when the session starts.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraStandIn.addBackCamera();
        ((TextureView) fresh.findViewById(R.id.cameraTextureView)).setSurfaceTexture(new SurfaceTexture(0));
        new CameraPreviewController(fresh).startPreviewSession();
        // Order matters here: the camera view's surface was set before startPreviewSession and the
        // overlay's only after it, yet the camera must still end up open.
        Host.makeSurfacesAvailable(fresh); // the overlay's surface
        // A newly made CameraHandler reports the open state, so that state is shared rather than
        // held per instance.
        assertTrue(new CameraHandler(fresh).isCameraOpen());
        CameraHandler.Companion.closeCamera();
    }

    @Test
    public void turnedDisplayShowsAPreviewOfTheViewsShapeWithoutZoom() throws CameraAccessException {
        // A display turned 90 degrees with a 90-degree sensor, and a single size equal to the
        // view, so no scaling or offset should be needed.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        onlyCamera(90, ALL_AF, s(150, 200)); // the view's shape
        assertEquals(s(150, 200), preview());
        RectF shown = new RectF(0, 0, 150, 200);
        ((TextureView) activity.findViewById(R.id.cameraTextureView)).getTransform(null).mapRect(shown);
        // The transform maps the view's rectangle onto itself, so the preview is neither zoomed
        // nor shifted.
        assertEquals(new RectF(0, 0, 150, 200), shown);
    }

    @Test
    public void cameraIsTheOnlyOneWhateverItFacesOrTheBackOne() {
        // A front camera at sensor 270 offering only 320x240 is used when it is the only camera.
        CameraStandIn.addCamera("0", LENS_FACING_FRONT, 270, ALL_AF, s(320, 240));
        assertEquals(s(320, 240), preview());
        CameraStandIn.addCamera("1", LENS_FACING_BACK, 90, ALL_AF, s(400, 300));
        // Once a back camera is added, its 400x300 is chosen over the front camera's 320x240.
        assertEquals(s(400, 300), preview());

        shadowOf(manager).removeCamera("0");
        shadowOf(manager).removeCamera("1");
        // With no cameras left, getCameraCharacteristics throws a RuntimeException with exactly
        // this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CameraHandler(activity).getCameraCharacteristics());
        assertEquals("getCameraCharacteristics: No camera found", e.getMessage());
    }

    @Test
    public void repeatingRequestTakesContinuousPictureThenAutoThenOffFocus() throws CameraAccessException {
        int[][] offered = {ALL_AF, {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO}, {CONTROL_AF_MODE_OFF}};
        int[] expected = {CONTROL_AF_MODE_CONTINUOUS_PICTURE, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_OFF};
        // Each round offers fewer modes. The expected list gives the order of preference:
        // continuous picture, then auto, then off, taking the first one the camera offers.
        for (int i = 0; i < offered.length; i++) {
            onlyCamera(90, offered[i], s(640, 480));
            preview();
            // Reads the focus mode from the last repeating request CameraStandIn recorded; the
            // cast unboxes the Integer value.
            assertEquals(expected[i], (int) CameraStandIn.repeatingRequest.get(CaptureRequest.CONTROL_AF_MODE));
        }
    }
}
