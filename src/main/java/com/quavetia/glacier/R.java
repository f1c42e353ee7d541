package com.quavetia.glacier;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099763;
    public static int splashscreen_background = 2131100608;

    private color() {}
  }

  public static final class drawable {
    public static int assets_icons_accounts = 2131230841;
    public static int assets_icons_analytics = 2131230842;
    public static int assets_icons_home = 2131230843;
    public static int assets_icons_transactions = 2131230844;
    public static int ic_launcher_background = 2131230900;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230978;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230979;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230980;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230981;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230982;
    public static int rn_edit_text_material = 2131231000;
    public static int splashscreen_logo = 2131231002;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361865;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_models_embedder = 2131820544;
    public static int assets_models_vocab = 2131820545;
    public static int keep = 2131820547;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886109;
    public static int expo_splash_screen_resize_mode = 2131886197;
    public static int react_native_dev_server_ip = 2131886357;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952288;

    private style() {}
  }
}
