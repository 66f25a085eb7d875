package io.github.quarenia.drift;

/**
 * Resource reference IDs.
 *
 * <p>Each constant is a globally-unique resource ID (0xPPTTEEEE format):
 * PP = package ID (0x7f for the app's own resources),
 * TT = type index,
 * EEEE = entry index within the type.
 *
 * <p>IDs are assigned alphabetically within each resource type.
 */
public final class R {

    private R() {}

    // ── color (type index 02) ─────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int black      = 0x7f020002;
        public static int purple_200 = 0x7f020009;
        public static int purple_500 = 0x7f02000a;
        public static int purple_700 = 0x7f02000b;
        public static int teal_200   = 0x7f02000d;
        public static int teal_700   = 0x7f02000e;
        public static int white      = 0x7f020011;
    }

    // ── drawable (type index 04) ──────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f040006;
        public static int ic_launcher_foreground  = 0x7f040007;
        public static int ic_launcher_monochrome  = 0x7f040008;
    }

    // ── font (type index 05) ──────────────────────────────────────────────────
    public static final class font {
        private font() {}
        public static int jetbrains_mono_bold     = 0x7f050000;
        public static int jetbrains_mono_regular  = 0x7f050001;
        public static int share_tech_mono_regular = 0x7f050002;
    }

    // ── mipmap (type index 09) ────────────────────────────────────────────────
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    // ── raw (type index 0a) ───────────────────────────────────────────────────
    public static final class raw {
        private raw() {}
        public static int aud_brook_0              = 0x7f0a0000;
        public static int aud_brook_1              = 0x7f0a0001;
        public static int aud_crickets_0           = 0x7f0a0002;
        public static int aud_fire_0               = 0x7f0a0003;
        public static int aud_fire_1               = 0x7f0a0004;
        public static int aud_fire_2               = 0x7f0a0005;
        public static int aud_fire_3               = 0x7f0a0006;
        public static int aud_interstellarplasma_0 = 0x7f0a0007;
        public static int aud_interstellarplasma_1 = 0x7f0a0008;
        public static int aud_lifesupport_0        = 0x7f0a0009;
        public static int aud_lifesupport_1        = 0x7f0a000a;
        public static int aud_lifesupport_2        = 0x7f0a000b;
        public static int aud_marswind_0           = 0x7f0a000c;
        public static int aud_marswind_1           = 0x7f0a000d;
        public static int aud_marswind_2           = 0x7f0a000e;
        public static int aud_rain_0               = 0x7f0a000f;
        public static int aud_rain_1               = 0x7f0a0010;
        public static int aud_rain_2               = 0x7f0a0011;
        public static int aud_spacewhale_0         = 0x7f0a0012;
        public static int aud_spacewhale_1         = 0x7f0a0013;
        public static int aud_spacewhale_2         = 0x7f0a0014;
        public static int aud_thruster_0           = 0x7f0a0015;
        public static int aud_thruster_1           = 0x7f0a0016;
        public static int aud_thruster_2           = 0x7f0a0017;
        public static int aud_thunder_0            = 0x7f0a0018;
        public static int aud_thunder_1            = 0x7f0a0019;
        public static int aud_thunder_2            = 0x7f0a001a;
        public static int aud_thunder_3            = 0x7f0a001b;
        public static int aud_wind_0               = 0x7f0a001c;
        public static int aud_wind_1               = 0x7f0a001d;
        public static int aud_wind_2               = 0x7f0a001e;
    }

    // ── string (type index 0b) ────────────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
    }

    // ── style (type index 0c) ─────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int Theme_Drift = 0x7f0c000e;
    }

    // ── xml (type index 0e) ───────────────────────────────────────────────────
    public static final class xml {
        private xml() {}
        public static int backup_rules          = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }
}
