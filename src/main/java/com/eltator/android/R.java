package com.eltator.android;

public final class R {
  private R() {}

  public static final class color {
    public static int versa_primary=0x7f020006;
    public static int versa_primary_dark=0x7f020007;

    private color() {}
  }
  public static final class drawable {
    public static int bg_printer_fab=0x7f040000;
    public static int ic_launcher=0x7f040007;
    public static int ic_printer_24=0x7f040008;

    private drawable() {}
  }
  public static final class id {
    public static int action_select_printer=0x7f050024;
    public static int progressBar=0x7f050038;
    public static int rootLayout=0x7f05003b;
    public static int selectPrinterButton=0x7f05003c;
    public static int webView=0x7f05004f;

    private id() {}
  }
  public static final class layout {
    public static int activity_main=0x7f070000;

    private layout() {}
  }
  public static final class menu {
    public static int main_menu=0x7f080000;

    private menu() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f090000;
    public static int ic_launcher_round=0x7f090001;

    private mipmap() {}
  }
  public static final class string {
    public static int app_name=0x7f0a0001;

    private string() {}
  }
  public static final class style {
    public static int Theme_VersaAndroid=0x7f0b0005;

    private style() {}
  }
  public static final class xml {
    public static int file_paths=0x7f0d0000;
    public static int network_security_config=0x7f0d0001;

    private xml() {}
  }
}
