// Stand-in for the code that the kotlin-android-extensions compiler plugin generates for the layout
// activity_main (the plugin does not load into kotlin-maven-plugin): the views that MainActivity
// names, as Activity properties found by their ids.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldevex.android.objectdetector.AutoFitTextureView
import com.meldevex.android.objectdetector.R

/**
 * Each read searches anew and throws on a missing id; the plugin caches, giving null.
 */
val Activity.cameraTextureView: AutoFitTextureView get() = requireViewById(R.id.cameraTextureView)
val Activity.overlayTextureView: AutoFitTextureView get() = requireViewById(R.id.overlayTextureView)
val Activity.imageView: ImageView get() = requireViewById(R.id.imageView)
val Activity.textView: TextView get() = requireViewById(R.id.textView)
val Activity.constraintLayout: View get() = requireViewById(R.id.constraintLayout)
