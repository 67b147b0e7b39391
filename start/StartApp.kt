/*
 * The start: Robolectric stands for the phone. It starts the server stand-in on the app's configured
 * address, creates the app from its manifest (CampaignApp, then the launcher activity), runs the main
 * looper, prints the text on the screen and writes a picture of it to target/screen.png.
 * Run with the README's start command; the tests leave it out.
 */
package com.lanlero.campaign

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CampaignServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = CampaignServer(URI(app.getString(R.string.configured_api_url)).port)
        try {
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = screen.window.decorView
            views(root).filterIsInstance<TextView>().filter { it.isShown }
                .forEach { println(if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else it.text) }
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        } finally {
            server.stop()
        }
    }
}
