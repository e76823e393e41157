package app.res.drawable;

/**
 * Every number here equals the same-named field in ThemeDrawables, so a switch naming both as case
 * labels fails to compile as a duplicate; change both together.
 */
public final class AppDrawables {

  public static final int notification_tile_bg      = 2131231074;
  public static final int notification_template_icon_bg     = 2131231072;
  public static final int notification_template_icon_low_bg = 2131231073;
  public static final int notification_bg              = 2131231065;
  public static final int notification_bg_low          = 2131231066;
  public static final int notification_icon_background = 2131231071;
  public static final int notification_action_background   = 2131231064;
  public static final int notify_panel_notification_icon_bg = 2131231075;
  public static final int notification_bg_low_normal = 2131231067;
  public static final int notification_bg_low_pressed = 2131231068;
  public static final int notification_bg_normal =2131231069;
  public static final int notification_bg_normal_pressed = 2131231070;

  public static final int abc_vector_test = 2131230812;

}
