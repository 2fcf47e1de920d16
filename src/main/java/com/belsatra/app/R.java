package com.belsatra.app;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int escanear_qr = 0x7f0e001f;
    public static int status_aguarde = 0x7f0e002a;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f070058;
    public static int ic_launcher_background = 0x7f070057;
  }
  public static final class id {
    private id() {}
    public static int btn_escanear = 0x7f080041;
    public static int status = 0x7f080090;
    public static int update_bar = 0x7f0800AE;
    public static int update_text = 0x7f0800AF;
    public static int webview = 0x7f0800B6;
  }
  public static final class color {
    private color() {}
    public static int fundo = 0x7f050031;
    public static int ic_launcher_background = 0x7f050034;
    public static int verde = 0x7f050059;
    public static int verde_escuro = 0x7f05005A;
  }
  public static final class style {
    private style() {}
    public static int Theme_Portaria = 0x7f0F010A;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0B001C;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f110000;
    public static int network_security_config = 0x7f110001;
  }
}
