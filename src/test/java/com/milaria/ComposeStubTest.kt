package com.milaria

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test base for screens: waiting for and touching what Compose's rule shows. */
abstract class ComposeScreenTest : StubTest() {
    abstract val rule: ComposeTestRule

    /** Waits, with the main looper running, until cond holds. */
    fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { idle(); cond() }
    fun shows(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    /** Clicks the first clickable node with this text; confirm clicks the last (a dialog's button). */
    fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
}

/** Test base for composables: Compose's rule on a plain activity that the test registers. */
abstract class ComposeStubTest : ComposeScreenTest() {
    override val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(rule)
}
