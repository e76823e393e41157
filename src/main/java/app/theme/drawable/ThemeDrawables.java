/*
 * Holds a fixed table of named int constants, one per drawable name, which other code reads
 * directly by field; there are no methods and no mutable state. Values rise strictly as the names
 * go down in alphabetical order, so no two names share a value, but the runs are broken by gaps
 * where values are skipped. Each field is a static final int set from a literal, so javac inlines
 * the number into every class that reads it, and a changed value here only reaches those callers
 * once they are recompiled.
 */
package app.theme.drawable;

/**
 * Declared final, so no subclass can add or shadow entries; callers only ever read the static
 * fields.
 */
public final class ThemeDrawables {

  /**
   * Lowest value in the table; every later field is larger, which keeps lookups by value
   * unambiguous.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

  public static final int abc_action_bar_item_background_material = 2131230727;

  public static final int abc_btn_borderless_material = 2131230728;

  public static final int abc_btn_check_material = 2131230729;

  public static final int abc_btn_check_material_anim = 2131230730;

  /**
   * Names ending in _000 and _015 sort by their digits, so the _000 entry comes first and gets the
   * value one lower, 2131230731 against 2131230732.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;

  public static final int abc_btn_colored_material = 2131230733;

  public static final int abc_btn_default_mtrl_shape = 2131230734;

  public static final int abc_btn_radio_material = 2131230735;

  public static final int abc_btn_radio_material_anim = 2131230736;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;

  public static final int abc_cab_background_internal_bg = 2131230741;

  public static final int abc_cab_background_top_material = 2131230742;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230743;

  public static final int abc_control_background_material = 2131230744;

  public static final int abc_dialog_material_background = 2131230745;

  public static final int abc_edit_text_material = 2131230746;

  public static final int abc_ic_ab_back_material = 2131230747;

  /**
   * Value 2131230748 is skipped here, so this entry sits two above the one before it rather than
   * one.
   */
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

  public static final int abc_ic_clear_material = 2131230750;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

  public static final int abc_ic_go_search_api_material = 2131230752;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

  public static final int abc_ic_menu_overflow_material = 2131230755;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

  public static final int abc_ic_search_api_material = 2131230759;

  public static final int abc_ic_star_black_16dp = 2131230760;

  public static final int abc_ic_star_black_36dp = 2131230761;

  public static final int abc_ic_star_black_48dp = 2131230762;

  public static final int abc_ic_star_half_black_16dp = 2131230763;

  public static final int abc_ic_star_half_black_36dp = 2131230764;

  public static final int abc_ic_star_half_black_48dp = 2131230765;

  public static final int abc_ic_voice_search_api_material = 2131230766;

  /**
   * The _dark and _light variants sit next to each other, since d sorts before l, and differ by
   * exactly one, 2131230767 and 2131230768.
   */
  public static final int abc_item_background_holo_dark = 2131230767;

  public static final int abc_item_background_holo_light = 2131230768;

  public static final int abc_list_divider_material = 2131230769;

  public static final int abc_list_divider_mtrl_alpha = 2131230770;

  public static final int abc_list_focused_holo = 2131230771;

  public static final int abc_list_longpressed_holo = 2131230772;

  public static final int abc_list_pressed_holo_dark = 2131230773;

  public static final int abc_list_pressed_holo_light = 2131230774;

  /**
   * Each transition entry follows the same dark-then-light order as its neighbours, taking
   * 2131230775 and 2131230776.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

  public static final int abc_list_selector_background_transition_holo_light = 2131230776;

  public static final int abc_list_selector_disabled_holo_dark = 2131230777;

  public static final int abc_list_selector_disabled_holo_light = 2131230778;

  public static final int abc_list_selector_holo_dark = 2131230779;

  public static final int abc_list_selector_holo_light = 2131230780;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

  public static final int abc_popup_background_mtrl_mult = 2131230782;

  public static final int abc_ratingbar_indicator_material = 2131230783;

  public static final int abc_ratingbar_material = 2131230784;

  public static final int abc_ratingbar_small_material = 2131230785;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

  public static final int abc_seekbar_thumb_material = 2131230791;

  public static final int abc_seekbar_tick_mark_material = 2131230792;

  public static final int abc_seekbar_track_material = 2131230793;

  public static final int abc_spinner_mtrl_am_alpha = 2131230794;

  public static final int abc_spinner_textfield_background_material = 2131230795;

  public static final int abc_switch_thumb_material = 2131230796;

  public static final int abc_switch_track_mtrl_alpha = 2131230797;

  public static final int abc_tab_indicator_material = 2131230798;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

  public static final int abc_text_cursor_material = 2131230800;

  /**
   * Handle entries run left, middle, right, each in a dark then light pair, filling 2131230801
   * through 2131230806 with no gaps.
   */
  public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

  public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

  public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

  public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

  public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

  public static final int abc_textfield_default_mtrl_alpha = 2131230808;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

  public static final int abc_textfield_search_material = 2131230811;

  /**
   * Last entry of the unbroken run that starts at 2131230749; the next field jumps by three.
   */
  public static final int abc_vector_test = 2131230812;

  /**
   * Two values, 2131230813 and 2131230814, are skipped between the previous field and this one.
   */
  public static final int avd_hide_password = 2131230815;

  public static final int avd_show_password = 2131230816;

  /**
   * Another gap of two, from 2131230816 up to 2131230819, precedes the btn_ group.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230819;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230820;

  public static final int btn_checkbox_unchecked_mtrl = 2131230821;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230822;

  public static final int btn_radio_off_mtrl = 2131230823;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230824;

  public static final int btn_radio_on_mtrl = 2131230825;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230826;

  /**
   * The jump from 2131230826 to 2131230852 leaves 25 values unused before the design_ group.
   */
  public static final int design_bottom_navigation_item_background = 2131230852;

  public static final int design_fab_background = 2131230853;

  public static final int design_ic_visibility = 2131230854;

  public static final int design_ic_visibility_off = 2131230855;

  public static final int design_password_eye = 2131230856;

  public static final int design_snackbar_background = 2131230857;

  /**
   * The ic_ group starts after a gap from 2131230857 to 2131230879, and its own entries are spread
   * apart rather than consecutive.
   */
  public static final int ic_clock_black_24dp = 2131230879;

  /**
   * This entry sits 23 above the previous one, 2131230879 to 2131230902.
   */
  public static final int ic_keyboard_black_24dp = 2131230902;

  /**
   * Gap from 2131230902 to 2131230911; the four mtrl entries then run consecutively to 2131230914.
   */
  public static final int ic_mtrl_checked_circle = 2131230911;

  public static final int ic_mtrl_chip_checked_black = 2131230912;

  public static final int ic_mtrl_chip_checked_circle = 2131230913;

  public static final int ic_mtrl_chip_close_circle = 2131230914;

  /**
   * The widest jump in the table, 128 values, from 2131230914 to 2131231042.
   */
  public static final int material_cursor_drawable = 2131231042;

  public static final int material_ic_calendar_black_24dp = 2131231043;

  public static final int material_ic_clear_black_24dp = 2131231044;

  public static final int material_ic_edit_black_24dp = 2131231045;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231046;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231047;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231048;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231049;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131231050;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131231051;

  /**
   * After the material_ run ends at 2131231051, two values are skipped before the mtrl_ group.
   */
  public static final int mtrl_dialog_background = 2131231054;

  public static final int mtrl_dropdown_arrow = 2131231055;

  public static final int mtrl_ic_arrow_drop_down = 2131231056;

  public static final int mtrl_ic_arrow_drop_up = 2131231057;

  public static final int mtrl_ic_cancel = 2131231058;

  public static final int mtrl_ic_error = 2131231059;

  public static final int mtrl_popupmenu_background = 2131231060;

  /**
   * The _dark variant follows its plain name directly because the longer name with the same prefix
   * sorts later.
   */
  public static final int mtrl_popupmenu_background_dark = 2131231061;

  public static final int mtrl_tabs_default_indicator = 2131231062;

  /**
   * Ends the run that starts at 2131231054; the following notification block continues with no gap
   * from here.
   */
  public static final int navigation_empty_icon = 2131231063;
  
  /**
   * This block holds twelve consecutive values, 2131231064 to 2131231075, one per name in sorted
   * order.
   */
  public static final int notification_action_background  = 2131231064;

  public static final int notification_bg  = 2131231065;

  /**
   * A shorter name sorts before any longer name that begins with it, so notification_bg_low comes
   * before notification_bg_low_normal and takes the lower value.
   */
  public static final int notification_bg_low = 2131231066;

  public static final int notification_bg_low_normal  = 2131231067;

  public static final int notification_bg_low_pressed = 2131231068;

  public static final int notification_bg_normal  = 2131231069;

  public static final int notification_bg_normal_pressed  = 2131231070;

  public static final int notification_icon_background  = 2131231071;

  public static final int notification_template_icon_bg = 2131231072;

  public static final int notification_template_icon_low_bg = 2131231073;

  public static final int notification_tile_bg  = 2131231074;

  /**
   * notification sorts before notify because i comes before y at the sixth letter, which is why
   * this entry closes the block.
   */
  public static final int notify_panel_notification_icon_bg = 2131231075;

  /**
   * Follows a gap of 56 values, from 2131231075 to 2131231131.
   */
  public static final int test_custom_background = 2131231131;

  /**
   * Values 2131231132 and 2131231133 are skipped before this pair.
   */
  public static final int tooltip_frame_dark  = 2131231134;

  /**
   * Highest value in the table, 2131231135, still 16252512 below Integer.MAX_VALUE, so any entry
   * added after it by the same scheme keeps a positive int.
   */
  public static final int tooltip_frame_light = 2131231135;

}
