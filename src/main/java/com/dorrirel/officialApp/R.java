package com.dorrirel.officialApp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ns_accent = 0x7f060286;
    public static int ns_blue = 0x7f060287;
    public static int ns_primary = 0x7f060288;
    public static int ns_primaryDark = 0x7f060289;
  }

  public static final class drawable {
    private drawable() {}

    public static int background = 0x7f08007a;
    public static int ic_add_white = 0x7f0800a6;
    public static int ic_launcher = 0x7f0800ad;
    public static int ic_launcher_background = 0x7f0800ae;
    public static int ic_launcher_foreground = 0x7f0800af;
    public static int ic_launcher_round = 0x7f0800b0;
    public static int ic_menu = 0x7f0800b4;
    public static int ic_stat_onesignal_default = 0x7f0800ba;
    public static int icon = 0x7f0800bb;
    public static int logo = 0x7f0800bd;
    public static int splash_screen = 0x7f08011c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0002;
    public static int ic_launcher_background = 0x7f0f0003;
    public static int ic_launcher_foreground = 0x7f0f0004;
    public static int ic_launcher_round = 0x7f0f0005;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001c;
    public static int default_web_client_id = 0x7f120065;
    public static int firebase_database_url = 0x7f120078;
    public static int gcm_defaultSenderId = 0x7f120079;
    public static int google_api_key = 0x7f12007d;
    public static int google_app_id = 0x7f12007e;
    public static int google_crash_reporting_api_key = 0x7f12007f;
    public static int google_storage_bucket = 0x7f120080;
    public static int nativescript_google_maps_api_key = 0x7f120116;
    public static int project_id = 0x7f12014e;
    public static int title_activity_kimera = 0x7f12016c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f130009;
    public static int AppThemeBase = 0x7f13000a;
    public static int LaunchScreenTheme = 0x7f130130;
    public static int LaunchScreenThemeBase = 0x7f130131;
    public static int NativeScriptToolbarStyle = 0x7f130146;
    public static int NativeScriptToolbarStyleBase = 0x7f130147;
    public static int NoActionBar = 0x7f130148;
    public static int SpinnerDatePicker = 0x7f1301a2;
    public static int SpinnerTimePicker = 0x7f1301a3;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f150005;
  }
}
