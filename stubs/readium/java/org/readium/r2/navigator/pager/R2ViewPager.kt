// Stand-in for Readium's resource pager, written for this app: a plain View for the databinding classes.
package org.readium.r2.navigator.pager

import android.content.Context
import android.util.AttributeSet
import android.view.View

class R2ViewPager(context: Context, attrs: AttributeSet?) : View(context, attrs)
