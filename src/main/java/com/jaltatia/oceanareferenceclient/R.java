package com.jaltatia.oceanareferenceclient;

public final class R {
    private R() {}

    public static final class array {
        public static int audio_call_stats_array=0x7f030000;
        public static int encryption_array=0x7f030001;
        public static int encryption_values=0x7f030002;
        public static int video_call_stats_array=0x7f030003;

        private array() {}
    }
    public static final class color {
        public static int avaBlue=0x7f06001d;
        public static int avaLightBlue=0x7f06001e;
        public static int avaRed=0x7f06001f;
        public static int colorAccent=0x7f060032;
        public static int colorPrimary=0x7f060033;
        public static int colorPrimaryDark=0x7f060034;
        public static int disablable_icon_color=0x7f06005f;
        public static int interactionBackground=0x7f060066;
        public static int interactionControls=0x7f060067;
        public static int lightGrey=0x7f060068;
        public static int sidebarBackground=0x7f060309;
        public static int video_background=0x7f060312;
        public static int white=0x7f060313;
        public static int winterGreyBackGround=0x7f060314;

        private color() {}
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f070051;
        public static int activity_vertical_margin=0x7f070052;
        public static int header_text_size=0x7f070097;
        public static int nav_header_height=0x7f070312;
        public static int nav_header_vertical_spacing=0x7f070313;
        public static int stats_item_padding=0x7f07032a;

        private dimen() {}
    }
    public static final class drawable {
        public static int jaltatia_gradient_selector=0x7f080077;
        public static int jaltatia_gradient_selector_inverse=0x7f080078;
        public static int ic_action_name=0x7f08008a;
        public static int ic_activecall_advctrl_hold=0x7f08008b;
        public static int ic_activecall_advctrl_hold_active=0x7f08008c;
        public static int ic_activecall_dtmf=0x7f08008d;
        public static int ic_activecall_dtmf_active=0x7f08008e;
        public static int ic_activecall_hangup=0x7f08008f;
        public static int ic_activecall_mute=0x7f080090;
        public static int ic_activecall_mute_active=0x7f080091;
        public static int ic_activecall_speaker_off=0x7f080092;
        public static int ic_activecall_video=0x7f080093;
        public static int ic_activecall_video_active=0x7f080094;
        public static int ic_call_white_24dp=0x7f08009d;
        public static int ic_dialpad=0x7f0800a0;
        public static int ic_hold=0x7f0800a1;
        public static int ic_mic_off=0x7f0800a6;
        public static int ic_networkquality_0=0x7f0800ab;
        public static int ic_networkquality_1=0x7f0800ac;
        public static int ic_networkquality_2=0x7f0800ad;
        public static int ic_networkquality_3=0x7f0800ae;
        public static int ic_networkquality_4=0x7f0800af;
        public static int ic_networkquality_5=0x7f0800b0;
        public static int ic_persistent_audioselect_bluetooth=0x7f0800b1;
        public static int ic_persistent_audioselect_handset=0x7f0800b2;
        public static int ic_persistent_audioselect_headset=0x7f0800b3;
        public static int ic_start_video48=0x7f0800b5;
        public static int ic_stop_video48=0x7f0800b6;
        public static int ic_videocall_selfview_blockcamera=0x7f0800b7;
        public static int ic_videocall_selfview_blockcamera_active=0x7f0800b8;
        public static int ic_videocall_selfview_changecamera=0x7f0800b9;
        public static int ic_videocam=0x7f0800ba;
        public static int ic_videocam_white_24dp=0x7f0800bb;
        public static int ic_volume=0x7f0800bc;

        private drawable() {}
    }
    public static final class id {
        public static int action_call_statistics=0x7f090040;
        public static int action_report_issue=0x7f09004a;
        public static int action_settings=0x7f09004b;
        public static int appVersion=0x7f09005a;
        public static int audioDeviceButton=0x7f09005e;
        public static int call_control_layout=0x7f090073;
        public static int call_details_layout=0x7f090074;
        public static int call_options_layout=0x7f090075;
        public static int drawer_layout=0x7f0900b8;
        public static int dtmf0=0x7f0900ba;
        public static int dtmf1=0x7f0900bb;
        public static int dtmf2=0x7f0900bc;
        public static int dtmf3=0x7f0900bd;
        public static int dtmf4=0x7f0900be;
        public static int dtmf5=0x7f0900bf;
        public static int dtmf6=0x7f0900c0;
        public static int dtmf7=0x7f0900c1;
        public static int dtmf8=0x7f0900c2;
        public static int dtmf9=0x7f0900c3;
        public static int dtmf_asterix=0x7f0900c4;
        public static int dtmf_hash=0x7f0900c5;
        public static int fabMenu=0x7f0900d8;
        public static int fabVideo=0x7f0900d9;
        public static int fabVoice=0x7f0900da;
        public static int frame=0x7f0900eb;
        public static int holdButton=0x7f0900f9;
        public static int imageJaltatiaLogo=0x7f090106;
        public static int imageButtonEnableCamera=0x7f090107;
        public static int imageButtonEndCall=0x7f090108;
        public static int imageButtonLaunchNumberPad=0x7f090109;
        public static int imageButtonMuteCamera=0x7f09010a;
        public static int imageButtonMuteMic=0x7f09010b;
        public static int imageButtonSwapCamera=0x7f09010c;
        public static int imageView=0x7f09010d;
        public static int imageViewLogo=0x7f09010e;
        public static int ivCallQualityRating=0x7f090118;
        public static int linearLayout=0x7f090123;
        public static int localLayout=0x7f090126;
        public static int localVideoGuideline=0x7f090127;
        public static int mainLayout=0x7f09012b;
        public static int make_end_call_option_layout=0x7f09012c;
        public static int menuPageLayout=0x7f090147;
        public static int orientation_spinner=0x7f09018d;
        public static int pager=0x7f090192;
        public static int recycler_view=0x7f0901aa;
        public static int remoteLayout=0x7f0901ab;
        public static int resolution_spinner=0x7f0901ad;
        public static int slogan=0x7f0901d9;
        public static int tab_layout=0x7f0901fa;
        public static int textVideoDisabled=0x7f09020f;
        public static int textViewAvailableOrientations=0x7f090210;
        public static int textViewCallQuality=0x7f090211;
        public static int textViewCallState=0x7f090212;
        public static int textViewResolutions=0x7f090213;
        public static int textViewTimer=0x7f090214;
        public static int textViewTitle=0x7f090215;
        public static int toolbar=0x7f090224;
        public static int tvStatsHeader=0x7f090233;
        public static int tvStatsKey=0x7f090234;
        public static int tvStatsValue=0x7f090235;

        private id() {}
    }
    public static final class layout {
        public static int activity_audio_call=0x7f0c001c;
        public static int activity_launch=0x7f0c001d;
        public static int activity_main=0x7f0c001e;
        public static int activity_video_call=0x7f0c001f;
        public static int dtmf_popup=0x7f0c0030;
        public static int fab_menu=0x7f0c0032;
        public static int fragment_call_statistics=0x7f0c0033;
        public static int fragment_media_statistics=0x7f0c0034;
        public static int fragment_video=0x7f0c0035;
        public static int item_stats=0x7f0c0039;
        public static int tool_bar=0x7f0c0090;

        private layout() {}
    }
    public static final class menu {
        public static int in_call_menu=0x7f0e0000;
        public static int issue_report=0x7f0e0001;
        public static int tool_bar_menu=0x7f0e0002;

        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0f0000;

        private mipmap() {}
    }
    public static final class string {
        public static int Bad=0x7f110000;
        public static int Excellent=0x7f110001;
        public static int Fair=0x7f110002;
        public static int Good=0x7f110003;
        public static int No_Network=0x7f110004;
        public static int Poor=0x7f110005;
        public static int aawg_port=0x7f110006;
        public static int aawg_secure=0x7f110007;
        public static int aawg_url_path=0x7f110008;
        public static int action_attributes=0x7f110024;
        public static int action_call_statistics=0x7f110025;
        public static int action_settings=0x7f110026;
        public static int amc_port=0x7f110027;
        public static int amc_url_path=0x7f110028;
        public static int app_name=0x7f11002a;
        public static int app_version=0x7f11002b;
        public static int attribute_key_a=0x7f11002d;
        public static int attribute_key_a_default=0x7f11002e;
        public static int attribute_key_a_default_elite=0x7f11002f;
        public static int attribute_key_a_elite=0x7f110030;
        public static int attribute_key_b=0x7f110031;
        public static int attribute_key_b_default=0x7f110032;
        public static int attribute_key_b_default_elite=0x7f110033;
        public static int attribute_key_b_elite=0x7f110034;
        public static int attribute_key_c=0x7f110035;
        public static int attribute_key_c_default=0x7f110036;
        public static int attribute_key_c_default_elite=0x7f110037;
        public static int attribute_key_c_elite=0x7f110038;
        public static int attribute_label=0x7f110039;
        public static int attribute_name=0x7f11003a;
        public static int attribute_value=0x7f11003b;
        public static int attribute_value_a=0x7f11003c;
        public static int attribute_value_a_default=0x7f11003d;
        public static int attribute_value_a_default_elite=0x7f11003e;
        public static int attribute_value_a_elite=0x7f11003f;
        public static int attribute_value_b=0x7f110040;
        public static int attribute_value_b_default=0x7f110041;
        public static int attribute_value_b_default_elite=0x7f110042;
        public static int attribute_value_b_elite=0x7f110043;
        public static int attribute_value_c=0x7f110044;
        public static int attribute_value_c_default=0x7f110045;
        public static int attribute_value_c_default_elite=0x7f110046;
        public static int attribute_value_c_elite=0x7f110047;
        public static int audio_call=0x7f110048;
        public static int audio_statistics=0x7f110049;
        public static int available_orientations=0x7f11004a;
        public static int available_resolutions=0x7f11004b;
        public static int bt_headset=0x7f110052;
        public static int call_quality_emos=0x7f11005a;
        public static int call_state=0x7f11005b;
        public static int category_aawg=0x7f11005c;
        public static int category_aawg_elite=0x7f11005d;
        public static int category_token=0x7f11005e;
        public static int category_token_elite=0x7f11005f;
        public static int click_to_call=0x7f110064;
        public static int dtmf_0=0x7f110066;
        public static int dtmf_1=0x7f110067;
        public static int dtmf_2=0x7f110068;
        public static int dtmf_3=0x7f110069;
        public static int dtmf_4=0x7f11006a;
        public static int dtmf_5=0x7f11006b;
        public static int dtmf_6=0x7f11006c;
        public static int dtmf_7=0x7f11006d;
        public static int dtmf_8=0x7f11006e;
        public static int dtmf_9=0x7f11006f;
        public static int dtmf_a=0x7f110070;
        public static int dtmf_asterisk=0x7f110071;
        public static int dtmf_b=0x7f110072;
        public static int dtmf_c=0x7f110073;
        public static int dtmf_d=0x7f110074;
        public static int dtmf_dismiss=0x7f110075;
        public static int dtmf_hash=0x7f110076;
        public static int ear_speaker=0x7f110077;
        public static int elapsed_time_label=0x7f110078;
        public static int elite_preferences=0x7f110079;
        public static int email_log_files=0x7f11007a;
        public static int email_settings=0x7f11007b;
        public static int encryption_enabled=0x7f11007c;
        public static int error_dialog_acknowledge=0x7f11007e;
        public static int error_dialog_title=0x7f11007f;
        public static int failed_to_connect=0x7f110085;
        public static int failed_to_login=0x7f110086;
        public static int foreground_channel_name=0x7f110087;
        public static int foreground_notification_text=0x7f110088;
        public static int fps=0x7f110089;
        public static int header=0x7f11008a;
        public static int headset=0x7f11008b;
        public static int http_ua=0x7f11008d;
        public static int information_dialog_title=0x7f11008f;
        public static int issue_log_file_name=0x7f110090;
        public static int issue_log_file_name_elite=0x7f110091;
        public static int kbps=0x7f110093;
        public static int key=0x7f110094;
        public static int locale=0x7f110095;
        public static int log_file_name=0x7f110096;
        public static int log_to_device=0x7f110097;
        public static int logging_settings=0x7f110098;
        public static int menu_background_text_audio=0x7f1100bf;
        public static int menu_background_text_elite=0x7f1100c0;
        public static int menu_background_text_oceana=0x7f1100c1;
        public static int menu_background_text_video=0x7f1100c2;
        public static int menu_details_header=0x7f1100c3;
        public static int ms=0x7f1100c4;
        public static int no_device_to_switch=0x7f110103;
        public static int no_log_files_found=0x7f110104;
        public static int packets=0x7f110106;
        public static int platformType=0x7f11010c;
        public static int platformTypeElite=0x7f11010d;
        public static int platformTypeOceana=0x7f11010e;
        public static int preference_aawg_port=0x7f11010f;
        public static int preference_aawg_port_elite=0x7f110110;
        public static int preference_aawg_secure=0x7f110111;
        public static int preference_aawg_secure_elite=0x7f110112;
        public static int preference_aawg_server=0x7f110113;
        public static int preference_aawg_server_elite=0x7f110114;
        public static int preference_aawg_url_path=0x7f110115;
        public static int preference_aawg_url_path_elite=0x7f110116;
        public static int preference_amc_port=0x7f110117;
        public static int preference_amc_server=0x7f110118;
        public static int preference_amc_url_path=0x7f110119;
        public static int preference_context=0x7f11011a;
        public static int preference_context_elite=0x7f11011b;
        public static int preference_display_name=0x7f11011d;
        public static int preference_display_name_elite=0x7f11011e;
        public static int preference_email_address=0x7f11011f;
        public static int preference_email_address_elite=0x7f110120;
        public static int preference_empty=0x7f110121;
        public static int preference_locale=0x7f110122;
        public static int preference_locale_elite=0x7f110123;
        public static int preference_log_file_name=0x7f110124;
        public static int preference_log_file_name_elite=0x7f110125;
        public static int preference_log_to_device=0x7f110126;
        public static int preference_log_to_device_elite=0x7f110127;
        public static int preference_number_to_call=0x7f110128;
        public static int preference_number_to_call_elite=0x7f110129;
        public static int preference_priority=0x7f11012a;
        public static int preference_priority_elite=0x7f11012b;
        public static int preference_resource_id=0x7f11012c;
        public static int preference_resource_id_elite=0x7f11012d;
        public static int preference_secure_login=0x7f11012e;
        public static int preference_source_name=0x7f11012f;
        public static int preference_source_name_elite=0x7f110130;
        public static int preference_strategy=0x7f110131;
        public static int preference_strategy_elite=0x7f110132;
        public static int preference_token_port=0x7f110133;
        public static int preference_token_port_elite=0x7f110134;
        public static int preference_token_secure=0x7f110135;
        public static int preference_token_secure_elite=0x7f110136;
        public static int preference_token_server=0x7f110137;
        public static int preference_token_server_elite=0x7f110138;
        public static int preference_token_url_path=0x7f110139;
        public static int preference_token_url_path_elite=0x7f11013a;
        public static int preference_topic=0x7f11013b;
        public static int preference_topic_elite=0x7f11013c;
        public static int preference_user_name=0x7f11013d;
        public static int preference_user_name_elite=0x7f11013e;
        public static int priority=0x7f11013f;
        public static int receive=0x7f110140;
        public static int report_issue=0x7f110141;
        public static int resources_work_api=0x7f110142;
        public static int resources_work_api_elite=0x7f110143;
        public static int secure_login=0x7f110148;
        public static int security_settings=0x7f110149;
        public static int select_audio_device=0x7f11014a;
        public static int send=0x7f11014b;
        public static int services_work_api=0x7f11014c;
        public static int services_work_api_elite=0x7f11014d;
        public static int sip_ua=0x7f110150;
        public static int speaker=0x7f110151;
        public static int splash_string_tagline=0x7f110152;
        public static int strategy_idle=0x7f110154;
        public static int strategy_occupied=0x7f110155;
        public static int support=0x7f110157;
        public static int tls=0x7f110158;
        public static int token_port=0x7f110159;
        public static int token_secure=0x7f11015a;
        public static int token_url_path=0x7f11015b;
        public static int udp=0x7f11015c;
        public static int uncaught_exception_email_log_files=0x7f11015d;
        public static int unknown_failure=0x7f11015e;
        public static int value=0x7f110161;
        public static int video_call=0x7f110162;
        public static int video_can_be_enabled_threshold_crossed=0x7f110163;
        public static int video_disabled=0x7f110164;
        public static int video_disabled_due_to_unacceptable_quality=0x7f110165;
        public static int video_quality_not_satisfactory=0x7f110166;
        public static int video_statistics=0x7f110167;
        public static int zero_zero=0x7f110169;
        public static int amc_server=0x7f11016a;
        public static int aawg_server=0x7f11016b;
        public static int token_server=0x7f11016c;

        private string() {}
    }
    public static final class style {
        public static int AppBarOverlay=0x7f12000b;
        public static int AppTheme=0x7f12000c;
        public static int MyOverflowButtonStyle=0x7f120139;
        public static int PopupOverlay=0x7f120148;
        public static int TransparentActionBar=0x7f12030f;
        public static int headerTextStyle=0x7f120490;

        private style() {}
    }
    public static final class xml {
        public static int attributes=0x7f140000;
        public static int network_security_config=0x7f140001;
        public static int preferences=0x7f140002;
        public static int preferences_elite=0x7f140003;
        public static int provider_paths=0x7f140004;

        private xml() {}
    }
}
