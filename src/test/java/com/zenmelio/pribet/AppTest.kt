/*
 * Drives MainActivity under Robolectric against a MockWebServer that serves a JSON config; the
 * system property remoteConfigUrl points the app at that server. Most tests queue one response,
 * build the activity and then poll with until(), which steps the manual Compose clock and drains
 * the main looper until the WebView has loaded a URL or some text shows. Assertions read
 * Robolectric shadows of the WebView and the activity, and some call the clients' callbacks
 * directly. State that outlives one activity is part of what is tested: a later launch goes home,
 * a skipped update stays hidden, and attribution held by AppsFlyerManager shapes the next launch
 * URL.
 */
package com.zenmelio.pribet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The app's jobs through MainActivity, as the app joins itself, against a local config. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The rule launches nothing itself; it attaches to whatever Compose content the
     * Robolectric-built activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit creates a new instance per test, so each test gets its own server, which tearDown
     * shuts down.
     */
    private val server = MockWebServer()
    /**
     * Affiliate partner1 and source Organic each map the targets reg and home to keys. With
     * latestVersionCode 1 the first test expects no update prompt, while the update test raises it
     * to 2 to get one.
     */
    private val config = """{"af_prt":{"partner1":{"reg":"P-REG","home":"P-HOME"}},""" +
        """"source":{"Organic":{"reg":"O-REG","home":"O-HOME"}},""" +
        """"update":{"latestVersionCode":1,"downloadUrl":"https://dl.example/app.apk"}}"""

    @Before
    fun setUp() {
        // With auto-advance off, frames only move when until() steps them, so recomposition keeps
        // pace with the looper draining.
        compose.mainClock.autoAdvance = false
        // This must be set before an activity is built, because the config fetch reads it at
        // launch; the network-error test changes it and then restores it.
        System.setProperty("remoteConfigUrl", server.url("/config.json").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues one config response per launch; setup() takes the activity through create, start and
     * resume.
     */
    private fun launch(body: String = config, code: Int = 200): ActivityController<MainActivity> {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Makes up to 300 rounds of one frame plus a looper drain plus the check, with a 10 ms sleep
     * after each failed check, so a condition has roughly 3 seconds plus frame time to come true.
     * The sleep gives background work, such as the config fetch or the SDK, time to post back to
     * the main looper.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Counts matching nodes instead of asserting, so the result can be polled while it is false;
     * onNodeWithText would throw when nothing matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The WebView only appears once the config has resolved and Compose adds it, so the view tree
     * is searched again each round until a WebView has received a loadUrl.
     */
    private fun loaded(controller: ActivityController<MainActivity>): WebView {
        var webView: WebView? = null
        until {
            webView = findWebView(controller.get().window.decorView)
            webView?.let { shadowOf(it).lastLoadedUrl } != null
        }
        return webView!!
    }

    /**
     * Counts indeterminate progress indicators: the tests expect one while the preloader, the
     * loading overlay or a refresh shows, and zero after the page finishes.
     */
    private fun spinners() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        .fetchSemanticsNodes().size

    /**
     * A minimal request for calling shouldOverrideUrlLoading directly; the clients here only read
     * its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsTheLaunchUrlWithTheEmptyHeaderAndLaterLaunchesGoHome() {
        // With the config's Organic entry, the first launch is expected to load the reg key and a
        // later launch in the same test the home key.
        val first = loaded(launch())
        assertEquals("https://on.redirect-host.example/promoRedirect?key=O-REG", shadowOf(first).lastLoadedUrl)
        assertEquals(mapOf("X-Requested-With" to ""), shadowOf(first).lastAdditionalHttpHeaders)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, first.settings.mixedContentMode)
        // latestVersionCode 1 raises no update prompt.
        assertFalse(shown("Pembaruan tersedia"))
        val second = loaded(launch())
        assertEquals("https://on.redirect-host.example/promoRedirect?key=O-HOME", shadowOf(second).lastLoadedUrl)
    }

    @Test
    fun preloaderShowsWhileTheConfigLoads() {
        // Delaying the headers by 2 seconds keeps the fetch pending, so the preloader is what the
        // first frames show.
        server.enqueue(MockResponse().setBody(config).setHeadersDelay(2, TimeUnit.SECONDS))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Loading...").assertIsDisplayed()
        compose.onNodeWithContentDescription("Pribet logo").assertIsDisplayed()
        // Exactly one spinner, the preloader's, while the config is loading.
        assertEquals(1, spinners())
    }

    @Test
    fun attributionCallbacksFollowTheirRulesAndShapeTheNextLaunch() {
        // Reads the conversion listener registered with the SDK singleton from that singleton's
        // first field of that type, so the test can fire the callbacks directly.
        val lib = AppsFlyerLib.getInstance()
        val listener = lib.javaClass.declaredFields.first { it.type == AppsFlyerConversionListener::class.java }
            .apply { isAccessible = true }.get(lib) as AppsFlyerConversionListener
        // Clears the log so the check below only sees what these callbacks write.
        ShadowLog.clear()
        // A first-launch conversion with affiliate partner1 and af_sub1 "a b".
        listener.onConversionDataSuccess(mutableMapOf<String, Any>("is_first_launch" to true, "af_prt" to "partner1", "af_sub1" to "a b"))
        // Neither a failure report nor an empty app-open map replaces the stored attribution, as
        // the afPrt assertion below shows.
        listener.onAttributionFailure("kept")
        listener.onAppOpenAttribution(mutableMapOf())
        // Attribution data stays out of the log while LOG_SENSITIVE_APPSFLYER is off.
        assertTrue(ShadowLog.getLogs().none { "partner1" in it.msg })
        assertEquals("partner1", AppsFlyerManager.latestAttribution?.afPrt)
        // The affiliate's reg key wins over Organic, af_sub1 becomes var1 with the space encoded
        // as "+", and var6 carries the affiliate.
        val web = loaded(launch())
        assertEquals(
            "https://on.redirect-host.example/promoRedirect?key=P-REG&var1=a+b&var6=AF-partner1",
            shadowOf(web).lastLoadedUrl
        )
        // A non-empty app-open map replaces the whole attribution: mediaSource is set and afPrt is
        // cleared.
        listener.onAppOpenAttribution(mutableMapOf("media_source" to "fb"))
        assertEquals("fb", AppsFlyerManager.latestAttribution?.mediaSource)
        assertNull(AppsFlyerManager.latestAttribution?.afPrt)
        // A conversion failure resets the attribution to exactly what null data parses to.
        listener.onConversionDataFail("reset")
        assertEquals(AppsFlyerAttribution.fromConversionData(null), AppsFlyerManager.latestAttribution)
    }

    @Test
    fun noUsableConfigShowsTheNetworkErrorAndCloseAppFinishes() {
        // Binding port 0 picks a free port and closes it at once, so the fetch goes to a port
        // where nothing listens.
        System.setProperty("remoteConfigUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/config.json")
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { shown("Network error") }
        compose.onNodeWithText("Close App").performClick()
        assertTrue(offline.get().isFinishing)
        // The offline activity is torn down before the next launch.
        offline.pause().stop().destroy()
        System.setProperty("remoteConfigUrl", server.url("/config.json").toString())
        // An HTTP 500 answer also counts as having no usable config.
        launch(code = 500)
        until { shown("Network error") }
    }

    @Test
    fun updateDialogOpensTheDownloadOnlyOnConfirmAndASkipHoldsForTheDay() {
        // Raising latestVersionCode to 2 is what makes the prompt appear.
        val update = config.replace("\"latestVersionCode\":1", "\"latestVersionCode\":2")
        val confirmed = launch(update)
        until { shown("Pembaruan tersedia") }
        // Nothing starts until the user confirms.
        assertNull(shadowOf(confirmed.get()).nextStartedActivity)
        compose.onNodeWithText("Mulai unduh").performClick()
        until { !shown("Pembaruan tersedia") }
        // Confirming opens the config's downloadUrl; reading nextStartedActivity consumes it, so
        // the following null shows that only one activity was started.
        assertEquals("https://dl.example/app.apk", shadowOf(confirmed.get()).nextStartedActivity.dataString)
        assertNull(shadowOf(confirmed.get()).nextStartedActivity)
        confirmed.pause().stop().destroy()

        val skipped = launch(update)
        until { shown("Pembaruan tersedia") }
        // Skipping starts nothing, and the skip is what the third launch below depends on.
        compose.onNodeWithText("Nanti saja").performClick()
        until { !shown("Pembaruan tersedia") }
        assertNull(shadowOf(skipped.get()).nextStartedActivity)
        skipped.pause().stop().destroy()

        // After the skip, a further launch in the same run loads the page without the prompt.
        loaded(launch(update))
        assertFalse(shown("Pembaruan tersedia"))
    }

    @Test
    fun pageEventsReachTheSdkWithTheirParsedValues() {
        // The page-event bridge is the object registered on the WebView under the name "app".
        val bridge = shadowOf(loaded(launch())).getJavascriptInterface("app") as AppsFlyerJsBridge
        // The SDK's own log, off in the app, shows what it is handed.
        AppsFlyerLib.getInstance().setDebugLog(true)
        ShadowLog.clear()
        // The null "note" is dropped from the values while price stays 9.5.
        bridge.recordEvent("purchase", """{"price":9.5,"note":null}""")
        // Text that is not JSON still records the event, with empty values.
        bridge.recordEvent("open", "not json")
        // A blank event name is not passed on, which is why only two events are expected.
        bridge.recordEvent(" ", "{}")
        // The SDK, which has no dev key here, answers each event it is handed on a thread of its own.
        fun logs() = ShadowLog.getLogs().map { it.msg }
        // Waits for the SDK to answer both events on its own thread before reading the bridge's
        // log lines, which keep call order.
        until { logs().count { it.contains("will not track this event") } == 2 }
        assertEquals(
            listOf("js event: purchase values={price=9.5}", "js event: open values={}"),
            logs().filter { it.startsWith("js event") }
        )
    }

    @Test
    fun overlayEndsWhenThePageFinishesAndPullToRefreshReloadsTheCurrentUrl() {
        val web = loaded(launch())
        // The loading overlay's spinner stays until the client reports the page as finished, which
        // the test does by calling onPageFinished directly.
        assertEquals(1, spinners())
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        until { spinners() == 0 }
        // Sets the WebView's current URL, which is what a refresh reloads.
        shadowOf(web).pushEntryToHistory("https://site.example/page")
        // The page, scrolled to its top, is pulled down further.
        web.isNestedScrollingEnabled = true
        // Reports an unconsumed vertical scroll of -2000 (an upward pull the WebView could not
        // absorb) to the pull-to-refresh parent, then a zero-velocity pre-fling and the scroll
        // stop to release the gesture.
        NestedScrollingChildHelper(web).apply {
            isNestedScrollingEnabled = true
            startNestedScroll(View.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
            dispatchNestedScroll(0, 0, 0, -2000, null, ViewCompat.TYPE_TOUCH, IntArray(2))
            dispatchNestedPreFling(0f, 0f)
            stopNestedScroll(ViewCompat.TYPE_TOUCH)
        }
        // The refresh goes through loadUrl with the current URL and the same extra headers.
        until { shadowOf(web).lastLoadedUrl == "https://site.example/page" }
        assertEquals(mapOf("X-Requested-With" to ""), shadowOf(web).lastAdditionalHttpHeaders)
        // The refresh brings back one spinner until the page finishes again.
        until { spinners() == 1 }
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        until { spinners() == 0 }
    }

    @Test
    fun backGoesBackInTheWebViewElseAsksBeforeExiting() {
        val controller = launch()
        val web = loaded(controller)
        val activity = controller.get()
        // When the WebView can go back, Back calls goBack and shows no dialog.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // When it cannot go back, Back asks before exiting.
        activity.onBackPressedDispatcher.onBackPressed()
        until { shown("Keluar aplikasi?") }
        // "Batal" closes the dialog and leaves the activity running.
        compose.onNodeWithText("Batal").performClick()
        until { !shown("Keluar aplikasi?") }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        until { shown("Keluar aplikasi?") }
        // "Keluar" finishes the activity.
        compose.onNodeWithText("Keluar").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensThePickerAndHandsTheChoiceOrNullBack() {
        val controller = launch()
        val web = loaded(controller)
        val answers = mutableListOf<Array<Uri>?>()
        // Of these params, the chrome client only reads the accept types.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val picked = Uri.parse("content://docs/photo")
        // First a confirmed pick, then a cancel. The cancel also carries data, yet the page is
        // expected to get null for it.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it }, params)
            // The picker is an ACTION_OPEN_DOCUMENT intent that carries the accept types as
            // EXTRA_MIME_TYPES.
            val picker = shadowOf(controller.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            assertArrayEquals(arrayOf("image/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(controller.get()).receiveResult(picker, result, Intent().setData(picked))
        }
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
    }

    /**
     * Records what the chrome client answers: the single granted resource, or "denied".
     */
    private class CameraRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://site.example")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.single() }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun pageCameraRequestFollowsTheRuntimePermission() {
        val controller = launch()
        val chrome = shadowOf(loaded(controller)).webChromeClient
        val activity = controller.get()
        // Each round holds the request unanswered, asks for CAMERA, and then delivers the
        // permission result through the result intent that Robolectric uses for permission
        // requests.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val request = CameraRequest()
            chrome.onPermissionRequest(request)
            assertNull(request.answer)
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
            val expected = if (result == PackageManager.PERMISSION_GRANTED) PermissionRequest.RESOURCE_VIDEO_CAPTURE else "denied"
            assertEquals(expected, request.answer)
        }
        // Once the app holds CAMERA, the request is granted at once with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val held = CameraRequest()
        chrome.onPermissionRequest(held)
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, held.answer)
    }

    @Test
    fun webViewPausesWithTheActivityAndIsRestoredWhenRecreated() {
        val controller = launch()
        val web = loaded(controller)
        shadowOf(web).pushEntryToHistory("https://site.example/page")
        assertFalse(shadowOf(web).wasOnPauseCalled())
        // Pausing the activity pauses the WebView too.
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.resume()
        // Each recreation restores the page again.
        repeat(2) {
            var restored: WebView? = null
            controller.recreate()
            until { findWebView(controller.get().window.decorView)?.also { restored = it } != null }
            assertEquals("https://site.example/page", shadowOf(restored).lastLoadedUrl)
        }
    }

    @Test
    fun otherSchemesGoToTheSystemAndNewWindowsLoadInTheSameWebView() {
        val controller = launch()
        val web = loaded(controller)
        val client = shadowOf(web).webViewClient
        // A tel: link is taken from the WebView and opened as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        val dial = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:123", dial.dataString)
        // An https link stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://site.example/next")))
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        val transport = web.WebViewTransport()
        // The message needs a handler for sendToTarget; the transport is where the chrome client
        // puts the popup WebView.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val window = transport.webView
        // The popup's navigation ends up loaded in the original WebView.
        shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, request("https://site.example/popup"))
        assertEquals("https://site.example/popup", shadowOf(web).lastLoadedUrl)
    }
}
