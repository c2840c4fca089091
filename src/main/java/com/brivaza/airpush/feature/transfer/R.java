package com.brivaza.airpush.feature.transfer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int airpush_receive_records_empty = 0x7f08009d;
        public static int airpush_receive_records_search = 0x7f08009e;
        public static int airpush_transfer_chevron = 0x7f0800b2;
        public static int airpush_transfer_files = 0x7f0800b3;
        public static int airpush_transfer_handwriting = 0x7f0800b4;
        public static int airpush_transfer_receive = 0x7f0800b5;
        public static int airpush_transfer_text = 0x7f0800b6;
        private drawable() {}
    }

    public static final class string {
        public static int transfer_common_cancel = 0x7f0e0409;
        public static int transfer_common_send = 0x7f0e040a;
        public static int transfer_handwriting_title = 0x7f0e040f;
        public static int transfer_handwriting_undo = 0x7f0e0410;
        public static int transfer_receive_records_back = 0x7f0e0414;
        public static int transfer_receive_records_cancel = 0x7f0e0415;
        public static int transfer_receive_records_date = 0x7f0e0416;
        public static int transfer_receive_records_delete = 0x7f0e0418;
        public static int transfer_receive_records_delete_confirm = 0x7f0e0419;
        public static int transfer_receive_records_delete_failed = 0x7f0e041a;
        public static int transfer_receive_records_delete_local_file = 0x7f0e041b;
        public static int transfer_receive_records_delete_ok = 0x7f0e041c;
        public static int transfer_receive_records_delete_records_title = 0x7f0e041d;
        public static int transfer_receive_records_delete_success = 0x7f0e041e;
        public static int transfer_receive_records_delete_title = 0x7f0e041f;
        public static int transfer_receive_records_empty = 0x7f0e0420;
        public static int transfer_receive_records_empty_hint = 0x7f0e0421;
        public static int transfer_receive_records_meta = 0x7f0e0422;
        public static int transfer_receive_records_no_results = 0x7f0e0423;
        public static int transfer_receive_records_search = 0x7f0e0424;
        public static int transfer_receive_records_select_all = 0x7f0e0425;
        public static int transfer_receive_records_share = 0x7f0e0426;
        public static int transfer_receive_records_title = 0x7f0e0427;
        public static int transfer_receive_records_today = 0x7f0e0428;
        public static int transfer_receive_records_yesterday = 0x7f0e042a;
        public static int transfer_send_text_placeholder = 0x7f0e042f;
        public static int transfer_send_text_title = 0x7f0e0430;
        public static int transfer_send_web_link_placeholder = 0x7f0e0431;
        public static int transfer_send_web_link_title = 0x7f0e0432;
        public static int transfer_sheet_files = 0x7f0e0433;
        public static int transfer_sheet_handwriting = 0x7f0e0434;
        public static int transfer_sheet_receive_records = 0x7f0e0435;
        public static int transfer_sheet_text = 0x7f0e0436;
        public static int transfer_sheet_title = 0x7f0e0437;
        public static int transfer_sheet_web_link = 0x7f0e0438;
        private string() {}
    }
}
