package com.cydavio.twelfy;

public final class R {

    private R() {

    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099763;
        public static int main = 2131100199;
        public static int white = 2131100444;

        private color(){

        }

    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230968;
        public static int ic_launcher_foreground = 2131230969;
        public static int ic_twelfy = 2131230980;
        public static int ic_twelfy_splash = 2131230981;
        public static int ic_twelfy_splash_eye = 2131230982;
        public static int image_background = 2131230984;

        private drawable(){

        }

    }

    public static final class id {
        public static int btnCancel = 2131361896;
        public static int btnCrop = 2131361897;
        public static int cropImageView = 2131361934;
        public static int imageLeftEye = 2131362084;
        public static int imageRightEye = 2131362085;
        public static int layoutCropImage = 2131362099;
        public static int layoutLoading = 2131362100;
        public static int layoutMain = 2131362101;
        public static int layoutVideoPlayer = 2131362102;
        public static int playerView = 2131362227;
        public static int textVideoCountdown = 2131362334;

        private id(){

        }

    }

    public static final class layout {
        public static int activity_main = 2131558428;

        private layout(){

        }

    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap(){

        }

    }

    public static final class raw {
        public static int sfx_1_bar_button_click = 2131886082;
        public static int sfx_2_click_to_answer = 2131886083;
        public static int sfx_3_correct_answer = 2131886084;
        public static int sfx_4_donq =2131886085;
        public static int sfx_5_during_game = 2131886086;
        public static int sfx_6_payment_received = 2131886087;
        public static int sfx_7_background = 2131886088;
        public static int sfx_8_win = 2131886089;
        public static int sfx_9_tik_tok = 2131886090;
        public static int sfx_10_wrong_answer = 2131886081;
        public static int sfx_intro = 2131886091;

        private raw(){

        }

    }

    public static final class string {
        public static int app_name = 2131951644;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951663;
        public static int gcm_defaultSenderId = 2131951742;
        public static int google_api_key = 2131951743;
        public static int google_app_id = 2131951744;
        public static int google_crash_reporting_api_key = 2131951745;
        public static int google_storage_bucket = 2131951746;
        public static int project_id = 2131951863;

        private string(){

        }

    }

    public static final class style {

        public static int Theme_Twelfy = 2132017827;
        public static int Theme_Twelfy_Start = 2132017828;

        private style(){

        }

    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int provider_paths = 2132148227;

        private xml(){

        }

    }

}
