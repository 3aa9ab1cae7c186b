/*
 * Helpers shared by the tests, and a manual run of the app. `launch` starts the activity that the
 * manifest names as launcher; `webView`, `bridge` and `idle` reach its WebView, its JavaScript
 * interface and its paused main looper. `Player.run` moves that looper forward in step with the
 * wall clock and prints each navigation and reload.
 */
package com.solsanor.player

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the manifest's launcher activity in front, with window focus, as Android does. */
fun launch(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // Resolving the launcher from the manifest means a wrong manifest fails the tests; `!!` throws
    // if there is no launcher.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // `setup()` runs create, start, resume and visible; focus is then granted by hand.
    return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true)
}

/**
 * Assumes the WebView is the first direct child of the content view; the cast throws otherwise.
 */
fun webView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
/**
 * The name must equal the one MainActivity registers, or the cast fails on null.
 */
fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("DivisionSignage") as MainActivity.NativeBridge
/**
 * Moves the looper's clock forward by `ms` and runs the tasks that become due; 0 runs only those
 * already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * The start: plays Android's part for the player on Robolectric (README). It launches the app,
 * gives the WebView the window's size (an engine's part), pairs it with -Dplayer.pair=id,token,secret,
 * and runs the main looper with the wall clock for -Dplayer.seconds, printing what the screen would show.
 */
@RunWith(RobolectricTestRunner::class)
class Player {
    @Test
    fun run() {
        val controller = launch()
        val web = webView(controller.get())
        val screen = controller.get().resources.displayMetrics
        web.right = screen.widthPixels
        web.bottom = screen.heightPixels
        var url = web.url.also { println("open $it") }
        // The three-name destructuring throws if fewer than three parts are given, and extra parts
        // are ignored.
        System.getProperty("player.pair")?.split(",")?.let { (id, token, secret) -> bridge(web).pair(id, token, secret) }
        var reloads = 0
        var now = System.currentTimeMillis()
        val end = now + 1000 * (System.getProperty("player.seconds") ?: "75").toLong()
        while (now < end) {
            Thread.sleep(100)
            val next = System.currentTimeMillis()
            // The looper advances by the real time that has elapsed, so the app's timers keep pace
            // with its network threads.
            idle(next - now)
            now = next
            if (web.url != url) { url = web.url; println("open $url") }
            // The counter rises by one per step, so several reloads within one step are printed
            // over later steps.
            if (shadowOf(web).reloadInvocations > reloads) { reloads++; println("reload $url") }
        }
        // Destroying the activity ends its polling, upload and watchdog loops.
        controller.pause().stop().destroy()
    }
}
