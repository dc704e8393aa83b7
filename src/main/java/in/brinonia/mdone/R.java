package in.brinonia.mdone;

public final class R {
  private R() { }
  public static final class color {
    public static int mdp_icon_background = 0x7f02000d;
    private color() { }
  }
  public static final class drawable {
    public static int ic_notification = 0x7f040015;
    public static int mdp_icon = 0x7f040016;
    public static int mdp_icon_adaptive = 0x7f040017;
    private drawable() { }
  }
  public static final class string {
    public static int gcm_defaultSenderId = 0x7f090013;
    public static int google_api_key = 0x7f090014;
    public static int google_app_id = 0x7f090015;
    public static int google_crash_reporting_api_key = 0x7f090016;
    public static int google_storage_bucket = 0x7f090017;
    public static int project_id = 0x7f090018;
    private string() { }
  }
  public static final class style {
    public static int MDOneTheme = 0x7f0a0000;
    private style() { }
  }
}
