package com.teldefen.live;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f060019;
        public static int bar    = 0x7f060022;
        public static int bg     = 0x7f060023;
        public static int ic_bg  = 0x7f060044;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notify = 0x7f08007b;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f090081;
        public static int web  = 0x7f0900c2;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round      = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}
        public static int isrg_root_x1 = 0x7f0e0000;
        public static int isrg_root_x2 = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name           = 0x7f0f001e;
        public static int channel_reminders  = 0x7f0f0026;
        public static int channel_reminders_desc = 0x7f0f0027;
        public static int no_app             = 0x7f0f0046;
        public static int photo_album        = 0x7f0f0047;
        public static int photo_camera       = 0x7f0f0048;
        public static int photo_title        = 0x7f0f0049;
    }

    public static final class style {
        private style() {}
        public static int Theme_TeldeFen = 0x7f10010a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }
}
