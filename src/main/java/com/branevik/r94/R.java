package com.branevik.r94;

/**
 * Resource ids.
 */
public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int activity_games_list = 0x7f020000;
        public static int activity_games_notice = 0x7f020001;
        public static int activity_games_title = 0x7f020002;
        public static int activity_login_btn_cancel = 0x7f020003;
        public static int activity_login_btn_login = 0x7f020004;
        public static int activity_login_error = 0x7f020005;
        public static int activity_login_password = 0x7f020006;
        public static int activity_login_spinner = 0x7f020007;
        public static int activity_login_username = 0x7f020008;
        public static int activity_splash = 0x7f020009;
        public static int activity_splash_logo = 0x7f02000a;
        public static int activity_splash_notice = 0x7f02000b;
        public static int activity_splash_spinner = 0x7f02000c;
        public static int activity_start = 0x7f02000d;
        public static int activity_start_games = 0x7f02000e;
        public static int activity_start_login = 0x7f02000f;
        public static int activity_start_logo = 0x7f020010;
        public static int activity_start_signup = 0x7f020011;
        public static int activity_start_version = 0x7f020012;
        public static int main_progress = 0x7f020013;
        public static int main_web = 0x7f020014;
        public static int row_game_icon = 0x7f020015;
        public static int row_game_play = 0x7f020016;
        public static int row_game_playing = 0x7f020017;
        public static int row_game_title = 0x7f020018;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_games = 0x7f030000;
        public static int activity_login = 0x7f030001;
        public static int activity_main = 0x7f030002;
        public static int activity_splash = 0x7f030003;
        public static int activity_start = 0x7f030004;
        public static int row_game = 0x7f030005;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int home_bkg = 0x7f010000;
        public static int logo = 0x7f010001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040000;
        public static int play = 0x7f04000d;
        public static int splash_working = 0x7f040011;
        public static int splash_failed = 0x7f040010;
        public static int login = 0x7f040005;
        public static int signup = 0x7f04000f;
        public static int login_username = 0x7f04000b;
        public static int login_password = 0x7f04000a;
        public static int login_cancel = 0x7f040006;
        public static int login_no_username = 0x7f040009;
        public static int login_no_password = 0x7f040007;
        public static int login_no_reach = 0x7f040008;
        public static int login_wrong = 0x7f04000c;
        public static int games = 0x7f040001;
        public static int games_loading = 0x7f040003;
        public static int games_none = 0x7f040004;
        public static int games_failed = 0x7f040002;
        public static int players_playing = 0x7f04000e;
    }
}
