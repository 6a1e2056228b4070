/*
 * Shows one web page in a Compose-hosted WebView, with view-model state choosing the screen: an
 * error screen, a preloader while no final URL exists, an age confirmation, and only then the
 * WebView. The composable keeps the WebView reference, a saved-state bundle and first-load flags
 * across recompositions, and a lifecycle observer pauses, resumes and snapshots the view. The
 * page's file-chooser and permission requests pass through the chrome client into two
 * activity-result launchers, whose results go back through callbacks held in state. An update
 * dialog and an exit dialog can appear over whichever screen is showing.
 */
package com.zenmelio.pribet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the model to this activity, so uiState and its flags outlive
     * configuration changes while the composable below is rebuilt.
     */
    private val model: PribetViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from the composable; there is no XML layout, and the activity only
        // hands over its model.
        setContent { PribetWebView(model) }
    }
}

@Composable
fun PribetWebView(model: PribetViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state = model.uiState
    // This is null until AndroidView's factory runs, and update sets it again on each pass, so
    // every use goes through a safe call.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // This is saveable, so the bundle captured on ON_STOP survives activity recreation and can be
    // restored once into the new WebView.
    var pendingSavedState by rememberSaveable { mutableStateOf<Bundle?>(null) }
    // Plain remember resets this to false in a new composition, which allows exactly one restore
    // per freshly created WebView.
    var didRestore by remember { mutableStateOf(false) }
    // This is saveable, so after recreation the page is not loaded again over a restored session.
    var firstLoadDone by rememberSaveable { mutableStateOf(false) }
    // The WebView expects exactly one onReceiveValue per chooser request, so the launcher result
    // clears this after answering.
    var fileChooserCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var pendingPermissionRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }

    // Both conditions must hold, so a blank download URL hides the dialog even when
    // showUpdateDialog is true.
    if (state.showUpdateDialog && !state.updateDownloadUrl.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = { model.skipUpdateForToday() },
            confirmButton = {
                TextButton(onClick = {
                    // The download opens only here, when the user asks for it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.updateDownloadUrl)))
                    model.openUpdate(state.updateDownloadUrl)
                }) { Text("Mulai unduh") }
            },
            dismissButton = {
                TextButton(onClick = { model.skipUpdateForToday() }) { Text("Nanti saja") }
            },
            title = { Text("Pembaruan tersedia") },
            text = {
                Text("Versi terbaru siap diunduh. Mulai unduhan sekarang?")
            }
        )
    }

    // The effect is keyed on webView, so the observer is removed and re-added once the view is
    // first created, and it tracks the current instance.
    DisposableEffect(lifecycleOwner, webView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // resumeTimers and pauseTimers act on every WebView in the process, not only
                    // this one.
                    webView?.onResume(); webView?.resumeTimers()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    webView?.onPause(); webView?.pauseTimers()
                }
                Lifecycle.Event.ON_STOP -> {
                    // Simpan cookie & state WebView
                    CookieManager.getInstance().flush()
                    webView?.let { view ->
                        val bundle = Bundle()
                        // saveState records the navigation history into the bundle. Cookies are
                        // persisted separately by the flush above.
                        view.saveState(bundle)
                        pendingSavedState = bundle
                    }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Back: mundur di WebView, atau tanya konfirmasi keluar
    BackHandler {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            showExitDialog = true
        }
    }

    if (showExitDialog) {
        // finish runs only when the context casts to ComponentActivity. For any other context,
        // Keluar does nothing.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(onClick = { (context as? ComponentActivity)?.finish() }) { Text("Keluar") }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) { Text("Batal") }
            },
            title = { Text("Keluar aplikasi?") },
            text = { Text("Apakah Anda yakin ingin keluar?") }
        )
    }

    // Error: negara tidak didukung atau jaringan
    if (state.errorType != null) {
        // Returning early removes the AndroidView from composition, so while an error shows no
        // WebView exists and the launchers below are not registered.
        ErrorScreen(type = state.errorType) {
            // minta aplikasi ditutup
            (context as? ComponentActivity)?.finish()
        }
        return
    }

    // Belum ada URL final: tampilkan preloader
    if (state.finalUrl.isNullOrBlank()) {
        // A null or blank finalUrl keeps the preloader up. Every screen below this point can rely
        // on a usable URL.
        PreloaderScreen()
        return
    }

    // Age gate
    if (state.showAgeGate) {
        // Declining closes the activity. Accepting is left to the model, which is expected to
        // clear showAgeGate so that the WebView branch composes.
        AgeGateScreen(
            onConfirm = { model.acceptAgeGate() },
            onDecline = {
                (context as? ComponentActivity)?.finish()
            }
        )
        return
    }

    // A pull reloads the page currently shown, or finalUrl if the view has no URL yet. For
    // example, after navigating to another page, that page is reloaded rather than the start URL.
    val pullRefreshState = rememberPullRefreshState(isRefreshing, {
        isRefreshing = true
        val targetUrl = webView?.url ?: state.finalUrl
        if (!targetUrl.isNullOrBlank()) {
            Log.d(model.logTag, "refresh load url=$targetUrl")
            webView?.loadUrl(
                targetUrl,
                mapOf("X-Requested-With" to "")
            )
        } else {
            // With no target there is nothing to load, so the spinner is stopped here. Otherwise,
            // clearing it is left to the setter handed to the web view client.
            isRefreshing = false
        }
    })
    // An empty selection is reported as null, which the WebView treats as a cancelled chooser so
    // the page can open it again.
    val openDocumentsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        fileChooserCallback?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        fileChooserCallback = null
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingPermissionRequest?.let { request ->
            if (granted) {
                // One granted Android permission grants every resource the page asked for in that
                // request.
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
        // The request is cleared after any result, so a later answer is never applied to a request
        // that was already handled.
        pendingPermissionRequest = null
    }

    Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // The reference is stored during creation so that the lifecycle observer, back
                    // handling and refresh can reach the view.
                    webView = this
                    // The last argument lets the client drive the pull-to-refresh spinner.
                    webViewClient = PribetWebViewClient(ctx, model.logTag, model, { isRefreshing = it })
                    webChromeClient = PribetWebChromeClient(
                        openDocumentsLauncher = openDocumentsLauncher,
                        setFileCallback = { fileChooserCallback = it },
                        activityContext = ctx,
                        permissionLauncher = permissionLauncher,
                        setPendingPermission = { pendingPermissionRequest = it }
                    )
                    with(settings) {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = true
                        allowContentAccess = true
                        loadsImagesAutomatically = true
                        blockNetworkImage = false
                        mediaPlaybackRequiresUserGesture = false
                        // Mixed content is never allowed: an HTTPS page will not load HTTP
                        // subresources.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // A fixed user-agent string replaces the WebView default for every request
                        // from this view.
                        userAgentString = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/133.0.6943.137 Mobile Safari/537.36"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The property exists only from API 26, hence the version check.
                            safeBrowsingEnabled = false
                        }
                        @Suppress("DEPRECATION")
                        allowUniversalAccessFromFileURLs = true
                        javaScriptCanOpenWindowsAutomatically = true
                        // Page scripts may open windows, and multiple windows are enabled. Whether
                        // a new window actually appears depends on the chrome client.
                        setSupportMultipleWindows(true)
                    }
                    // Bridge JS untuk AppsFlyer
                    addJavascriptInterface(AppsFlyerJsBridge(ctx.applicationContext), "app")

                    // Hilangkan X-Requested-With di global bila fitur didukung
                    try {
                        // Reflection lets this run whether or not androidx.webkit is present. A
                        // missing class or method throws, and the empty catch leaves the settings
                        // unchanged.
                        val webSettingsCompatClass = Class.forName("androidx.webkit.WebSettingsCompat")
                        val webViewFeatureClass = Class.forName("androidx.webkit.WebViewFeature")
                        val isSupportedMethod = webViewFeatureClass.getMethod("isFeatureSupported", String::class.java)
                        val supported = isSupportedMethod.invoke(null, "REQUESTED_WITH_HEADER_CONTROL") as Boolean
                        if (supported) {
                            val setModeMethod = webSettingsCompatClass.getMethod("setRequestedWithHeaderMode", WebSettings::class.java, Int::class.javaPrimitiveType)
                            // The static method is invoked with a null receiver, the settings
                            // object and mode 0.
                            setModeMethod.invoke(null, settings, 0)
                        }
                    } catch (_: Exception) {}

                    // Coba lagi tanpa cek fitur
                    try {
                        // This second attempt skips the feature check and calls the declared
                        // method directly. If it is absent or rejected, the exception is swallowed
                        // in the same way.
                        val webSettingsCompatClass = Class.forName("androidx.webkit.WebSettingsCompat")
                        val setModeMethod = webSettingsCompatClass.getDeclaredMethod("setRequestedWithHeaderMode", WebSettings::class.java, Int::class.javaPrimitiveType)
                        setModeMethod.invoke(null, settings, 0)
                    } catch (_: Exception) {}

                    // Header X-Requested-With kosong saat load
                    val requestedWithHeader = mapOf("X-Requested-With" to "")
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are enabled for this view only, because the setting is
                    // per WebView.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // The factory either restores a saved session or does the first load, never
                    // both. With a pending bundle the history is restored and no URL is loaded.
                    state.finalUrl?.let { url ->
                        if (pendingSavedState != null && !didRestore) {
                            // Pulihkan WebView state (menghidupkan lagi sesi)
                            pendingSavedState?.let { restoreState(it) }
                            didRestore = true
                        } else if (!firstLoadDone) {
                            // The load is skipped if the view already has a URL, so it cannot
                            // override anything already shown.
                            if (this.url.isNullOrBlank()) {
                                Log.d(model.logTag, "initial load url=$url")
                                loadUrl(url, requestedWithHeader)
                                firstLoadDone = true
                            }
                        }
                    }
                }
            },
            update = { view ->
                webView = view
                state.finalUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (!firstLoadDone && (!didRestore || view.url.isNullOrBlank())) {
                        // Update runs on every recomposition, so the flags limit this to one load.
                        // On a fresh start the factory has already set firstLoadDone, so nothing
                        // happens. After a restore that left the view without a URL, didRestore is
                        // true, url is blank and firstLoadDone is false, so the load happens here.
                        Log.d(model.logTag, "initial load url=$url")
                        view.loadUrl(url, mapOf("X-Requested-With" to ""))
                        firstLoadDone = true
                    }
                }
            }
        )
        // The indicator is drawn over the WebView at the top and reflects isRefreshing, not the
        // page's real progress.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
        // The WebView stays composed and keeps loading under this opaque black overlay while the
        // model reports loading.
        if (state.isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

@Composable
private fun PreloaderScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The preloader is purely visual, with a logo, a spinner and text. It has no callbacks, so
        // leaving it depends only on finalUrl being set.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Pribet logo",
                modifier = Modifier.height(120.dp)
            )
            CircularProgressIndicator(color = Color.White)
            Text("Loading...", color = Color.White)
        }
    }
}

@Composable
private fun AgeGateScreen(onConfirm: () -> Unit, onDecline: () -> Unit) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("18+ Confirmation", color = Color.White)
            // This text only informs the user. The region itself is not checked here.
            Text("By continuing you confirm you are 18+ and located in a permitted region (GB/IE).", color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onConfirm) { Text("I am 18+") }
                TextButton(onClick = onDecline) { Text("Leave") }
            }
            Spacer(Modifier.height(8.dp))
            // The help link opens outside the app in whatever activity handles ACTION_VIEW for
            // that URL.
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.begambleaware.org/")))
            }) { Text("Responsible Gambling Info") }
        }
    }
}

@Composable
private fun ErrorScreen(type: ErrorType, onClose: () -> Unit) {
    // Both when expressions must cover every ErrorType. If a new type is added, this will not
    // compile until both title and desc handle it.
    val title = when (type) {
        ErrorType.Country -> "Country not supported"
        ErrorType.Network -> "Network error"
    }
    val desc = when (type) {
        ErrorType.Country -> "This service is not available in your region."
        ErrorType.Network -> "We couldn't connect. Please check your connection and try again."
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White)
            Text(desc, color = Color.White)
            // The close action is supplied by the caller, which finishes the activity.
            TextButton(onClick = onClose) { Text("Close App") }
        }
    }
}
