package de.zenlavia.pancakebandits.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f040000;

    public static int icon = 0x7f040007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_PancakeBandits = 0x7f09000a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0b0000;
  }
}
