package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130968619;
        public static int font = 2130968722;
        public static int fontProviderAuthority = 2130968724;
        public static int fontProviderCerts = 2130968725;
        public static int fontProviderFetchStrategy = 2130968727;
        public static int fontProviderFetchTimeout = 2130968728;
        public static int fontProviderPackage = 2130968729;
        public static int fontProviderQuery = 2130968730;
        public static int fontStyle = 2130968732;
        public static int fontVariationSettings = 2130968733;
        public static int fontWeight = 2130968734;
        public static int ttcIndex = 2130968926;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2131099724;
        public static int notification_icon_bg_color = 2131099725;
        public static int ripple_material_light = 2131099736;
        public static int secondary_text_default_material_light = 2131099738;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131165265;
        public static int compat_button_inset_vertical_material = 2131165266;
        public static int compat_button_padding_horizontal_material = 2131165267;
        public static int compat_button_padding_vertical_material = 2131165268;
        public static int compat_control_corner_material = 2131165269;
        public static int compat_notification_large_icon_max_height = 2131165270;
        public static int compat_notification_large_icon_max_width = 2131165271;
        public static int notification_action_icon_size = 2131165322;
        public static int notification_action_text_size = 2131165323;
        public static int notification_big_circle_margin = 2131165324;
        public static int notification_content_margin_start = 2131165325;
        public static int notification_large_icon_height = 2131165326;
        public static int notification_large_icon_width = 2131165327;
        public static int notification_main_column_padding_top = 2131165328;
        public static int notification_media_narrow_margin = 2131165329;
        public static int notification_right_icon_size = 2131165330;
        public static int notification_right_side_padding_top = 2131165331;
        public static int notification_small_icon_background_padding = 2131165332;
        public static int notification_small_icon_size_as_large = 2131165333;
        public static int notification_subtext_size = 2131165334;
        public static int notification_top_pad = 2131165335;
        public static int notification_top_pad_large_text = 2131165336;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131230901;
        public static int notification_bg = 2131230902;
        public static int notification_bg_low = 2131230903;
        public static int notification_bg_low_normal = 2131230904;
        public static int notification_bg_low_pressed = 2131230905;
        public static int notification_bg_normal = 2131230906;
        public static int notification_bg_normal_pressed = 2131230907;
        public static int notification_icon_background = 2131230908;
        public static int notification_template_icon_bg = 2131230910;
        public static int notification_template_icon_low_bg = 2131230911;
        public static int notification_tile_bg = 2131230912;
        public static int notify_panel_notification_icon_bg = 2131230913;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131361839;
        public static int action_divider = 2131361841;
        public static int action_image = 2131361842;
        public static int action_text = 2131361848;
        public static int actions = 2131361849;
        public static int async = 2131361855;
        public static int blocking = 2131361857;
        public static int chronometer = 2131361866;
        public static int forever = 2131361940;
        public static int icon = 2131361946;
        public static int icon_group = 2131361947;
        public static int info = 2131361950;
        public static int italic = 2131361952;
        public static int line1 = 2131361955;
        public static int line3 = 2131361956;
        public static int normal = 2131361966;
        public static int notification_background = 2131361967;
        public static int notification_main_column = 2131361968;
        public static int notification_main_column_container = 2131361969;
        public static int right_icon = 2131361980;
        public static int right_side = 2131361981;
        public static int tag_transition_group = 2131362024;
        public static int tag_unhandled_key_event_manager = 2131362025;
        public static int tag_unhandled_key_listeners = 2131362026;
        public static int text = 2131362028;
        public static int text2 = 2131362029;
        public static int time = 2131362034;
        public static int title = 2131362035;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131427335;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 2131558445;
        public static int notification_action_tombstone = 2131558446;
        public static int notification_template_custom_big = 2131558453;
        public static int notification_template_icon_group = 2131558454;
        public static int notification_template_part_chronometer = 2131558458;
        public static int notification_template_part_time = 2131558459;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131755100;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131820822;
        public static int TextAppearance_Compat_Notification_Info = 2131820823;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820825;
        public static int TextAppearance_Compat_Notification_Time = 2131820828;
        public static int TextAppearance_Compat_Notification_Title = 2131820830;
        public static int Widget_Compat_NotificationActionContainer = 2131820942;
        public static int Widget_Compat_NotificationActionText = 2131820943;
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968619, 2130968757};
        public static int[] FontFamily = {2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968722, 2130968732, 2130968733, 2130968734, 2130968926};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
    }
}
