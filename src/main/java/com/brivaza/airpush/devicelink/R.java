package com.brivaza.airpush.devicelink;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int ble_connected = 2131623975;
        public static int ble_connected_unpaired = 2131623977;
        public static int ble_device_connecting = 2131623978;
        public static int ble_disconnected = 2131623979;
        public static int ble_discovering_name = 2131623980;
        public static int ble_identity_confirmed = 2131623982;
        public static int ble_scanning = 2131623983;
        public static int ble_service_error = 2131623985;
        public static int classic_connect_failed = 2131624032;
        public static int classic_connected = 2131624033;
        public static int classic_connecting = 2131624034;
        public static int classic_device_not_found = 2131624035;
        public static int classic_disconnected = 2131624036;
        public static int classic_link_interrupted = 2131624037;
        public static int classic_unsupported = 2131624038;
        public static int device_link_incoming_reject = 2131624180;
        public static int device_link_incoming_review = 2131624181;
        public static int device_link_incoming_summary = 2131624182;
        public static int device_link_incoming_title = 2131624183;
        public static int device_link_notification_channel = 2131624184;
        public static int device_link_notification_connected = 2131624185;
        public static int device_link_notification_connected_with_gps = 2131624186;
        public static int device_link_notification_connecting = 2131624187;
        public static int device_link_notification_disconnect = 2131624188;
        public static int device_link_notification_open = 2131624189;
        public static int device_link_notification_reconnect_paused = 2131624190;
        public static int device_link_notification_reconnecting = 2131624191;
        public static int device_link_notification_title = 2131624192;
        public static int gps_permission_missing = 2131624400;
        public static int gps_provider_missing = 2131624401;
        public static int gps_stream_status = 2131624402;
        public static int hotspot_connecting = 2131624442;
        public static int hotspot_disconnected = 2131624443;
        public static int hotspot_size_unknown = 2131624444;
        public static int hotspot_unavailable = 2131624445;
        public static int hotspot_waiting_network = 2131624446;
        public static int p2p_discovering = 2131624612;
        public static int p2p_discovery_retry = 2131624613;
        public static int p2p_joined = 2131624614;
        public static int p2p_joining = 2131624615;
        public static int privacy_wifi_connection_failed = 2131624837;
        public static int privacy_wifi_high_speed_ready = 2131624843;
        public static int privacy_wifi_invalid_gateway = 2131624844;
        public static int wifi_enable_required = 2131625513;
        public static int wifi_select_target_required = 2131625514;
        public static int wifi_target_retry = 2131625515;
    }
}
