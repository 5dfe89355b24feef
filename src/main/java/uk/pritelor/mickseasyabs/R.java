package uk.pritelor.mickseasyabs;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app = 2130968576;
    public static int night_detail = 2130968653;
    public static int night_header = 2130968654;
    public static int night_library = 2130968655;
    public static int night_player = 2130968656;
    public static int player_logo = 2130968669;
    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;
    public static int update_paths = 2131427329;
    private xml() {}
  }
}
