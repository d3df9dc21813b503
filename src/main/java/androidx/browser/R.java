package androidx.browser;

public final class R {
    private R() {}

    /**
     * Each constant is an Android resource ID for a dimension resource. It is passed to calls such
     * as Resources.getDimensionPixelSize to read the actual size. The numbers must match the
     * compiled resource table. A changed value would look up another resource or throw
     * Resources.NotFoundException.
     */
    public abstract static class dimen {
        public static final int browser_actions_context_menu_max_width = 2131165275;

        public static final int browser_actions_context_menu_min_padding = 2131165276;

        public static final int compat_button_inset_horizontal_material = 2131165280;

        public static final int compat_button_inset_vertical_material = 2131165281;

        public static final int compat_button_padding_horizontal_material = 2131165282;

        public static final int compat_button_padding_vertical_material = 2131165283;

        public static final int compat_control_corner_material = 2131165284;

        public static final int compat_notification_large_icon_max_height = 2131165285;

        public static final int compat_notification_large_icon_max_width = 2131165286;

        /**
         * Values jump between groups, so refer to each ID by name rather than computing one from
         * another.
         */
        public static final int notification_action_icon_size = 2131165563;

        public static final int notification_action_text_size = 2131165564;

        public static final int notification_big_circle_margin = 2131165565;

        public static final int notification_content_margin_start = 2131165566;

        public static final int notification_large_icon_height = 2131165567;

        public static final int notification_large_icon_width = 2131165568;

        public static final int notification_main_column_padding_top = 2131165569;

        public static final int notification_media_narrow_margin = 2131165570;

        public static final int notification_right_icon_size = 2131165571;

        public static final int notification_right_side_padding_top = 2131165572;

        public static final int notification_small_icon_background_padding = 2131165573;

        public static final int notification_small_icon_size_as_large = 2131165574;

        public static final int notification_subtext_size = 2131165575;

        public static final int notification_top_pad = 2131165576;

        public static final int notification_top_pad_large_text = 2131165577;
    }
}
