// Stand-in for Readium's fixed-layout container, written for this app: a plain FrameLayout for the databinding classes.
package org.readium.r2.navigator.epub.fxl

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class R2FXLLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
