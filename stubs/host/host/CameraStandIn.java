// Stand-in for the camera device: Robolectric's camera shadows (CameraManager, CameraDeviceImpl,
// CameraCaptureSessionImpl) stand in for it, with a back-facing camera, and the frames it sees come
// from a picture file. Host.java is the host's part with the views. Users run under
// @Config(shadows = {Frames, Device, Session}); the frames' pixels are real in any graphics mode.
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import com.meldevex.android.objectdetector.R;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class CameraStandIn {
    /** The picture file the camera sees. */
    public static String frame;
    /** The last repeating request the camera was given. */
    public static CaptureRequest repeatingRequest;

    /** The phone's camera: back-facing, sensor at 90 degrees, AF modes OFF, AUTO and CONTINUOUS_PICTURE. */
    public static void addBackCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90,
                new int[]{CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE},
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    }

    /** Adds a camera whose SurfaceTexture and JPEG outputs both have the given sizes, in that order. */
    public static void addCamera(String id, int facing, int sensorOrientation, int[] afModes, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size).addOutputSize(0x21, size); // 0x21: HAL_PIXEL_FORMAT_BLOB, the internal format of JPEG
        }
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // Every added camera gets these same active array, flash, face detection and AE values
        // whatever its id; a real device reports its own hardware's.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 1});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
        repeatingRequest = null;
    }

    /** The camera's frames: cameraTextureView shows the picture file; other TextureViews are as they are. */
    @Implements(TextureView.class)
    public static class Frames extends ShadowTextureView {
        @RealObject TextureView view;

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            if (view.getId() != R.id.cameraTextureView) {
                return reflector(Real.class, view).getBitmap(width, height);
            }
            if (!view.isAvailable()) return null;
            byte[] png;
            try {
                // The file is read anew on each call and shown as soon as the view is available,
                // whether or not a session streams to it; a real TextureView holds only frames the
                // camera has sent.
                png = Files.readAllBytes(Paths.get(frame));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
            return Bitmap.createScaledBitmap(picture, width, height, true);
        }

        @ForType(TextureView.class)
        interface Real {
            @Direct Bitmap getBitmap(int width, int height);
        }
    }

    /** Given no handler, a phone's device answers on the calling thread's looper (Robolectric's fails). */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Keeps the repeating request the session was given. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            repeatingRequest = request;
            return super.setRepeatingRequest(request, callback, handler);
        }
    }
}
