package com.brivotor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brivotor_bg = 0x7f03000b;
        public static int brivotor_surface = 0x7f03000c;
        public static int brivotor_white = 0x7f03000d;
        public static int ic_launcher_background = 0x7f03000e;
        private color() {}
    }

    public static final class drawable {
        public static int brivotor_logo = 0x7f050052;
        public static int ic_chat_pin = 0x7f050053;
        public static int ic_download_symbol = 0x7f050054;
        public static int ic_lucide_download = 0x7f050055;
        public static int ic_lucide_paperclip = 0x7f050056;
        public static int ic_media_play = 0x7f050057;
        public static int ic_launcher_background = 0x7f050059;
        public static int ic_stat_brivotor_call = 0x7f05005a;
        public static int ic_stat_brivotor_call_end = 0x7f05005b;
        public static int ic_stat_brivotor_chat = 0x7f05005c;
        public static int ic_stat_brivotor_logo = 0x7f05005d;
        public static int loca_icon = 0x7f05005e;
        public static int mainpagelogo = 0x7f05005f;
        public static int pricoin = 0x7f05006d;
        public static int primaum = 0x7f05006e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int brivotor_base_url = 0x7f0c0042;
        private string() {}
    }

    public static final class style {
        public static int Theme_BrivoTor = 0x7f0d002f;
        public static int Theme_BrivoTor_FloatingPopup = 0x7f0d0030;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
        private xml() {}
    }

}
