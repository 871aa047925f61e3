package com.velvavio.iclinicsalud

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * "Starts the program": the real IClinicApplication + MainActivity in the Robolectric host, prints what is on screen
 * and writes a screenshot. Not part of `mvn test` (excluded in the pom); run it with
 *   mvn -q test -Dtest=RunApp
 * Optional: -Dapp.screenshot=path (default target/run/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val controller = ComposeScreen.launch()
        val activity = controller.get()
        val screen = ComposeScreen(activity)
        ComposeScreen.settle()
        println("== ${activity.javaClass.simpleName} (${activity.application.javaClass.simpleName}) on screen:")
        screen.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        val png = screen.screenshot(File(System.getProperty("app.screenshot", "target/run/screen.png")))
        println("== screenshot: ${png.absolutePath}")
        controller.pause().stop().destroy()
    }
}
