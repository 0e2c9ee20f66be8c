// Stand-in for the ATAK host: the host's notification icon.
package com.atakmap.android.util;

public class ATAKConstants {
    public static int getIconId() { return android.R.drawable.ic_dialog_info; }
}
