package com.lantezo.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black              = 0x7f050021;
        public static int liquid_blue        = 0x7f05006f;
        public static int liquid_dark        = 0x7f050070;
        public static int white              = 0x7f050317;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId         = 0x7f10004c;
        public static int google_api_key              = 0x7f10004d;
        public static int google_app_id               = 0x7f10004e;
        public static int google_crash_reporting_api_key = 0x7f10004f;
        public static int google_storage_bucket       = 0x7f100050;
        public static int project_id                  = 0x7f1000bd;
    }
    public static final class style {
        private style() {}
        public static int Theme_LanteZo = 0x7f110228;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths            = 0x7f130000;
        public static int network_security_config = 0x7f130002;
    }
}
