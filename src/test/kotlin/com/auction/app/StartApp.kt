package com.auction.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stand-in server, then the app as Android starts it, kept on screen for
 * a while; saves a PNG of the window and prints its path. Not a test: run it by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        println("STAND-IN SERVER " + TestHost.startStub())
        TestHost.launch().use { controller ->
            TestHost.idle((System.getProperty("start.seconds") ?: "3").toLong() * 1000)
            val png = TestHost.screenshot(controller.get().window.decorView, "start")
            println("SCREENSHOT " + png.absolutePath)
        }
    }
}
