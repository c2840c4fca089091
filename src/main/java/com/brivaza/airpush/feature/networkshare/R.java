package com.brivaza.airpush.feature.networkshare;

public final class R {
    private R() {}

    public static final class drawable {
        public static int airpush_network_share_back = 0x7f080096;
        private drawable() {}
    }

    public static final class string {
        public static int network_share_back = 0x7f0e0297;
        public static int network_share_cancel = 0x7f0e0298;
        public static int network_share_enable_hotspot_body = 0x7f0e0299;
        public static int network_share_enable_hotspot_title = 0x7f0e029a;
        public static int network_share_hint = 0x7f0e029b;
        public static int network_share_open = 0x7f0e029c;
        public static int network_share_start = 0x7f0e029d;
        public static int network_share_status_idle = 0x7f0e029e;
        public static int network_share_status_sharing = 0x7f0e029f;
        public static int network_share_status_stopped = 0x7f0e02a0;
        public static int network_share_stop = 0x7f0e02a1;
        public static int network_share_title = 0x7f0e02a2;
        private string() {}
    }
}
