package com.velvavio.iclinicsalud;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notice = 0x7f04001c;
    public static int iclinic_logo = 0x7f040020;
    public static int iclinic_symbol = 0x7f040021;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f0a0042;
    public static int google_api_key = 0x7f0a0043;
    public static int google_app_id = 0x7f0a0044;
    public static int google_crash_reporting_api_key = 0x7f0a0045;
    public static int google_storage_bucket = 0x7f0a0046;
    public static int project_id = 0x7f0a0093;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    private xml() {}
  }
}
