package kr.belvirex.easyappliance;

/** Application-level references to app resources. */
public final class R {
  private R() {}

  /** Color resources. */
  public static final class color {
    public static int brand_background = 2130837506;

    public static int brand_primary = 2130837507;

    public static int ic_launcher_background = 2130837510;

    private color() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int ic_launcher_foreground = 2130968583;

    public static int img_aircon = 2130968584;

    public static int img_aircon_stand = 2130968585;

    public static int img_device = 2130968586;

    public static int img_fridge = 2130968587;

    public static int img_tv = 2130968588;

    public static int img_washer = 2130968589;

    private drawable() {}
  }

  /** Mipmap resources (launcher icons). */
  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 2131296257;

    private string() {}
  }

  /** Style resources. */
  public static final class style {
    public static int Theme_EasyAppliance = 2131361802;

    private style() {}
  }

  /** XML resources. */
  public static final class xml {
    public static int file_paths = 2131492864;

    private xml() {}
  }
}
