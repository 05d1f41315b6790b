// Stand-in for Readium's web views, written for this app: plain WebViews, only for the databinding classes.
package org.readium.r2.navigator

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * It has no JavaScript bridge or paging methods, unlike Readium's R2BasicWebView.
 */
open class R2BasicWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)

class R2WebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
