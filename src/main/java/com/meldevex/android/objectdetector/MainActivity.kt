/*
 * Runs a live camera screen that either detects objects or classifies images. onResume starts the
 * preview and launches a background coroutine loop. Each pass of the loop grabs the current camera
 * frame at the model's input size and classifies it. It then posts the result text to the UI
 * thread and, in detector mode, draws labelled boxes onto a transparent overlay texture. Menu
 * items stop the loop, swap the model and restart it, and tapping the overlay freezes or resumes
 * the live view. The loop must always stop before the model is closed, which stopJob does in that
 * order and onPause relies on.
 */
package com.meldevex.android.objectdetector

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.View
import com.meldevex.android.objectdetector.LogKt.logError
import com.meldevex.android.objectdetector.LogKt.logInfo
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.NonCancellable
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.cancelAndJoin
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.runBlocking
import kotlinx.coroutines.experimental.sync.Mutex
import kotlinx.coroutines.experimental.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {
    /**
     * Created anew in every onResume that has camera permission; the background loop reads it on
     * each pass to check that the camera and both texture views are ready.
     */
    private lateinit var previewHandler: CameraPreviewController
    private lateinit var permissionHandler: CameraPermissionHelper
    /**
     * The current model, replaced by a detector or classifier on each mode switch. startJob opens
     * it and stopJob closes it, so it must be assigned before startJob runs.
     */
    private lateinit var inference: Classifier

    /**
     * The running inference loop, or null while stopped or while the view is frozen.
     */
    private var backgroundJob: Job? = null

    /**
     * True while frames are processed live; false while imageView shows a frozen snapshot and the
     * loop is cancelled.
     */
    private val livePreviewEnabled = AtomicBoolean(true)
    private val captureCallback = CaptureCallback()

    private suspend fun runInBackground() {
        logInfo(TAG, "runInBackground [${Thread.currentThread().name}] ")
        // Only one inference pass runs at a time
        val mutex = Mutex()

        // NonCancellable.isActive stays true, so the loop ends only when cancellation from
        // cancelAndJoin surfaces as an exception at one of the delay calls.
        while (NonCancellable.isActive) {
            mutex.withLock {
                val previewHandler = previewHandler
                // Inference needs an open camera and both texture views ready; otherwise the pass
                // shows the initializing text and waits a second before checking again.
                if (previewHandler.cameraHandler.isCameraOpen()
                        && previewHandler.cameraTextureView.isAvailable
                        && previewHandler.overlayTextureView.isAvailable) {
                    logInfo(TAG, "runInference > IF > mPreviewHandler.isReady")

                    logInfo(TAG, "runInference [${Thread.currentThread().name}] ")

                    //Extract the current captureBitmap and scale it to the correct dimension.
                    val captureBitmap = cameraTextureView.getBitmap(inference.inputWidth, inference.inputHeight)!!

                    // run classification on captured bitmap
                    val result = inference.classify(captureBitmap)

                    // The frame was grabbed at the model's input size, so detector boxes come back
                    // in that pixel space; drawBoxes gets the same width and height so it can
                    // scale them up to the overlay. An empty list still clears old boxes.
                    val textToShow = if (inference.type == ModelType.DETECTOR) {
                        val objects = result.results as List<ObjectDetector.DetectionBox>
                        drawBoxes(objects, inference.inputWidth, inference.inputHeight)
                        if (objects.isEmpty()) {
                            "Nothing detected"
                        } else {
                            "Time elapsed: ${result.elapsed} ms \n " + objects.joinToString("\n") {
                                "Class: ${it.label} | Confidence: ${formatConfidence(it.confidence)}"
                            }
                        }
                    } else if (inference.type == ModelType.CLASSIFIER) {
                        @Suppress("UNCHECKED_CAST")
                        val objects = result.results as List<ImageClassifier.ObjectClass>
                        // Clear any boxes left on the overlay
                        drawBoxes(emptyList(), inference.inputWidth, inference.inputHeight)
                        if (objects.isEmpty()) {
                            "Nothing detected"
                        } else {
                            "Time elapsed: ${result.elapsed} ms \n " + objects.joinToString("\n") {
                                "Class: ${it.title} | Confidence: ${formatConfidence(it.confidence)}"
                            }
                        }
                    } else {
                        ""
                    }
                    // showText hands the update to the UI thread, since this loop runs off it.
                    showText(textToShow)
                    // Recycling frees the frame's pixel memory without waiting for garbage
                    // collection; the bitmap must not be touched after this.
                    captureBitmap.recycle()
                } else {
                    logInfo(TAG, "runInference > ELSE > mPreviewHandler.isReady")
                    showText(getString(R.string.initializing))
                    // An extra wait while not ready, on top of the 100 ms pause that every pass
                    // takes below.
                    delay(1000)
                }

                // Every pass pauses at least 100 ms, so a 50 ms inference gives roughly one pass
                // per 150 ms; these delays are also where cancellation takes effect.
                delay(100)
                // Slow down on embedded devices
                if (packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                    delay(3000)
                }
                logInfo(TAG, "------------------------------------------------------------------")
            }
        }
    }

    private fun toggleLivePreview() {
        // compareAndSet makes each call flip the flag exactly one way: the first branch freezes
        // the view and the second resumes it.
        if (livePreviewEnabled.compareAndSet(true, false)) {
            // A snapshot of the whole layout, including the result text, to be drawn on top of the
            // frozen frame.
            val overlayImage = Bitmap.createBitmap(constraintLayout.width, constraintLayout.height, Bitmap.Config.ARGB_8888)
            constraintLayout.draw(Canvas(overlayImage))
            val overlayImageDrawable = BitmapDrawable(resources, overlayImage)
            val captureBitmap = cameraTextureView.getBitmap(cameraTextureView.width, cameraTextureView.height)
            val captureBitmapDrawable = BitmapDrawable(resources, captureBitmap)
            captureBitmapDrawable.gravity = Gravity.TOP
            val boxesBitmap = overlayTextureView.getBitmap(cameraTextureView.width, cameraTextureView.height)

            val boxesDrawable = BitmapDrawable(resources, boxesBitmap)
            boxesDrawable.gravity = Gravity.TOP

            // LayerDrawable draws the first element at the bottom: camera frame, then boxes, then
            // the layout snapshot.
            val layerDrawable = LayerDrawable(arrayOf(captureBitmapDrawable, boxesDrawable, overlayImageDrawable))
            imageView.setImageDrawable(layerDrawable)

            imageView.visibility = View.VISIBLE
            // Blocks the calling thread until the loop has really stopped, so no later pass
            // overwrites the overlay or text after the freeze.
            runBlocking { backgroundJob?.cancelAndJoin() }
            backgroundJob = null
        } else if (livePreviewEnabled.compareAndSet(false, true)) {
            imageView.visibility = View.INVISIBLE
            // Resuming relaunches the loop with the same model, which is still open.
            backgroundJob = launch { runInBackground() }
        }
    }

    private fun createDetector() {
        logInfo(TAG, "createDetector:")
        setTitle(R.string.detectionMode)
        inference = ObjectDetector(assets)
        // Resetting to live and hiding imageView drops any frozen snapshot left from before the
        // mode switch.
        livePreviewEnabled.set(true)
        imageView.visibility = View.INVISIBLE
    }

    private fun startJob() {
        // The model is opened before the loop starts, so the first classify call finds it ready.
        inference.open()
        backgroundJob = launch { runInBackground() }
        logInfo(TAG, "startJob: mInference=${inference}, mBackgroundJob=${backgroundJob}")
    }

    private fun stopJob() {
        // The loop is cancelled and joined before close, so no pass calls classify on a closed
        // model.
        runBlocking { backgroundJob?.cancelAndJoin() }
        backgroundJob = null
        inference.close()
        logInfo(TAG, "stopJob: mInference=${inference}, mBackgroundJob=${backgroundJob}")
    }

    /**
     * Text views may only change on the UI thread, hence the UI context; the loop calls this from
     * a background thread.
     */
    private fun showText(textToShow: String) = launch(UI) {
        logInfo(TAG, "setText: textToShow=${textToShow} [${Thread.currentThread().name}]")
        textView.text = textToShow
    }

    /**
     * Drawing runs in its own coroutine, so the loop carries on without waiting for the overlay to
     * update.
     */
    private fun drawBoxes(boxes: List<ObjectDetector.DetectionBox>, inputWidth: Int, inputHeight: Int) = launch {
        logInfo(TAG, "drawBoxes: [${Thread.currentThread().name}]")
        var surface: Surface? = null
        try {
            val surfaceTexture = overlayTextureView.surfaceTexture
            // A Surface wrapping the overlay's SurfaceTexture gives a Canvas that draws straight
            // into the overlay view; the outer finally releases it even if locking fails.
            surface = Surface(surfaceTexture)
            val canvas = surface.lockCanvas(null)
            try {
                // Scales model-input pixels to overlay pixels. For example, a 1080x1440 canvas
                // with a 300x300 input gives factors 3.6 and 4.8, so box coordinates can be drawn
                // unchanged.
                canvas.scale(canvas.width.toFloat() / inputWidth, canvas.height.toFloat() / inputHeight)
                logInfo(TAG, "drawBoxes: canvas(WxH)=(${canvas.width}x${canvas.height}))")
                // CLEAR mode wipes the previous boxes to full transparency; with an empty list
                // this is all that gets drawn.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                for (box in boxes) {
                    logInfo(TAG, "box.location=${box.location}")
                    val paint = ColorPalette.getPaint(box.index)
                    paint.textSize = 14f
                    paint.style = Paint.Style.FILL
                    val text = String.format("${box.label} %.2f", box.confidence)
                    // The label sits 10 units above the box's top-left corner, in model-input
                    // units before scaling.
                    canvas.drawText(text, box.location.left.toFloat(), box.location.top - 10f, paint)
                    paint.strokeWidth = 1.0f
                    paint.style = Paint.Style.STROKE
                    canvas.drawRect(box.location, paint)
                }
            } catch (ex: Exception) {
                logError(TAG, ex.message.toString(), ex)
            } finally {
                // Posting in finally unlocks the surface even when drawing threw.
                surface.unlockCanvasAndPost(canvas)
            }
        } catch (ex: Exception) {
            logError(TAG, ex.message.toString(), ex)
        } finally {
            surface?.release()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Overrides

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        logInfo(TAG, "onCreate")
        setContentView(R.layout.activity_main)
        permissionHandler = CameraPermissionHelper(this)
        // Request code 1 is the one onRequestPermissionsResult matches.
        if (!permissionHandler.hasCameraPermission()) {
            logInfo("PermissionHandler", "requestPermission")
            permissionHandler.activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            permissionHandler.activity.requestPermissions(permissionHandler.permissions, 1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onDestroy() {
        logInfo(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (!permissionHandler.hasCameraPermission()) {
                true
            } else {
                when (item.itemId) {
                    R.id.detectorItem -> {
                        // Each mode switch stops the loop and closes the current model before
                        // replacing it, then opens the new one and restarts the loop.
                        stopJob()
                        createDetector()
                        startJob()
                        true
                    }
                    R.id.classifierItem -> {
                        stopJob()

                        logInfo(TAG, "createClassifier:")
                        setTitle(R.string.classificationMode)
                        // Same steps as createDetector, with the classifier model and title.
                        inference = ImageClassifier(assets)
                        livePreviewEnabled.set(true)
                        imageView.visibility = View.INVISIBLE

                        startJob()
                        true
                    }
                    R.id.toggleLivePreviewItem -> {
                        toggleLivePreview()
                        true
                    }
                    else -> super.onOptionsItemSelected(item)
                }
            }

    override fun onPause() {
        logInfo(TAG, "onPause")

        // Guarded like onResume, which creates the preview and model only when permission is held.
        if (permissionHandler.hasCameraPermission()) {
            stopJob()
            logInfo("PreviewHandler", "endPreviewSession")
            CameraHandler.closeCamera()
        }

        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        logInfo("PermissionHandler", "onRequestPermissionsResult")
        when (requestCode) {
            1 -> {
                // A refused or missing result shows an indefinite snackbar with a retry action; an
                // empty grantResults array also lands here.
                if (grantResults.size != 1 || grantResults.first() != PackageManager.PERMISSION_GRANTED) {
                    logInfo("PermissionHandler", "onRequestPermissionsResult: Permission not granted")
                    permissionHandler.snackbar = Snackbar.make(
                            permissionHandler.activity.requireViewById<AutoFitTextureView>(R.id.overlayTextureView),
                            R.string.cameraPermissionRequired, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, permissionHandler.retryListener)
                    permissionHandler.snackbar?.addCallback(permissionHandler.snackbarCallback)
                    permissionHandler.snackbar?.show()
                }
                // A grant dismisses any snackbar left from an earlier refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logInfo("PermissionHandler", "onRequestPermissionsResult: Camera permission granted")
                    permissionHandler.snackbar?.dismiss()
                }
            }
            else -> {
                logInfo("PermissionHandler", "Got unexpected permission result: $requestCode")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logInfo(TAG, "onResume")

        if (permissionHandler.hasCameraPermission()) {
            // Every resume builds a fresh preview controller and restarts in detector mode,
            // whatever mode was chosen before the pause.
            previewHandler = CameraPreviewController(this)
            previewHandler.startPreviewSession()
            createDetector()
            startJob()
            // Tapping the overlay freezes or resumes the live view.
            overlayTextureView.setOnClickListener { toggleLivePreview() }
        }
    }

    private class CaptureCallback : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            logInfo(TAG, "captureCallback > onCaptureCompleted")
            // The !! throws if the result carries no face statistics.
            val faces = result.get(CaptureResult.STATISTICS_FACES)!!
            result.get(CaptureResult.JPEG_ORIENTATION)
            val scalerCropRegion: Rect? = result.get(CaptureResult.SCALER_CROP_REGION)
            logInfo(TAG, "captureCallback > onCaptureCompleted: faces.size=${faces.size}, scalerCropRegion=$scalerCropRegion")
            logInfo(TAG, "------------------------------------------------------------------")
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Two decimal places, so a confidence of 0.8734 becomes "0.87".
         */
        private const val FORMAT = "%.2f"

        private fun formatConfidence(confidence: Float) = String.format(FORMAT, confidence)
    }
}
