package com.norriza.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int bg_light = 2131034145;

        public static int brand_dark = 2131034146;

        public static int brand_primary = 2131034147;

        public static int brand_yellow = 2131034148;

        public static int card_white = 2131034157;

    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165322;

    }

    public static final class id {

        private id() {
        }

        public static int rootContainer = 2131231084;

    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131623964;

    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131689483;

        public static int Theme_Norriza = 2131690098;

    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131820544;

        public static int network_security_config = 2131820545;

    }

}
