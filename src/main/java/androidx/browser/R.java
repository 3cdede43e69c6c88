package androidx.browser;

public final class R {
    private R() {
    }

    public static final class color {
        public static int browser_actions_bg_grey = 2131034204;
        public static int browser_actions_divider_color = 2131034205;
        public static int browser_actions_text_color = 2131034206;
        public static int browser_actions_title_color = 2131034207;

        private color() {
        }
    }

    public static final class dimen {
        public static int browser_actions_context_menu_max_width = 2131099730;
        public static int browser_actions_context_menu_min_padding = 2131099731;

        private dimen() {
        }
    }

    public static final class id {
        public static int browser_actions_header_text = 2131296495;
        public static int browser_actions_menu_item_icon = 2131296496;
        public static int browser_actions_menu_item_text = 2131296497;
        public static int browser_actions_menu_items = 2131296498;
        public static int browser_actions_menu_view = 2131296499;

        private id() {
        }
    }

    public static final class layout {
        public static int browser_actions_context_menu_page = 2131492907;
        public static int browser_actions_context_menu_row = 2131492908;

        private layout() {
        }
    }

    public static final class string {
        public static int copy_toast_msg = 2131886148;
        public static int fallback_menu_item_copy_link = 2131886155;
        public static int fallback_menu_item_open_in_browser = 2131886156;
        public static int fallback_menu_item_share_link = 2131886157;

        private string() {
        }
    }

    public static final class xml {
        public static int image_share_filepaths = 2132082688;

        private xml() {
        }
    }
}
