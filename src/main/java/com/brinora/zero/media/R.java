package com.brinora.zero.media;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099723;

    public static int colorPrimaryDark = 2131099724;

    public static int iconBackground = 2131099791;

    public static int splashscreen_background = 2131100483;

    private color() {}
  }

  public static final class drawable {
    public static int assets_images_background_zero = 2131230839;

    public static int assets_images_card_placeholder = 2131230840;

    public static int assets_images_googledrivelogo = 2131230841;

    public static int assets_images_googlephotoslogo = 2131230842;

    public static int assets_images_media_logo = 2131230843;

    public static int assets_images_media_mark = 2131230844;

    public static int assets_images_media_mark_tile = 2131230845;

    public static int assets_images_media_mark_trim = 2131230846;

    public static int assets_images_onboarding_subtitle_preview = 2131230847;

    public static int assets_images_person_placeholder = 2131230848;

    public static int assets_images_play_half_left = 2131230849;

    public static int assets_images_play_half_right = 2131230850;

    public static int assets_images_search_medium = 2131230851;

    public static int assets_images_zero_word = 2131230852;

    public static int ic_launcher_background = 2131231079;

    public static int node_modules_exporouter_assets_arrow_down = 2131231402;

    public static int node_modules_exporouter_assets_error = 2131231403;

    public static int node_modules_exporouter_assets_file = 2131231404;

    public static int node_modules_exporouter_assets_forward = 2131231405;

    public static int node_modules_exporouter_assets_pkg = 2131231406;

    public static int node_modules_exporouter_assets_sitemap = 2131231407;

    public static int node_modules_exporouter_assets_unmatched = 2131231408;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231409;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231410;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231411;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231412;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231413;

    public static int rn_edit_text_material = 2131231472;

    public static int splashscreen_logo = 2131231480;

    public static int tv_banner = 2131231484;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427404;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_fonts_ibmplexmonobold = 2131886080;

    public static int assets_fonts_ibmplexmonoregular = 2131886081;

    public static int assets_fonts_spacegrotesk = 2131886082;

    public static int assets_fonts_spacegroteskbold = 2131886083;

    public static int assets_fonts_spacegroteskmedium = 2131886084;

    public static int keep = 2131886086;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886087;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951647;

    public static int expo_splash_screen_resize_mode = 2131951849;

    public static int expo_splash_screen_status_bar_translucent = 2131951850;

    public static int react_native_dev_server_ip = 2131952030;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017751;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2132148227;

    private xml() {}
  }
}
