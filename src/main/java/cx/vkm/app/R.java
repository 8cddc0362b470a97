package cx.vkm.app;

/**
 * Convenience class that offers variables for use as resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_bg_mono = 2131165274;
        public static int ic_bg_neon = 2131165275;
        public static int ic_bg_violet = 2131165276;
        public static int ic_bg_white = 2131165277;
        public static int ic_launcher_background = 2131165284;
        public static int ic_launcher_foreground = 2131165285;
        public static int ic_notif_close = 2131165286;
        public static int splash = 2131165377;
        public static int w_pause = 2131165378;
        public static int w_play = 2131165379;
    }
    public static final class id {
        private id() {}

        public static int w_art = 2131231232;
        public static int w_artist = 2131231233;
        public static int w_bg = 2131231234;
        public static int w_info = 2131231235;
        public static int w_next = 2131231236;
        public static int w_play = 2131231237;
        public static int w_prev = 2131231238;
        public static int w_title = 2131231239;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_now_playing = 2131427424;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_foreground_mono = 2131492866;
        public static int ic_launcher_foreground_neon = 2131492867;
        public static int ic_launcher_foreground_pink = 2131492868;
        public static int ic_launcher_mono = 2131492869;
        public static int ic_launcher_neon = 2131492870;
        public static int ic_launcher_round = 2131492871;
        public static int ic_launcher_violet = 2131492872;
        public static int ic_launcher_white = 2131492873;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558471;
        public static int title_activity_main = 2131558474;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
