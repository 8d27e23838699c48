/*
 * Robolectric tests that start MainActivity through the real launcher intent and then call its
 * WebView's clients directly, as the WebView itself would. Fake WebResourceRequest and
 * PermissionRequest objects record what the activity answered, so each test checks the result on
 * them. System permission dialogs are answered by feeding the shadow's last requested permission
 * back into onRequestPermissionsResult, so answerDialog only works after a step that opened a
 * dialog. Every test launches a fresh activity, and the application's shadow collects granted
 * permissions and started activities.
 */
package online.bririno.tajseed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared with Robolectric: permissions are granted through its shadow, and activities the app
     * starts are queued on it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the manifest's launcher activity with the launcher's intent, as Android does. */
    private fun launch(): ActivityController<MainActivity> {
        // Both non-null assertions fail the test at once if the manifest declares no launcher
        // activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() runs create, start, postCreate, resume and visible, so the first page load has
        // already been issued when a test begins.
        return Robolectric.buildActivity(launcher, intent).setup()
    }

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)!!
    private fun MainActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Only the URL and the main-frame flag vary; every request is otherwise a user-initiated GET
     * with no headers and no redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the WebView hands to onPermissionRequest for a page asking for camera or microphone. */
    private class PageRequest(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        /**
         * Stays null until grant is called, so a test can tell "never granted" apart from a grant
         * of an empty list.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private fun MainActivity.askFromPage(request: PermissionRequest) =
        shadowOf(webView).webChromeClient.onPermissionRequest(request)

    /** Answers the system permission dialog that the activity opened last. */
    @Suppress("DEPRECATION")
    private fun MainActivity.answerDialog(allow: Boolean) {
        // This is null when no dialog was opened, so calling answerDialog without a pending
        // request fails here.
        val asked = shadowOf(this).lastRequestedPermission
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Reuses the request code so the activity can match the answer to its pending request, and
        // gives every asked permission the same result: two permissions with allow = false become
        // two PERMISSION_DENIED entries.
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    @Test
    fun startsFromLauncherRightToLeftWithConfiguredWebViewLoadingHome() {
        val activity = launch().get()
        val webView = activity.webView
        // Right-to-left direction is set on the WebView's parent layout, not on the WebView.
        assertEquals(View.LAYOUT_DIRECTION_RTL, (webView.parent as View).layoutDirection)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(allowFileAccess)
            assertFalse(allowContentAccess)
            assertFalse(supportMultipleWindows())
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // The app's marker is appended to the default user agent rather than replacing it.
            assertTrue(userAgentString.endsWith(" TajseedMobile/1.0"))
        }
        assertEquals("https://webapp.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.visible(R.id.progressBar))
        assertFalse(activity.visible(R.id.errorPanel))
    }

    @Test
    fun navigationLoadsTrustedHttpsHandsOtherHttpsOutAndBlocksTheRest() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // True means the activity took the navigation itself, either handing it out or blocking
        // it; false lets the WebView load it.
        fun navigate(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        val started = shadowOf(app)

        assertFalse(navigate("https://webapp.example/lessons"))
        assertFalse(navigate("https://sub.webapp.example/a"))
        assertNull(started.nextStartedActivity)

        // A different host, or the same host on a non-default port, is opened in another app with
        // ACTION_VIEW and the exact URL.
        for (url in listOf("https://notwebapp.example/", "https://webapp.example:8443/")) {
            assertTrue(navigate(url))
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // Plain http and non-web schemes are also taken, but nothing is started, so they are
        // simply blocked.
        assertTrue(navigate("http://webapp.example/"))
        assertTrue(navigate("mailto:someone@webapp.example"))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun pageEventsToggleProgressAndErrorPanelAndRetryReloadsHome() {
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }

        // A failed subresource must not show the error panel; only main-frame errors count.
        client.onReceivedError(webView, request("https://webapp.example/logo.png", mainFrame = false), error)
        assertFalse(activity.visible(R.id.errorPanel))
        client.onPageFinished(webView, "https://webapp.example/")
        assertFalse(activity.visible(R.id.progressBar))

        // A main-frame error swaps the progress bar for the error panel, and the next page start
        // swaps them back.
        client.onReceivedError(webView, request("https://webapp.example/"), error)
        assertTrue(activity.visible(R.id.errorPanel))
        assertFalse(activity.visible(R.id.progressBar))
        client.onPageStarted(webView, "https://webapp.example/", null)
        assertTrue(activity.visible(R.id.progressBar))
        assertFalse(activity.visible(R.id.errorPanel))

        client.onReceivedError(webView, request("https://webapp.example/"), error)
        // Loading another page first shows that retry reloads the home page, not the last URL.
        webView.loadUrl("https://webapp.example/lessons")
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertFalse(activity.visible(R.id.errorPanel))
        assertTrue(activity.visible(R.id.progressBar))
        assertEquals("https://webapp.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pagePermissionIsDeniedForUntrustedOriginsAndOtherResourcesAndGrantedWhenHeld() {
        val activity = launch().get()
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

        // An untrusted origin is denied outright, and so is a trusted origin that asks for any
        // resource besides audio and video capture.
        for (request in listOf(
            PageRequest("https://notwebapp.example/", audio),
            PageRequest("https://webapp.example/", audio, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID),
        )) {
            activity.askFromPage(request)
            assertTrue(request.denied)
        }

        // With both runtime permissions already held, the grant happens at once and no system
        // dialog is opened.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val held = PageRequest("https://webapp.example/", audio, video)
        activity.askFromPage(held)
        assertEquals(listOf(audio, video), held.granted)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pagePermissionAsksForMissingOnlyAndAppliesTheAnswer() {
        val activity = launch().get()
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        // Only RECORD_AUDIO is held, so the dialog must ask for CAMERA alone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        val allowed = PageRequest("https://webapp.example/", audio, video)
        activity.askFromPage(allowed)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The page's grant is held back until the dialog is answered.
        assertNull(allowed.granted)
        activity.answerDialog(allow = true)
        assertEquals(listOf(audio, video), allowed.granted)

        val refused = PageRequest("https://webapp.example/", audio, video)
        activity.askFromPage(refused)
        activity.answerDialog(allow = false)
        // Refusing CAMERA still grants the subset backed by a held permission, here audio only.
        assertEquals(listOf(audio), refused.granted)

        val videoOnly = PageRequest("https://webapp.example/", video)
        activity.askFromPage(videoOnly)
        activity.answerDialog(allow = false)
        // When nothing asked for is held, the request is denied instead of granted with an empty
        // list.
        assertTrue(videoOnly.denied)
        assertNull(videoOnly.granted)
    }

    @Test
    fun backGoesBackInWebViewHistoryOrLeaves() {
        val activity = launch().get()
        val webView = shadowOf(activity.webView)
        // Two history entries make the first back press able to go back.
        webView.pushEntryToHistory("https://webapp.example/")
        webView.pushEntryToHistory("https://webapp.example/lessons")

        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        // After one goBack there is no earlier entry, so this press finishes the activity and
        // goBack is not called again.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityRestoresWebViewHistoryInsteadOfLoadingHome() {
        val controller = launch()
        shadowOf(controller.get().webView).pushEntryToHistory("https://webapp.example/lessons")

        // recreate saves and restores instance state, so the new WebView shows the saved page
        // instead of loading home.
        controller.recreate()
        val restored = controller.get().webView
        assertEquals("https://webapp.example/lessons", restored.url)
        assertEquals("https://webapp.example/lessons", shadowOf(restored).lastLoadedUrl)
    }

    @Test
    fun destroyDetachesAndDestroysWebViewAndDropsALatePermissionAnswer() {
        val controller = launch()
        val activity = controller.get()
        val webView = activity.webView
        val request = PageRequest("https://webapp.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        activity.askFromPage(request)

        // Destroying must destroy the WebView, clear its chrome client and replace its client with
        // a plain WebViewClient.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(shadowOf(webView).webChromeClient)
        assertEquals(WebViewClient::class.java, shadowOf(webView).webViewClient.javaClass)

        // A dialog answer arriving after destroy neither grants nor denies the request that was
        // pending.
        activity.answerDialog(allow = true)
        assertNull(request.granted)
        assertFalse(request.denied)
    }
}
