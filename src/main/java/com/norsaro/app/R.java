package com.norsaro.app;

/**
 * Central reference file for Android resources.
 */
public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    /** Background 主背景 */
    public static int bg = 0x7f030002;
    /** Primary 主要色 */
    public static int primary = 0x7f03000f;
    /** Surface 面板背景 */
    public static int surface = 0x7f030012;
  }

  public static final class drawable {
    private drawable() {
    }

    /** 图标资源 */
    public static int ic_launcher_qm = 0x7f050058;
    public static int ic_norsaro_mark = 0x7f050059;
    public static int logo_qm_on_color = 0x7f05005a;
    public static int logo_qm_on_dark = 0x7f05005b;
    public static int logo_qm_ui = 0x7f05005c;
    public static int tv_banner = 0x7f05006a;
  }

  public static final class string {
    private string() {
    }

    /** 应用名称 */
    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {
    }

    /** 主题 */
    public static int Theme_Norsaro = 0x7f0c002d;
    public static int Theme_Norsaro_Player = 0x7f0c002e;
  }

  public static final class xml {
    private xml() {
    }

    /** file paths */
    public static int file_paths = 0x7f0e0000;
  }
}
