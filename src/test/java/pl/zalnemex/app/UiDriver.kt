package pl.zalnemex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// Drives the Compose screens of the UI tests through their semantics nodes (there is no ui-test library).

/** Runs main-thread work and a frame, and lays Compose out (Robolectric draws nothing). */
@OptIn(ExperimentalComposeUiApi::class)
internal fun frame() {
    // Advances the main looper's clock 20 ms, about one frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    // Nothing is drawn, so layout is forced so that the semantics nodes reflect the current state.
    roots().forEach { it.measureAndLayoutForTest() }
}

/**
 * Lets the main thread drain after an activity ends: Robolectric clears the main queue between tests, and a
 * dispatch of Compose's main dispatcher lost there would stall every later composition in this sandbox.
 */
internal fun drainMainThread() {
    var n = 0
    // At most 50 frames, so a task that keeps rescheduling cannot loop forever. It stops once
    // nothing is scheduled.
    while (n++ < 50 && shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO) frame()
}

/** Runs frames until [cond] holds (15 s). */
internal fun until(cond: () -> Boolean) {
    // Wall-clock time: peers and the relay run on real threads, not on the looper's clock.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        frame()
        if (cond()) return
        assertTrue("not met; screen: ${texts()}", System.currentTimeMillis() < end)
        // Gives the background threads time to progress between frames.
        Thread.sleep(10)
    }
}

private fun roots(): List<RootForTest> =
    WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }.mapNotNull(::root)

private fun root(v: View): RootForTest? =
    v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

internal fun nodes(): List<SemanticsNode> = ArrayList<SemanticsNode>().also { out ->
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    // The unmerged tree keeps each text node separate, so a row's label and its buttons can be
    // told apart.
    roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * A node with several text parts reads as one string joined by spaces.
 */
internal fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
internal fun texts() = nodes().mapNotNull { it.text() }
internal fun shows(t: String) = texts().any { it == t }
internal fun has(t: String) = texts().any { t in it }

/** Fires [action] on [node] or its nearest ancestor with it. */
internal fun act(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
    var n: SemanticsNode? = node
    // Climbs to the nearest ancestor holding the action. The !! fails if none does.
    while (n != null && action !in n.config) n = n.parent
    n!!.config[action].action!!()
    repeat(3) { frame() }
}

/** Fires [action] on the topmost node showing [t] (exactly, else containing it). */
internal fun act(t: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
    val all = nodes()
    // The last node is the topmost, such as a dialog's, and an exact match wins over a partial
    // one.
    val n = all.lastOrNull { it.text() == t } ?: all.lastOrNull { it.text()?.contains(t) == true }
    assertTrue("no \"$t\" on ${texts()}", n != null)
    act(n!!, action)
}

internal fun click(t: String) = act(t, SemanticsActions.OnClick)
internal fun longClick(t: String) = act(t, SemanticsActions.OnLongClick)

/** Sets the text of the topmost text field (each screen has one; a dialog's comes last). */
internal fun type(t: String) {
    nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(t))
    repeat(3) { frame() }
}
