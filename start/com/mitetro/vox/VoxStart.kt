/*
 * Starts a VoxServer and sets vox.server before any activity exists. It then launches, renders and
 * saves the first screen. The server closes when the use block ends, after the PNG is written.
 */
package com.mitetro.vox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.mitetro.vox.server.VoxServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under its host: the server replacement on 127.0.0.1, `vox.server` pointed at it,
 * the launcher activity of the manifest launched, its screen saved to target/start.png.
 * Run: mvn -q test -Dtest=VoxStart
 */
@RunWith(RobolectricTestRunner::class)
class VoxStart {
    /**
     * NATIVE mode makes Canvas drawing produce real pixels in the saved bitmap.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        VoxServer().use { server ->
            System.setProperty("vox.server", server.start())
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(launcher, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
            // Runs tasks posted to the main looper before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle()
            println("Showing: ${activity.javaClass.name}")
            val root = activity.window.decorView
            // Throws if the decor view has a zero width or height.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // A missing target folder makes this throw.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/start.png")
        }
    }
}
