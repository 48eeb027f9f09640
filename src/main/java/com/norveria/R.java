package com.norveria;

public final class R {
    private R() {
    }

    public static final class id {
        public static int input = 0x7f020000;

        private id() {
        }
    }

    public static final class layout {
        public static int multiline_editor = 0x7f030001;
        public static int editor = 0x7f030000;

        private layout() {
        }
    }

    public static final class dimen {
        public static int content_padding_normal = 0x7f010000;

        private dimen() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int update_title = 0x7f050014;
        public static int update_title_version = 0x7f050015;
        public static int update_checking = 0x7f050007;
        public static int update_downloading = 0x7f050008;
        public static int update_preparing = 0x7f050011;
        public static int update_verifying = 0x7f050018;
        public static int update_installing = 0x7f050010;
        public static int update_progress_detail = 0x7f050012;
        public static int update_ready_message = 0x7f050013;
        public static int update_unknown_sources_title = 0x7f050017;
        public static int update_unknown_sources_message = 0x7f050016;
        public static int update_button_install = 0x7f050002;
        public static int update_button_later = 0x7f050003;
        public static int update_button_retry = 0x7f050006;
        public static int update_button_close = 0x7f050001;
        public static int update_button_open_browser = 0x7f050004;
        public static int update_button_open_settings = 0x7f050005;
        public static int update_error_network = 0x7f05000c;
        public static int update_error_server_file = 0x7f05000d;
        public static int update_error_corrupt = 0x7f05000a;
        public static int update_error_storage = 0x7f05000f;
        public static int update_error_conflict = 0x7f050009;
        public static int update_error_space = 0x7f05000e;
        public static int update_error_install = 0x7f05000b;

        private string() {
        }
    }

    public static final class style {
        public static int OTCv8Theme = 0x7f060000;

        private style() {
        }
    }
}
