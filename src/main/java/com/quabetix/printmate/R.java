package com.quabetix.printmate;

/**
 * Resource ids for PrintMate.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f020002;
    public static int ink = 0x7f020005;
    public static int label_blue = 0x7f020006;
    public static int muted = 0x7f020007;
    public static int page_bg = 0x7f02000a;
    public static int white = 0x7f02000b;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_print = 0x7f040007;

    private drawable() {}
  }

  public static final class id {
    public static int app_version = 0x7f050026;
    public static int bar = 0x7f050028;
    public static int change_unit = 0x7f05002b;
    public static int panel = 0x7f05003d;
    public static int panel_text = 0x7f05003e;
    public static int panel_title = 0x7f05003f;
    public static int primary = 0x7f050040;
    public static int progress = 0x7f050041;
    public static int root = 0x7f050045;
    public static int secondary = 0x7f050046;
    public static int unit_name = 0x7f050058;
    public static int web = 0x7f05005d;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f070000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int app_version = 0x7f0a0002;
    public static int cancel = 0x7f0a000a;
    public static int change_unit = 0x7f0a000b;
    public static int connecting_text = 0x7f0a000c;
    public static int connecting_title = 0x7f0a000d;
    public static int lost_text = 0x7f0a0018;
    public static int lost_title = 0x7f0a0019;
    public static int manual_invalid = 0x7f0a001a;
    public static int manual_password_hint = 0x7f0a001b;
    public static int manual_ssid_hint = 0x7f0a001c;
    public static int manual_title = 0x7f0a001d;
    public static int ok = 0x7f0a001e;
    public static int page_error_text = 0x7f0a001f;
    public static int page_error_title = 0x7f0a0020;
    public static int pair_manual = 0x7f0a0021;
    public static int pair_scan = 0x7f0a0022;
    public static int pair_text = 0x7f0a0023;
    public static int pair_title = 0x7f0a0024;
    public static int print_channel = 0x7f0a0025;
    public static int print_failed = 0x7f0a0026;
    public static int print_printer_description = 0x7f0a0027;
    public static int print_ready_text = 0x7f0a0028;
    public static int print_ready_title = 0x7f0a0029;
    public static int scan_not_printmate = 0x7f0a002a;
    public static int scan_prompt = 0x7f0a002b;
    public static int share_too_large = 0x7f0a002c;
    public static int share_unreadable = 0x7f0a002d;
    public static int try_again = 0x7f0a002f;
    public static int unavailable_text = 0x7f0a0030;
    public static int unavailable_title = 0x7f0a0031;
    public static int use_another = 0x7f0a0032;

    private string() {}
  }

  public static final class style {
    public static int Theme_PrintMate = 0x7f0b0005;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0d0000;
    public static int printservice = 0x7f0d0001;

    private xml() {}
  }
}
