package pe.velveno.paymentagent;

@SuppressWarnings("unused")
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c0003;
        public static int home_title = 0x7f0c002f;
        public static int home_recaudo_title = 0x7f0c002b;
        public static int home_recaudo_today = 0x7f0c002c;
        public static int home_recaudo_week = 0x7f0c002d;
        public static int home_recaudo_month = 0x7f0c002a;
        public static int home_recaudo_all = 0x7f0c0029;
        public static int home_wallet_accounts_title = 0x7f0c0030;
        public static int home_device_status_label = 0x7f0c0024;
        public static int home_device_revoked_title = 0x7f0c0023;
        public static int home_device_revoked_message = 0x7f0c0022;
        public static int home_listener_disconnected_title = 0x7f0c0028;
        public static int home_listener_disconnected_message = 0x7f0c0027;
        public static int home_grant_notification_access = 0x7f0c0026;
        public static int home_recent_notifications_title = 0x7f0c002e;
        public static int home_empty_wallet_accounts = 0x7f0c0025;

        public static int listener_channel_description = 0x7f0c0033;
        public static int listener_notification_text = 0x7f0c0034;

        public static int speaker_channel_name = 0x7f0c007b;
        public static int speaker_channel_description = 0x7f0c007a;
        public static int speaker_notification_title = 0x7f0c007e;
        public static int speaker_notification_text = 0x7f0c007c;
        public static int speaker_notification_text_no_org = 0x7f0c007d;
        public static int speaker_rearm_title = 0x7f0c0080;
        public static int speaker_rearm_text = 0x7f0c007f;

        public static int settings_title = 0x7f0c0079;
        public static int settings_base_url_label = 0x7f0c0075;
        public static int settings_logout_button = 0x7f0c0076;
        public static int settings_reset_confirm_title = 0x7f0c0078;
        public static int settings_reset_confirm_message = 0x7f0c0077;

        public static int match_status_matched = 0x7f0c006e;
        public static int match_status_ambiguous = 0x7f0c006d;
        public static int match_status_unmatched = 0x7f0c006f;

        public static int ready_capture_cta = 0x7f0c0072;

        private string() {}
    }

    public static final class color {
        public static int velveno_primary_light = 0x7f050015;
        public static int velveno_primary_dark = 0x7f050014;
        public static int velveno_surface_light = 0x7f050017;
        public static int velveno_surface_dark = 0x7f050016;
        public static int black = 0x7f050002;
        public static int white = 0x7f050018;

        private color() {}
    }

    public static final class style {
        public static int Theme_VelveNo = 0x7f0d0009;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07001c;
        public static int ic_launcher_foreground = 0x7f07001d;
        public static int ic_launcher_monochrome = 0x7f07001e;
        public static int ic_velveno_mark = 0x7f070023;
        public static int ic_velveno_wordmark = 0x7f070024;
        public static int ic_stat_velveno = 0x7f070022;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0001;
        public static int backup_rules = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0002;

        private xml() {}
    }
}
