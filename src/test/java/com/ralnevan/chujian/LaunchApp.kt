/*
 * Single Robolectric run that sends https traffic to the replacement server's proxy and starts the
 * activity named by the package's launch intent. After two seconds of delayed work, it prints the
 * visible view tree and saves a PNG.
 */
package com.ralnevan.chujian

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The start command (README): Robolectric creates App, the launcher activity named by the manifest starts
 * against the replacement server, and what the screen shows is printed, and drawn to target/launch.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val server = StubServer.shared()
        // Set before the activity is built, so requests made during its creation already go
        // through the proxy.
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server.proxyPort().toString())
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("Launched ${activity.javaClass.name}; replacement server proxy on localhost:${server.proxyPort()}")
        val root = activity.window.decorView
        print(root, "")
        // Sizes are raised to at least 1 because createBitmap rejects zero, which a decor view
        // that was never laid out would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/launch.png")
    }

    /**
     * Depth-first dump with one line per visible view: class, resource entry name and non-empty
     * text, and children indented two more spaces. A hidden or gone view skips its whole subtree.
     */
    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // A positive id that is not a resource name makes getResourceEntryName throw, so
        // runCatching turns it into no name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
