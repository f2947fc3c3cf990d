/*
 * Runs the app once against the stub for a look at its first screen. A fixed 411×891 dp xxhdpi
 * configuration and native graphics give the decor view real pixels to draw. The scenario is
 * launched from the package's launcher intent, the screen is saved as a PNG, and then every text
 * in the semantics tree is printed.
 */
package com.milaria.parent

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.milaria.StubTest
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): with the stub server up, Robolectric makes ParentApp and launches
 * MainActivity as the launcher would, then leaves a PNG of the first screen in target/ and prints
 * the texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : StubTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent finds the activity the manifest marks as launcher; NEW_TASK is
        // needed because it starts from the application context. The !! fails if there is none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            rule.waitForIdle()
            val png = File("target/first-screen.png")
            scenario.onActivity { a ->
                val view = a.window.decorView
                // The bitmap is sized to the decor view as laid out after waitForIdle. PNG is
                // lossless, so the quality argument has no effect.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            // Walks each root's tree level by level: generateSequence yields the children of the
            // previous level until a level is empty. fetchSemanticsNodes(false) reads the unmerged
            // tree, so each Text node keeps its own text.
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            }.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }
            println("MilaRia parent app is running against the stub server at $base")
            println("First screen (${png.absolutePath}):")
            texts.forEach { println("  $it") }
        }
    }
}
