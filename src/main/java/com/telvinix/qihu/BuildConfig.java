package com.telvinix.qihu;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
