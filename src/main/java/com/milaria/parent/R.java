package com.milaria.parent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030013;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_double_heart = 0x7f05001e;
        public static int ic_launcher_foreground = 0x7f05001f;
    }

    public static final class font {
        private font() {}
        public static int pretendard_variable = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_MilaRia = 0x7f0d000c;
    }

    public static final class string {
        private string() {}
        public static int project_id = 0x7f0c0076;
        public static int gcm_defaultSenderId = 0x7f0c0026;
        public static int google_app_id = 0x7f0c0028;
        public static int google_api_key = 0x7f0c0027;
        public static int google_crash_reporting_api_key = 0x7f0c0029;
        public static int google_storage_bucket = 0x7f0c002a;
    }
}
