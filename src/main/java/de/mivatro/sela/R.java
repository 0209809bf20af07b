package de.mivatro.sela;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int sela = 2130771968;
    public static int small = 2130771969;
  }

  public static final class raw {
    private raw() {}

    public static int verify = 2130837504;
  }

  public static final class string {
    private string() {}

    public static int active = 2130903040;
    public static int app_name = 2130903041;
  }

  public static final class style {
    private style() {}

    public static int Sela = 2130968576;
  }

  public static final class xml {
    private xml() {}

    public static int exclude = 2131034112;
    public static int network = 2131034113;
  }
}
