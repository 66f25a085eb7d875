package io.github.quarenia.drift.ui.mixer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.github.quarenia.drift.audio.AudioFiles
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.LayerMemoryStore
import io.github.quarenia.drift.data.OutputMode
import io.github.quarenia.drift.data.Preset
import io.github.quarenia.drift.data.PresetLayer
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.data.SoundLibrary

/**
 * Holds the mixer's live state and turns user actions into [MixerSession]
 * commands.
 *
 * All observable state is a Compose `mutableStateOf`/`SnapshotStateList`/
 * `SnapshotStateMap` so the UI recomposes on change.
 *
 * `isPlayable` defaults to the real [AudioFiles.isPlayable] check.
 */
class MixerController(
    private val persistPresets: (List<Preset>) -> Unit,
    private val isPlayable: (String) -> Boolean = { id ->
        SoundLibrary.byId(id)?.let(AudioFiles::isPlayable) == true
    },
) {
    /** Null while no session is attached. See [connected]. */
    var session: MixerSession? by mutableStateOf(null)

    var isPlaying by mutableStateOf(false)
    val activeIds = mutableStateListOf<String>()

    // Sounds switched on by a volume adjust whose activation hasn't been confirmed yet.
    private val pendingOn = mutableStateListOf<String>()

    val volumes = mutableStateMapOf<String, Float>()

    // The variant the user chose per sound; absent → the sound's default.
    val variantIds = mutableStateMapOf<String, String?>()
    var muted by mutableStateOf(false)
        private set
    var timerEndsAt by mutableLongStateOf(-1L)
        private set
    var outputMode by mutableStateOf(OutputMode.SPEAKER)
        private set
    val userPresets = mutableStateListOf<Preset>()

    val connected: Boolean get() = session != null
    // -1 means no timer is set.
    val timerRunning: Boolean get() = timerEndsAt != -1L
    // Playing with no active layers counts as not playing.
    val playingNow: Boolean get() = isPlaying && activeIds.isNotEmpty()

    // The volume for a sound with no stored value.
    fun volumeOf(sound: Sound): Float = volumes[sound.id] ?: LayerMemoryStore.DEFAULT_VOLUME

    /** The user's stored pick (which may be null) if there is one, else the sound's default. */
    fun variantOf(sound: Sound): String? =
        if (variantIds.containsKey(sound.id)) variantIds[sound.id] else sound.defaultVariantId

    /** Fill the per-sound volume/variant memory from saved presets, without
     * overriding anything this session already touched (or already known). */
    fun restoreMemory(layers: List<PresetLayer>) {
        // Only fills gaps: values this session already holds win, and for a repeated soundId the
        // first layer is kept.
        layers.forEach { layer ->
            if (!volumes.containsKey(layer.soundId)) {
                volumes[layer.soundId] = layer.volume
            }
            if (!variantIds.containsKey(layer.soundId)) {
                variantIds[layer.soundId] = layer.variantId
            }
        }
    }

    // Built from volumes, so a sound with only a variant entry is left out; its variant may be
    // null.
    fun memorySnapshot(): List<PresetLayer> =
        variantIds.toMap().let { variants -> volumes.toMap().map { (id, v) -> PresetLayer(id, variants[id], v) } }

    // A null activeLayers leaves the active set as it is, while an empty list clears it.
    fun applySessionState(
        timerEndsAt: Long,
        outputMode: OutputMode,
        muted: Boolean,
        activeLayers: List<PresetLayer>?,
    ) {
        this.timerEndsAt = timerEndsAt
        this.outputMode = outputMode
        this.muted = muted
        activeLayers?.let(::applyActiveLayers)
    }

    fun applyActiveLayers(layers: List<PresetLayer>) {
        activeIds.clear()
        layers.forEach {
            // The session confirmed this sound, so its pending activation is settled.
            pendingOn.remove(it.soundId)
            activeIds.add(it.soundId)
            volumes[it.soundId] = it.volume
            variantIds[it.soundId] = it.variantId
        }
    }

    fun toggle(sound: Sound) {
        // With no session, nothing is sent and no default volume is stored.
        val session = session ?: return
        // Stores the default, so later reads and saves use the same volume that was sent.
        val volume = volumes.getOrPut(sound.id) { LayerMemoryStore.DEFAULT_VOLUME }
        session.toggleLayer(sound.id, volume, variantOf(sound))
    }

    fun setVolume(sound: Sound, volume: Float) {
        volumes[sound.id] = volume
        session?.setVolume(sound.id, volume)
    }

    fun adjustVolume(sound: Sound, volume: Float) {
        // The first adjust of an inactive sound turns it on at the new volume. pendingOn keeps
        // later slider events from sending more toggles before the session confirms, which would
        // switch it off again.
        if (sound.id !in activeIds && sound.id !in pendingOn) {
            volumes[sound.id] = volume
            pendingOn.add(sound.id)
            toggle(sound)
        } else {
            setVolume(sound, volume)
        }
    }

    fun setVariant(sound: Sound, variantId: String?) {
        variantIds[sound.id] = variantId
        session?.setVariant(sound.id, variantId)
    }

    // Example: 30 minutes becomes 1,800,000 ms.
    fun setTimer(minutes: Int) {
        session?.setTimer(minutes.toLong() * 60_000L)
    }
    fun cancelTimer() {
        session?.cancelTimer()
    }

    fun setOutput(mode: OutputMode) {
        // Updated locally even without a session, unlike mute, which changes only when a session
        // is attached.
        outputMode = mode
        session?.setOutputMode(mode)
    }
    fun toggleMute() {
        val session = session ?: return
        muted = !muted
        session.setMuted(muted)
    }

    fun stopAll() {
        session?.stop()
        muted = false
        activeIds.clear()
        pendingOn.clear()
    }

    fun applyPreset(preset: Preset) {
        session?.applyPreset(preset)
        // The active set is updated locally right away, not from a session report.
        activeIds.clear()
        // Only layers this build can actually play become active.
        preset.layers.filter { isPlayable(it.soundId) }.forEach {
            activeIds.add(it.soundId)
            volumes[it.soundId] = it.volume
            variantIds[it.soundId] = it.variantId
        }
    }

    fun saveCurrentMix(name: String) {
        val layers = activeIds.map {
            PresetLayer(it, variantIds[it], volumes[it] ?: 1f)
        }
        // An empty mix is never saved.
        if (layers.isEmpty()) return
        // A blank name becomes "Mix N", where N is the count after adding; with two saved presets
        // it is "Mix 3".
        val label = name.trim().ifBlank { "Mix ${userPresets.size + 1}" }
        userPresets.add(Preset(label, layers = layers))
        // Each change persists a copy of the whole list.
        persistPresets(userPresets.toList())
    }

    fun deletePreset(preset: Preset) {
        userPresets.remove(preset)
        persistPresets(userPresets.toList())
    }

    fun setTrim(id: String, trimDb: Float) {
        SoundLibrary.setTrim(id, trimDb)
        // Re-send the effective gain so an already-playing recording is
        // corrected in place.
        SoundLibrary.byId(id)?.gainTrim?.let { session?.setTrim(id, it) }
    }

    fun deleteCustom(sound: CustomSound) {
        // An active sound gets a toggle command first, so it is not left playing after its entry
        // is deleted.
        if (sound.id in activeIds) toggle(sound.toSound())
        SoundLibrary.delete(sound.id)
        volumes.remove(sound.id)
        variantIds.remove(sound.id)
    }
}
