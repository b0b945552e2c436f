package com.auction.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.StubServer
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * The host of the tests and of the start command: the stand-in server (stubs/) on the ports the build set in
 * auction.primaryBase and auction.backupBase, and the app launched as Android does (the manifest's App, then MainActivity).
 */
object TestHost {
    val primaryPort get() = URI(System.getProperty("auction.primaryBase")).port
    val backupPort get() = URI(System.getProperty("auction.backupBase")).port

    /** The stand-in on the primary base's port, and the same server on the backup base's port. */
    fun startStub(): String = StubServer.start(primaryPort).also { StubServer.listen(backupPort) }

    /** Launches MainActivity as the launcher would; the Choreographer is paused so endless spinners don't stall setup(). */
    fun launch(): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper in steps until [done] holds (work on Dispatchers.IO is not seen by the looper). */
    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun idle(ms: Long = 500) = idleUntil(ms) { false }

    fun screenshot(root: View, name: String): File {
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        val f = File("target/screenshots/$name.png")
        f.parentFile!!.mkdirs()
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
