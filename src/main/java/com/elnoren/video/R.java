package com.elnoren.video;

public final class R {

    public static final class attr {
        public static final int animAngle = 2130771977;
        public static final int animZ = 2130771976;
        public static final int animationDuration = 2130771974;
        public static final int cellHSpan = 2130771992;
        public static final int cellVSpan = 2130771993;
        public static final int cellX = 2130771990;
        public static final int cellY = 2130771991;
        public static final int columnWidth = 2130771968;
        public static final int dynamic = 2130771971;
        public static final int fadeColor = 2130771987;
        public static final int frame = 2130771984;
        public static final int heightPercentToParent = 2130771986;
        public static final int horizontalSpacing = 2130771969;
        public static final int icon = 2130771980;
        public static final int itemId = 2130771979;
        public static final int label = 2130771981;
        public static final int landscapeCellHSpan = 2130772000;
        public static final int landscapeCellVSpan = 2130772001;
        public static final int landscapeCellX = 2130771998;
        public static final int landscapeCellY = 2130771999;
        public static final int longAxisCells = 2130771989;
        public static final int originZ = 2130771973;
        public static final int portraitCellHSpan = 2130771996;
        public static final int portraitCellVSpan = 2130771997;
        public static final int portraitCellX = 2130771994;
        public static final int portraitCellY = 2130771995;
        public static final int selected = 2130771982;
        public static final int shortAxisCells = 2130771988;
        public static final int tabLayout = 2130771983;
        public static final int translateAnimationInterpolator = 2130771970;
        public static final int verticalSpacing = 2130771978;
        public static final int widthPercentToParent = 2130771985;
        public static final int zOrderOnTop = 2130771972;
        public static final int zdeep = 2130771975;
    }

    public static final class color {
        public static final int audio_bg = 2131296261;
        public static final int black = 2131296259;
        public static final int gray = 2131296258;
        public static final int list_content_text = 2131296260;
        public static final int trans = 2131296256;
        public static final int white = 2131296257;
    }

    public static final class drawable {
        public static final int all_black_button_xml = 2130837506;
        public static final int all_black_null_default = 2130837507;
        public static final int all_black_null_selected = 2130837508;
        public static final int audio_bottom_bg = 2130837532;
        public static final int audio_gridview_item_bg = 2130837533;
        public static final int audio_gridview_item_ibtn_bg = 2130837534;
        public static final int audio_item_default = 2130837535;
        public static final int audio_item_selected = 2130837536;
        public static final int audio_pause = 2130837537;
        public static final int audio_start = 2130837538;
        public static final int audio_top_bg = 2130837539;
        public static final int ic_launcher = 2130837658;
        public static final int seekbar_process_img = 2130837883;
        public static final int seekbar_process_thumb = 2130837884;
        public static final int seekbar_volume_img = 2130837889;
        public static final int seekbar_volume_thumb = 2130837890;
        public static final int video_view_episode_default = 2130837967;
        public static final int video_view_episode_selected = 2130837968;
        public static final int video_view_loading = 2130837969;
        public static final int video_view_pause = 2130837970;
        public static final int video_view_play = 2130837971;
        public static final int video_view_process_adjust_ball = 2130837972;
        public static final int video_view_process_back = 2130837973;
        public static final int video_view_process_forward = 2130837974;
        public static final int video_view_toolbar_back = 2130837975;
        public static final int video_view_volume_adjust_ball = 2130837976;
        public static final int video_view_volume_back = 2130837977;
        public static final int video_view_volume_forward = 2130837978;
        public static final int video_view_volume_switch = 2130837979;
        public static final int video_view_volume_switch_mute = 2130837980;
    }

    public static final class id {
        public static final int SecondaryProgress = 16842752;
        public static final int audio_pb_wait = 2131427355;
        public static final int bottom_bar = 2131427349;
        public static final int btnNum = 2131427357;
        public static final int dialog_detail_abstract = 2131427556;
        public static final int dialog_detail_score = 2131427553;
        public static final int dialog_detail_score_count = 2131427554;
        public static final int dialog_detail_speaker = 2131427555;
        public static final int dialog_detail_subject = 2131427552;
        public static final int dialog_detail_title = 2131427551;
        public static final int glView = 2131427917;
        public static final int grlContainer = 2131427342;
        public static final int gvContent = 2131427345;
        public static final int ibtn_play = 2131427351;
        public static final int ll_seekbar = 2131427352;
        public static final int loadingBar1 = 2131427348;
        public static final int loadingBar2 = 2131427350;
        public static final int lv_download_file_list = 2131427570;
        public static final int pb_download_item_progress = 2131427572;
        public static final int relayout = 2131427356;
        public static final int rlWaitNext = 2131427346;
        public static final int rlWaitPrevious = 2131427347;
        public static final int seekbar_play = 2131427354;
        public static final int tab_button_icon = 2131427915;
        public static final int tab_button_label = 2131427916;
        public static final int top_bar = 2131427343;
        public static final int tvTitle = 2131427344;
        public static final int tv_current_time = 2131427353;
        public static final int tv_download_item_file_size = 2131427575;
        public static final int tv_download_item_progress = 2131427573;
        public static final int tv_download_item_speed = 2131427576;
        public static final int tv_download_item_status = 2131427574;
        public static final int tv_download_item_video_name = 2131427571;
        public static final int video_hScrollView_episode_buttons = 2131427901;
        public static final int video_ib_download = 2131427912;
        public static final int video_ib_play_pause = 2131427906;
        public static final int video_ib_video_detail_info = 2131427911;
        public static final int video_ib_volume_switch = 2131427908;
        public static final int video_iv_wait = 2131427899;
        public static final int video_linearLayout_episode_buttons = 2131427902;
        public static final int video_pb_wait = 2131427900;
        public static final int video_relativeLayout_toolbar = 2131427909;
        public static final int video_sb_process_play = 2131427905;
        public static final int video_sb_volume = 2131427907;
        public static final int video_sv_show_video = 2131427898;
        public static final int video_tv_time = 2131427904;
        public static final int video_tv_video_name = 2131427910;
        public static final int view_video_ctrl = 2131427903;
    }

    public static final class layout {
        public static final int audio_play = 2130903042;
        public static final int audio_play_list_item = 2130903043;
        public static final int detail_info_dialog = 2130903101;
        public static final int file_download = 2130903104;
        public static final int file_download_item = 2130903105;
        public static final int ssvideo_player = 2130903186;
        public static final int tab_button = 2130903188;
        public static final int tab_host_activity = 2130903189;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int loading_more = 2131165185;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int Text_Content_14 = 2131230745;
        public static final int Text_White_16 = 2131230744;
        public static final int app_logo_shadow = 2131230737;
        public static final int classify_selected_item = 2131230741;
        public static final int text_12_white = 2131230738;
        public static final int text_14_black = 2131230722;
        public static final int text_14_dark_wood = 2131230732;
        public static final int text_14_wood = 2131230727;
        public static final int text_16_black = 2131230723;
        public static final int text_16_dark_wood = 2131230733;
        public static final int text_16_white = 2131230739;
        public static final int text_16_wood = 2131230728;
        public static final int text_18_white = 2131230740;
        public static final int text_20_black = 2131230724;
        public static final int text_20_dark_wood = 2131230734;
        public static final int text_20_white = 2131230742;
        public static final int text_20_wood = 2131230729;
        public static final int text_22_black = 2131230725;
        public static final int text_22_dark_wood = 2131230735;
        public static final int text_22_wood = 2131230730;
        public static final int text_24_black = 2131230726;
        public static final int text_24_dark_wood = 2131230736;
        public static final int text_24_white = 2131230743;
        public static final int text_24_wood = 2131230731;
    }

    public static final class styleable {
        public static final int AbsAdapterView_android_minHeight = 1;
        public static final int AbsAdapterView_android_minWidth = 0;
        public static final int AbsAdapterView_columnWidth = 2;
        public static final int AbsAdapterView_horizontalSpacing = 3;
        public static final int AbsAdapterView_translateAnimationInterpolator = 4;
        public static final int CellLayout_Layout_cellHSpan = 2;
        public static final int CellLayout_Layout_cellVSpan = 3;
        public static final int CellLayout_Layout_cellX = 0;
        public static final int CellLayout_Layout_cellY = 1;
        public static final int CellLayout_Layout_landscapeCellHSpan = 10;
        public static final int CellLayout_Layout_landscapeCellVSpan = 11;
        public static final int CellLayout_Layout_landscapeCellX = 8;
        public static final int CellLayout_Layout_landscapeCellY = 9;
        public static final int CellLayout_Layout_portraitCellHSpan = 6;
        public static final int CellLayout_Layout_portraitCellVSpan = 7;
        public static final int CellLayout_Layout_portraitCellX = 4;
        public static final int CellLayout_Layout_portraitCellY = 5;
        public static final int CellLayout_longAxisCells = 1;
        public static final int CellLayout_shortAxisCells = 0;
        public static final int ExtAttribute_fadeColor = 0;
        public static final int GLViewSwitcher_animationDuration = 3;
        public static final int GLViewSwitcher_dynamic = 0;
        public static final int GLViewSwitcher_originZ = 2;
        public static final int GLViewSwitcher_zOrderOnTop = 1;
        public static final int GLViewSwitcher_zdeep = 4;
        public static final int GridView_verticalSpacing = 0;
        public static final int MaskView_frame = 0;
        public static final int MaskView_heightPercentToParent = 2;
        public static final int MaskView_widthPercentToParent = 1;
        public static final int SliderViewSwitcher_animAngle = 1;
        public static final int SliderViewSwitcher_animZ = 0;
        public static final int TabButton_icon = 1;
        public static final int TabButton_itemId = 0;
        public static final int TabButton_label = 2;
        public static final int TabButton_selected = 3;
        public static final int TabButton_tabLayout = 4;
        public static final int[] CellLayout_Layout = {R.attr.cellX, R.attr.cellY, R.attr.cellHSpan, R.attr.cellVSpan, R.attr.portraitCellX, R.attr.portraitCellY, R.attr.portraitCellHSpan, R.attr.portraitCellVSpan, R.attr.landscapeCellX, R.attr.landscapeCellY, R.attr.landscapeCellHSpan, R.attr.landscapeCellVSpan};
        public static final int[] SliderViewSwitcher = {R.attr.animZ, R.attr.animAngle};
        public static final int[] TabButton = {R.attr.itemId, R.attr.icon, R.attr.label, R.attr.selected, R.attr.tabLayout};
        public static final int[] CellLayout = {R.attr.shortAxisCells, R.attr.longAxisCells};
        public static final int[] GLViewSwitcher = {R.attr.dynamic, R.attr.zOrderOnTop, R.attr.originZ, R.attr.animationDuration, R.attr.zdeep};
        public static final int[] ExtAttribute = {R.attr.fadeColor};
        public static final int[] GridView = {R.attr.verticalSpacing};
        public static final int[] AbsAdapterView = {16843071, 16843072, R.attr.columnWidth, R.attr.horizontalSpacing, R.attr.translateAnimationInterpolator};
        public static final int[] MaskView = {R.attr.frame, R.attr.widthPercentToParent, R.attr.heightPercentToParent};
    }
}
