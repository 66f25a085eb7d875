package io.github.quarenia.drift.data

/** The mixes that ship with Drift. */
object PresetLibrary {
    val builtIn: List<Preset> = listOf(
        Preset("Rainy Night", "Rain on the roof, distant thunder", listOf(
            PresetLayer("rain", volume = 0.8f),
            PresetLayer("thunder", "normal", 0.5f),
        )),
        Preset("Campfire", "Fire, crickets and a brook", listOf(
            PresetLayer("fire", volume = 0.75f),
            PresetLayer("crickets", volume = 0.5f),
            PresetLayer("brook", volume = 0.4f),
        )),
        Preset("Deep Space", "Life support, plasma and whales", listOf(
            PresetLayer("lifesupport", volume = 0.6f),
            PresetLayer("interstellarplasma", volume = 0.5f),
            PresetLayer("spacewhale", "rare", 0.6f),
        )),
        Preset("Red Planet", "Martian wind and thrusters", listOf(
            PresetLayer("marswind", volume = 0.8f),
            PresetLayer("thruster", "rare", 0.4f),
        )),
    )
}
