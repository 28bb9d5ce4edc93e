package com.brireto.dogsisapp;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int clr1 = 2131034158;
        public static int clr2 = 2131034159;
        public static int ic_launcher_background = 2131034219;
        public static int white = 2131034868;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int loading_bg = 2131165354;
        public static int logo_t = 2131165355;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_main = 2131230790;
        public static int browser1 = 2131230821;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int channel_id = 2131755044;
        public static int channel_title = 2131755045;
        public static int default_web_client_id = 2131755068;
        public static int gcm_defaultSenderId = 2131755075;
        public static int google_api_key = 2131755076;
        public static int google_app_id = 2131755077;
        public static int google_crash_reporting_api_key = 2131755078;
        public static int google_storage_bucket = 2131755079;
        public static int notify_message = 2131755183;
        public static int project_id = 2131755189;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Dogsis = 2131820633;
        public static int Theme_Dogsis = 2131821096;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;

        private xml() {
        }
    }
}
