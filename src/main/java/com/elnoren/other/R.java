package com.elnoren.other;

public final class R {
    public static final class attr {
        public static final int animAngle = 0x7f010009;
        public static final int animZ = 0x7f010008;
        public static final int animationDuration = 0x7f010006;
        public static final int cellHSpan = 0x7f010018;
        public static final int cellVSpan = 0x7f010019;
        public static final int cellX = 0x7f010016;
        public static final int cellY = 0x7f010017;
        public static final int columnWidth = 0x7f010000;
        public static final int dynamic = 0x7f010003;
        public static final int fadeColor = 0x7f010013;
        public static final int frame = 0x7f010010;
        public static final int heightPercentToParent = 0x7f010012;
        public static final int horizontalSpacing = 0x7f010001;
        public static final int icon = 0x7f01000c;
        public static final int itemId = 0x7f01000b;
        public static final int label = 0x7f01000d;
        public static final int landscapeCellHSpan = 0x7f010020;
        public static final int landscapeCellVSpan = 0x7f010021;
        public static final int landscapeCellX = 0x7f01001e;
        public static final int landscapeCellY = 0x7f01001f;
        public static final int longAxisCells = 0x7f010015;
        public static final int originZ = 0x7f010005;
        public static final int portraitCellHSpan = 0x7f01001c;
        public static final int portraitCellVSpan = 0x7f01001d;
        public static final int portraitCellX = 0x7f01001a;
        public static final int portraitCellY = 0x7f01001b;
        public static final int selected = 0x7f01000e;
        public static final int shortAxisCells = 0x7f010014;
        public static final int tabLayout = 0x7f01000f;
        public static final int translateAnimationInterpolator = 0x7f010002;
        public static final int verticalSpacing = 0x7f01000a;
        public static final int widthPercentToParent = 0x7f010011;
        public static final int zOrderOnTop = 0x7f010004;
        public static final int zdeep = 0x7f010007;
    }
    public static final class color {
        public static final int black = 0x7f090003;
        public static final int gray = 0x7f090002;
        public static final int trans = 0x7f090000;
        public static final int white = 0x7f090001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02009a;
    }
    public static final class id {
        public static final int glView = 0x7f0b024d;
        public static final int tab_button_icon = 0x7f0b024b;
        public static final int tab_button_label = 0x7f0b024c;
    }
    public static final class layout {
        public static final int tab_button = 0x7f030094;
        public static final int tab_host_activity = 0x7f030095;
    }
    public static final class style {
        public static final int text_14_black = 0x7f080002;
        public static final int text_14_dark_wood = 0x7f08000c;
        public static final int text_14_wood = 0x7f080007;
        public static final int text_16_black = 0x7f080003;
        public static final int text_16_dark_wood = 0x7f08000d;
        public static final int text_16_wood = 0x7f080008;
        public static final int text_20_black = 0x7f080004;
        public static final int text_20_dark_wood = 0x7f08000e;
        public static final int text_20_wood = 0x7f080009;
        public static final int text_22_black = 0x7f080005;
        public static final int text_22_dark_wood = 0x7f08000f;
        public static final int text_22_wood = 0x7f08000a;
        public static final int text_24_black = 0x7f080006;
        public static final int text_24_dark_wood = 0x7f080010;
        public static final int text_24_wood = 0x7f08000b;
    }
    public static final class styleable {
        public static final int[] AbsAdapterView = { 0x101013f, 0x1010140, 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AbsAdapterView_android_minHeight = 1;
        public static final int AbsAdapterView_android_minWidth = 0;
        public static final int AbsAdapterView_columnWidth = 2;
        public static final int AbsAdapterView_horizontalSpacing = 3;
        public static final int AbsAdapterView_translateAnimationInterpolator = 4;
        public static final int[] CellLayout = { 0x7f010014, 0x7f010015 };
        public static final int[] CellLayout_Layout = { 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021 };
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
        public static final int[] ExtAttribute = { 0x7f010013 };
        public static final int ExtAttribute_fadeColor = 0;
        public static final int[] GLViewSwitcher = { 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007 };
        public static final int GLViewSwitcher_animationDuration = 3;
        public static final int GLViewSwitcher_dynamic = 0;
        public static final int GLViewSwitcher_originZ = 2;
        public static final int GLViewSwitcher_zOrderOnTop = 1;
        public static final int GLViewSwitcher_zdeep = 4;
        public static final int[] GridView = { 0x7f01000a };
        public static final int GridView_verticalSpacing = 0;
        public static final int[] MaskView = { 0x7f010010, 0x7f010011, 0x7f010012 };
        public static final int MaskView_frame = 0;
        public static final int MaskView_heightPercentToParent = 2;
        public static final int MaskView_widthPercentToParent = 1;
        public static final int[] SliderViewSwitcher = { 0x7f010008, 0x7f010009 };
        public static final int SliderViewSwitcher_animAngle = 1;
        public static final int SliderViewSwitcher_animZ = 0;
        public static final int[] TabButton = { 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f };
        public static final int TabButton_icon = 1;
        public static final int TabButton_itemId = 0;
        public static final int TabButton_label = 2;
        public static final int TabButton_selected = 3;
        public static final int TabButton_tabLayout = 4;
    }
}
