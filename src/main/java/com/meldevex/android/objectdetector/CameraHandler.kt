/*
 * Wraps the Camera2 API to open one camera and stream a repeating request into either a preview
 * SurfaceTexture or a JPEG ImageReader, with all camera state held statically in the companion
 * object. getCameraCharacteristics must run first, because it picks the camera and stores the
 * CamCharacteristics that opening and request setup read. getPreviewSession then records the
 * preview settings, takes cameraLock and opens the camera. deviceStateCallback.onOpened releases
 * the lock and builds the session, and sessionStateCallback.onConfigured starts the repeating
 * request and sets the ready flag. closeCamera takes the same lock and tears down the session,
 * device and reader.
 */
package com.meldevex.android.objectdetector

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import com.meldevex.android.objectdetector.LogKt.logInfo
import com.meldevex.android.objectdetector.LogKt.logWarning
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Semaphore

/**
 * The instance holds only the Activity, used for the CameraManager and for finishing on error;
 * every other field lives in the companion, so all instances share one camera.
 */
class CameraHandler(val activity: Activity) {

    companion object {

        /**
         * Single permit, held from openCamera until onOpened or onDisconnected gives it back, and
         * taken by closeCamera so teardown cannot overlap an open in progress.
         */
        private val cameraLock = Semaphore(1)

        fun getCameraLock() =  cameraLock
        /**
         * Set only by getCameraCharacteristics; reading it through getCamCharacteristics before
         * that throws UninitializedPropertyAccessException.
         */
        private lateinit var  mCamCharacteristics: CamCharacteristics
        private fun getCaptureRequestBuilder() =  mCaptureRequestBuilder
        fun getCamCharacteristics() : CamCharacteristics = mCamCharacteristics
        /**
         * Assigned in getPreviewSession and read in onOpened, after the camera has finished
         * opening.
         */
        lateinit var mPreviewSurfaceTexture : SurfaceTexture
        @JvmField
        var previewWidth: Int  = 0
        @JvmField
        var previewHeight: Int  = 0
        private var captureWidth: Int  = 0
        private var captureHeight: Int  = 0
        private lateinit var mOnImageAvailableListener : ImageReader.OnImageAvailableListener
        /**
         * Chooses which session onOpened builds; onOpened also builds a capture session when
         * captureEnabled is true.
         */
        var previewEnabled: Boolean =
            false
        private var captureEnabled: Boolean =
            false

        fun getPreviewSurfaceTexture() : SurfaceTexture = mPreviewSurfaceTexture

        fun getPreviewWidth() : Int = previewWidth
        fun getPreviewHeight() : Int = previewHeight
        fun getCaptureWidth() : Int = captureWidth
        fun getCaptureHeight() : Int = captureHeight
        fun getOnImageAvailableListener() : ImageReader.OnImageAvailableListener = mOnImageAvailableListener
        fun isPreviewEnabled() : Boolean = previewEnabled
        fun isCaptureEnabled() : Boolean = captureEnabled

        /**
         * True only after onConfigured has started the repeating request; onConfigureFailed and
         * closeCamera set it back to false.
         */
        private var ready: Boolean= false

private var cameraDevice: CameraDevice? = null

private var captureSession : CameraCaptureSession?  = null

private var imageReader: ImageReader? = null
        /**
         * Rebuilt by createPreviewSession and by createCaptureSession, so updatePreviewRequest
         * configures whichever of the two ran last.
         */
        private lateinit var mCaptureRequestBuilder: CaptureRequest.Builder
        /**
         * Passed to setRepeatingRequest, so it receives per-frame results, including
         * face-detection statistics when that mode is enabled.
         */
        var captureCallback: CameraCaptureSession.CaptureCallback? = null
        private lateinit var mCaptureRequest: CaptureRequest

        fun getActivity(handler: CameraHandler) : Activity = handler.activity

        fun setCaptureSession(session: CameraCaptureSession?) {
            captureSession = session
        }

        fun setCameraDevice(device: CameraDevice?) {
            cameraDevice = device
        }

        /**
         * Requires cameraDevice to be set, which onOpened does before calling this; a null device
         * gives a NullPointerException, and only CameraAccessException is caught.
         */
        fun createPreviewSession(
            handler: CameraHandler,
            previewWidth: Int,
            previewHeight: Int,
            previewSurfaceTexture: SurfaceTexture
        ) {
            logInfo(
                "CameraHandler", "createPreviewSession: " +
                        "previewWidth=" + previewWidth + ", previewHeight=" + previewHeight +
                        ", previewSurfaceTexture=" + previewSurfaceTexture
            )
            try {
                // Makes the texture's buffers match the requested preview size, so the camera
                // streams at that resolution into the Surface.
                previewSurfaceTexture.setDefaultBufferSize(previewWidth, previewHeight)
                val previewSurface = Surface(previewSurfaceTexture)
                mCaptureRequestBuilder =
                    cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                mCaptureRequestBuilder.addTarget(previewSurface)
                // The session is created asynchronously: sessionStateCallback.onConfigured runs
                // later, and the null handler places it on the calling thread's Looper.
                cameraDevice!!.createCaptureSession(
                    Arrays.asList(previewSurface), handler.sessionStateCallback, null
                )
            } catch (e: CameraAccessException) {
                logWarning("CameraHandler", e.toString())
            }

        }

        /**
         * Uses the same flow as createPreviewSession, but the only output is an ImageReader
         * surface, so frames reach imageAvailableListener as JPEG images and not a texture.
         */
        fun createCaptureSession(
            handler: CameraHandler,
            captureWidth: Int,
            captureHeight: Int,
            imageAvailableListener: ImageReader.OnImageAvailableListener
        ) {
            logInfo("CameraHandler", "createCaptureSession:")
            try {
                // maxImages is 1, so the listener must close each image before the reader can
                // deliver the next.
                imageReader =
                    ImageReader.newInstance(captureWidth, captureHeight, ImageFormat.JPEG, 1)
                val imageSurface = imageReader!!.surface
                mCaptureRequestBuilder =
                    cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                mCaptureRequestBuilder.addTarget(imageSurface)
                // The null handler delivers image callbacks on the calling thread's Looper.
                imageReader!!.setOnImageAvailableListener(imageAvailableListener, null)
                cameraDevice!!.createCaptureSession(
                    Collections.singletonList(imageSurface), handler.sessionStateCallback, null
                )
            } catch (e: CameraAccessException) {
                logWarning("CameraHandler", e.toString())
            }

        }

        fun setReady(ready: Boolean) {
            CameraHandler.ready = ready
        }

        fun isReady(): Boolean {
            return ready
        }

        /**
         * Releases resources in the order session, device, reader; a field that is already null is
         * skipped, so repeated calls do nothing.
         */
        fun closeCamera() {
            logInfo("CameraHandler", "closeCamera")
            try {
                cameraLock.acquire()
                // ready is reset only here, so closing when no session exists leaves the flag as
                // it was.
                if (captureSession != null) {
                    captureSession!!.close()
                    captureSession = null
                    ready = false
                }
                if (cameraDevice != null) {
                    cameraDevice!!.close()
                    cameraDevice = null
                }
                if (imageReader != null) {
                    imageReader!!.close()
                    imageReader = null
                }
            } catch (e: InterruptedException) {
                throw RuntimeException("Interrupted while trying to lock camera closing.", e)
            } finally {
                cameraLock.release()
            }
        }

        /**
         * Called from onConfigured once captureSession is set; it prefers CONTINUOUS_PICTURE
         * autofocus, then AUTO, then OFF. For example, a camera listing AUTO and CONTINUOUS_VIDEO
         * but not CONTINUOUS_PICTURE gets AUTO.
         */
        fun updatePreviewRequest() {
            val afMode = if (getCamCharacteristics().autoFocusModes.contains(
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
            )
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            else
                if (getCamCharacteristics().autoFocusModes.contains(
                        CaptureRequest.CONTROL_AF_MODE_AUTO
                    )
                )
                    CaptureRequest.CONTROL_AF_MODE_AUTO
                else
                    CaptureRequest.CONTROL_AF_MODE_OFF

            logInfo("CameraHandler", "captureSessionStateCallback > onConfigured: set AF_MODE=" + afMode)
            getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AF_MODE, afMode)

            // Enable face detection
            val faceDetectMode = getCamCharacteristics().faceDetectModes.max()
                ?: CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF
            logInfo("CameraHandler", "captureSessionStateCallback > onConfigured: set FACE_DETECT_MODE=$faceDetectMode")
            // Falls back to OFF when the camera lists no face-detect mode.
            getCaptureRequestBuilder().set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode)
            // The built request is kept in mCaptureRequest; later builder changes take effect only
            // after another build and setRepeatingRequest.
            mCaptureRequest = getCaptureRequestBuilder().build()
            // The repeating request keeps the camera streaming into the builder's target until the
            // session is closed; a null captureSession throws here.
            captureSession!!.setRepeatingRequest(mCaptureRequest, captureCallback, null)
        }

    }

    /************************************* CAMERA  */
    // region: cameraHandler

    fun isCameraOpen(): Boolean = cameraDevice != null

    /**
     * Keeps the preview settings for onOpened, then opens the camera chosen in
     * getCameraCharacteristics; onOpened or onDisconnected releases cameraLock.
     */
    fun getPreviewSession(width: Int, height: Int, surfaceTexture: SurfaceTexture?,
                          callback: CameraCaptureSession.CaptureCallback?) {
        previewWidth = width
        previewHeight = height
        // A null texture throws NullPointerException here, before the lock is taken or the camera
        // opened.
        mPreviewSurfaceTexture = surfaceTexture!!
        captureCallback = callback
        previewEnabled = true
        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Blocks while another open or a closeCamera holds the permit; on success the permit
            // stays held until deviceStateCallback releases it.
            cameraLock.acquire()
            cameraManager.openCamera(getCamCharacteristics().cameraId, deviceStateCallback, null)
        } catch (e: CameraAccessException) {
            logWarning("CameraHandler", e.toString())
            // Gives the permit back here because no device callback will follow a failed
            // openCamera.
            cameraLock.release()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    /***************************** CAMERA CHARACTERISTICS*/
    // region: CAMERA CHARACTERISTICS
    fun getCameraCharacteristics(): CamCharacteristics {
        val cameraManager =
            activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Starts empty, so a CameraAccessException from getCameraIdList leads to the "No camera
        // found" exception below and not to a crash on a null list.
        var cameraIdList = arrayOf<String>()
        try {
            cameraIdList = cameraManager.getCameraIdList()
        } catch (e: CameraAccessException) {
            logInfo("CameraHandler", "getCameraCharacteristics: e=$e")
        }
        val cameraId = when (cameraIdList.size) {
            0 -> {
                throw RuntimeException("getCameraCharacteristics: No camera found")
            }

            // With one camera it is used whatever way its lens faces.
            1 -> {
                logInfo("CameraHandler", "getCameraCharacteristics: 1 camera found")
                cameraIdList[0]
            }

            else -> {
                logInfo(
                    "CameraHandler", "getCameraCharacteristics: " + cameraIdList.size + " cameras found"
                )
                // With several cameras the first back-facing one is chosen; if none faces back,
                // first throws NoSuchElementException.
                cameraIdList.first { s: String ->
                    (cameraManager.getCameraCharacteristics(s)[CameraCharacteristics.LENS_FACING] ==
                    CameraMetadata.LENS_FACING_BACK)

                }
            }
        }

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )
        val sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
        val maxFaceDetectionCount =
            characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT)
        val faceDetectionModes = characteristics.get(
            CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES
        )
        val afModes =
            characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        val aeModes =
            characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
        // Every characteristic read above is forced non-null below, so a device that lacks any of
        // these keys fails with a NullPointerException while the object is built.
        val textureCompatibleSizes = map!!.getOutputSizes(
            SurfaceTexture::class.java
        )
        val jpegCompatibleSizes =
            map.getOutputSizes(ImageFormat.JPEG)
        // Sensor height and width come from the active array rectangle, so they give the usable
        // pixel area in sensor orientation.
        mCamCharacteristics = CamCharacteristics(
            cameraId,
            sensorOrientation!!,
            flashAvailable!!,
            sensorSize!!.height(),
            sensorSize.width(),
            maxFaceDetectionCount!!,
            faceDetectionModes!!,
            afModes!!,
            aeModes!!,
            textureCompatibleSizes,
            jpegCompatibleSizes
        )
        logInfo("CameraHandler",
            "getCameraCharacteristics: mCamCharacteristics=$mCamCharacteristics"
        )
        // Returns the value just stored in the companion, so later calls to getCamCharacteristics
        // see the same object.
        return getCamCharacteristics()
    }

    /**
     * Immutable snapshot of one camera's capabilities; the internal fields feed camera selection,
     * autofocus and face-detect setup and size choice, and the private ones appear only in equals,
     * hashCode and toString.
     */
    class CamCharacteristics {
        internal val cameraId: String
        internal val sensorOrientation: Int
        private val flashSupported: Boolean
        private val maxPixelHeight: Int
        private val maxPixelWidth: Int
        private val maxFaceCount: Int
        internal val faceDetectModes: IntArray
        internal val autoFocusModes: IntArray
        private val autoExposureModes: IntArray
        internal val textureCompatibleSizes: Array<Size>
        internal val jpegCompatibleSizes: Array<Size>

        constructor(
            cameraId: String,
            sensorOrientation: Int,
            flashSupported: Boolean,
            maxPixelHeight: Int,
            maxPixelWidth: Int,
            maxFaceCount: Int,
            faceDetectModes: IntArray,
            autoFocusModes: IntArray,
            autoExposureModes: IntArray,
            textureCompatibleSizes: Array<Size>,
            jpegCompatibleSizes: Array<Size>
        ) {
            this.cameraId = cameraId
            this.sensorOrientation = sensorOrientation
            this.flashSupported = flashSupported
            this.maxPixelHeight = maxPixelHeight
            this.maxPixelWidth = maxPixelWidth
            this.maxFaceCount = maxFaceCount
            this.faceDetectModes = faceDetectModes
            this.autoFocusModes = autoFocusModes
            this.autoExposureModes = autoExposureModes
            this.textureCompatibleSizes = textureCompatibleSizes
            this.jpegCompatibleSizes = jpegCompatibleSizes

        }

        // Arrays are compared by reference, as in a generated data class equals
        override fun equals(other: Any?): Boolean {
            // Identity short-circuits to true; otherwise any differing field, with arrays taken by
            // identity, makes the result false.
            if (this !== other) {
                if (other !is CamCharacteristics) {
                    return false
                }
                if (this.cameraId != other.cameraId || this.sensorOrientation != other.sensorOrientation || this.flashSupported != other.flashSupported || this.maxPixelHeight != other.maxPixelHeight || this.maxPixelWidth != other.maxPixelWidth || this.maxFaceCount != other.maxFaceCount || this.faceDetectModes != other.faceDetectModes || this.autoFocusModes != other.autoFocusModes || this.autoExposureModes != other.autoExposureModes || this.textureCompatibleSizes != other.textureCompatibleSizes
                    || this.jpegCompatibleSizes != other.jpegCompatibleSizes
                ) {
                    return false
                }
            }
            return true
        }

        /**
         * Folds each field in with multiplier 31, and hashes the arrays by content. Equal objects
         * share the same array instances, so their hashes match, as equals requires.
         */
        override fun hashCode(): Int {
            var result = (this.cameraId.hashCode() * 31
                    + this.sensorOrientation
                    ) * 31
            val flashFlag = if (this.flashSupported) 1 else 0
            // The flash flag adds 0 or 1; for example, the same fields with flash true and false
            // give results that differ by 1 at this step, before the later multiplications spread
            // the difference.
            result = ((((flashFlag + result) * 31
                    + this.maxPixelHeight) * 31
                    + this.maxPixelWidth) * 31
                    + this.maxFaceCount) * 31
            result = (Arrays.hashCode(this.faceDetectModes) + result) * 31
            result = (Arrays.hashCode(this.autoFocusModes) + result) * 31
            result = (Arrays.hashCode(this.autoExposureModes) + result) * 31
            result = (Arrays.hashCode(this.textureCompatibleSizes) + result) * 31
            return result + Arrays.hashCode(this.jpegCompatibleSizes)
        }

        override fun toString(): String {

            // Arrays.toString prints the array contents, such as the mode lists and sizes, where
            // plain concatenation would print only array identities.
            return "CamCharacteristics(cameraId=" + this.cameraId + ", sensorOrientation=" + this.sensorOrientation + ", flashSupported=" + this.flashSupported + ", maxPixelHeight=" + this.maxPixelHeight + ", maxPixelWidth=" + this.maxPixelWidth + ", maxFaceCount=" + this.maxFaceCount + ", faceDetectModes=" + Arrays.toString(
                this.faceDetectModes
            ) + ", autoFocusModes=" + Arrays.toString(
                this.autoFocusModes
            ) + ", autoExposureModes=" + Arrays.toString(
                this.autoExposureModes
            ) + ", textureCompatibleSizes=" + Arrays.toString(
                this.textureCompatibleSizes
            ) + ", jpegCompatibleSizes=" + Arrays.toString(
                this.jpegCompatibleSizes
            ) + ")"
        }
    }
    // endregion: CAMERA CHARACTERISTICS

    val deviceStateCallback = object : CameraDevice.StateCallback() {
        // The permit is returned before the device is stored, so a waiting closeCamera can run as
        // soon as it is released; sessions are then built from the settings stored by
        // getPreviewSession.
        override fun onOpened(currentCameraDevice: CameraDevice) {
            logInfo("CameraHandler", "cameraStateCallback > onOpened")
            getCameraLock().release()
            setCameraDevice(currentCameraDevice)

            // Passes the stored companion values, not the arguments of a later call, so the values
            // present when the camera finishes opening win.
            if (isPreviewEnabled())
                createPreviewSession(
                    this@CameraHandler,
                    getPreviewWidth(),
                    getPreviewHeight(),
                    getPreviewSurfaceTexture()
                )

            // Runs after the preview branch when both flags are set; both branches replace
            // mCaptureRequestBuilder, and the later one wins.
            if (isCaptureEnabled())
                createCaptureSession(
                    this@CameraHandler,
                    getCaptureWidth(),
                    getCaptureHeight(),
                    getOnImageAvailableListener()
                )
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            logInfo("CameraHandler", "cameraStateCallback > onDisconnected")
            // onError also reaches here. The lock is released only if onOpened has not already
            // released it for this device, so each open releases it exactly once.
            if (cameraDevice !== currentCameraDevice) getCameraLock().release()
            currentCameraDevice.close()
        }

        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            logInfo("CameraHandler", "cameraStateCallback > onError")
            onDisconnected(currentCameraDevice)
            // After the device is closed and the lock handled in onDisconnected, the hosting
            // Activity is finished, so any camera error ends the screen.
            getActivity(this@CameraHandler).finish()
        }
    }

    /**
     * Shared by both session builders; a session is usable only after onConfigured has run.
     */
    private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(currentCaptureSession: CameraCaptureSession) {
            logInfo("CameraHandler", "onConfigured: session=$currentCaptureSession")
            // Must come before updatePreviewRequest, which calls setRepeatingRequest on
            // captureSession and would throw if it were still null.
            setCaptureSession(currentCaptureSession)

            updatePreviewRequest()
            setReady(true)
        }

        override fun onConfigureFailed(currentCaptureSession: CameraCaptureSession) {
            logWarning("CameraHandler", "onConfigureFailed: session=$currentCaptureSession")
            // No repeating request is started, so the camera stays open with no frames flowing
            // until closeCamera is called.
            setReady(false)
        }
    }

    // endregion: cameraHandler

}
