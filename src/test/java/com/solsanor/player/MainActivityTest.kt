/*
 * Robolectric tests for MainActivity. Each test launches the app through the manifest's launcher
 * with `launch()`, drives it through the WebView's shadow and the `NativeBridge` JavaScript
 * interface, and advances the paused main looper with `idle(ms)` so timers fire on a simulated
 * clock. Requests to the device API go to the class-wide `Portal` HTTPS server and finish on real
 * threads, so those results are awaited with `waitFor`. Assertions read the pairing
 * SharedPreferences and what `Portal` recorded: the queued commands and the last Authorization
 * header.
 */
package com.solsanor.player

import android.app.Activity
import android.view.View
import android.view.WindowManager
import com.solsanor.player.MainActivity.Companion.API_BASE
import com.sun.net.httpserver.HttpsServer
import javax.imageio.ImageIO
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode

// The stand-in serves TLS in this JVM with the JDK's providers, which Robolectric's Conscrypt would displace.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    /**
     * One portal server serves every test in the class; `stop(0)` closes it without waiting for
     * exchanges still in progress.
     */
    companion object {
        private lateinit var portal: HttpsServer
        @BeforeClass @JvmStatic fun startPortal() { portal = Portal.start() }
        @AfterClass @JvmStatic fun stopPortal() = portal.stop(0)
    }

    /**
     * This is the file MainActivity keeps the pairing in (mode 0 is private). Tests compare its
     * whole contents, so the number of keys matters as well as their values.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0)
    /**
     * Infix `and` binds tighter than `!=`, so the flags are masked first; only the hide-navigation
     * bit is checked.
     */
    private fun hidesBars(view: View) = view.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0

    /**
     * Pairs as the default page would and then idles so the queued navigation runs; afterwards the
     * WebView is loading `$API_BASE/player/d1`. Taking a controller lets the lifecycle test keep
     * driving the same activity.
     */
    private fun paired(controller: ActivityController<Activity> = launch()) =
        webView(controller.get()).also { bridge(it).pair("d1", "t1", "s1"); idle() }

    private fun waitFor(done: () -> Boolean) {
        // Allows at most 200 rounds of 50 ms, about 10 s of wall time, and idles each round so
        // callbacks posted from network threads run. `repeat` is inline, so this `return` leaves
        // `waitFor` itself.
        repeat(200) { if (done()) return; Thread.sleep(50); idle() }
        fail("timed out")
    }

    @Test
    fun launcherOpensPairingPageFullScreenWithScreenOn() {
        val activity = launch().get()
        assertTrue(activity is MainActivity)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(hidesBars(activity.window.decorView))
        val web = webView(activity)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(MainActivity.DEFAULT_PLAYER_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pairedDeviceOpensItsPlayerPage() {
        // `commit` writes synchronously, so the activity sees the ID and token when it is created;
        // no secret is needed to open the player page.
        prefs().edit().putString(MainActivity.KEY_DEVICE_ID, "d1").putString(MainActivity.KEY_API_TOKEN, "t1").commit()
        assertEquals("$API_BASE/player/d1", shadowOf(webView(launch().get())).lastLoadedUrl)
    }

    @Test
    fun bridgePairsAndUnpairsOnlyOnPortalOrigin() {
        val web = webView(launch().get())
        // Calls the bridge directly, as script on that page would, while the WebView's URL is
        // `url`.
        fun onPage(url: String, call: (MainActivity.NativeBridge) -> Unit) { web.loadUrl(url); call(bridge(web)); idle() }
        // These pages differ from the portal origin by plain http, by another host and by an
        // explicit port. For each one, pairing must neither navigate nor store anything.
        for (page in listOf("http://player-portal.example/p", "https://other.example/p", "$API_BASE:8443/p")) {
            onPage(page) { it.pair("d1", "t1", "s1") }
            assertEquals(page, web.url)
            assertTrue(prefs().all.isEmpty())
        }
        onPage(MainActivity.DEFAULT_PLAYER_URL) { it.pair("d1", "t1", "s1") }
        assertEquals("$API_BASE/player/d1", web.url)
        assertEquals(mapOf("device_id" to "d1", "api_token" to "t1", "device_secret" to "s1"), prefs().all)
        // An off-origin `clearPairing` is ignored, and all three keys stay.
        onPage("https://other.example/p") { it.clearPairing() }
        assertEquals(3, prefs().all.size)
        onPage(MainActivity.DEFAULT_PLAYER_URL) { it.clearPairing() }
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun portalPagesOutsidePlayerGetTheToken() {
        val web = paired()
        shadowOf(web).webViewClient.onPageFinished(web, "$API_BASE/player/d1")
        // Null means no script has been evaluated at all, not even during pairing, so the player
        // page itself never gets the token.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "$API_BASE/admin")
        assertEquals("localStorage.setItem('signwall.player.token.' + \"d1\", \"t1\");", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun reloadCommandIsPolledWithTokenAndAcked() {
        // The command is queued before pairing, so the first poll already returns it. Completion
        // needs both the reload and the ack POST that empties d1's list.
        Portal.queue("d1", "reload")
        val web = paired()
        idle(MainActivity.COMMAND_POLL_MS)
        waitFor { shadowOf(web).reloadInvocations == 1 && Portal.commands["d1"]!!.isEmpty() }
        assertEquals("Bearer t1", Portal.lastAuthorization)
    }

    @Test
    fun screenshotIsUploaded() {
        val web = paired()
        // Robolectric does no layout, so the bounds are set by hand to give the capture a 320×200
        // size.
        web.right = 320
        web.bottom = 200
        val file = Portal.SNAPSHOTS.resolve("d1.jpg").toFile()
        // Deleting the file first keeps an earlier run's file from passing the check.
        file.delete()
        idle(MainActivity.SCREENSHOT_MS)
        // `runCatching` covers reads of a file that is missing or still being written.
        waitFor { runCatching { ImageIO.read(file) }.getOrNull()?.let { it.width == 320 && it.height == 200 } == true }
    }

    @Test
    fun watchdogReloadsOnlyWithoutFocus() {
        val controller = launch()
        // A launched activity has focus, so one full watchdog period gives no reload. After focus
        // is lost, the next period gives exactly one.
        idle(MainActivity.WATCHDOG_MS)
        assertEquals(0, shadowOf(webView(controller.get())).reloadInvocations)
        controller.windowFocusChanged(false)
        idle(MainActivity.WATCHDOG_MS)
        assertEquals(1, shadowOf(webView(controller.get())).reloadInvocations)
    }

    @Test
    fun failedLoadReloadsAfterTenSeconds() {
        val web = webView(launch().get())
        // The older four-argument callback; -2 is WebViewClient's host-lookup error code. The
        // checks at 9 999 ms and 10 000 ms pin the retry delay to exactly ten seconds.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "offline", MainActivity.DEFAULT_PLAYER_URL)
        idle(9_999)
        assertEquals(0, shadowOf(web).reloadInvocations)
        idle(1)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backReloadsAndStays() {
        val activity = launch().get()
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun lifecycleReachesWebViewAndDestroyStopsEveryLoop() {
        val controller = launch()
        val web = paired(controller)
        val decor = controller.get().window.decorView
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        // The flags are cleared before resume and before focus returns, so each check shows that
        // event applying immersive mode again.
        decor.systemUiVisibility = 0
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled() && hidesBars(decor))
        decor.systemUiVisibility = 0
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertTrue(hidesBars(decor))
        // Focus is dropped first so that a watchdog still running after destroy would reload.
        controller.windowFocusChanged(false).pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        // `Portal` sets this on every request, so it staying null after a screenshot period plus
        // 500 ms of real time shows that no poll or upload was sent.
        Portal.lastAuthorization = null
        idle(MainActivity.SCREENSHOT_MS)
        Thread.sleep(500)
        assertEquals(0, shadowOf(web).reloadInvocations)
        assertNull(Portal.lastAuthorization)
    }
}
