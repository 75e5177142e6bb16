package se.synenia.media.reader.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 0x7f060070;

        public static final int ic_launcher_background = 0x7f06011c;
        public static final int purple_200 = 0x7f06043e;
        public static final int purple_500 = 0x7f06043f;
        public static final int purple_700 = 0x7f060440;
        public static final int splash_screen_background_color = 0x7f06046d;
        public static final int teal_200 = 0x7f060496;
        public static final int teal_700 = 0x7f060497;
        public static final int white = 0x7f0604a7;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f080114;

        public static final int ic_launcher_foreground = 0x7f080115;
        public static final int ic_notification = 0x7f080125;
        public static final int logo_splash = 0x7f08016a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f100001;

        public static final int ic_launcher_foreground = 0x7f100002;
        public static final int ic_launcher_round = 0x7f100003;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int se_synenia_media_reader_keep = 0x7f120021;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f130054;

        public static final int app_title = 0x7f130055;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f130098;
        public static final int default_web_client_id = 0x7f1300b8;
        public static final int firebase_database_url = 0x7f1301a8;
        public static final int gcm_defaultSenderId = 0x7f1301ac;
        public static final int google_api_key = 0x7f1301ad;
        public static final int google_app_id = 0x7f1301ae;
        public static final int google_crash_reporting_api_key = 0x7f1301af;
        public static final int google_storage_bucket = 0x7f1301b0;
        public static final int project_id = 0x7f1302ba;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_PrenlyReader = 0x7f1402fb;

        private style() {
        }
    }
}
