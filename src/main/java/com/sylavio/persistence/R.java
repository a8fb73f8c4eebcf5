package com.sylavio.persistence;

public final class R
{
  public static final class drawable
  {
    public static final int ic_launcher = 2130837812;
    public static final int one_pixel = 2130838072;
  }

  public static final class string
  {
    public static final int app_name = 2131165279;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 2131361804;
    public static final int AppTheme = 2131361937;
  }
}
