package com.dralevan.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dralevan.app.data.Prefs
import com.dralevan.stubs.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (a launcher, not a test; its name keeps plain test runs from
 * picking it up):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=LINK] [-Dstart.setupDone=true]
 * Starts MainActivity as the launcher icon does (or with LINK as the intent's data, as a tapped link
 * does), with the outside servers' stand-ins running; prints the texts on screen and writes the
 * screen to target/screens/start.png. start.setupDone=true starts as an install whose onboarding is
 * already done.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns.start()
        try {
            val app = ApplicationProvider.getApplicationContext<DraleVanApplication>()
            if (System.getProperty("start.setupDone") == "true") {
                Prefs.setOwnName(app, "Yo")
                Prefs.setSetupDone(app)
            }
            val uri = System.getProperty("start.uri").orEmpty()
            val intent = if (uri.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use { scenario ->
                // Room and the network answer on other threads: give them time to land on screen.
                repeat(10) { compose.waitForIdle(); Thread.sleep(100) }
                val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                println("---- texts on screen ----")
                nodes.forEach { node ->
                    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                    texts.filter { it.isNotBlank() }.forEach { println(it) }
                }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/screens/start.png").apply { parentFile?.mkdirs() }
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("---- screen written to ${file.absolutePath} ----")
                }
            }
        } finally {
            StandIns.stop()
        }
    }
}
