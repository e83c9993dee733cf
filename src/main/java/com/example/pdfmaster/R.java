package com.example.pdfmaster;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f060017;
        public static int ic_fg = 0x7f06001e;
        public static int ic_mono = 0x7f06001f;
        public static int fg = 0x7f060014;
        public static int mono = 0x7f060023;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f040002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }
}
