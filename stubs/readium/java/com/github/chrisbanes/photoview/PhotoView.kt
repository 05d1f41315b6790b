// Stand-in for the PhotoView library that Readium's bindings use, written for this app: a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * This view has no pinch-zoom or panning, which the PhotoView library adds over ImageView.
 */
class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
