package com.zenmelio.pribet

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Ends the loading overlay and the refresh indicator when a page finishes. Links that are not
 * http(s) (tel:, mailto:, intent: and the like) go to the system through ctx.
 */
class PribetWebViewClient(
    private val ctx: Context,
    private val logTag: String,
    private val model: PribetViewModel,
    private val onRefreshing: (Boolean) -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme == "http" || uri.scheme == "https") {
            return false
        }
        Log.d(logTag, "external url=$uri")
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        Log.d(logTag, "page finished url=$url")
        model.setLoading(false)
        onRefreshing(false)
    }
}
