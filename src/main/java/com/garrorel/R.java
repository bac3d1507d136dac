package com.garrorel;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int loveboard_background = 0x7f050040;
    public static int garrorel_icon_background = 0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07006d;
    public static int src_assets_appicon = 0x7f07007b;
    public static int src_assets_glowpink = 0x7f07007c;
    public static int src_assets_gradientcrown = 0x7f07007d;
    public static int src_assets_gradientgrayavatar = 0x7f07007e;
    public static int src_assets_gradientmagic = 0x7f07007f;
    public static int src_assets_gradientperfectreply = 0x7f070080;
    public static int src_assets_gradientproborder = 0x7f070081;
    public static int src_assets_tabcrown = 0x7f070082;
    public static int src_assets_tabkeyboard = 0x7f070083;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001d;
    public static int ime_subtype_label = 0x7f0e004e;
    public static int keyboard_name = 0x7f0e004f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}

    public static int method = 0x7f110001;
    public static int network_security_config = 0x7f110002;
    public static int network_security_config_local_cleartext = 0x7f110003;
  }
}
