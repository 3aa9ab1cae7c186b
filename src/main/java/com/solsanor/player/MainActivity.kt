/*
 * Shows a remote player page in a full-screen WebView and keeps it running with three tasks that
 * reschedule themselves on the main thread: a focus watchdog, a command poll and a screenshot
 * upload. Page script pairs the device through NativeBridge, which stores the pairing values in
 * SharedPreferences. Those values then choose the start URL, the token placed in portal
 * localStorage and the Bearer header on each HTTP call. Network calls run on new background
 * threads and post any WebView work back to the main looper through handler, which onDestroy
 * clears in one call.
 */
package com.solsanor.player

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_PLAYER_URL = "https://player-portal.example/p"
        const val API_BASE = "https://player-portal.example"
        /**
         * Each task's period is also its first delay, because onCreate posts it with the same
         * value it uses to repost itself. The first screenshot therefore comes 60 seconds after
         * start.
         */
        const val WATCHDOG_MS = 5_000L
        const val COMMAND_POLL_MS = 10_000L
        const val SCREENSHOT_MS = 60_000L
        const val PREFS = "solsanor"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_API_TOKEN = "api_token"
        const val KEY_DEVICE_SECRET = "device_secret"
        const val KEY_PLAYER_URL = "player_url"
    }

    private lateinit var webView: WebView
    /**
     * Bound to the main looper, so posted work that reaches webView runs on the UI thread,
     * including work posted from network threads and the bridge.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val watchdog = object : Runnable {
        override fun run() {
            // Reloads whenever the window lacks focus at a check, for example while another window
            // is on top.
            if (!hasWindowFocus()) webView.reload()
            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    private val commandPoller = object : Runnable {
        override fun run() {
            // Returns at once after starting a thread, so a slow server does not stall this tick.
            // It does nothing while the device is unpaired.
            pollForCommands()
            handler.postDelayed(this, COMMAND_POLL_MS)
        }
    }

    private val screenshotter = object : Runnable {
        override fun run() {
            captureAndUploadScreenshot()
            handler.postDelayed(this, SCREENSHOT_MS)
        }
    }

    /**
     * Reopened on every call, so values written by NativeBridge are seen on the next read.
     */
    private fun prefs() = getSharedPreferences(PREFS, MODE_PRIVATE)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        webView = WebView(this)
        setContentView(webView)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every link and redirect inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false
            override fun onPageFinished(view: WebView, url: String?) {
                // On portal pages outside the player screen, store the API token in localStorage when the device is paired.
                if (!isPortalUrl(url)) return
                // The player page is skipped even on the portal host.
                if (url?.contains("/player/") == true) return
                if (deviceId() != null && apiToken() != null) injectCredentials()
            }
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Reloads 10 seconds after a load error, and each further error schedules another
                // reload.
                handler.postDelayed({ view.reload() }, 10_000)
            }
        }

        webView.webChromeClient = WebChromeClient()
        // Page script reaches the bridge as window.DivisionSignage. Each bridge method checks the
        // current URL before acting.
        webView.addJavascriptInterface(NativeBridge(), "DivisionSignage")

        if (deviceId() != null && apiToken() != null) {
            webView.loadUrl(playerUrl())
        } else {
            webView.loadUrl(DEFAULT_PLAYER_URL)
        }

        handler.postDelayed(watchdog, WATCHDOG_MS)
        handler.postDelayed(commandPoller, COMMAND_POLL_MS)
        handler.postDelayed(screenshotter, SCREENSHOT_MS)
    }

    private fun injectCredentials() {
        val id = deviceId() ?: return
        val token = apiToken() ?: return
        // JSONObject.quote turns each value into an escaped string literal, so a quote or
        // backslash in the id or token stays inside it. For the id abc the key is
        // 'signwall.player.token.' + "abc".
        val js = "localStorage.setItem('signwall.player.token.' + ${JSONObject.quote(id)}, ${JSONObject.quote(token)});"
        webView.evaluateJavascript(js, null)
    }

    /**
     * The default is built from deviceId(), so before pairing it would end in /player/null.
     * onCreate calls this only after finding both an id and a token.
     */
    private fun playerUrl(): String =
        prefs().getString(KEY_PLAYER_URL, "$API_BASE/player/${deviceId()}") ?: DEFAULT_PLAYER_URL

    private fun isPortalUrl(url: String?): Boolean {
        if (url == null) return false
        val base = Uri.parse(API_BASE)
        val u = Uri.parse(url)
        // Compares origins only: scheme, host and port must equal API_BASE's, and the path is
        // ignored. Uri.getPort gives -1 when no port is written, so an explicit :443 does not
        // match.
        return u.scheme == base.scheme && u.host == base.host && u.port == base.port
    }

    private fun deviceId(): String? = prefs().getString(KEY_DEVICE_ID, null)
    private fun apiToken(): String? = prefs().getString(KEY_API_TOKEN, null)

    /**
     * Requests use a 5-second connect timeout and an 8-second read timeout. The Bearer header is
     * added only when a token is stored.
     */
    private fun openConnection(path: String, method: String): HttpURLConnection {
        val c = URL("$API_BASE$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5000
        c.readTimeout = 8000
        apiToken()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        return c
    }

    private fun pollForCommands() {
        val id = deviceId() ?: return
        thread {
            var conn: HttpURLConnection? = null
            try {
                conn = openConnection("/api/public/devices/$id/commands", "GET")
                // Any status other than 200 is ignored without reading the body.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().readText()
                    // Searches the raw body for the quoted word reload instead of parsing JSON, so
                    // {"commands":["reload"]} matches.
                    val hasReload = text.contains("\"reload\"")
                    if (hasReload) {
                        handler.post {
                            webView.reload()
                            // The acknowledgement is sent only after the reload has started on the
                            // main thread.
                            ackReload(id)
                        }
                    }
                }
                conn.disconnect()
            } catch (_: Exception) { conn?.disconnect() }
        }
    }

    private fun ackReload(id: String) {
        thread {
            var conn: HttpURLConnection? = null
            try {
                conn = openConnection("/api/public/devices/$id/commands", "POST")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { it.write("""{"ack":"reload"}""".toByteArray()) }
                // Reading responseCode completes the request, and the value is then discarded.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) { conn?.disconnect() }
        }
    }

    private fun captureAndUploadScreenshot() {
        val id = deviceId() ?: return
        // Waits until layout has given the view a size, because createBitmap rejects zero
        // dimensions.
        if (webView.width == 0 || webView.height == 0) return
        try {
            // RGB_565 uses 2 bytes per pixel, so a 1920x1080 view takes about 4 MB before JPEG
            // compression at quality 50.
            val bmp = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bmp)
            webView.draw(canvas)
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, out)
            // Base64 output holds only letters, digits, +, / and =. With NO_WRAP it can go into
            // the JSON string below without escaping.
            val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            // Drawing and encoding stay on the main thread, and only the upload moves to a
            // background thread.
            thread {
                var conn: HttpURLConnection? = null
                try {
                    conn = openConnection("/api/public/devices/$id/snapshot", "POST")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    conn.outputStream.use {
                        it.write("""{"image_base64":"$b64","mime_type":"image/jpeg"}""".toByteArray())
                    }
                    conn.responseCode
                    conn.disconnect()
                } catch (_: Exception) { conn?.disconnect() }
            }
        } catch (_: Exception) {}
    }

    inner class NativeBridge {
        @JavascriptInterface
        fun pair(deviceId: String, apiToken: String, deviceSecret: String) {
            handler.post {
                if (!isPortalUrl(webView.url)) return@post
                prefs().edit()
                    .putString(KEY_DEVICE_ID, deviceId)
                    .putString(KEY_API_TOKEN, apiToken)
                    .putString(KEY_DEVICE_SECRET, deviceSecret)
                    .apply()
                // Loads the new device's player page right away, without waiting for a restart.
                webView.loadUrl("$API_BASE/player/$deviceId")
            }
        }
        @JavascriptInterface
        fun clearPairing() {
            handler.post {
                if (!isPortalUrl(webView.url)) return@post
                prefs().edit().remove(KEY_DEVICE_ID).remove(KEY_API_TOKEN).remove(KEY_DEVICE_SECRET).apply()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars. The flags are applied again
        // when focus returns and on resume.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    override fun onResume() { super.onResume(); hideSystemUi(); webView.onResume() }
    override fun onPause() { webView.onPause(); super.onPause() }
    override fun onDestroy() {
        // A null argument removes every pending callback, which stops all three loops and any
        // pending error reload before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null)
        webView.destroy()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { webView.reload() }
}
