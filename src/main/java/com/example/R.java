package com.example;

public final class R {
    private R() {
    }

    public static final class color {
        public static int redclubs_bg_dark = 2131034871;
        public static int redclubs_border = 2131034872;
        public static int redclubs_crimson = 2131034873;
        public static int redclubs_crimson_dark = 2131034874;
        public static int redclubs_crimson_glow = 2131034875;
        public static int redclubs_surface_dark = 2131034876;
        public static int redclubs_surface_variant = 2131034877;
        public static int redclubs_text_muted = 2131034878;
        public static int redclubs_text_primary = 2131034879;
        public static int redclubs_text_secondary = 2131034880;
        public static int redclubs_white = 2131034881;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_offline_card = 2131165305;
        public static int bg_splash_glow = 2131165306;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_redclubs_brand = 2131165339;
        public static int ic_wifi_off_red = 2131165341;

        private drawable() {
        }
    }

    public static final class id {
        public static int errorMessageText = 2131230876;
        public static int errorOverlay = 2131230877;
        public static int errorTitleText = 2131230878;
        public static int pageProgressBar = 2131231028;
        public static int retryButton = 2131231049;
        public static int rootContainer = 2131231055;
        public static int splashLogo = 2131231094;
        public static int splashOverlay = 2131231095;
        public static int splashProgress = 2131231096;
        public static int swipeRefreshLayout = 2131231116;
        public static int webView = 2131231181;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_cancel = 2131689499;
        public static int action_exit = 2131689500;
        public static int action_retry = 2131689501;
        public static int action_save_as = 2131689502;
        public static int action_save_downloads = 2131689503;
        public static int app_name = 2131689505;
        public static int content_desc_brand_emblem = 2131689524;
        public static int content_desc_offline_icon = 2131689525;
        public static int error_no_external_app = 2131689528;
        public static int exit_dialog_message = 2131689529;
        public static int exit_dialog_title = 2131689530;
        public static int file_save_downloads_success = 2131689534;
        public static int file_save_failed = 2131689535;
        public static int file_save_started = 2131689536;
        public static int file_save_success = 2131689537;
        public static int file_save_unsupported = 2131689538;
        public static int offline_message = 2131689642;
        public static int offline_title = 2131689643;
        public static int save_file_dialog_message = 2131689649;
        public static int save_file_dialog_title = 2131689650;
        public static int save_image_dialog_title = 2131689651;
        public static int splash_loading = 2131689658;
        public static int splash_tagline = 2131689659;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_RedClubs_AlertDialog = 2131755751;
        public static int Theme_RedClubs = 2131755636;
        public static int Widget_RedClubs_DialogButton_Negative = 2131756135;
        public static int Widget_RedClubs_DialogButton_Positive = 2131756136;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
