package com.velvoza;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_qr_close = 2131230901;
    public static int ic_qr_torch = 2131230902;
    public static int rn_edit_text_material = 2131230983;
    public static int src_assets_logomark = 2131230984;
  }

  public static final class id {
    private id() {}

    public static int qr_camera = 2131296676;
    public static int qr_close = 2131296677;
    public static int qr_toolbar = 2131296678;
    public static int qr_torch = 2131296679;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361863;
  }

  public static final class layout {
    private layout() {}

    public static int qr_scanner = 2131492984;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int expo_runtime_version = 2131820654;
    public static int qr_close = 2131820801;
    public static int qr_title = 2131820802;
    public static int qr_torch_off = 2131820803;
    public static int qr_torch_on = 2131820804;
    public static int react_native_dev_server_ip = 2131820806;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017152;
  }
}
