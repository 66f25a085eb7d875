package io.github.quarenia.drift

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import io.github.quarenia.drift.audio.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Reads and taps the Compose screen of an activity under Robolectric, through its semantics. */
class Screen(val activity: Activity) {
    companion object {
        /**
         * Starts PlaybackService and hands its binder to whoever binds it (Robolectric binds no
         * service of its own), then launches MainActivity.
         */
        fun launch(): Pair<Screen, PlaybackService> {
            // Frames only when the clock moves, so endless animations can't keep the looper busy.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            val app = RuntimeEnvironment.getApplication()
            val name = ComponentName(app, PlaybackService::class.java)
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)
            val service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return Screen(activity).idle(2000) to service
        }
    }

    private fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return all
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Lets the clock run for [ms], so frames, effects and posted work happen. */
    fun idle(ms: Long = 800): Screen { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); return this }

    fun texts(): List<String> = nodes().mapNotNull(::textOf)

    fun has(text: String) = text in texts()

    /** Taps the first element showing [text] (or described by it), through its nearest clickable. */
    fun tap(text: String, index: Int = 0): Screen {
        var node: SemanticsNode? = nodes().filter {
            textOf(it) == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }.getOrNull(index) ?: error("No \"$text\" on screen: ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        return idle()
    }
}
