package com.selsatia.dmr;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_linkd_logo = 0x7f070006;

        public static int ic_radio_notification = 0x7f070007;

        private drawable() {}
    }

    public static final class raw {
        public static int linkd_cue_call_alert = 0x7f0b0000;

        public static int linkd_cue_ptt_denied = 0x7f0b0001;

        public static int linkd_cue_ptt_ended = 0x7f0b0002;

        public static int linkd_cue_scan_off = 0x7f0b0003;

        public static int linkd_cue_scan_on = 0x7f0b0004;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;

        private string() {}
    }

    public static final class style {
        public static int Theme_LinkdDmr = 0x7f0d0009;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;

        private xml() {}
    }
}
