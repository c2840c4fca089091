package com.brivaza.airpush.feature.cast;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int airpush_cast_chevron = 2131230818;
        public static int airpush_cast_ctrl_list = 2131230819;
        public static int airpush_cast_ctrl_pause = 2131230820;
        public static int airpush_cast_ctrl_play = 2131230821;
        public static int airpush_cast_image = 2131230822;
        public static int airpush_cast_music = 2131230823;
        public static int airpush_cast_now_music = 2131230824;
        public static int airpush_cast_now_video = 2131230825;
        public static int airpush_cast_online = 2131230826;
        public static int airpush_cast_video = 2131230827;
    }

    public static final class string {
        private string() {}

        public static int cast_file_not_found = 2131623995;
        public static int cast_history_current = 2131623996;
        public static int cast_now_playing_untitled = 2131623997;
        public static int cast_online_link_placeholder = 2131623998;
        public static int cast_online_link_title = 2131623999;
        public static int cast_pause = 2131624001;
        public static int cast_play = 2131624003;
        public static int cast_playback_history_title = 2131624004;
        public static int cast_playback_list = 2131624005;
        public static int cast_playback_list_empty = 2131624006;
        public static int cast_playback_sheet_title = 2131624007;
        public static int cast_sheet_image = 2131624011;
        public static int cast_sheet_music = 2131624012;
        public static int cast_sheet_online = 2131624013;
        public static int cast_sheet_title = 2131624014;
        public static int cast_sheet_video = 2131624015;
        public static int cast_status_completed = 2131624016;
        public static int cast_status_failed = 2131624017;
        public static int cast_status_idle = 2131624018;
        public static int cast_status_paused = 2131624019;
        public static int cast_status_paused_title = 2131624020;
        public static int cast_status_playing = 2131624021;
        public static int cast_status_playing_title = 2131624022;
        public static int cast_status_preparing = 2131624023;
        public static int cast_status_stopping = 2131624024;
        public static int cast_stop = 2131624025;
    }
}
