package com.android.midrive;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int bottom_bar_text_color = 2130968591;
        public static final int empty_text_color = 2130968596;
        public static final int file_name_color = 2130968592;
        public static final int file_owner_color = 2130968593;
        public static final int file_path_color = 2130968595;
        public static final int file_size_color = 2130968594;
        public static final int navigation_divider_color = 2130968590;
        public static final int text_color_black_10alpha = 2130968585;
        public static final int text_color_black_15alpha = 2130968584;
        public static final int text_color_black_30alpha = 2130968583;
        public static final int text_color_black_50alpha = 2130968581;
        public static final int text_color_black_60alpha = 2130968580;
        public static final int text_color_black_80alpha = 2130968578;
        public static final int text_color_black_90alpha = 2130968577;
        public static final int text_color_primary = 2130968576;
        public static final int text_color_secondary = 2130968579;
        public static final int text_color_tertiary = 2130968582;
        public static final int text_color_white = 2130968586;
        public static final int text_color_white_40alpha = 2130968589;
        public static final int text_color_white_80alpha = 2130968588;
        public static final int text_color_white_90alpha = 2130968587;

        public color() {
        }
    }

    public static final class dimen {
        public static final int file_icon_height = 2131034114;
        public static final int file_icon_padding = 2131034116;
        public static final int file_icon_width = 2131034115;
        public static final int file_item_height = 2131034112;
        public static final int file_name_padding_left = 2131034123;
        public static final int file_name_textsize = 2131034121;
        public static final int file_size_textsize = 2131034122;
        public static final int list_item_header_height = 2131034120;
        public static final int list_item_padding = 2131034113;
        public static final int normal_text_size = 2131034117;
        public static final int path_gallery_height = 2131034124;
        public static final int path_gallery_padding_left = 2131034125;
        public static final int path_gallery_padding_left_second = 2131034126;
        public static final int path_gallery_text_size = 2131034127;
        public static final int progress_paddingright = 2131034128;
        public static final int secondary_text_size = 2131034118;
        public static final int small_text_size = 2131034119;
        public static final int text_input_dialog_view_margin_border = 2131034129;

        public dimen() {
        }
    }

    public static final class drawable {
        public static final int action_button_upload = 2130837504;
        public static final int action_button_upload_normal = 2130837505;
        public static final int action_button_upload_pressed = 2130837506;
        public static final int app_tag_divider = 2130837544;
        public static final int arrow_left_normal = 2130837507;
        public static final int arrow_right = 2130837508;
        public static final int arrow_right_disable = 2130837509;
        public static final int arrow_right_normal = 2130837510;
        public static final int arrow_right_pressed = 2130837511;
        public static final int bg_trans_msg_title = 2130837512;
        public static final int bottom_bar = 2130837545;
        public static final int btn_goon_task_doing = 2130837513;
        public static final int btn_goon_task_doing_pressed = 2130837514;
        public static final int btn_pause_task_doing = 2130837515;
        public static final int btn_pause_task_doing_pressed = 2130837516;
        public static final int btn_retry_task = 2130837517;
        public static final int btn_retry_task_pressed = 2130837518;
        public static final int card_background_normal = 2130837541;
        public static final int card_background_pressed = 2130837542;
        public static final int category_icon_midrive = 2130837519;
        public static final int category_icon_trans = 2130837520;
        public static final int divider = 2130837543;
        public static final int empty_icon = 2130837521;
        public static final int fast_scroll_thumb_n = 2130837522;
        public static final int fast_scroll_thumb_p = 2130837523;
        public static final int file_icon_folder = 2130837524;
        public static final int icon_delete = 2130837525;
        public static final int icon_fast_scroll = 2130837526;
        public static final int icon_midrive_logo = 2130837527;
        public static final int image_icon_down = 2130837528;
        public static final int image_icon_modified = 2130837529;
        public static final int image_task_item_download = 2130837530;
        public static final int image_task_item_upload = 2130837531;
        public static final int item_background = 2130837532;
        public static final int item_background_normal = 2130837533;
        public static final int item_background_pressed = 2130837534;
        public static final int midrive_icon = 2130837535;
        public static final int path_gallery_first_item_bg = 2130837536;
        public static final int selector_task_continue = 2130837537;
        public static final int selector_task_pause = 2130837538;
        public static final int selector_task_retry = 2130837539;
        public static final int window_background = 2130837540;

        public drawable() {
        }
    }

    public static final class id {
        public static final int action_bar = 2131099692;
        public static final int action_copy = 2131099717;
        public static final int action_delete = 2131099715;
        public static final int action_download = 2131099714;
        public static final int action_move = 2131099718;
        public static final int action_pause = 2131099719;
        public static final int action_rename = 2131099716;
        public static final int action_resume = 2131099720;
        public static final int back = 2131099690;
        public static final int btn_upload = 2131099678;
        public static final int category_fragment = 2131099685;
        public static final int category_midrive = 2131099672;
        public static final int category_transport = 2131099673;
        public static final int container = 2131099686;
        public static final int content_mi_drive = 2131099671;
        public static final int current_progress = 2131099658;
        public static final int delete = 2131099680;
        public static final int empty_icon = 2131099660;
        public static final int empty_message = 2131099661;
        public static final int empty_view = 2131099659;
        public static final int file_browse_frame = 2131099674;
        public static final int file_image = 2131099662;
        public static final int file_info_layout = 2131099664;
        public static final int file_name = 2131099665;
        public static final int file_owner = 2131099679;
        public static final int file_size = 2131099657;
        public static final int file_state_icon = 2131099663;
        public static final int file_tasktype_icon = 2131099702;
        public static final int file_time = 2131099704;
        public static final int first_path = 2131099697;
        public static final int forward_login = 2131099682;
        public static final int frameLayout_listView = 2131099677;
        public static final int ico_go_list = 2131099667;
        public static final int image_slide_tag = 2131099648;
        public static final int login_fragment = 2131099687;
        public static final int login_progress = 2131099683;
        public static final int login_reg_layout = 2131099681;
        public static final int message = 2131099655;
        public static final int modified_time = 2131099666;
        public static final int more = 2131099653;
        public static final int navi_bar = 2131099675;
        public static final int navigation_bar = 2131099649;
        public static final int navigation_layout = 2131099684;
        public static final int new_folder = 2131099711;
        public static final int operate_btn = 2131099706;
        public static final int page_index = 2131099691;
        public static final int paste_cancel = 2131099708;
        public static final int paste_confirm = 2131099707;
        public static final int path_gallery = 2131099696;
        public static final int path_item = 2131099700;
        public static final int path_scroll_view = 2131099698;
        public static final int progress = 2131099703;
        public static final int progress_bar = 2131099656;
        public static final int quota_info = 2131099710;
        public static final int refresh = 2131099712;
        public static final int refresh_progress = 2131099651;
        public static final int save = 2131099693;
        public static final int scaleimageview = 2131099668;
        public static final int scroll_container = 2131099699;
        public static final int select = 2131099654;
        public static final int send = 2131099694;
        public static final int slide_gallery = 2131099688;
        public static final int slidegallery_error = 2131099669;
        public static final int slidegallery_progressbar = 2131099670;
        public static final int task_manager = 2131099713;
        public static final int text = 2131099701;
        public static final int title = 2131099652;
        public static final int title_bar = 2131099689;
        public static final int trans_status = 2131099705;
        public static final int upload_message = 2131099676;
        public static final int view_pager = 2131099695;
        public static final int vip_info = 2131099709;
        public static final int volume_switch = 2131099650;

        public id() {
        }
    }

    public static final class layout {
        public static final int action_bar_custom_path_view = 2130903040;
        public static final int action_bar_custom_view_phone = 2130903041;
        public static final int download_progress_dlg_content = 2130903042;
        public static final int empty_file_layout = 2130903043;
        public static final int file_browser_item = 2130903044;
        public static final int imageslide_item = 2130903045;
        public static final int midrive_activity = 2130903046;
        public static final int midrive_category = 2130903047;
        public static final int midrive_file_explorer = 2130903048;
        public static final int midrive_header = 2130903049;
        public static final int midrive_login = 2130903050;
        public static final int midrive_pad = 2130903051;
        public static final int midrive_phone = 2130903052;
        public static final int midrive_setting = 2130903053;
        public static final int midrive_slide_image = 2130903054;
        public static final int midrive_taskmanager = 2130903055;
        public static final int navigation_bar = 2130903056;
        public static final int path_gallery = 2130903057;
        public static final int path_gallery_item = 2130903058;
        public static final int textinput_dialog = 2130903059;
        public static final int trans_item = 2130903060;
        public static final int trans_list_layout = 2130903061;

        public layout() {
        }
    }

    public static final class menu {
        public static final int midrive_menu = 2131361792;
        public static final int operation_menu = 2131361793;
        public static final int transing_task_menu = 2131361794;

        public menu() {
        }
    }

    public static final class plurals {
        public static final int days = 2131165200;
        public static final int days_ago = 2131165196;
        public static final int delete_files_confirm = 2131165184;
        public static final int delete_folders_confirm = 2131165185;
        public static final int directory_item_count = 2131165186;
        public static final int file_count = 2131165193;
        public static final int hours = 2131165199;
        public static final int hours_ago = 2131165195;
        public static final int items_file = 2131165191;
        public static final int items_picture = 2131165192;
        public static final int mins = 2131165198;
        public static final int mins_ago = 2131165194;
        public static final int numSelectedFile = 2131165190;
        public static final int seconds = 2131165197;
        public static final int ui_bar_txt_download_progress = 2131165187;
        public static final int ui_bar_txt_upload_progress = 2131165188;
        public static final int ui_bar_txt_transport_progress = 2131165189;
        public static final int des_running_trans = 2131165201;

        public plurals() {
        }
    }

    public static final class string {
        public static final int account_logout = 2131230729;
        public static final int action_mode_deselect_all = 2131230781;
        public static final int action_mode_select_all = 2131230782;
        public static final int adding_download_tasks = 2131230818;
        public static final int adding_upload_tasks = 2131230817;
        public static final int agree = 2131230727;
        public static final int app_name = 2131230720;
        public static final int background = 2131230814;
        public static final int byteShort = 2131230838;
        public static final int cancel = 2131230725;
        public static final int category_midrive = 2131230847;
        public static final int category_transport = 2131230848;
        public static final int change_mobile_network_message = 2131230797;
        public static final int confirm = 2131230724;
        public static final int consumption_alert = 2131230735;
        public static final int consumption_message = 2131230736;
        public static final int copy_failed = 2131230773;
        public static final int copy_failed_retry = 2131230774;
        public static final int create_new_folder_failed = 2131230779;
        public static final int delete_failed = 2131230775;
        public static final int delete_failed_retry = 2131230776;
        public static final int delete_file = 2131230769;
        public static final int delete_files = 2131230770;
        public static final int delete_folder = 2131230767;
        public static final int delete_folders = 2131230768;
        public static final int delete_success = 2131230777;
        public static final int download_current_progress = 2131230733;
        public static final int download_failed = 2131230808;
        public static final int downloading = 2131230801;
        public static final int downloading_in_3g = 2131230815;
        public static final int downloading_in_wifi = 2131230816;
        public static final int empty_file_download = 2131230789;
        public static final int empty_file_upload = 2131230788;
        public static final int fileSizeSuffix = 2131230844;
        public static final int file_already_downlaoded = 2131230820;
        public static final int file_change_btn_download = 2131230832;
        public static final int file_change_btn_upload = 2131230833;
        public static final int file_loading = 2131230722;
        public static final int file_name_empty = 2131230822;
        public static final int file_name_invalid = 2131230824;
        public static final int file_name_too_long = 2131230823;
        public static final int file_not_exist = 2131230821;
        public static final int file_too_large = 2131230794;
        public static final int files = 2131230846;
        public static final int finished = 2131230799;
        public static final int folder_exist = 2131230826;
        public static final int folder_name_empty = 2131230828;
        public static final int folder_name_illegal = 2131230827;
        public static final int folder_name_invalid = 2131230829;
        public static final int gigabyteShort = 2131230841;
        public static final int image_loading_error = 2131230780;
        public static final int just_now = 2131230834;
        public static final int kilobyteShort = 2131230839;
        public static final int load_err = 2131230723;
        public static final int login_reg_content = 2131230738;
        public static final int login_reg_title = 2131230737;
        public static final int megabyteShort = 2131230840;
        public static final int month_day_format = 2131230836;
        public static final int move_failed = 2131230771;
        public static final int move_failed_retry = 2131230772;
        public static final int need_get_accounts_permission = 2131230728;
        public static final int never_notify = 2131230726;
        public static final int no_app_found_to_open_file = 2131230787;
        public static final int no_more_space = 2131230791;
        public static final int no_network = 2131230783;
        public static final int no_tasks = 2131230786;
        public static final int open_changed_file_message = 2131230831;
        public static final int open_changed_file_title = 2131230830;
        public static final int operating = 2131230813;
        public static final int operation_cancel = 2131230747;
        public static final int operation_copy = 2131230740;
        public static final int operation_copying = 2131230765;
        public static final int operation_copying_detail = 2131230766;
        public static final int operation_create_folder = 2131230751;
        public static final int operation_create_folder_message = 2131230757;
        public static final int operation_creating_folder = 2131230761;
        public static final int operation_delete = 2131230746;
        public static final int operation_delete_message_folder = 2131230754;
        public static final int operation_delete_selected_tasks = 2131230755;
        public static final int operation_delete_title = 2131230753;
        public static final int operation_deleting = 2131230758;
        public static final int operation_deleting_detail = 2131230763;
        public static final int operation_download = 2131230750;
        public static final int operation_move = 2131230742;
        public static final int operation_moving = 2131230760;
        public static final int operation_moving_detail = 2131230764;
        public static final int operation_paste = 2131230741;
        public static final int operation_pasting = 2131230759;
        public static final int operation_pause = 2131230809;
        public static final int operation_pause_all = 2131230811;
        public static final int operation_refresh = 2131230748;
        public static final int operation_rename = 2131230745;
        public static final int operation_rename_message = 2131230756;
        public static final int operation_renaming = 2131230762;
        public static final int operation_resume = 2131230810;
        public static final int operation_resume_all = 2131230812;
        public static final int operation_save = 2131230744;
        public static final int operation_send = 2131230743;
        public static final int operation_task_manage = 2131230752;
        public static final int operation_upload = 2131230749;
        public static final int paused = 2131230806;
        public static final int petabyteShort = 2131230843;
        public static final int pick_from_fileexplor_failed = 2131230785;
        public static final int quota_info = 2131230730;
        public static final int rename_alert = 2131230825;
        public static final int rename_failed = 2131230778;
        public static final int sd_full = 2131230792;
        public static final int sd_invalid = 2131230793;
        public static final int send_to_midrive_failed = 2131230784;
        public static final int slashes = 2131230734;
        public static final int space_full = 2131230790;
        public static final int start_use_xiaomi_account = 2131230739;
        public static final int system_alert = 2131230795;
        public static final int terabyteShort = 2131230842;
        public static final int tools = 2131230845;
        public static final int trans_mobile_network_message = 2131230796;
        public static final int trans_task = 2131230819;
        public static final int transing = 2131230798;
        public static final int upload_failed = 2131230807;
        public static final int upload_file_to_midrive = 2131230732;
        public static final int uploading = 2131230800;
        public static final int vip_info = 2131230731;
        public static final int wait_net = 2131230804;
        public static final int wait_sdcard = 2131230805;
        public static final int wait_wifi = 2131230803;
        public static final int waiting = 2131230802;
        public static final int wangpan_root_path = 2131230721;
        public static final int year_month_day_format = 2131230837;
        public static final int yesterday = 2131230835;

        public string() {
        }
    }

    public static final class style {
        public static final int FileIconStyle = 2131296259;
        public static final int FileTextAppearance = 2131296262;
        public static final int FileTextAppearance_FileCount = 2131296266;
        public static final int FileTextAppearance_FileName = 2131296263;
        public static final int FileTextAppearance_FileOwner = 2131296264;
        public static final int FileTextAppearance_FilePath = 2131296267;
        public static final int FileTextAppearance_FileSize = 2131296265;
        public static final int ListItemStyle = 2131296258;
        public static final int MenuListItemNameStyle = 2131296260;
        public static final int NavigationBarStyle = 2131296256;
        public static final int PathItemTextStyle = 2131296257;
        public static final int Theme_Light = 2131296268;
        public static final int Theme_Light_NoTitle = 2131296269;
        public static final int Theme_SlideImage = 2131296273;
        public static final int Theme_Transparent = 2131296276;
        public static final int Theme_ViewLarge = 2131296271;
        public static final int empty_file_list_hint_style = 2131296261;
        public static final int midrive_style = 2131296274;
        public static final int midrive_view_fragment_style = 2131296272;
        public static final int operation = 2131296275;
        public static final int NavigationLayout = 2131296270;

        public style() {
        }
    }

    public R() {
    }
}
