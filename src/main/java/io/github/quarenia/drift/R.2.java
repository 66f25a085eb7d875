package io.github.quarenia.drift;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130837506;

        public static int purple_200 = 2130837513;

        public static int purple_500 = 2130837514;

        public static int purple_700 = 2130837515;

        public static int teal_200 = 2130837517;

        public static int teal_700 = 2130837518;

        public static int white = 2130837521;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968582;

        public static int ic_launcher_foreground = 2130968583;

        public static int ic_launcher_monochrome = 2130968584;
    }

    public static final class font {
        private font() {
        }

        public static int jetbrains_mono_bold = 2131034112;

        public static int jetbrains_mono_regular = 2131034113;

        public static int share_tech_mono_regular = 2131034114;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_round = 2131296257;
    }

    public static final class raw {
        private raw() {
        }

        public static int aud_brook_0 = 2131361792;

        public static int aud_brook_1 = 2131361793;

        public static int aud_crickets_0 = 2131361794;

        public static int aud_fire_0 = 2131361795;

        public static int aud_fire_1 = 2131361796;

        public static int aud_fire_2 = 2131361797;

        public static int aud_fire_3 = 2131361798;

        public static int aud_interstellarplasma_0 = 2131361799;

        public static int aud_interstellarplasma_1 = 2131361800;

        public static int aud_lifesupport_0 = 2131361801;

        public static int aud_lifesupport_1 = 2131361802;

        public static int aud_lifesupport_2 = 2131361803;

        public static int aud_marswind_0 = 2131361804;

        public static int aud_marswind_1 = 2131361805;

        public static int aud_marswind_2 = 2131361806;

        public static int aud_rain_0 = 2131361807;

        public static int aud_rain_1 = 2131361808;

        public static int aud_rain_2 = 2131361809;

        public static int aud_spacewhale_0 = 2131361810;

        public static int aud_spacewhale_1 = 2131361811;

        public static int aud_spacewhale_2 = 2131361812;

        public static int aud_thruster_0 = 2131361813;

        public static int aud_thruster_1 = 2131361814;

        public static int aud_thruster_2 = 2131361815;

        public static int aud_thunder_0 = 2131361816;

        public static int aud_thunder_1 = 2131361817;

        public static int aud_thunder_2 = 2131361818;

        public static int aud_thunder_3 = 2131361819;

        public static int aud_wind_0 = 2131361820;

        public static int aud_wind_1 = 2131361821;

        public static int aud_wind_2 = 2131361822;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427331;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Drift = 2131492878;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131623936;

        public static int data_extraction_rules = 2131623937;
    }
}
