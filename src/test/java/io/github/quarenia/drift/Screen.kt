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
import androidx.compose.ui.text.AnnotatedString
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import io.github.quarenia.drift.audio.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Reads and taps the Compose screen of an activity under Robolectric, through its semantics. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class Screen(val activity: Activity) {
    companion object {
        private var running: ServiceController<PlaybackService>? = null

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
            // Media3 allows one session per id in a process: the previous launch's service ends first.
            running?.destroy()
            running = Robolectric.buildService(PlaybackService::class.java, intent).create()
            val service = running!!.get()
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            // Until the mixer's controller has connected to the session.
            repeat(20) { if (service.session.connectedControllers.isEmpty()) screen.idle() }
            return screen.idle() to service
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
        // An open dialog is a window of its own, above the activity's.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        listOfNotNull(dialog?.window?.decorView, activity.window.decorView).forEach { view ->
            // Lays out pending changes first, as a drawn frame would on a device.
            root(view)?.let { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
        return all
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Lets the clock run for [ms], so frames, effects and posted work happen. */
    fun idle(ms: Long = 800): Screen {
        // In steps with a short real pause, so work that other threads post back lands too.
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 8))
            Thread.sleep(10)
        }
        return this
    }

    fun texts(): List<String> = nodes().mapNotNull(::textOf)

    fun has(text: String) = text in texts()

    /** Types [text] into the first text field on screen. */
    fun type(text: String): Screen {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        return idle()
    }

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
