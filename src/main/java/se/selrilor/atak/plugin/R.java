package se.selrilor.atak.plugin;

public final class R
{
    private R() {
    }

    public static final class string {
        public static int app_name = 2130968577;
        public static int app_desc = 2130968576;
        public static int versionName = 2130968578;

        private string() {
        }
    }

    public static final class style {
        public static int unpaddedButton = 2131034123;
        public static int ATAKTheme = 2131034117;
        public static int PopupMenuTextAppearance = 2131034121;
        public static int ATAKEditText = 2131034112;
        public static int ATAKSpinner = 2131034114;
        public static int darkButton = 2131034122;
        public static int AppBaseTheme = 2131034118;
        public static int ATAKSpinnerDropDownItem = 2131034115;
        public static int ATAKSpinnerItem = 2131034116;
        public static int ATAKPluginTheme = 2131034113;
        public static int FullDropdownStyle = 2131034120;
        public static int AppTheme = 2131034119;

        private style() {
        }
    }

    public static final class dimen {
        public static int auto_margin = 2130837504;
        public static int fontSize = 2130837505;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int new_dark_button_disabled = 2130903043;
        public static int new_dark_button_bg = 2130903042;
        public static int ic_launcher = 2130903041;
        public static int btn_gray = 2130903040;
        public static int new_dark_button_selected = 2130903044;

        private drawable() {
        }
    }

    public static final class xml {
        public static int com_android_vending_archive_opt_out = 2131099648;

        private xml() {
        }
    }

    public static final class color {
        public static int darker_gray = 2130771968;
        public static int heading_yellow = 2130771969;
        public static int white = 2130771970;

        private color() {
        }
    }
}
