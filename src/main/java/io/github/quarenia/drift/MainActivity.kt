/*
 * Sets up the app's single screen. The activity makes the window full-bleed with a hidden status
 * bar and initialises SoundLibrary. It then composes a theme chosen from stored settings and the
 * day/night clock, and hosts MixerScreen inside it. When a picked preset's lightness disagrees
 * with the current phase, a timed flip is recorded in SettingsStore; flipUntil sets its expiry,
 * and rememberMinuteOfDay supplies the minute clock in SCHEDULE mode. MixerScreen keeps menu,
 * dialog, selection and import state and routes actions to the mixer controller and SoundLibrary.
 */
package io.github.quarenia.drift

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.github.quarenia.drift.data.LocalDriftAnim
import io.github.quarenia.drift.data.SettingsStore
import io.github.quarenia.drift.data.SoundLibrary
import io.github.quarenia.drift.data.ThemeAuto
import io.github.quarenia.drift.ui.theme.DriftTheme
import io.github.quarenia.drift.ui.theme.LocalDriftColors
import io.github.quarenia.drift.ui.theme.isDaytime
import io.github.quarenia.drift.ui.theme.resolveTheme
import io.github.quarenia.drift.ui.theme.ThemePreset
import android.Manifest
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.github.quarenia.drift.audio.AudioFiles
import io.github.quarenia.drift.data.Catalogue
import io.github.quarenia.drift.data.CustomSound
import io.github.quarenia.drift.data.PresetLibrary
import io.github.quarenia.drift.data.Sound
import io.github.quarenia.drift.ui.SuggestSound
import io.github.quarenia.drift.ui.cockpit.LayerCard
import io.github.quarenia.drift.ui.cockpit.MenuDrawer
import io.github.quarenia.drift.ui.cockpit.ScanlineOverlay
import io.github.quarenia.drift.ui.cockpit.SectionDivider
import io.github.quarenia.drift.ui.cockpit.entrance
import io.github.quarenia.drift.ui.mixer.DeleteSoundDialog
import io.github.quarenia.drift.ui.mixer.Header
import io.github.quarenia.drift.ui.mixer.ImportDialog
import io.github.quarenia.drift.ui.mixer.NameDialog
import io.github.quarenia.drift.ui.mixer.OutputPanel
import io.github.quarenia.drift.ui.mixer.PresetChip
import io.github.quarenia.drift.ui.mixer.PresetsSection
import io.github.quarenia.drift.ui.mixer.SleepPanel
import io.github.quarenia.drift.ui.mixer.StatusPanel
import io.github.quarenia.drift.ui.mixer.rememberMixerController
import io.github.quarenia.drift.ui.theme.minutesUntilNextSwitch
import java.util.Calendar
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full-bleed window with transparent system bars. The icon appearance follows
        // the theme below.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        hideStatusBar()

        // Runs before setContent, so the library is set up before MixerScreen starts collecting
        // its custom and trims flows.
        SoundLibrary.init(this)

        setContent {
            val context = LocalContext.current
            // Remembered, so one SettingsStore instance lives across recompositions of this
            // content.
            val store = remember { SettingsStore(context) }
            // A stored name that matches no entry, including a missing one, falls back to
            // PHOSPHOR.
            val preset = ThemePreset.entries.firstOrNull { it.name == store.themeName }
                ?: ThemePreset.PHOSPHOR
            // Minute-of-day clock that drives the day/night schedule.
            val scheduled = store.themeAuto == ThemeAuto.SCHEDULE
            // Outside SCHEDULE mode the producer does nothing, so the value keeps whatever it last
            // held and stops ticking.
            val minuteOfDay by rememberMinuteOfDay(scheduled, lifecycle)
            val systemDark = isSystemInDarkTheme()
            // The clock's current daylight state, or null when it is unknown. Drives the
            // manual-pick override, independent of whichever theme the flip currently shows.
            val clockIsDay = isDaytime(
                store.themeAuto, systemDark, minuteOfDay,
                store.dayStartMin, store.nightStartMin,
            )
            // A flip recorded for another day/night phase is stale once the clock has moved
            // on: clear it.
            LaunchedEffect(clockIsDay) {
                // Example: a flip recorded with phase true (day) is cleared once the clock reports
                // false (night). It is also cleared when the clock state becomes null, because a
                // non-null recorded phase never equals null.
                if (store.themeFlipIsDay != null && store.themeFlipIsDay != clockIsDay) {
                    store.clearThemeFlip()
                }
            }
            // The flip shows only while its recorded phase is still current and its timer
            // hasn't expired.
            val flipActive = clockIsDay != null && store.themeFlipIsDay == clockIsDay &&
                System.currentTimeMillis() < store.themeFlipUntil
            // The result is the preset actually displayed. The stored pick travels separately to
            // the menu as pickedPreset, so both can be shown.
            val scheduledPreset = resolveTheme(
                preset, store.themeAuto, systemDark, minuteOfDay,
                store.dayStartMin, store.nightStartMin, flipActive,
            )
            // A picked preset is stored unless it is a light one while the day/night state is
            // known. A pick whose lightness disagrees with the current phase starts a timed
            // flip; any other pick clears the flip.
            val onSelectPreset: (ThemePreset) -> Unit = { picked ->
                if (clockIsDay == null || !picked.colors.isLight) {
                    // Traced cases. Day (clockIsDay = true) and a dark pick: stored, and because
                    // isLight false ≠ true a flip is set. Day and a light pick: not stored, and
                    // the flip is cleared. Night and a light pick: not stored, and a flip is set.
                    // Night and a dark pick: stored, and the flip is cleared. With the clock
                    // unknown, every pick is stored and the flip is cleared.
                    store.updateTheme(picked.name)
                }
                if (clockIsDay != null && picked.colors.isLight != clockIsDay) {
                    // Records the phase the flip was made in, together with its expiry. The
                    // LaunchedEffect above compares that phase to later clock states.
                    store.setThemeFlip(clockIsDay, flipUntil(store))
                } else {
                    store.clearThemeFlip()
                }
            }
            // Taken from the displayed preset, not the picked one, so the bar icons match what is
            // on screen.
            val light = scheduledPreset.colors.isLight
            // Keep the system bar icon appearance in sync with the theme, including when the
            // day/night schedule flips it while the app is running.
            SideEffect {
                // SideEffect runs after every successful composition, so each theme change reaches
                // the window's inset controller.
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = light
                    isAppearanceLightNavigationBars = light
                }
            }
            DriftTheme(scheduledPreset.colors) {
                // Descendants read the animation setting through LocalDriftAnim instead of being
                // handed the store.
                CompositionLocalProvider(LocalDriftAnim provides store.anim) {
                    // Its LaunchedEffect(Unit) fires each time this content enters composition,
                    // including after the activity is recreated.
                    RequestNotificationPermission()
                    // Read inside DriftTheme, so the Scaffold background matches the colours
                    // DriftTheme provides.
                    val bg = LocalDriftColors.current.bg
                    // No content insets: the mixer screen draws full-bleed over the theme
                    // background.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = bg,
                        contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    ) { padding ->
                        MixerScreen(
                            modifier = Modifier.padding(padding),
                            store = store,
                            pickedPreset = preset,
                            scheduledPreset = scheduledPreset,
                            onSelectPreset = onSelectPreset,
                        )
                    }
                }
            }
        }
    }

    /**
     * Hide the status bar app-wide; it comes back transiently on a swipe from the screen
     * edge. Re-applied on each window focus gain so a transient swipe can't leave it
     * visible during use.
     */
    private fun hideStatusBar() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars())
            // With this behaviour a swipe reveals the bars only temporarily instead of restoring
            // them permanently.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus, for example to a dialog or the notification shade, changes nothing. Only
        // regaining focus re-hides the bar.
        if (hasFocus) hideStatusBar()
    }
}

/**
 * Next time the day/night look may flip: in SCHEDULE mode the minute-aligned
 * time of the next scheduled switch, otherwise a day from now.
 */
private fun flipUntil(settings: SettingsStore): Long {
    // Reads the clock at call time rather than using the composed minuteOfDay, so the expiry is
    // computed from the moment of the pick.
    val now = System.currentTimeMillis()
    if (settings.themeAuto != ThemeAuto.SCHEDULE) {
        // 86,400,000 ms is 24 hours.
        return now + 86_400_000L
    }
    val waitMin = minutesUntilNextSwitch(
        minuteOfDayNow(), settings.dayStartMin, settings.nightStartMin,
    )
    // Example: now is 10:15:42.500, so the aligned time is 10:15:00.000. With waitMin = 45, the
    // expiry is 11:00:00.000, the same minute boundary at which rememberMinuteOfDay ticks.
    val alignedToMinute = now - (now % 60_000L)
    return alignedToMinute + waitMin * 60_000L
}

/**
 * Minute-of-day ([0, 1440)) now, kept current while [lifecycle] is at least
 * STARTED (via `repeatOnLifecycle`) when [enabled].
 */
@Composable
private fun rememberMinuteOfDay(
    enabled: Boolean,
    lifecycle: Lifecycle,
): State<Int> = produceState(initialValue = minuteOfDayNow(), enabled, lifecycle) {
    if (enabled) {
        // Below STARTED the loop is cancelled. It restarts on return, and its first step refreshes
        // the value at once, so time spent in the background is caught up immediately.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Set before sleeping, so a restart publishes the current minute without waiting
                // for a boundary.
                value = minuteOfDayNow()
                // Sleep until the next minute boundary.
                delay(60_000L - System.currentTimeMillis() % 60_000L)
            }
        }
    }
}

/**
 * Asks once for POST_NOTIFICATIONS on API 33+; the result is ignored.
 */
@Composable
fun RequestNotificationPermission() {
    // The callback is empty: a grant or a denial changes nothing here.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}
    LaunchedEffect(Unit) {
        // Below API 33 notifications need no runtime permission, so nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Uses the default time zone. Example: 14:05 gives 14 * 60 + 5 = 845. The range is 0 to 1439.
 */
internal fun minuteOfDayNow(): Int {
    val now = Calendar.getInstance()
    return now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
}

/**
 * Lays out the status, sleep, output, sound, custom-sound and preset sections as one scrolling
 * list, with an overlay and the side menu drawn over it. The open dialogs are driven by nullable
 * target state: each one shows while its target is non-null and clears that target on confirm or
 * dismiss.
 */
@Composable
fun MixerScreen(
    modifier: Modifier = Modifier,
    store: SettingsStore,
    pickedPreset: ThemePreset,
    scheduledPreset: ThemePreset,
    onSelectPreset: (ThemePreset) -> Unit,
) {
    val context = LocalContext.current
    // Read once and kept for as long as this composable stays in composition.
    val sounds = remember { Catalogue.sounds }
    val controller = rememberMixerController()
    var saveDialogOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Id of the one expanded card, or null when none is expanded. Tapping the same card again sets
    // it back to null.
    var selectedSoundId by remember { mutableStateOf<String?>(null) }
    // Collected as state, so imports, renames and deletes in the library recompose the custom list
    // and the drawer.
    val customSounds by SoundLibrary.custom.collectAsState()
    val trims by SoundLibrary.trims.collectAsState()
    val uriHandler = LocalUriHandler.current
    // A non-null value opens the ImportDialog further down. Confirming or dismissing that dialog
    // sets it back to null.
    var pendingImportUris by remember {
        mutableStateOf<List<Uri>?>(null)
    }
    // True from the start of an import until its callback fires. While true, the import chip is
    // disabled and shows its busy label.
    var importing by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<CustomSound?>(null) }
    var deleteTarget by remember { mutableStateOf<CustomSound?>(null) }
    // Always a multi-pick: one sound or several at once.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) pendingImportUris = uris }
    fun startImport() {
        // The menu closes first, so it is closed even if the launch throws.
        menuOpen = false
        try {
            importLauncher.launch(
                // application/ogg is listed alongside audio/* so OGG files
                // stay pickable.
                arrayOf("audio/*", "application/ogg"),
            )
        } catch (_: Throwable) {
            // No documents UI available; nothing useful to do.
        }
    }
    fun runImport(uris: List<Uri>, name: String, makeLoop: Boolean) {
        importing = true
        // The callback resets the busy flag for both outcomes and reports the result in a long
        // toast.
        SoundLibrary.import(uris, name, makeLoop) { result ->
            importing = false
            val message = when (result) {
                is SoundLibrary.ImportResult.Success -> "Imported \"${result.sound.name}\""
                is SoundLibrary.ImportResult.Failure -> result.message
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    fun deleteCustom(sound: CustomSound) {
        controller.deleteCustom(sound)
        // Clears the selection when the deleted sound was the expanded one, so no id is left
        // pointing at a removed row.
        if (selectedSoundId == sound.id) selectedSoundId = null
    }
    // Opens the sound-suggestion page; toasts when no browser can handle it.
    fun suggest(prefill: String? = null) {
        // runCatching turns any exception from openUri, such as no activity able to handle the
        // link, into the toast below.
        runCatching { uriHandler.openUri(SuggestSound.url(prefill)) }
            .onFailure {
                Toast.makeText(
                    context, "No browser available to open GitHub", Toast.LENGTH_LONG,
                ).show()
            }
    }
    // A local composable that reads MixerScreen's controller, selection and trims directly. Each
    // built-in or custom row renders through it.
    @Composable
    fun SoundCard(sound: Sound, channel: Int, entranceDelay: Int, custom: CustomSound? = null) {
        val playable = AudioFiles.isPlayable(sound)
        val active = sound.id in controller.activeIds
        // Example: an unplayable sound gets the same entrance animation but is drawn at half
        // opacity.
        val rowModifier = Modifier
            .entrance(entranceDelay)
            .alpha(if (playable) 1f else 0.5f)
        LayerCard(
            modifier = rowModifier,
            sound = sound,
            channel = channel,
            active = active,
            volume = controller.volumeOf(sound),
            isPlaying = active && controller.playingNow,
            isSelected = selectedSoundId == sound.id,
            variant = controller.variantOf(sound),
            // Unplayable rows ignore taps and are shown dimmed.
            onToggle = { if (playable) controller.toggle(sound) },
            onVolume = { if (playable) controller.adjustVolume(sound, it) },
            onVariant = { if (playable) controller.setVariant(sound, it) },
            onClick = {
                selectedSoundId = if (selectedSoundId == sound.id) null else sound.id
            },
            trimDb = if (playable) {
                // For a custom row, its own trimDb is used. Otherwise the library's trims entry
                // for the id is used, and otherwise 0 dB. Unplayable rows pass null.
                custom?.trimDb ?: trims[sound.id] ?: 0f
            } else null,
            onTrim = { controller.setTrim(sound.id, it) },
            // Only custom rows offer a suggestion link.
            onSuggestLike = custom?.let { { suggest(prefill = it.name) } },
        )
    }

    // Children are stacked in order: the scanline overlay draws over the column, and the drawer
    // draws over both.
    Box(
        modifier = modifier
            .fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp),
        ) {
            Header(
                onMenuOpen = { menuOpen = true },
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Audio counts as present only when the controller is connected and at least one sound
            // is active.
            StatusPanel(
                activeCount = controller.activeIds.size,
                playing = controller.playingNow,
                muted = controller.muted,
                hasAudio = controller.connected && controller.activeIds.isNotEmpty(),
                onPlayPause = { controller.toggleMute() },
                onStopAll = { controller.stopAll() },
                modifier = Modifier.entrance(0),
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Everything below the status panel scrolls as one list.
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                // Keep the last items clear of the navigation bar.
                contentPadding = WindowInsets.navigationBars.asPaddingValues(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Sleep timer.
                item {
                    // Unlike the status panel, audio also counts as present while a timer runs
                    // with no active sounds, so a running timer stays cancellable.
                    SleepPanel(
                        timerEndsAt = controller.timerEndsAt,
                        hasAudio = controller.connected &&
                            (controller.activeIds.isNotEmpty() || controller.timerRunning),
                        onSet = controller::setTimer,
                        onCancel = controller::cancelTimer,
                        modifier = Modifier.entrance(45),
                    )
                }

                // Output routing.
                item {
                    OutputPanel(
                        mode = controller.outputMode,
                        onPick = controller::setOutput,
                        modifier = Modifier.entrance(90),
                    )
                }

                item {
                    Spacer(modifier = Modifier.height(22.dp))
                    SectionDivider("SOUNDS", modifier = Modifier.entrance(120))
                    Spacer(modifier = Modifier.height(14.dp))
                }

                // Keyed by sound id, so rows keep their state when the list changes. Channels are
                // 1-based, and the entrance delay grows by 45 per row; for example, index 2 gives
                // channel 3 and a delay of 135 + 90 = 225.
                itemsIndexed(
                    items = sounds,
                    key = { _, sound -> sound.id },
                ) { index, sound ->
                    SoundCard(sound, channel = index + 1, entranceDelay = 135 + index * 45)
                }

                item {
                    Spacer(modifier = Modifier.height(22.dp))
                    SectionDivider("CUSTOM", modifier = Modifier.entrance(160))
                    Spacer(modifier = Modifier.height(14.dp))
                }

                // Channel numbers restart at 1, while entrance delays continue past the built-in
                // rows. For example, with 10 built-in sounds, custom index 0 gets a delay of 185 +
                // 10 * 45 = 635.
                itemsIndexed(
                    items = customSounds,
                    key = { _, sound -> sound.id },
                ) { index, custom ->
                    val sound = custom.toSound()
                    SoundCard(
                        sound,
                        channel = index + 1,
                        entranceDelay = 185 + (sounds.size + index) * 45,
                        custom = custom,
                    )
                }

                item {
                    val label = if (importing) "IMPORTING…" else "+ IMPORT YOUR OWN SOUND"
                    // Disabled while an import runs, so this chip cannot start a second import
                    // before the first one reports back.
                    PresetChip(
                        label = label,
                        enabled = !importing,
                        onClick = ::startImport,
                        modifier = Modifier
                            .fillMaxWidth()
                            .entrance(158),
                        accent = true,
                    )
                }

                item {
                    Spacer(modifier = Modifier.height(22.dp))
                    SectionDivider("PRESETS", modifier = Modifier.entrance(180))
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    // Loading and deleting go straight to the controller, while saving only opens
                    // the name dialog below.
                    PresetsSection(
                        builtIn = PresetLibrary.builtIn,
                        user = controller.userPresets,
                        connected = controller.connected,
                        hasAudio = controller.connected && controller.activeIds.isNotEmpty(),
                        onLoad = controller::applyPreset,
                        onSave = { saveDialogOpen = true },
                        onDelete = controller::deletePreset,
                        modifier = Modifier.entrance(185),
                    )
                }

                item {
                    Spacer(modifier = Modifier.height(22.dp))
                }
            }

            // Breathing room below the list.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Drawn after the list, so the scanlines cover the whole mixer but sit beneath the drawer.
        ScanlineOverlay()

        // Side menu: themes, custom sounds and suggestions.
        MenuDrawer(
            open = menuOpen,
            theme = pickedPreset,
            shownTheme = scheduledPreset,
            settings = store,
            onPickTheme = onSelectPreset,
            onClose = { menuOpen = false },
            customSounds = customSounds,
            onImportCustom = ::startImport,
            onTrimCustom = { sound, db -> controller.setTrim(sound.id, db) },
            onRenameCustom = { renameTarget = it },
            onDeleteCustom = { deleteTarget = it },
            onSuggestSound = { suggest() },
        )
    }

    // The dialog closes only after the mix is saved under the entered name.
    if (saveDialogOpen) {
        NameDialog(
            title = "SAVE MIX",
            placeholder = "Preset name",
            confirmLabel = "SAVE",
            onConfirm = { name ->
                controller.saveCurrentMix(name)
                saveDialogOpen = false
            },
            onDismiss = { saveDialogOpen = false },
        )
    }

    pendingImportUris?.let { uris ->
        val defaultName = remember(uris) {
            // The default name is the first file's display name with its last extension removed:
            // "rain.ogg" becomes "rain" and "a.b.mp3" becomes "a.b". A null display name gives an
            // empty string.
            uris.first().let(SoundLibrary::displayNameOf)
                ?.substringBeforeLast('.')
                .orEmpty()
        }
        // On confirm, the pending list is cleared before the import starts, so the dialog closes
        // while the import runs.
        ImportDialog(
            defaultName = defaultName,
            fileCount = uris.size,
            onConfirm = { name, makeLoop ->
                pendingImportUris = null
                runImport(uris, name, makeLoop)
            },
            onDismiss = { pendingImportUris = null },
        )
    }

    // The dialog opens pre-filled with the current name. The rename goes to SoundLibrary, whose
    // custom flow then refreshes the list.
    renameTarget?.let { sound ->
        NameDialog(
            title = "RENAME SOUND",
            placeholder = "Sound name",
            confirmLabel = "RENAME",
            onConfirm = { newName ->
                SoundLibrary.rename(sound.id, newName)
                renameTarget = null
            },
            onDismiss = { renameTarget = null },
            initial = sound.name,
        )
    }

    // Confirming runs deleteCustom, which also clears the expanded-card selection if it pointed at
    // this sound.
    deleteTarget?.let { sound ->
        DeleteSoundDialog(
            name = sound.name,
            onConfirm = {
                deleteCustom(sound)
                deleteTarget = null
            },
            onDismiss = { deleteTarget = null },
        )
    }
}
