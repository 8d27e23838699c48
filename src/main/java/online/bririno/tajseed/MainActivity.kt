/*
 * Hosts one WebView that loads a fixed HTTPS home page, keeps browsing inside hosts accepted by
 * isTrustedHost, and shows a progress bar or an error panel with a retry button. Every navigation
 * passes through handleNavigation, which lets accepted links load in place, hands other https
 * links to an external app and cancels the rest. Camera and microphone requests from the page go
 * from the chrome client to handlePermissionRequest. It grants at once when the Android
 * permissions are already held. Otherwise it stores the request in three pending fields and opens
 * the system dialog, whose callback reads those fields, grants what the user allowed and clears
 * them.
 */
package online.bririno.tajseed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import online.bririno.tajseed.databinding.ActivityMainBinding

class MainActivity : ComponentActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * These three fields are set together in handlePermissionRequest and reset together by
     * clearPendingPermission. A non-null request means a system permission dialog is waiting for
     * an answer.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingWebView: WebView? = null
    private var pendingResources: Array<String> = emptyArray()

    /**
     * Runs when the system dialog returns. A pending resource is kept if its Android permission
     * was granted now or was already held. For example, with audio and video pending, RECORD_AUDIO
     * granted and CAMERA refused, only audio capture is granted.
     */
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val request = pendingPermissionRequest
            val webView = pendingWebView
            // If the state was already cleared or the origin no longer passes the checks used when
            // it was stored, the fields are reset and nothing is granted.
            if (request == null || webView == null || !isRequestStillValid(request)) {
                clearPendingPermission()
                return@registerForActivityResult
            }

            val grantedResources = pendingResources.filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        grants[Manifest.permission.RECORD_AUDIO] == true ||
                                hasPermission(Manifest.permission.RECORD_AUDIO)

                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        grants[Manifest.permission.CAMERA] == true ||
                                hasPermission(Manifest.permission.CAMERA)

                    else -> false
                }
            }.toTypedArray()

            // An empty list means neither permission is available, so the page gets a denial
            // instead of a grant of nothing.
            if (grantedResources.isNotEmpty()) {
                request.grant(grantedResources)
            } else {
                request.deny()
            }
            // Resetting the fields lets the next request that needs a dialog be tracked.
            clearPendingPermission()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Forces right-to-left layout for the native views, whatever the device locale.
        binding.root.layoutDirection = View.LAYOUT_DIRECTION_RTL

        configureWebView()

        binding.retryButton.setOnClickListener { loadHome() }

        // A fresh start loads the home page. A recreated activity restores the history saved in
        // onSaveInstanceState instead of reloading.
        if (savedInstanceState == null) {
            loadHome()
        } else {
            binding.webView.restoreState(savedInstanceState)
        }
    }

    private fun configureWebView() {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportMultipleWindows(false)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.userAgentString = "${settings.userAgentString} TajseedMobile/1.0"

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean = handleNavigation(request.url)

                // Older platform versions call this String overload. Both overloads go through
                // handleNavigation, so the same rules apply either way.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    handleNavigation(Uri.parse(url))

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    showLoading(true)
                    // Starting a new page hides any error panel left from a failed earlier load.
                    showError(false)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    showLoading(false)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures show the panel, so a failed image or script does
                    // not hide a page that otherwise loaded.
                    if (request.isForMainFrame) {
                        showError(true)
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Moves handling onto the UI thread, so the pending fields and the launcher
                    // are used from one thread.
                    runOnUiThread {
                        handlePermissionRequest(this@apply, request)
                    }
                }
            }
        }
    }

    /**
     * Also used by the retry button. It hides the error panel and shows the spinner before loading
     * starts.
     */
    private fun loadHome() {
        showError(false)
        showLoading(true)
        binding.webView.loadUrl(HOME_URL)
    }

    /**
     * Returning false lets the WebView load the URI, and true cancels it. An https URI with no
     * port or port 443 and an accepted host loads in place. Any other https URI, including one on
     * port 8443, goes to an external app. An http URI, or one with no host such as mailto:, is
     * simply cancelled.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return true
        // Uri.port is -1 when the URI names no port.
        val samePort = uri.port == -1 || uri.port == 443
        val trusted = uri.scheme.equals("https", ignoreCase = true) &&
                samePort &&
                host.isTrustedHost()

        if (trusted) return false

        // Untrusted https links are handed to an external app; everything else is blocked
        if (uri.scheme.equals("https", ignoreCase = true)) {
            // runCatching absorbs the exception thrown when no app can open the link. The WebView
            // still cancels the navigation.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        return true
    }

    private fun handlePermissionRequest(webView: WebView, request: PermissionRequest) {
        val origin = runCatching { Uri.parse(request.origin.toString()) }.getOrNull()
        val host = origin?.host?.lowercase()
        val trustedOrigin = origin != null &&
                origin.scheme.equals("https", ignoreCase = true) &&
                (origin.port == -1 || origin.port == 443) &&
                host != null &&
                host.isTrustedHost()

        if (!trustedOrigin) {
            request.deny()
            return
        }

        // distinct() folds duplicates, so a request listing audio capture twice gives a list of
        // size 1 against 2 and is denied by the size check below.
        val requestedResources = request.resources
            .filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            .distinct()

        // Deny if anything other than audio or video capture was requested
        if (requestedResources.isEmpty() || requestedResources.size != request.resources.size) {
            request.deny()
            return
        }

        // Lists only the Android permissions still missing for the requested resources, so the
        // dialog asks for nothing that is already held.
        val missingAndroidPermissions = buildList {
            if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                !hasPermission(Manifest.permission.RECORD_AUDIO)
            ) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                !hasPermission(Manifest.permission.CAMERA)
            ) {
                add(Manifest.permission.CAMERA)
            }
        }

        // When nothing is missing, the request is granted at once and no dialog is shown.
        if (missingAndroidPermissions.isEmpty()) {
            request.grant(requestedResources.toTypedArray())
            return
        }

        // Only one request is tracked at a time, so one that comes while the dialog is open is
        // denied. These fields are read back in the launcher callback.
        if (pendingPermissionRequest != null) {
            request.deny()
            return
        }
        pendingPermissionRequest = request
        pendingWebView = webView
        pendingResources = requestedResources.toTypedArray()
        mediaPermissionLauncher.launch(missingAndroidPermissions.toTypedArray())
    }

    /**
     * Repeats the origin check from handlePermissionRequest. It also requires the stored WebView
     * to be this activity's current WebView.
     */
    private fun isRequestStillValid(request: PermissionRequest): Boolean {
        val origin = runCatching { Uri.parse(request.origin.toString()) }.getOrNull() ?: return false
        val host = origin.host?.lowercase()
        return pendingWebView == binding.webView &&
                origin.scheme.equals("https", ignoreCase = true) &&
                (origin.port == -1 || origin.port == 443) &&
                host != null &&
                host.isTrustedHost()
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun clearPendingPermission() {
        pendingPermissionRequest = null
        pendingWebView = null
        pendingResources = emptyArray()
    }

    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showError(show: Boolean) {
        binding.errorPanel.visibility = if (show) View.VISIBLE else View.GONE
        // A visible error panel always hides the spinner, so the two never show together.
        if (show) showLoading(false)
    }

    /**
     * Back steps through the WebView history first and only leaves the activity once there is no
     * page to go back to.
     */
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Resetting the pending fields here means a dialog result that arrives late finds nothing
        // to grant.
        clearPendingPermission()
        binding.webView.apply {
            stopLoading()
            webChromeClient = null
            // A plain client replaces this activity's client, so no navigation callback reaches
            // the destroyed activity before destroy() runs.
            webViewClient = WebViewClient()
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val HOME_URL = "https://webapp.example/"

        /**
         * Callers pass lowercased hosts. The match is exact or ends in a dot plus the domain, so a
         * host that only ends in the same letters without the dot is refused.
         */
        private fun String.isTrustedHost(): Boolean =
            this == "webapp.example" || endsWith(".webapp.example")
    }
}
