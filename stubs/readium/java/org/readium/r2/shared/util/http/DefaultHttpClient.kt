// Stand-in for Readium's HTTP client, written for this app: only constructed, never used (books are local).
package org.readium.r2.shared.util.http

class DefaultHttpClient(val userAgent: String? = null)
