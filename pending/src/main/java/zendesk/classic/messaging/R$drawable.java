/*
 * Maps each drawable name to a fixed int identifier, held in public static final fields that
 * callers read by name rather than by number. Every initializer is a literal, so each field is a
 * compile-time constant: the Java compiler copies the number into any class that refers to it, and
 * such a class keeps the old number until it is rebuilt against a changed value. The values rise
 * strictly from top to bottom in the same order as the names, which also proves that no two fields
 * share an identifier. The class holds no other state and cannot be instantiated, so no call or
 * setup has to happen before a field is read.
 */
package zendesk.classic.messaging;

/**
 * Final and holding only static members, the class serves purely as a namespace, and Java source
 * can name it as written because the dollar sign is legal in identifiers. Since the fields are
 * constant variables, they can also appear as case labels in a switch, and any attempt to assign
 * one elsewhere fails to compile.
 */
public final class R$drawable {
   /**
    * The first 79 entries, from here through abc_vector_test, take consecutive values: 2131230856
    * − 2131230778 = 78, so each line adds exactly one and no number in that span is skipped.
    */
   public static final int abc_ab_share_pack_mtrl_alpha = 2131230778;
   public static final int abc_action_bar_item_background_material = 2131230779;
   public static final int abc_btn_borderless_material = 2131230780;
   public static final int abc_btn_check_material = 2131230781;
   public static final int abc_btn_check_material_anim = 2131230782;
   public static final int abc_btn_check_to_on_mtrl_000 = 2131230783;
   public static final int abc_btn_check_to_on_mtrl_015 = 2131230784;
   public static final int abc_btn_colored_material = 2131230785;
   public static final int abc_btn_default_mtrl_shape = 2131230786;
   public static final int abc_btn_radio_material = 2131230787;
   public static final int abc_btn_radio_material_anim = 2131230788;
   public static final int abc_btn_radio_to_on_mtrl_000 = 2131230789;
   public static final int abc_btn_radio_to_on_mtrl_015 = 2131230790;
   public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230791;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230792;
   public static final int abc_cab_background_internal_bg = 2131230793;
   public static final int abc_cab_background_top_material = 2131230794;
   public static final int abc_cab_background_top_mtrl_alpha = 2131230795;
   public static final int abc_control_background_material = 2131230796;
   public static final int abc_dialog_material_background = 2131230797;
   public static final int abc_edit_text_material = 2131230798;
   public static final int abc_ic_ab_back_material = 2131230799;
   public static final int abc_ic_arrow_drop_right_black_24dp = 2131230800;
   public static final int abc_ic_clear_material = 2131230801;
   public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230802;
   public static final int abc_ic_go_search_api_material = 2131230803;
   public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230804;
   public static final int abc_ic_menu_cut_mtrl_alpha = 2131230805;
   public static final int abc_ic_menu_overflow_material = 2131230806;
   public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230807;
   public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230808;
   public static final int abc_ic_menu_share_mtrl_alpha = 2131230809;
   public static final int abc_ic_search_api_material = 2131230810;
   public static final int abc_ic_voice_search_api_material = 2131230811;
   public static final int abc_item_background_holo_dark = 2131230812;
   public static final int abc_item_background_holo_light = 2131230813;
   public static final int abc_list_divider_material = 2131230814;
   public static final int abc_list_divider_mtrl_alpha = 2131230815;
   public static final int abc_list_focused_holo = 2131230816;
   public static final int abc_list_longpressed_holo = 2131230817;
   public static final int abc_list_pressed_holo_dark = 2131230818;
   public static final int abc_list_pressed_holo_light = 2131230819;
   public static final int abc_list_selector_background_transition_holo_dark = 2131230820;
   public static final int abc_list_selector_background_transition_holo_light = 2131230821;
   public static final int abc_list_selector_disabled_holo_dark = 2131230822;
   public static final int abc_list_selector_disabled_holo_light = 2131230823;
   public static final int abc_list_selector_holo_dark = 2131230824;
   public static final int abc_list_selector_holo_light = 2131230825;
   public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230826;
   public static final int abc_popup_background_mtrl_mult = 2131230827;
   public static final int abc_ratingbar_indicator_material = 2131230828;
   public static final int abc_ratingbar_material = 2131230829;
   public static final int abc_ratingbar_small_material = 2131230830;
   public static final int abc_scrubber_control_off_mtrl_alpha = 2131230831;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230832;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230833;
   public static final int abc_scrubber_primary_mtrl_alpha = 2131230834;
   public static final int abc_scrubber_track_mtrl_alpha = 2131230835;
   public static final int abc_seekbar_thumb_material = 2131230836;
   public static final int abc_seekbar_tick_mark_material = 2131230837;
   public static final int abc_seekbar_track_material = 2131230838;
   public static final int abc_spinner_mtrl_am_alpha = 2131230839;
   public static final int abc_spinner_textfield_background_material = 2131230840;
   public static final int abc_star_black_48dp = 2131230841;
   public static final int abc_star_half_black_48dp = 2131230842;
   public static final int abc_switch_thumb_material = 2131230843;
   public static final int abc_switch_track_mtrl_alpha = 2131230844;
   public static final int abc_tab_indicator_material = 2131230845;
   public static final int abc_tab_indicator_mtrl_alpha = 2131230846;
   public static final int abc_text_cursor_material = 2131230847;
   public static final int abc_text_select_handle_left_mtrl = 2131230848;
   public static final int abc_text_select_handle_middle_mtrl = 2131230849;
   public static final int abc_text_select_handle_right_mtrl = 2131230850;
   public static final int abc_textfield_activated_mtrl_alpha = 2131230851;
   public static final int abc_textfield_default_mtrl_alpha = 2131230852;
   public static final int abc_textfield_search_activated_mtrl_alpha = 2131230853;
   public static final int abc_textfield_search_default_mtrl_alpha = 2131230854;
   public static final int abc_textfield_search_material = 2131230855;
   public static final int abc_vector_test = 2131230856;
   /**
    * After abc_vector_test at 2131230856 the sequence jumps to 2131230934, so the 77 numbers
    * strictly between them belong to no field here; a reverse lookup from one of those numbers to
    * a name in this class finds nothing.
    */
   public static final int avd_hide_password = 2131230934;
   public static final int avd_show_password = 2131230935;
   /**
    * These eight values are not contiguous: 2131231064 is followed by 2131231066, so 2131231065
    * has no field. Code that walks a numeric range here cannot assume every number has a name.
    */
   public static final int btn_checkbox_checked_mtrl = 2131231061;
   public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231062;
   public static final int btn_checkbox_unchecked_mtrl = 2131231063;
   public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231064;
   public static final int btn_radio_off_mtrl = 2131231066;
   public static final int btn_radio_off_to_on_mtrl_animation = 2131231067;
   public static final int btn_radio_on_mtrl = 2131231068;
   public static final int btn_radio_on_to_off_mtrl_animation = 2131231069;
   /**
    * Five consecutive values, 2131231159 through 2131231163, with a gap of 95 unassigned numbers
    * before them after 2131231069.
    */
   public static final int design_fab_background = 2131231159;
   public static final int design_ic_visibility = 2131231160;
   public static final int design_ic_visibility_off = 2131231161;
   public static final int design_password_eye = 2131231162;
   public static final int design_snackbar_background = 2131231163;
   /**
    * The six entries from here run from 2131231348 to 2131231353 without a break. The next field,
    * at 2131231355, skips 2131231354, and the one after it skips nine more (2131231356 to
    * 2131231364) to reach 2131231365.
    */
   public static final int ic_call_answer = 2131231348;
   public static final int ic_call_answer_low = 2131231349;
   public static final int ic_call_answer_video = 2131231350;
   public static final int ic_call_answer_video_low = 2131231351;
   public static final int ic_call_decline = 2131231352;
   public static final int ic_call_decline_low = 2131231353;
   public static final int ic_clock_black_24dp = 2131231355;
   public static final int ic_keyboard_black_24dp = 2131231365;
   /**
    * Four consecutive values, 2131231372 to 2131231375, separated by a gap of six from the
    * 2131231365 just above.
    */
   public static final int ic_mtrl_checked_circle = 2131231372;
   public static final int ic_mtrl_chip_checked_black = 2131231373;
   public static final int ic_mtrl_chip_checked_circle = 2131231374;
   public static final int ic_mtrl_chip_close_circle = 2131231375;
   /**
    * Ten entries with values from 2131231474 to 2131231483: the difference is 9, so each line
    * advances by exactly one.
    */
   public static final int material_cursor_drawable = 2131231474;
   public static final int material_ic_calendar_black_24dp = 2131231475;
   public static final int material_ic_clear_black_24dp = 2131231476;
   public static final int material_ic_edit_black_24dp = 2131231477;
   public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231478;
   public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231479;
   public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231480;
   public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231481;
   public static final int material_ic_menu_arrow_down_black_24dp = 2131231482;
   public static final int material_ic_menu_arrow_up_black_24dp = 2131231483;
   /**
    * The first five values here are consecutive, 2131231763 to 2131231767. Then 2131231768 to
    * 2131231770 are skipped before 2131231771, 2131231772 is skipped before 2131231773, and
    * thirteen numbers (2131231775 to 2131231787) are skipped before 2131231788.
    */
   public static final int mtrl_dialog_background = 2131231763;
   public static final int mtrl_dropdown_arrow = 2131231764;
   public static final int mtrl_ic_arrow_drop_down = 2131231765;
   public static final int mtrl_ic_arrow_drop_up = 2131231766;
   public static final int mtrl_ic_cancel = 2131231767;
   public static final int mtrl_ic_error = 2131231771;
   public static final int mtrl_navigation_bar_item_background = 2131231773;
   public static final int mtrl_popupmenu_background = 2131231774;
   public static final int mtrl_tabs_default_indicator = 2131231788;
   /**
    * Sits alone between 2131231788 above and 2131231793 below, with two unassigned numbers on each
    * side.
    */
   public static final int navigation_empty_icon = 2131231791;
   /**
    * Nine consecutive values run from 2131231793 to 2131231801. Then 2131231802 is skipped, and
    * the last four, 2131231803 to 2131231806, are consecutive again.
    */
   public static final int notification_action_background = 2131231793;
   public static final int notification_bg = 2131231794;
   public static final int notification_bg_low = 2131231795;
   public static final int notification_bg_low_normal = 2131231796;
   public static final int notification_bg_low_pressed = 2131231797;
   public static final int notification_bg_normal = 2131231798;
   public static final int notification_bg_normal_pressed = 2131231799;
   public static final int notification_icon_background = 2131231800;
   public static final int notification_oversize_large_icon_bg = 2131231801;
   public static final int notification_template_icon_bg = 2131231803;
   public static final int notification_template_icon_low_bg = 2131231804;
   public static final int notification_tile_bg = 2131231805;
   public static final int notify_panel_notification_icon_bg = 2131231806;
   /**
    * Its value is 392 above the 2131231806 just before it, the widest gap in the class. The two
    * fields after it skip 2131232199 and 2131232200.
    */
   public static final int test_level_drawable = 2131232198;
   public static final int tooltip_frame_dark = 2131232201;
   public static final int tooltip_frame_light = 2131232202;
   /**
    * The 31 entries through zui_view_stacked_response_options_divider and the three that follow
    * take 34 consecutive values, 2131232367 to 2131232400 (difference 33). The three later names
    * still come after every earlier one in character order, because the underscore precedes
    * lowercase letters, so the name order and the value order stay in step across the boundary.
    */
   public static final int zui_avatar_bot_default = 2131232367;
   public static final int zui_avd_typing_indicator = 2131232368;
   public static final int zui_background_agent_cell = 2131232369;
   public static final int zui_background_attachments_indicator_counter = 2131232370;
   public static final int zui_background_cell_errored = 2131232371;
   public static final int zui_background_cell_file = 2131232372;
   public static final int zui_background_cell_options_content = 2131232373;
   public static final int zui_background_cell_options_footer = 2131232374;
   public static final int zui_background_composer_disabled = 2131232375;
   public static final int zui_background_composer_inactive = 2131232376;
   public static final int zui_background_composer_pressed = 2131232377;
   public static final int zui_background_composer_selected = 2131232378;
   public static final int zui_background_end_user_cell = 2131232379;
   public static final int zui_background_progressbar = 2131232380;
   public static final int zui_background_response_option = 2131232381;
   public static final int zui_background_response_option_selected = 2131232382;
   public static final int zui_background_supplementary_label = 2131232383;
   public static final int zui_background_typing_indicator_dot = 2131232384;
   public static final int zui_cell_option_background = 2131232385;
   public static final int zui_composer = 2131232386;
   public static final int zui_ic_article = 2131232387;
   public static final int zui_ic_attach_file = 2131232388;
   public static final int zui_ic_back = 2131232389;
   public static final int zui_ic_default_avatar_16 = 2131232390;
   public static final int zui_ic_insert_drive_file = 2131232391;
   public static final int zui_ic_send = 2131232392;
   public static final int zui_ic_status_fail = 2131232393;
   public static final int zui_ic_status_pending = 2131232394;
   public static final int zui_ic_status_sent = 2131232395;
   public static final int zui_shadow_toolbar = 2131232396;
   public static final int zui_view_stacked_response_options_divider = 2131232397;
   /**
    * These last three values, 2131232398 to 2131232400, continue the run above without a gap.
    * 2131232400 is the largest value in the class.
    */
   public static final int zuia_ic_camera = 2131232398;
   public static final int zuia_ic_document = 2131232399;
   public static final int zuia_ic_gallery = 2131232400;

   /**
    * The private constructor together with the final class means no code outside can create or
    * extend an instance. Every field is static, so reading one never needs an object, and an
    * instance would hold no data of its own.
    */
   private R$drawable() {}
}
