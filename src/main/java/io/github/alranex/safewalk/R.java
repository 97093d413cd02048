package io.github.alranex.safewalk;

/**
 * 资源 ID 常量，须与资源表一致。
 */
public final class R {
    private R() {}
    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }
    public static final class id {
        public static int sw_enable = 0x7f090190;
        public static int sw_walk = 0x7f090192;
        public static int sw_auto = 0x7f09018f;
        public static int sw_lookdown = 0x7f090191;
        public static int rg_form = 0x7f090150;
        public static int rb_full = 0x7f090149;
        public static int rb_corner = 0x7f090148;
        public static int rg_corner = 0x7f09014f;
        public static int rb_tl = 0x7f09014a;
        public static int rb_tr = 0x7f09014b;
        public static int rb_bl = 0x7f090146;
        public static int rb_br = 0x7f090147;
        public static int seek_alpha = 0x7f09016b;
        public static int tv_alpha = 0x7f0901c5;
        public static int et_lookdown_sec = 0x7f09009f;
        public static int btn_save = 0x7f090059;
        public static int btn_donate = 0x7f090058;
        public static int tv_about_subtitle = 0x7f0901c4;
        private id() {}
    }
    public static final class drawable {
        public static int ic_launcher = 0x7f080092;
        public static int chip_bg = 0x7f080081;
        public static int ic_donate_wechat = 0x7f080090;
        private drawable() {}
    }
    public static final class style {
        public static int Theme_Safewalk = 0x7f100274;
        private style() {}
    }
    public static final class color {
        public static int bg = 0x7f060023;
        public static int card_bg = 0x7f06002e;
        public static int card_stroke = 0x7f06002f;
        public static int text_primary = 0x7f06030c;
        public static int text_secondary = 0x7f06030d;
        public static int text_muted = 0x7f06030b;
        public static int text_body = 0x7f060309;
        public static int text_hint = 0x7f06030a;
        public static int primary = 0x7f0602f4;
        public static int accent_walk = 0x7f06001c;
        public static int accent_camera = 0x7f060019;
        private color() {}
    }
    public static final class array {
        public static int xposed_scope = 0x7f030000;
        private array() {}
    }
    public static final class bool {
        public static int light_statusbar = 0x7f050002;
        private bool() {}
    }
}
