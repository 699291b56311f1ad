package com.brasalia.mjq.lib;

public final class R {

    public static final class anim {
        public static final int unipay_anim_in_from_left = 2130968578;
        public static final int unipay_anim_in_from_right = 2130968579;
        public static final int unipay_anim_out_to_left = 2130968580;
        public static final int unipay_anim_out_to_right = 2130968581;
    }

    public static final class array {
        public static final int com_tencent_ysdk_identity_type_str_arr = 2131165184;
    }

    public static final class color {
        public static final int apk_list_bg = 2131230720;
        public static final int com_tencent_ysdk_real_name_title_color = 2131230721;
        public static final int download_btn_pressed = 2131230722;
        public static final int download_btn_solid_disable = 2131230723;
        public static final int download_btn_stroke_disable = 2131230724;
        public static final int download_btn_stroke_normal = 2131230725;
        public static final int floating_winddow_result_text_color_highlight = 2131230726;
        public static final int white = 2131230727;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099656;
        public static final int activity_vertical_margin = 2131099657;
        public static final int com_tencent_ysdk_real_name_auth_button_top = 2131099648;
        public static final int com_tencent_ysdk_real_name_auth_check_box_top = 2131099649;
        public static final int com_tencent_ysdk_real_name_auth_edit_height = 2131099650;
        public static final int com_tencent_ysdk_real_name_auth_edit_text_size = 2131099651;
        public static final int com_tencent_ysdk_real_name_auth_edit_top = 2131099652;
        public static final int com_tencent_ysdk_real_name_auth_text_top = 2131099653;
        public static final int com_tencent_ysdk_real_name_auth_title_padding = 2131099655;
        public static final int com_tencent_ysdk_real_name_auth_title_size = 2131099654;
    }

    public static final class drawable {
        public static final int bg_round_corner = 2130837507;
        public static final int com_tencent_ysdk_icon_admin_apply_bg = 2130837513;
        public static final int com_tencent_ysdk_icon_admin_apply_flash = 2130837514;
        public static final int com_tencent_ysdk_icon_admin_apply_rocket = 2130837515;
        public static final int com_tencent_ysdk_icon_admin_launch_logo = 2130837516;
        public static final int com_tencent_ysdk_icon_app_bg = 2130837517;
        public static final int com_tencent_ysdk_icon_baoquanicon = 2130837518;
        public static final int com_tencent_ysdk_icon_bg_corner = 2130837519;
        public static final int com_tencent_ysdk_icon_bg_redcorner = 2130837520;
        public static final int com_tencent_ysdk_icon_close = 2130837521;
        public static final int com_tencent_ysdk_icon_common_errorpage_btn_selector = 2130837522;
        public static final int com_tencent_ysdk_icon_errorpageicon = 2130837523;
        public static final int com_tencent_ysdk_icon_fenge = 2130837524;
        public static final int com_tencent_ysdk_icon_forcepopbanner = 2130837525;
        public static final int com_tencent_ysdk_icon_forcepopbutton = 2130837526;
        public static final int com_tencent_ysdk_icon_forcepopxx = 2130837527;
        public static final int com_tencent_ysdk_icon_fuliicon = 2130837528;
        public static final int com_tencent_ysdk_icon_gonglvicon = 2130837529;
        public static final int com_tencent_ysdk_icon_h5 = 2130837530;
        public static final int com_tencent_ysdk_icon_h5_xx = 2130837531;
        public static final int com_tencent_ysdk_icon_icon = 2130837532;
        public static final int com_tencent_ysdk_icon_icon_weak = 2130837533;
        public static final int com_tencent_ysdk_icon_jiasuicon = 2130837534;
        public static final int com_tencent_ysdk_icon_loading = 2130837535;
        public static final int com_tencent_ysdk_icon_red = 2130837536;
        public static final int com_tencent_ysdk_icon_rednum = 2130837537;
        public static final int com_tencent_ysdk_icon_state_bg_disable_bd = 2130837538;
        public static final int com_tencent_ysdk_icon_state_bg_normal_bd = 2130837539;
        public static final int com_tencent_ysdk_icon_state_bg_normal_bd_pressed = 2130837540;
        public static final int com_tencent_ysdk_icon_xiaoxi_icon = 2130837541;
        public static final int com_tencent_ysdk_real_name_btn_bg = 2130837542;
        public static final int com_tencent_ysdk_real_name_btn_close = 2130837543;
        public static final int com_tencent_ysdk_real_name_btn_frame_bg = 2130837544;
        public static final int com_tencent_ysdk_real_name_btn_nor = 2130837545;
        public static final int com_tencent_ysdk_real_name_btn_sel = 2130837546;
        public static final int com_tencent_ysdk_real_name_btn_text_color = 2130837547;
        public static final int com_tencent_ysdk_real_name_btn_text_frame_color = 2130837548;
        public static final int com_tencent_ysdk_real_name_check_nor = 2130837549;
        public static final int com_tencent_ysdk_real_name_check_sel = 2130837550;
        public static final int com_tencent_ysdk_real_name_checkbox_style = 2130837551;
        public static final int com_tencent_ysdk_real_name_close_nor = 2130837552;
        public static final int com_tencent_ysdk_real_name_close_sel = 2130837553;
        public static final int com_tencent_ysdk_real_name_correct = 2130837554;
        public static final int com_tencent_ysdk_real_name_del = 2130837555;
        public static final int com_tencent_ysdk_real_name_item_bg = 2130837556;
        public static final int com_tencent_ysdk_real_name_must = 2130837557;
        public static final int com_tencent_ysdk_real_name_success = 2130837558;
        public static final int com_tencent_ysdk_real_name_warning = 2130837559;
        public static final int ic_launcher = 2130837565;
        public static final int mark_icon = 2130837631;
        public static final int poker_shop_item_diamonds;
        public static final int unipay_pic_load = 2130837783;
        public static final int unipay_pic_tipsbg_thin = 2130837784;

        static {
            poker_shop_item_diamonds = 2130837647;
        }
    }

    public static final class id {
        public static final int btnCancelRecord;
        public static final int btnStartPlaying;
        public static final int btnStartRecord;
        public static final int btnStopRecord;
        public static final int com_tencent_ysdk_fullscreenpic_icon = 2131427350;
        public static final int com_tencent_ysdk_fullscreenpic_imageView = 2131427352;
        public static final int com_tencent_ysdk_fullscreenpic_loading = 2131427351;
        public static final int com_tencent_ysdk_fullscreenpic_textView = 2131427353;
        public static final int com_tencent_ysdk_icon_error_icon = 2131427355;
        public static final int com_tencent_ysdk_icon_error_title = 2131427354;
        public static final int com_tencent_ysdk_icon_error_word = 2131427356;
        public static final int com_tencent_ysdk_icon_floatwindow = 2131427358;
        public static final int com_tencent_ysdk_icon_fresh_btn = 2131427357;
        public static final int com_tencent_ysdk_icon_xiaoxi_icon = 2131427360;
        public static final int com_tencent_ysdk_icon_xiaoxi_item = 2131427359;
        public static final int com_tencent_ysdk_icon_xiaoxi_rednum = 2131427362;
        public static final int com_tencent_ysdk_icon_xiaoxi_word = 2131427361;
        public static final int com_tencent_ysdk_icon_float_view_vertical_Item = 2131427363;
        public static final int com_tencent_ysdk_icon_jiasu_item = 2131427364;
        public static final int com_tencent_ysdk_icon_close_item = 2131427365;
        public static final int com_tencent_ysdk_icon_forcepop_layout = 2131427366;
        public static final int id_forcepop_banner = 2131427367;
        public static final int com_tencent_ysdk_icon_forcepop_xx = 2131427368;
        public static final int com_tencent_ysdk_icon_forcepop_title = 2131427369;
        public static final int com_tencent_ysdk_icon_forcepop_content = 2131427370;
        public static final int com_tencent_ysdk_icon_forcepop_button = 2131427371;
        public static final int com_tencent_ysdk_icon_icon_layout = 2131427372;
        public static final int com_tencent_ysdk_icon_icon = 2131427373;
        public static final int com_tencent_ysdk_icon_icon_redr = 2131427374;
        public static final int com_tencent_ysdk_icon_icon_redl = 2131427375;
        public static final int com_tencent_ysdk_icon_item_icon = 2131427376;
        public static final int com_tencent_ysdk_icon_item_word = 2131427377;
        public static final int com_tencent_ysdk_icon_item_red = 2131427378;
        public static final int com_tencent_ysdk_icon_h5_layout = 2131427379;
        public static final int com_tencent_ysdk_icon_h5_container = 2131427380;
        public static final int com_tencent_ysdk_icon_webView = 2131427381;
        public static final int com_tencent_ysdk_icon_errorpage = 2131427382;
        public static final int com_tencent_ysdk_icon_h5_xx = 2131427383;
        public static final int com_tencent_ysdk_icon_content = 2131427384;
        public static final int com_tencent_ysdk_icon_tv_speedup_tips = 2131427385;
        public static final int com_tencent_ysdk_icon_tv_mem_free_tips = 2131427386;
        public static final int com_tencent_ysdk_icon_iv_rocket = 2131427387;
        public static final int com_tencent_ysdk_icon_flash_line = 2131427388;
        public static final int com_tencent_ysdk_icon_forcepop_banner = 2131427389;
        public static final int ysdk_msg_box_tips_button = 2131427392;
        public static final int ysdk_msg_box_tips_icon = 2131427390;
        public static final int ysdk_msg_box_tips_title = 2131427391;
        public static final int ysdk_msg_box_tips_msg = 2131427393;
        public static final int com_tencent_ysdk_real_name_dialog_img_tips = 2131427395;
        public static final int com_tencent_ysdk_real_name_dialog_tips = 2131427396;
        public static final int com_tencent_ysdk_real_name_dialog_tips_des = 2131427397;
        public static final int com_tencent_ysdk_real_name_dialog_tips_qq = 2131427398;
        public static final int com_tencent_ysdk_real_name_dialog_confirm = 2131427399;
        public static final int com_tencent_ysdk_real_name_dialog_close = 2131427394;
        public static final int com_tencent_ysdk_real_name_act_des1 = 2131427400;
        public static final int com_tencent_ysdk_real_name_act_name = 2131427401;
        public static final int com_tencent_ysdk_real_name_act_name_must = 2131427402;
        public static final int com_tencent_ysdk_real_name_act_identity_type = 2131427403;
        public static final int com_tencent_ysdk_real_name_act_identity_type_must = 2131427404;
        public static final int com_tencent_ysdk_real_name_act_identity_num = 2131427405;
        public static final int com_tencent_ysdk_real_name_act_identity_num_must = 2131427406;
        public static final int com_tencent_ysdk_real_name_agreement_check_box = 2131427407;
        public static final int com_tencent_ysdk_real_name_act_agreement = 2131427408;
        public static final int com_tencent_ysdk_real_name_act_back = 2131427409;
        public static final int com_tencent_ysdk_real_name_act_commit = 2131427410;
        public static final int com_tencent_ysdk_real_name_webview_dialog_close = 2131427411;
        public static final int com_tencent_ysdk_real_name_webview_dialog_webview = 2131427412;
        public static final int fullscreenpic_container = 2131427413;
        public static final int fullscreenpic_viewpager = 2131427414;
        public static final int unipay_progress = 2131427578;
        public static final int unipay_id_LoadingTxt = 2131427579;
        public static final int unipay_id_WebView = 2131427576;
        public static final int unipay_id_ProgressDialog = 2131427577;

        static {
            btnCancelRecord = 2131427504;
            btnStartPlaying = 2131427505;
            btnStartRecord = 2131427502;
            btnStopRecord = 2131427503;
        }
    }

    public static final class layout {
        public static final int con_tencent_ysdk_fullscreenpic_view = 2130903055;
        public static final int com_tencent_ysdk_fuscreenpic_image = 2130903042;
        public static final int com_tencent_ysdk_icon_errerpage = 2130903043;
        public static final int com_tencent_ysdk_icon_floatmenu_view = 2130903044;
        public static final int com_tencent_ysdk_icon_force_pop_view = 2130903045;
        public static final int com_tencent_ysdk_icon_icon_view = 2130903046;
        public static final int com_tencent_ysdk_icon_item_view = 2130903047;
        public static final int com_tencent_ysdk_icon_sample = 2130903048;
        public static final int com_tencent_ysdk_icon_window_result_layout = 2130903049;
        public static final int com_tencent_ysdk_msgbox_popwindow_view = 2130903050;
        public static final int com_tencent_ysdk_msgbox_tips_view = 2130903051;
        public static final int com_tencent_ysdk_real_name_dialog = 2130903052;
        public static final int com_tencent_ysdk_real_name_main = 2130903053;
        public static final int com_tencent_ysdk_real_name_webview_dialog = 2130903054;
        public static final int lay_test;
        public static final int unipay_layout_activity_web = 2130903073;
        public static final int unipay_layout_loadding = 2130903074;

        static {
            lay_test = 2130903059;
        }
    }

    public static final class string {
        public static final int action_settings = 2131296256;
        public static final int app_name = 2131296257;
        public static final int com_tencent_ysdk_real_name_agreement = 2131296258;
        public static final int com_tencent_ysdk_real_name_agreement_ok = 2131296259;
        public static final int com_tencent_ysdk_real_name_agreement_tips = 2131296260;
        public static final int com_tencent_ysdk_real_name_agreement_url = 2131296261;
        public static final int com_tencent_ysdk_real_name_back = 2131296262;
        public static final int com_tencent_ysdk_real_name_commit = 2131296263;
        public static final int com_tencent_ysdk_real_name_commit_progress_msg = 2131296264;
        public static final int com_tencent_ysdk_real_name_des1 = 2131296265;
        public static final int com_tencent_ysdk_real_name_des1_qq_str = 2131296266;
        public static final int com_tencent_ysdk_real_name_des1_wx_str = 2131296267;
        public static final int com_tencent_ysdk_real_name_des2 = 2131296268;
        public static final int com_tencent_ysdk_real_name_dialog_webview_title = 2131296269;
        public static final int com_tencent_ysdk_real_name_fail = 2131296270;
        public static final int com_tencent_ysdk_real_name_fail_count_limit = 2131296271;
        public static final int com_tencent_ysdk_real_name_fail_invalid_birth = 2131296272;
        public static final int com_tencent_ysdk_real_name_fail_invalid_id = 2131296273;
        public static final int com_tencent_ysdk_real_name_fail_invalid_name = 2131296274;
        public static final int com_tencent_ysdk_real_name_fail_invalid_para = 2131296275;
        public static final int com_tencent_ysdk_real_name_fail_reg_already = 2131296276;
        public static final int com_tencent_ysdk_real_name_fail_server_error = 2131296277;
        public static final int com_tencent_ysdk_real_name_identity_num = 2131296278;
        public static final int com_tencent_ysdk_real_name_identity_type = 2131296279;
        public static final int com_tencent_ysdk_real_name_login = 2131296280;
        public static final int com_tencent_ysdk_real_name_name = 2131296281;
        public static final int com_tencent_ysdk_real_name_qq = 2131296282;
        public static final int com_tencent_ysdk_real_name_success = 2131296283;
        public static final int com_tencent_ysdk_real_name_success_des = 2131296284;
        public static final int com_tencent_ysdk_real_name_title = 2131296285;
        public static final int com_tencent_ysdk_real_name_tryagain = 2131296286;
        public static final int disconnected_setting = 2131296287;
        public static final int error_title = 2131296288;
        public static final int error_word = 2131296289;
        public static final int floating_window_result_release_memory_tips = 2131296290;
        public static final int force_pop_view_content = 2131296291;
        public static final int force_pop_view_title = 2131296292;
        public static final int hello_world = 2131296293;
        public static final int message_text = 2131296294;
    }

    public static final class style {
        public static final int AppTheme = 2131361792;
        public static final int Dialog_Fullscreen = 2131361793;
        public static final int com_tencent_ysdk_dialog_theme = 2131361794;
        public static final int unipay_text = 2131361795;
        public static final int unipay_toast = 2131361796;
    }
}
