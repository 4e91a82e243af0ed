package br.com.zalranix.app;

public final class R {

  private R() {}

  public static final class drawable {
    public static int zalranix_logo_en = 0x7f0800a3;
    public static int evolution_background = 0x7f0800a2;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_Zalranix = 0x7f110147;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;
    private xml() {}
  }
}
