/*
 * Sizes and orients a camera preview shown on two stacked texture views, then passes the result to
 * CameraHandler.getPreviewSession. startPreviewSession loads the camera characteristics. It then
 * runs setUpTextureViewForCameraOutputs at once, or later through the SurfaceTextureListener when
 * the missing surface appears. Setup picks a preview size, gives both views the matching aspect
 * ratio, and applies the rotation matrix from configureTransformForTextureView before handing off
 * the size and camera surface. The characteristics, chosen size and capture callback live in the
 * companion object, so every controller instance shares them, and setup must run before any
 * transform update reads the preview size.
 */
package com.meldevex.android.objectdetector

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.meldevex.android.objectdetector.LogKt.logInfo
import com.meldevex.android.objectdetector.LogKt.logWarning
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class CameraPreviewController(private val mActivity: Activity){
    /**
     * Supplies the characteristics read in startPreviewSession and receives the chosen preview
     * size in getPreviewSession.
     */
    val cameraHandler = CameraHandler(mActivity)

    /**
     * Needs camCharacteristics from startPreviewSession and an available camera surface, since it
     * reads the view's size and passes its SurfaceTexture on.
     */
    private fun  setUpTextureViewForCameraOutputs() {
        logInfo("PreviewHandler", "setUpTextureViewForCameraOutputs: cameraTextureView="+cameraTextureView)
        val width = cameraTextureView.getWidth()
        val height = cameraTextureView.getHeight()
        val sensorOrientation = camCharacteristics.sensorOrientation
        val previewTextureSize = camCharacteristics.textureCompatibleSizes
        val displayRotation = mActivity.windowManager.defaultDisplay.rotation
        var swappedDimension = false
        // The sensor's frame is turned 90 degrees from the display when the screen is in its
        // natural rotation with the sensor at 90 or 270, or turned with the sensor at 0 or 180;
        // ROTATION_0 with sensor 90, for example, sets the swap.
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                swappedDimension = true
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                swappedDimension = true
            }
        }

        val displaySize = Point()
        mActivity.windowManager.defaultDisplay.getSize(displaySize)
        var rotatedPreviewWidth = width
        var rotatedPreviewHeight = height
        var maxPreviewWidth = displaySize.x
        var maxPreviewHeight = displaySize.y

        // Swapping both the view size and the display bound puts them in the sensor's frame, so a
        // 1080x1920 portrait view is matched against sizes as 1920x1080.
        if (swappedDimension) {
            rotatedPreviewWidth = height
            rotatedPreviewHeight = width
            maxPreviewWidth = displaySize.y
            maxPreviewHeight = displaySize.x
        }

        // The caps are applied after the swap, so they limit width and height in the sensor's
        // frame.
        if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
            maxPreviewWidth = MAX_PREVIEW_WIDTH
        }

        if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
            maxPreviewHeight = MAX_PREVIEW_HEIGHT
        }

        val camSize = camCharacteristics.jpegCompatibleSizes

        val camSizeArray: List<Size> = when(camSize.size){
            0 -> emptyList()
            1 -> listOf(camSize[0])
            else -> camSize.toList() // copy of the whole array
        }
        // The largest JPEG size by area sets the aspect ratio every preview candidate must match,
        // so 4032x3024 keeps only 4:3 sizes.
        val scaledPreviewSize = Collections.max(camSizeArray, SizeAreaComparator())
        mPreviewSize = chooseOptimalSize(previewTextureSize, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                scaledPreviewSize)

        logInfo("PreviewHandler", "setUpTextureViewForCameraOutputs: mPreviewSize(WxH)="+mPreviewSize!!.getWidth()+"x"+mPreviewSize!!.getHeight())

        // We fit the aspect ratio of TextureView to the size of preview we picked,
        // taking orientation into account.
        val orientation = mActivity.getResources().getConfiguration().orientation
        // Portrait swaps the preview dimensions. Both views get the same ratio so the overlay
        // lines up with the camera image.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraTextureView.setAspectRatio(mPreviewSize!!.getWidth(), mPreviewSize!!.getHeight())
            overlayTextureView.setAspectRatio(mPreviewSize!!.getWidth(), mPreviewSize!!.getHeight());
        } else {
            cameraTextureView.setAspectRatio(mPreviewSize!!.getHeight(), mPreviewSize!!.getWidth())
            overlayTextureView.setAspectRatio(mPreviewSize!!.getHeight(), mPreviewSize!!.getWidth());
        }

        // The transform reads mPreviewSize, so it must follow the size choice.
        configureTransformForTextureView()
        cameraHandler.getPreviewSession(mPreviewSize!!.getWidth(), mPreviewSize!!.getHeight(), cameraTextureView.getSurfaceTexture(),
                captureCallback);

    }

    internal fun configureTransformForTextureView() {
        val rotation = mActivity.windowManager.defaultDisplay.rotation
        logInfo("PreviewHandler", "configureTransformForTextureView: rotation="+rotation)

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, cameraTextureView.getWidth().toFloat(), cameraTextureView.getHeight().toFloat())
        // Width and height are swapped here so the buffer rectangle is expressed in the rotated
        // view's orientation.
        val bufferRect = RectF(0f, 0f, mPreviewSize!!.getHeight().toFloat(), mPreviewSize!!.getWidth().toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        // The view is mapped onto the centered buffer, then scaled by the larger ratio so the
        // preview covers the view; a 1920x1080 view with a 1280x960 preview gives max(1080/960,
        // 1920/1280) = 1.5.
        if (Surface.ROTATION_90 == rotation|| Surface.ROTATION_270 == rotation) {
            logInfo("PreviewHandler", "configureTransformForTextureView: IF ")
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

            val scale = Math.max(
                    cameraTextureView.getHeight().toFloat() / mPreviewSize!!.getHeight(),
                    cameraTextureView.getWidth().toFloat() / mPreviewSize!!.getWidth())

            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by -90 or 90 degrees.
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)

        } else if (Surface.ROTATION_180 == rotation) {
            logInfo("PreviewHandler", "configureTransformForTextureView: ELSE")
            matrix.postRotate(180f, centerX, centerY)
        }
        // For ROTATION_0 the matrix is still the identity.
        cameraTextureView.setTransform(matrix)

        logInfo("PreviewHandler", "configureTransformForTextureView: cameraTextureView(WxH)=("+cameraTextureView.getWidth()+"x"+cameraTextureView.getHeight()+")")
    }

    fun  startPreviewSession() {
        logInfo("PreviewHandler", "startPreviewSession: captureCallback="+captureCallback)
        captureCallback = null;
        camCharacteristics = cameraHandler.getCameraCharacteristics()

        // If both surfaces are already available, set up the preview right away;
        // otherwise wait for the SurfaceTextureListener.
        if (cameraTextureView.isAvailable() && overlayTextureView.isAvailable()) {
            logInfo("PreviewHandler", "startPreviewSession: IF > cameraTextureView.isAvailable")
            setUpTextureViewForCameraOutputs()
        } else {
            logInfo("PreviewHandler", "startPreviewSession: ELSE > cameraTextureView.isAvailable")
            // The listener runs the same setup once the surface not yet available appears.
            (if (cameraTextureView.isAvailable()) overlayTextureView else cameraTextureView).setSurfaceTextureListener(surfaceTextureListener);
        }

        // Let the preview show through the overlay
        overlayTextureView.setOpaque(false);
    }

    /**
     * Looked up during construction, so the activity's layout must already be set; requireViewById
     * throws if either id is missing.
     */
    val cameraTextureView: AutoFitTextureView = mActivity.requireViewById(R.id.cameraTextureView)
    val overlayTextureView: AutoFitTextureView = mActivity.requireViewById(R.id.overlayTextureView)

    /**
     * Attached in startPreviewSession to whichever view is not yet available, which is the camera
     * view when neither is.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener{
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            logInfo("PreviewHandler", "cameraSurfaceTextureListener > onSurfaceTextureAvailable: width="+width+", height="+height)
            onPreviewSurfaceAvailable(this@CameraPreviewController)
        }

        // Only the transform is recomputed on resize, not the preview size; before the first setup
        // mPreviewSize is uninitialized and reading it throws.
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            logInfo("PreviewHandler", "cameraSurfaceTextureListener > onSurfaceTextureSizeChanged: width="+width+", height="+height)
            configureTransformForTextureView()
        }

        // Returning true lets the view release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {

        }
    }

    /*------------------------------START STATIC PART---------------------------------- */
    companion object  {
        // Upper bounds for the chosen preview size
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080

        /**
         * Shared by every instance; the lateinit fields throw if read before startPreviewSession
         * and setup assign them.
         */
        private lateinit var camCharacteristics: CameraHandler.CamCharacteristics
        private lateinit var mPreviewSize: Size
        private var captureCallback: CameraCaptureSession.CaptureCallback? = null

        /**
         * Sets up the preview once the camera texture is available.
         */
        internal fun onPreviewSurfaceAvailable(cameraController: CameraPreviewController) {
            cameraController.setUpTextureViewForCameraOutputs()
        }

        private fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int,
                                              maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {
            logInfo("PreviewHandler", "chooseOptimalSize: "+"textureViewWidth="+textureViewWidth+", textureViewHeight="+textureViewHeight+", maxWidth="+maxWidth+", maxHeight="+maxHeight+", aspectRatio="+aspectRatio+" ")
            // Collect the supported resolutions that are at least as big as the preview Surface
            val bigEnough = ArrayList<Size>()
            // Collect the supported resolutions that are smaller than the preview Surface
            val notBigEnough = ArrayList<Size>()
            val w = aspectRatio.width
            val h = aspectRatio.height

            // Keep only the sizes within the maximum that match the aspect ratio
            val validSizes = ArrayList<Size>()
            for (option in choices) {
                // The ratio test uses integer division: with a 4032x3024 ratio, 1440x1080 passes
                // because 1440*3024/4032 = 1080.
                if (option.width <= maxWidth && option.height <= maxHeight &&
                        option.height == option.width * h / w) {
                    validSizes.add(option);
                }
            }

            for (option in validSizes) {
                if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                    bigEnough.add(option)
                } else {
                    notBigEnough.add(option)
                }
            }

            // Pick the smallest of those big enough. If there is no one big enough, pick the
            // largest of those not big enough.
            if (bigEnough.size > 0) {
                // For a 1200x900 view with valid sizes 1440x1080, 1280x960 and 640x480, the first
                // two are big enough and 1280x960 wins with the smaller area.
                return Collections.min(bigEnough, SizeAreaComparator())
            } else if (notBigEnough.size > 0) {
                return Collections.max(notBigEnough, SizeAreaComparator())
            } else {
                logWarning("PreviewHandler", "Couldn't find any suitable preview size")
                // This fallback ignores both the ratio and the size limits.
                return choices[0]
            }
        }

        class SizeAreaComparator : Comparator<Size> {
            /**
             * Areas are computed as Long so large dimensions cannot overflow Int, and signum turns
             * the Long difference into -1, 0 or 1.
             */
            override fun compare(lhs: Size, rhs: Size): Int {
                return java.lang.Long.signum(
                        lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
            }
        }

        /*------------------------------END STATIC PART---------------------------------- */

    }
}
