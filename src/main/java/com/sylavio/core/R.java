package com.sylavio.core;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0a000c;
        public static final int AppTheme=0x7f0a0091;
        public static final int FloatingDialog=0x7f0a00cb;
        public static final int ProgressBar=0x7f0a00d1;
        public static final int dialog_style_dust=0x7f0a0191;
        public static final int loading_dialog=0x7f0a0196;
    }
    public static final class string {
        public static final int app_name=0x7f07005f;
        public static final int cancel=0x7f0700a1;
        public static final int close=0x7f0700b9;
        public static final int connect_server_fail_tip=0x7f070100;
        public static final int connect_wifi=0x7f070101;
        public static final int contribute_publish_failed=0x7f07016c;
        public static final int create_wifi_point=0x7f0701d1;
        public static final int download_count=0x7f0701f9;
        public static final int download_count_new=0x7f0701fa;
        public static final int fav_count_new=0x7f070208;
        public static final int friendly_reminder=0x7f070215;
        public static final int install=0x7f070256;
        public static final int install_play_tip=0x7f070257;
        public static final int no_tip_again=0x7f070415;
        public static final int please_check_memery_tip=0x7f070452;
        public static final int rate_count_new=0x7f070480;
        public static final int soft_update_cancel=0x7f070508;
        public static final int soft_update_info=0x7f070509;
        public static final int soft_update_info_no=0x7f07050a;
        public static final int soft_update_later=0x7f07050b;
        public static final int soft_update_title=0x7f07050c;
        public static final int soft_update_updatebtn=0x7f07050d;
        public static final int soft_update_version_url=0x7f07050e;
        public static final int speed_progress=0x7f070511;
        public static final int speed_progress_txt=0x7f070512;
        public static final int updating_version=0x7f070664;
    }
    public static final class layout {
        public static final int activity_test=0x7f030035;
        public static final int mc_service_notice_layout=0x7f0300f3;
        public static final int softupdate_progress=0x7f03014a;
    }
    public static final class id {
        public static final int button1=0x7f0e0120;
        public static final int button2=0x7f0e0121;
        public static final int checkbox=0x7f0e0065;
        public static final int checkbox_layout=0x7f0e037c;
        public static final int content_txt=0x7f0e037b;
        public static final int goto_help=0x7f0e037e;
        public static final int instruction_txt=0x7f0e02cf;
        public static final int login_sep1=0x7f0e034a;
        public static final int no_notice=0x7f0e037d;
        public static final int progressCount_text=0x7f0e0454;
        public static final int twice_cancle=0x7f0e02a3;
        public static final int twice_confirm=0x7f0e02a4;
        public static final int update_progress=0x7f0e0455;
    }
    public static final class drawable {
        public static final int button_cancel_state_normal=0x7f020094;
        public static final int button_cancel_state_pre=0x7f020095;
        public static final int button_ok_state_normal=0x7f020096;
        public static final int button_ok_state_pre=0x7f020097;
        public static final int ic_launcher=0x7f020134;
        public static final int one_pixel=0x7f020238;
        public static final int progressbar_style=0x7f02027b;
        public static final int relationship=0x7f02028e;
        public static final int sign_late=0x7f0202c5;
        public static final int sign_selected=0x7f0202c6;
        public static final int sign_today_mark=0x7f0202c8;
        public static final int signed=0x7f0202c9;
        public static final int user_dialog_cancle_bg=0x7f020372;
        public static final int user_dialog_cancle_nor=0x7f020373;
        public static final int user_dialog_cancle_pre=0x7f020374;
        public static final int user_dialog_ok_bg=0x7f020375;
        public static final int user_dialog_ok_nor=0x7f020376;
        public static final int user_dialog_ok_pre=0x7f020377;
        public static final int user_pop_bg=0x7f02037f;
    }
    public static final class color {
        public static final int btn_selected=0x7f0d003c;
        public static final int green=0x7f0d0075;
        public static final int much_green=0x7f0d00a1;
        public static final int user_dialog_cancle_nor_color=0x7f0d00f5;
        public static final int user_dialog_cancle_pre_color=0x7f0d00f6;
        public static final int user_dialog_ok_nor_color=0x7f0d00f7;
        public static final int user_dialog_ok_pre_color=0x7f0d00f8;
        public static final int yellow=0x7f0d010e;
    }
}
