package io.github.quarenia.drift.data

import io.github.quarenia.drift.R

/** The sounds bundled in res/raw: one per `aud_<id>_<n>` group, each file a segment. */
object Catalogue {
    private val fieldRec = LicenseInfo(License.CC0)
    private val space = LicenseInfo(License.PUBLIC_DOMAIN)
    private val original = LicenseInfo(License.ORIGINAL)
    private val frequency = CustomSound.FREQUENCY_VARIANTS

    private val raw: Map<String, List<Int>> = mapOf(
        "rain" to listOf(R.raw.aud_rain_0, R.raw.aud_rain_1, R.raw.aud_rain_2),
        "thunder" to listOf(R.raw.aud_thunder_0, R.raw.aud_thunder_1, R.raw.aud_thunder_2, R.raw.aud_thunder_3),
        "wind" to listOf(R.raw.aud_wind_0, R.raw.aud_wind_1, R.raw.aud_wind_2),
        "brook" to listOf(R.raw.aud_brook_0, R.raw.aud_brook_1),
        "fire" to listOf(R.raw.aud_fire_0, R.raw.aud_fire_1, R.raw.aud_fire_2, R.raw.aud_fire_3),
        "crickets" to listOf(R.raw.aud_crickets_0),
        "marswind" to listOf(R.raw.aud_marswind_0, R.raw.aud_marswind_1, R.raw.aud_marswind_2),
        "interstellarplasma" to listOf(R.raw.aud_interstellarplasma_0, R.raw.aud_interstellarplasma_1),
        "spacewhale" to listOf(R.raw.aud_spacewhale_0, R.raw.aud_spacewhale_1, R.raw.aud_spacewhale_2),
        "lifesupport" to listOf(R.raw.aud_lifesupport_0, R.raw.aud_lifesupport_1, R.raw.aud_lifesupport_2),
        "thruster" to listOf(R.raw.aud_thruster_0, R.raw.aud_thruster_1, R.raw.aud_thruster_2),
    )

    private fun sound(id: String, name: String, description: String, type: SoundType, license: LicenseInfo,
                      variants: List<Variant> = emptyList()) =
        Sound(id, name, description, type, license, raw.getValue(id).size, variants, variants.firstOrNull()?.id)

    val sounds: List<Sound> = listOf(
        sound("rain", "Rain", "Steady rain on leaves", SoundType.REC, fieldRec),
        sound("thunder", "Thunder", "Rolling thunder, now and then", SoundType.REC, fieldRec, frequency),
        sound("wind", "Wind", "Wind through open country", SoundType.REC, fieldRec),
        sound("brook", "Brook", "A shallow stream over stones", SoundType.REC, fieldRec),
        sound("fire", "Fire", "Crackling campfire", SoundType.REC, fieldRec),
        sound("crickets", "Crickets", "A summer night chorus", SoundType.REC, fieldRec),
        sound("marswind", "Mars Wind", "Wind recorded on another planet", SoundType.REC, space),
        sound("interstellarplasma", "Interstellar Plasma", "Plasma waves past the heliopause", SoundType.REC, space),
        sound("spacewhale", "Space Whale", "Distant calls in the dark", SoundType.SYNTH, original, frequency),
        sound("lifesupport", "Life Support", "The hum of a ship's air system", SoundType.SYNTH, original),
        sound("thruster", "Thruster", "Short attitude-control burns", SoundType.SYNTH, original, frequency),
    )

    fun byId(id: String): Sound? = sounds.firstOrNull { it.id == id }

    /** The raw resource ids of a bundled sound's segments, or null for an id that isn't bundled. */
    fun rawIdsOf(id: String): List<Int>? = raw[id]
}
