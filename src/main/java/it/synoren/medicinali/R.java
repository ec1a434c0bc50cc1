package it.synoren.medicinali;

public final class R {
  private R() {}

  public static final class color {
    public static int card = 2131034159;

    public static int clay = 2131034164;

    public static int green = 2131034211;

    public static int ink = 2131034214;

    public static int line = 2131034215;

    public static int muted = 2131034870;

    public static int paper = 2131034873;

    private color() {}
  }

  public static final class drawable {
    public static int flag_bg = 2131165318;

    public static int ic_blister = 2131165320;

    public static int row_bg = 2131165411;

    private drawable() {}
  }

  public static final class id {
    public static int addButton = 2131230788;

    public static int barcode = 2131230802;

    public static int blisterButton = 2131230807;

    public static int brand = 2131230811;

    public static int count = 2131230843;

    public static int detail = 2131230860;

    public static int emptyView = 2131230883;

    public static int flag = 2131230903;

    public static int list = 2131230945;

    public static int loginButton = 2131230948;

    public static int loginProgress = 2131230949;

    public static int logoutButton = 2131230950;

    public static int manualButton = 2131230952;

    public static int message = 2131230977;

    public static int meta = 2131230978;

    public static int onHand = 2131231028;

    public static int pack = 2131231045;

    public static int packImage = 2131231046;

    public static int photoButton = 2131231058;

    public static int query = 2131231066;

    public static int restockButton = 2131231071;

    public static int results = 2131231072;

    public static int scanButton = 2131231084;

    public static int searchButton = 2131231091;

    public static int shortfall = 2131231106;

    public static int takeButton = 2131231152;

    public static int timerCount = 2131231170;

    public static int timerLabel = 2131231171;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_search = 2131427358;

    public static int item_drug = 2131427379;

    public static int item_medication = 2131427380;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {}
  }

  public static final class style {
    public static int Theme_Medicinali = 2131821172;

    public static int Widget_Medicinali_Button = 2131821670;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;

    private xml() {}
  }
}
