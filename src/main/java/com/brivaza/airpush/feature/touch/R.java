package com.brivaza.airpush.feature.touch;

public final class R {
    private R() {}

    public static final class drawable {
        public static int airpush_touch_key_back = 0x7f0800a6;
        public static int airpush_touch_key_home = 0x7f0800a7;
        public static int airpush_touch_key_recents = 0x7f0800a8;
        public static int airpush_touch_knob_rotate_left = 0x7f0800a9;
        public static int airpush_touch_knob_rotate_right = 0x7f0800aa;
        public static int airpush_touch_mode_knob_off = 0x7f0800ab;
        public static int airpush_touch_mode_knob_on = 0x7f0800ac;
        public static int airpush_touch_mode_mouse_off = 0x7f0800ad;
        public static int airpush_touch_mode_mouse_on = 0x7f0800ae;
        public static int airpush_touch_mode_touch_off = 0x7f0800af;
        public static int airpush_touch_mode_touch_on = 0x7f0800b0;
        private drawable() {}
    }

    public static final class string {
        public static int touch_area = 0x7f0e03d9;
        public static int touch_hint_knob_swipe = 0x7f0e03e1;
        public static int touch_hint_knob_tap = 0x7f0e03e2;
        public static int touch_hint_knob_title = 0x7f0e03e3;
        public static int touch_hint_mouse_swipe = 0x7f0e03e4;
        public static int touch_hint_mouse_tap = 0x7f0e03e5;
        public static int touch_hint_mouse_title = 0x7f0e03e6;
        public static int touch_hint_touch_swipe = 0x7f0e03e7;
        public static int touch_hint_touch_tap = 0x7f0e03e8;
        public static int touch_hint_touch_title = 0x7f0e03e9;
        public static int touch_key_back = 0x7f0e03eb;
        public static int touch_key_home = 0x7f0e03ec;
        public static int touch_key_recents = 0x7f0e03ed;
        public static int touch_knob_confirm = 0x7f0e03ef;
        public static int touch_mode_knob = 0x7f0e03f3;
        public static int touch_mode_mouse = 0x7f0e03f4;
        public static int touch_mode_touch = 0x7f0e03f5;
        public static int touch_title = 0x7f0e03fe;
        private string() {}
    }
}
