package com.lantezo.app;

public final class R {
    private R() {}
    public static final class color {
        public static int black        = 0x7f050021;
        public static int liquid_blue  = 0x7f05006b;
        public static int liquid_dark  = 0x7f05006c;
        public static int white        = 0x7f050313;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId             = 0x7f100046;
        public static int google_api_key                  = 0x7f100047;
        public static int google_app_id                   = 0x7f100048;
        public static int google_crash_reporting_api_key  = 0x7f100049;
        public static int google_storage_bucket           = 0x7f10004a;
        public static int project_id                      = 0x7f1000b7;
        private string() {}
    }
    public static final class style {
        public static int Theme_LanteZo = 0x7f110227;
        private style() {}
    }
    public static final class xml {
        public static int file_paths           = 0x7f130000;
        public static int network_security_config = 0x7f130001;
        private xml() {}
    }
}
