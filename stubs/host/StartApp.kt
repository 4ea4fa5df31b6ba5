/*
 * Example, not a test: starts the app in its host here, as Android would, against the server stand-in.
 * Starts stubs/server/RelayStandIn on a free port (or takes a server address as its first argument),
 * then runs Robolectric (SDK 35, the project's manifest and resources, as the tests run it, with native
 * graphics) through a one-class JUnit run: Robolectric builds PritaBexApp from the manifest and
 * launches the launcher MainActivity. It prints the texts of the first screen and the address to type
 * in its server-address field, and writes a PNG of the screen to the path it prints (second argument,
 * else target/first-screen.png). It asserts nothing; the test command does not run it (no *Test name).
 *
 *   mvn -B -o -q test-compile exec:java -Dexec.mainClass=stubs.host.StartApp -Dexec.classpathScope=test
 */
package stubs.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.pritabex.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = if (args.isEmpty()) RelayStandIn(0).start() else null
        System.setProperty("host.server", args.firstOrNull() ?: server!!.url)
        System.setProperty("host.screenshot", File(args.getOrNull(1) ?: "target/first-screen.png").absolutePath)
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.getProperty("maven.repo.local") ?: System.setProperty("maven.repo.local", File(System.getProperty("user.home"), ".m2/repository").path)
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { println(it.trace) }
        server?.stop()
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** The host's run (in Robolectric's sandbox, so it reads main's values from system properties). */
    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Host {
        @get:Rule val compose = createEmptyComposeRule()

        @Test
        fun start() {
            val screenshot = File(System.getProperty("host.screenshot"))
            AndroidKeyStoreStandIn.install()
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pritabex.app", MainActivity::class.java.name)).use { scenario ->
                val end = System.currentTimeMillis() + 30_000
                while (compose.onAllNodesWithText("Server address").fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
                compose.waitForIdle()
                println("First screen:")
                texts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
                println("Server address to type there: ${System.getProperty("host.server")}")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    screenshot.parentFile.mkdirs()
                    screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Picture of the screen: $screenshot")
            }
        }

        /** Each shown text in screen order; a field as its label and its content in brackets. */
        private fun texts(node: SemanticsNode): List<String> {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
            return listOfNotNull(listOfNotNull(text, field).joinToString(" ").takeIf { it.isNotBlank() }) + node.children.flatMap { texts(it) }
        }
    }
}
