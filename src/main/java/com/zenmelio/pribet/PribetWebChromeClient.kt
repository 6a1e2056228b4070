/*
 * Connects page-level WebView requests to activity launchers. Before a launcher fires, the file
 * callback or the pending PermissionRequest is handed out through a setter lambda, so the
 * activity's result handler can answer it later. A window that the page opens gets a new WebView,
 * and that WebView's first navigation is sent back into the opener.
 */
package com.zenmelio.pribet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * Hands a page's file input to the document picker and its camera or microphone requests to the
 * runtime permission; a window that the page opens loads in the same WebView.
 */
class PribetWebChromeClient(
    private val openDocumentsLauncher: ActivityResultLauncher<Array<String>>,
    private val setFileCallback: (ValueCallback<Array<Uri>>?) -> Unit,
    private val activityContext: Context,
    private val permissionLauncher: ActivityResultLauncher<String>,
    private val setPendingPermission: (PermissionRequest?) -> Unit
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The callback is stored before the picker launches so the result handler can reach it;
        // returning true below means the page waits until that callback is invoked.
        setFileCallback(filePathCallback)
        val types = fileChooserParams.acceptTypes.filter { it.isNotBlank() }.ifEmpty { listOf("*/*") }
        openDocumentsLauncher.launch(types.toTypedArray())
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only one runtime permission is checked per request. Video capture wins when both are
        // asked for, so a camera plus microphone request only checks CAMERA. Any other resource is
        // denied at once, because `return request.deny()` leaves the function.
        val permission = when {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources -> Manifest.permission.CAMERA
            PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources -> Manifest.permission.RECORD_AUDIO
            else -> return request.deny()
        }
        // If the permission is already held, every requested resource is granted with no prompt.
        if (ContextCompat.checkSelfPermission(activityContext, permission) == PackageManager.PERMISSION_GRANTED) {
            request.grant(request.resources)
        } else {
            // The request stays unanswered until the permission result arrives and the activity
            // grants or denies it.
            setPendingPermission(request)
            permissionLauncher.launch(permission)
        }
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The new window's first navigation is loaded in the page's own WebView instead.
        val window = WebView(view.context)
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(target: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        // Sending the message hands the new WebView back to the engine. The popup's URL then
        // arrives in the override above, which loads it in view and stops it in the popup.
        resultMsg.sendToTarget()
        return true
    }
}
