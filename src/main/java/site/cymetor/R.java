package site.cymetor;

public final class R {

    public static final class color {
        public static final int background = 2131099677;
        public static final int black = 2131099682;
        public static final int ic_launcher_background = 2131099767;
        public static final int primary = 2131100595;
        public static final int purple_200 = 2131100604;
        public static final int purple_500 = 2131100605;
        public static final int purple_700 = 2131100606;
        public static final int teal_200 = 2131100619;
        public static final int teal_700 = 2131100620;
        public static final int white = 2131100623;

        private color() {
        }
    }

    public static final class drawable {
        public static final int exo_styled_controls_aspect_ratio = 2131230931;
        public static final int exo_styled_controls_lock = 2131230937;
        public static final int exo_styled_controls_picture_in_picture = 2131230942;
        public static final int exo_styled_controls_unlock = 2131230957;
        public static final int ic_arrow_back = 2131230961;
        public static final int ic_audio = 2131230963;
        public static final int ic_check = 2131230970;
        public static final int ic_chevron_right = 2131230971;
        public static final int ic_close = 2131230974;
        public static final int ic_launcher_background = 2131230978;
        public static final int ic_launcher_foreground = 2131230979;
        public static final int ic_next = 2131230988;
        public static final int ic_player_settings_back = 2131230990;
        public static final int ic_player_settings_close = 2131230991;
        public static final int ic_previous = 2131230992;
        public static final int ic_quality = 2131230993;
        public static final int ic_servers = 2131230995;
        public static final int ic_settings = 2131230996;
        public static final int ic_speed = 2131230997;
        public static final int ic_stat_onesignal_default = 2131230998;
        public static final int ic_subtitle = 2131230999;

        private drawable() {
        }
    }

    public static final class id {
        public static final int barrier1 = 2131361888;
        public static final int btnQuality = 2131361905;
        public static final int btn_exo_aspect_ratio = 2131361906;
        public static final int btn_exo_back = 2131361907;
        public static final int btn_exo_lock = 2131361908;
        public static final int btn_exo_picture_in_picture = 2131361909;
        public static final int btn_exo_unlock = 2131361910;
        public static final int btn_settings_back = 2131361911;
        public static final int btn_settings_close = 2131361912;
        public static final int cl_exo_controller = 2131361930;
        public static final int exo_bottom_bar = 2131362003;
        public static final int exo_controls_background = 2131362008;
        public static final int exo_duration = 2131362010;
        public static final int exo_ffwd = 2131362015;
        public static final int exo_play_pause = 2131362029;
        public static final int exo_position = 2131362031;
        public static final int exo_progress = 2131362033;
        public static final int exo_rew = 2131362036;
        public static final int exo_settings = 2131362040;
        public static final int g_controls_lock = 2131362071;
        public static final int iv_setting_enter = 2131362105;
        public static final int iv_setting_icon = 2131362106;
        public static final int iv_setting_is_selected = 2131362107;
        public static final int loading = 2131362121;
        public static final int notification_icon = 2131362200;
        public static final int notification_message = 2131362203;
        public static final int notification_message_quality = 2131362204;
        public static final int notification_title = 2131362205;
        public static final int playerTitle = 2131362247;
        public static final int playerView = 2131362248;
        public static final int posterView = 2131362252;
        public static final int pv_player = 2131362256;
        public static final int rv_settings = 2131362269;
        public static final int server_subtitle = 2131362293;
        public static final int servers_button = 2131362294;
        public static final int settings = 2131362295;
        public static final int settings_close_button = 2131362296;
        public static final int tv_exo_subtitle = 2131362391;
        public static final int tv_exo_title = 2131362392;
        public static final int tv_setting_main_text = 2131362393;
        public static final int tv_setting_sub_text = 2131362394;
        public static final int tv_settings_header = 2131362395;
        public static final int tv_time_separator = 2131362396;
        public static final int webview = 2131362414;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_getsrc = 2131558428;
        public static final int activity_main = 2131558429;
        public static final int activity_player = 2131558430;
        public static final int activity_player_exo = 2131558431;
        public static final int item_setting_mobile = 2131558462;
        public static final int notify_download = 2131558522;
        public static final int player_controller = 2131558524;
        public static final int player_settings_view = 2131558525;
        public static final int player_view = 2131558526;
        public static final int view_player_settings_mobile = 2131558531;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886109;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_MGFlix = 2131952267;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;
        public static final int file_paths = 2132082690;
        public static final int network_security_config = 2132082696;

        private xml() {
        }
    }

    private R() {
    }
}
