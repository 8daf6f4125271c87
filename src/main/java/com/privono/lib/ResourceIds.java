/*
 * Holds fixed int identifiers grouped by kind into nested holder classes: animations, colors,
 * defaults, drawables, view ids, layouts, menus, preference arrays, strings, styles, one styleable
 * array with its index fields, and one xml entry. There are no methods and no logic; callers read
 * a value by its qualified name, such as ResourceIds.Strings.about, and pass the int on. Every
 * scalar field is a static final int set from a literal, so javac treats it as a compile-time
 * constant and copies the number into every class that reads it. A changed number reaches callers
 * only once they are recompiled.
 */
package com.privono.lib;

/*
 * Set of constants for resource IDs.
 */
public final class ResourceIds {
	
	/**
	 * Ten animation identifiers, declared in name order, whose values also rise in that order one
	 * step at a time. A field's offset from fade_in therefore equals its position in the list
	 * minus one: grow_from_top is fourth and holds 2130968579, three past fade_in's 2130968576.
	 */
	public static final class Animations {
		/**
		 * Lowest value in this holder. Every other animation field lies above it by one to nine,
		 * ending at spin_expand_fade (2130968585).
		 */
		public static final int fade_in = 2130968576;
		public static final int fade_out = 2130968577;
		public static final int grow_from_bottom = 2130968578;
		public static final int grow_from_top = 2130968579;
		public static final int grow_from_topleft_to_bottomright = 2130968580;
		/**
		 * Shares the quickaction prefix with a layout, a view id and many drawables, but its
		 * value, 2130968581, differs from Layouts.quickaction (2130903062) and Ids.quickaction
		 * (2131558560). The holder class, not the name, decides which number is meant.
		 */
		public static final int quickaction_track = 2130968581;
		public static final int shrink_from_bottom = 2130968582;
		public static final int shrink_from_bottomright_to_topleft = 2130968583;
		public static final int shrink_from_top = 2130968584;
		public static final int spin_expand_fade = 2130968585;
	}
	
	/**
	 * Twenty color identifiers that between them cover every value from 2131165184 to 2131165203
	 * exactly once. They are declared by name, not by value, so declaration order and numeric
	 * order differ: the first line, bright_aqua, is 2131165191, while the smallest value belongs
	 * to solid_light_gray, twelfth in the list.
	 */
	public static final class Colors {
		public static final int bright_aqua = 2131165191;
		public static final int dark_aqua = 2131165189;
		public static final int dark_orange = 2131165192;
		/**
		 * The four aqua fields run 2131165188 for deep_aqua, 189 for dark_aqua, 190 for light_aqua
		 * and 191 for bright_aqua, a numeric order unlike the alphabetical order they are written
		 * in.
		 */
		public static final int deep_aqua = 2131165188;
		public static final int deep_blue = 2131165196;
		public static final int light_aqua = 2131165190;
		public static final int light_orange = 2131165193;
		public static final int solid_black = 2131165198;
		public static final int solid_blue = 2131165200;
		public static final int solid_dark_gray = 2131165197;
		public static final int solid_green = 2131165201;
		/**
		 * Smallest color value. Numerically the next three are translucent_light_gray
		 * (2131165185), translucent_dark_gray (186) and translucent_black (187), although all
		 * three are declared near the end.
		 */
		public static final int solid_light_gray = 2131165184;
		public static final int solid_red = 2131165199;
		public static final int solid_white = 2131165203;
		public static final int solid_yellow = 2131165202;
		public static final int translucent_black = 2131165187;
		public static final int translucent_dark_gray = 2131165186;
		public static final int translucent_light_gray = 2131165185;
		/**
		 * transparent is 2131165195, one above transparent_aqua (2131165194), even though it is
		 * declared first; code that compares or sorts these ints must not assume declaration
		 * order.
		 */
		public static final int transparent = 2131165195;
		public static final int transparent_aqua = 2131165194;
	}
	
	/**
	 * Two identifiers whose names carry the same suffixes as preference keys in Strings.
	 * default_sPageEnableScrollX holds 2131361792 and default_sImageZoomWithEdge is one higher,
	 * the reverse of their order in the source.
	 */
	public static final class Defaults {
		/**
		 * Not interchangeable with Strings.pref_key_sImageZoomWithEdge (2131296930),
		 * Strings.title_sImageZoomWithEdge (2131296851) or Strings.summary_sImageZoomWithEdge
		 * (2131296852): four fields share this suffix and each holds its own number.
		 */
		public static final int default_sImageZoomWithEdge = 2131361793;
		/**
		 * Likewise distinct from Strings.pref_key_sPageEnableScrollX (2131296945), whose title and
		 * summary fields are 2131296819 and 2131296820.
		 */
		public static final int default_sPageEnableScrollX = 2131361792;
	}
	
	/**
	 * Drawable identifiers running from 2130837504 to 2130837634, 131 in all, each line one above
	 * the line before. The list is alphabetical up to zoom_out_button; the last three entries are
	 * out of name order but still continue the numeric run.
	 */
	public static final class Drawables {
		/**
		 * Lowest drawable value; any drawable field's offset from it equals the number of lines
		 * above it in this holder.
		 */
		public static final int action_button = 2130837504;
		public static final int actionbar_background = 2130837505;
		public static final int btn_camera = 2130837506;
		public static final int btn_camera_touch = 2130837507;
		public static final int btn_check_buttonless_off = 2130837508;
		public static final int btn_check_buttonless_on = 2130837509;
		public static final int btn_check_on_disabled_holo_light = 2130837510;
		public static final int btn_check_on_holo_light = 2130837511;
		public static final int btn_delete = 2130837512;
		public static final int btn_gallerycamera_action = 2130837513;
		public static final int btn_maybe_focused = 2130837514;
		public static final int btn_maybe_off = 2130837515;
		public static final int btn_maybe_pressed = 2130837516;
		public static final int btn_move = 2130837517;
		public static final int btn_multiselect_action = 2130837518;
		public static final int btn_rotate = 2130837519;
		public static final int btn_scroll_bar = 2130837520;
		public static final int btn_scroll_bar_vertical = 2130837521;
		public static final int btn_search = 2130837522;
		public static final int btn_search_action = 2130837523;
		public static final int btn_search_touch = 2130837524;
		public static final int btn_share = 2130837525;
		public static final int btn_yes_focused = 2130837526;
		public static final int camera_button = 2130837527;
		/**
		 * Height comes before width here only because the list follows name order (2130837528,
		 * then 2130837529). The index fields in Styleables use the opposite order, with width at 0
		 * and height at 1 for each pair.
		 */
		public static final int camera_crop_height = 2130837528;
		public static final int camera_crop_width = 2130837529;
		public static final int camera_icon = 2130837530;
		public static final int camera_icon_pressed = 2130837531;
		public static final int checkbox = 2130837532;
		public static final int checkbox_dialog = 2130837533;
		public static final int directory_icon_background = 2130837534;
		public static final int dropdown_ic_arrow_normal_holo_dark = 2130837535;
		public static final int fish_angry = 2130837536;
		public static final int fish_close = 2130837537;
		public static final int fish_half = 2130837538;
		public static final int fish_open = 2130837539;
		/**
		 * Values follow the text order of the names, so the 90 variant gets the highest number:
		 * fish_open_180 is 2130837540, fish_open_270 is 541 and fish_open_90 is 542. View ids in
		 * Ids with numeric suffixes do the opposite.
		 */
		public static final int fish_open_180 = 2130837540;
		public static final int fish_open_270 = 2130837541;
		public static final int fish_open_90 = 2130837542;
		public static final int fish_skeptic = 2130837543;
		public static final int fish_sleep = 2130837544;
		public static final int fishbowl_empty = 2130837545;
		public static final int fishbowl_icon = 2130837546;
		public static final int gallery_favorite_background = 2130837547;
		public static final int gallery_favorite_frame = 2130837548;
		public static final int gallery_search_background = 2130837549;
		public static final int gallery_title_bar = 2130837550;
		public static final int gallery_zoom_in = 2130837551;
		public static final int gallery_zoom_in_touch = 2130837552;
		public static final int gallery_zoom_out = 2130837553;
		public static final int gallery_zoom_out_touch = 2130837554;
		public static final int gradient = 2130837555;
		public static final int ic_actions = 2130837556;
		public static final int ic_add = 2130837557;
		public static final int ic_album_highlight = 2130837558;
		/**
		 * ic_delete (2130837559) and icon_delete (2130837590) are separate entries 31 apart; the
		 * same holds for the other ic_/icon_ pairs such as ic_share and icon_share.
		 */
		public static final int ic_delete = 2130837559;
		public static final int ic_dialog_alert = 2130837560;
		public static final int ic_dialog_info = 2130837561;
		public static final int ic_done = 2130837562;
		public static final int ic_edit = 2130837563;
		public static final int ic_exit = 2130837564;
		public static final int ic_file = 2130837565;
		public static final int ic_folder = 2130837566;
		public static final int ic_help = 2130837567;
		public static final int ic_hidden = 2130837568;
		public static final int ic_locked = 2130837569;
		public static final int ic_menu = 2130837570;
		public static final int ic_move = 2130837571;
		public static final int ic_multiple = 2130837572;
		public static final int ic_multiselect = 2130837573;
		public static final int ic_pause = 2130837574;
		public static final int ic_photo = 2130837575;
		public static final int ic_play = 2130837576;
		public static final int ic_rotate = 2130837577;
		public static final int ic_settings = 2130837578;
		public static final int ic_share = 2130837579;
		public static final int ic_shuffle = 2130837580;
		public static final int ic_slower = 2130837581;
		public static final int ic_special = 2130837582;
		public static final int ic_stop = 2130837583;
		public static final int ic_toggle = 2130837584;
		public static final int ic_unselect = 2130837585;
		public static final int ic_view = 2130837586;
		public static final int ic_warning = 2130837587;
		public static final int icon_add = 2130837588;
		public static final int icon_close = 2130837589;
		public static final int icon_delete = 2130837590;
		public static final int icon_edit = 2130837591;
		public static final int icon_move = 2130837592;
		public static final int icon_rotate = 2130837593;
		public static final int icon_share = 2130837594;
		public static final int icon_wallpaper = 2130837595;
		public static final int indicator_autocrop = 2130837596;
		public static final int invalid_icon = 2130837597;
		public static final int mark_icon_glow = 2130837598;
		public static final int metadata_overlay = 2130837599;
		public static final int panel_picture_frame_bg_focus_blue = 2130837600;
		public static final int photo_dialog_background = 2130837601;
		public static final int photo_dialog_button = 2130837602;
		public static final int photo_dialog_line = 2130837603;
		public static final int popup = 2130837604;
		public static final int progress_medium = 2130837605;
		public static final int qs_title_line = 2130837606;
		public static final int quickaction_arrow_down = 2130837607;
		public static final int quickaction_arrow_up = 2130837608;
		public static final int quickaction_bottom_frame = 2130837609;
		public static final int quickaction_disambig_bottom_bg = 2130837610;
		public static final int quickaction_disambig_divider = 2130837611;
		public static final int quickaction_drop_shadow = 2130837612;
		public static final int quickaction_drop_shadow_blue = 2130837613;
		public static final int quickaction_slider_background_blue = 2130837614;
		public static final int quickaction_slider_btn = 2130837615;
		public static final int quickaction_slider_btn_normal_blend = 2130837616;
		public static final int quickaction_slider_btn_pressed_blend = 2130837617;
		public static final int quickaction_slider_grip_left = 2130837618;
		public static final int quickaction_slider_grip_right = 2130837619;
		public static final int quickaction_top_frame = 2130837620;
		public static final int scrollbar_vertical_thumb = 2130837621;
		public static final int scrollbar_vertical_track = 2130837622;
		public static final int seekbar_horizontal_track = 2130837623;
		public static final int seekbar_thumb_normal = 2130837624;
		public static final int seekbar_vertical_track = 2130837625;
		public static final int seekbar_vertical_track_transparent = 2130837626;
		public static final int selected_frame_ice = 2130837627;
		public static final int spinner_black_48 = 2130837628;
		public static final int video_icon = 2130837629;
		public static final int zoom_in_button = 2130837630;
		public static final int zoom_out_button = 2130837631;
		/**
		 * Breaks alphabetical order but continues the sequence at 2130837632, right after
		 * zoom_out_button (2130837631); translucent_background and transparent_background follow
		 * at 633 and 634.
		 */
		public static final int screen_background_black = 2130837632;
		public static final int translucent_background = 2130837633;
		public static final int transparent_background = 2130837634;
	}
	
	/**
	 * View and menu-item identifiers, the largest holder. Apart from progress_small, values fall
	 * between 2131558400 (album_action_view) and 2131558730 (ss_delay_60). Fields are written
	 * roughly by name, while values of fields sharing a prefix tend to be adjacent, so neighbours
	 * in the source can be far apart numerically: arrow_up (2131558562) sits just above
	 * bread_crumbs (2131558417).
	 */
	public static final class Ids {
		/**
		 * The one field whose name begins with an upper-case letter, declared first; its value,
		 * 2131558464, lies between locker_new_pwd_confirm_box (2131558462) and page_bar_stub
		 * (2131558465).
		 */
		public static final int PhotoView = 2131558464;
		/**
		 * The three album seek-bar fields hold values in the reverse of their declaration:
		 * albumSeekBarVertTrack is 2131558475, albumSeekBarVert 476 and albumSeekBarHorz 477.
		 */
		public static final int albumSeekBarHorz = 2131558477;
		public static final int albumSeekBarVert = 2131558476;
		public static final int albumSeekBarVertTrack = 2131558475;
		/**
		 * Lowest value among the view ids. Layouts.album_action_view has the same name but holds
		 * 2130903040, so the two must not be swapped.
		 */
		public static final int album_action_view = 2131558400;
		public static final int album_preview_search_box = 2131558478;
		/**
		 * The arrow fields run arrow_up 2131558562, arrow_down 563 and arrow_down_stub 564, so the
		 * stub directly follows the view it is named after.
		 */
		public static final int arrow_down = 2131558563;
		public static final int arrow_down_stub = 2131558564;
		public static final int arrow_up = 2131558562;
		public static final int bread_crumbs = 2131558417;
		public static final int bread_crumbs_track = 2131558416;
		public static final int breadcrumbs_divider = 2131558418;
		public static final int btn_layout = 2131558426;
		/**
		 * Value order follows the number in the name rather than the text: button90 is 2131558533,
		 * button180 is 534 and button270 is 535, even though button180 is declared first.
		 * Strings.rotate_panel_0 to rotate_panel_270 climb the same way, from 2131296620 to
		 * 2131296623.
		 */
		public static final int button180 = 2131558534;
		public static final int button270 = 2131558535;
		public static final int button90 = 2131558533;
		/**
		 * These three are valued buttonFill 2131558652, buttonFillHeight 653 and buttonCenter 654;
		 * the wallpaper_panel strings in Strings list the same three choices in another order
		 * (fill 633, center 634, fillHeight 635).
		 */
		public static final int buttonCenter = 2131558654;
		public static final int buttonFill = 2131558652;
		public static final int buttonFillHeight = 2131558653;
		public static final int button_camera = 2131558420;
		public static final int button_delete = 2131558513;
		public static final int button_gallery_camera = 2131558473;
		public static final int button_gallery_multiselect = 2131558474;
		public static final int button_move = 2131558514;
		public static final int button_rotate = 2131558512;
		public static final int button_search = 2131558472;
		public static final int button_share = 2131558511;
		public static final int button_zoom_in = 2131558480;
		public static final int button_zoom_out = 2131558479;
		public static final int checkbox_save = 2131558541;
		public static final int checkbox_subfolder = 2131558529;
		public static final int contactus = 2131558648;
		public static final int content = 2131558519;
		/**
		 * The crop fields run crop_save 2131558404, crop_toggle 405 and crop_discard 406. The
		 * menu_crop_ fields (665 to 667) and the Strings crop_ texts (637 to 639) keep the same
		 * save, toggle, discard order.
		 */
		public static final int crop_discard = 2131558406;
		public static final int crop_save = 2131558404;
		public static final int crop_toggle = 2131558405;
		/**
		 * The debug-related ids are packed together: menu_debug_group is 2131558686, then
		 * debug_bg_scan 687, debug_dialog_whats_new 688, debug 689, debug_dialog_unlock 690,
		 * debug_dialog_welcome 691, debug_dialog_processing 692 and debug_unlock 693.
		 */
		public static final int debug = 2131558689;
		public static final int debug_bg_scan = 2131558687;
		public static final int debug_dialog_processing = 2131558692;
		public static final int debug_dialog_unlock = 2131558690;
		public static final int debug_dialog_welcome = 2131558691;
		public static final int debug_dialog_whats_new = 2131558688;
		public static final int debug_unlock = 2131558693;
		public static final int empty_trash = 2131558664;
		public static final int existingAlbumGoButton = 2131558515;
		public static final int exit = 2131558685;
		/**
		 * The file_ fields form one run of five values: file_icon_group 2131558407, file_icon 408,
		 * file_icon_overlay 409, file_checkbox 410 and file_text 411.
		 */
		public static final int file_checkbox = 2131558410;
		public static final int file_icon = 2131558408;
		public static final int file_icon_group = 2131558407;
		public static final int file_icon_overlay = 2131558409;
		public static final int file_text = 2131558411;
		public static final int fishBowl = 2131558419;
		public static final int flipper = 2131558429;
		public static final int footer = 2131558521;
		public static final int footer_disambig = 2131558561;
		public static final int fun = 2131558679;
		public static final int header = 2131558518;
		public static final int headerText = 2131558425;
		public static final int header_medium = 2131558558;
		public static final int header_small = 2131558557;
		public static final int helpText = 2131558413;
		public static final int hideAlbum = 2131558658;
		public static final int icon = 2131558401;
		public static final int image = 2131558403;
		public static final int linearLayout2 = 2131558543;
		/**
		 * In the locker_ run, from locker_pwd_box (2131558423) to mainLayout (2131558463), each
		 * locker_*_text field that has a matching *_box field sits exactly one below it. For
		 * example, locker_setup_pwd_text is 2131558433 and locker_setup_pwd_box 434, and
		 * locker_reset_answer_text is 449 with its box at 450.
		 */
		public static final int locker_blank_screen = 2131558430;
		public static final int locker_btn_cancel = 2131558428;
		public static final int locker_btn_ok = 2131558427;
		public static final int locker_new_pwd_box = 2131558460;
		public static final int locker_new_pwd_confirm_box = 2131558462;
		public static final int locker_new_pwd_confirm_text = 2131558461;
		public static final int locker_new_pwd_text = 2131558459;
		/**
		 * The three screen fields split the locker run: locker_pwd_add_screen is 2131558431 with
		 * the setup fields at 432 to 443 after it, locker_reset_screen is 444 with the reset
		 * fields at 445 to 454, and locker_pwd_change_screen is 455 with its fields at 456 to 462.
		 */
		public static final int locker_pwd_add_screen = 2131558431;
		public static final int locker_pwd_box = 2131558423;
		public static final int locker_pwd_change_box = 2131558458;
		public static final int locker_pwd_change_desc = 2131558456;
		public static final int locker_pwd_change_screen = 2131558455;
		public static final int locker_pwd_change_text = 2131558457;
		public static final int locker_reset_answer_box = 2131558450;
		public static final int locker_reset_answer_text = 2131558449;
		public static final int locker_reset_desc = 2131558445;
		public static final int locker_reset_new_pwd_box = 2131558452;
		public static final int locker_reset_new_pwd_confirm_box = 2131558454;
		public static final int locker_reset_new_pwd_confirm_text = 2131558453;
		public static final int locker_reset_new_pwd_text = 2131558451;
		/**
		 * locker_reset_question_text (2131558447) is one below locker_reset_question (448). The
		 * pairing is text then question here, not text then box.
		 */
		public static final int locker_reset_question = 2131558448;
		public static final int locker_reset_question_text = 2131558447;
		public static final int locker_reset_screen = 2131558444;
		public static final int locker_reset_warning = 2131558446;
		public static final int locker_setup_desc = 2131558432;
		public static final int locker_setup_pwd_box = 2131558434;
		public static final int locker_setup_pwd_confirm_box = 2131558436;
		public static final int locker_setup_pwd_confirm_text = 2131558435;
		public static final int locker_setup_pwd_text = 2131558433;
		public static final int locker_setup_recovery_box = 2131558441;
		public static final int locker_setup_recovery_confirm_box = 2131558443;
		public static final int locker_setup_recovery_confirm_text = 2131558442;
		public static final int locker_setup_recovery_desc = 2131558437;
		public static final int locker_setup_recovery_text = 2131558440;
		public static final int locker_setup_recovery_warning = 2131558439;
		public static final int locker_setup_recovery_warning_title = 2131558438;
		public static final int mainLayout = 2131558463;
		public static final int mark_gallery = 2131558669;
		/**
		 * The three mark_ fields are far apart: mark_selection is 2131558481, mark_gallery
		 * 2131558669 and mark_thumbnail 2131558695; unmark_gallery (670) and unmark_thumbnail
		 * (710) sit near their mark_ partners but not beside them.
		 */
		public static final int mark_selection = 2131558481;
		public static final int mark_thumbnail = 2131558695;
		public static final int media_finder = 2131558680;
		public static final int media_scanner = 2131558681;
		public static final int menu_32bit_color = 2131558682;
		/**
		 * Group ids lie among the item ids rather than in a separate range: menu_debug_group is
		 * 2131558686, menu_gallery_multi_action_group 671, menu_image_normal_action_group 699,
		 * menu_image_single_action_group 704, menu_image_multi_action_group 709, menu_album_group
		 * 712 and menu_slideshow_group 715.
		 */
		public static final int menu_album_group = 2131558712;
		public static final int menu_camera = 2131558677;
		public static final int menu_crop_discard = 2131558667;
		public static final int menu_crop_photo = 2131558706;
		public static final int menu_crop_save = 2131558665;
		public static final int menu_crop_toggle = 2131558666;
		public static final int menu_debug_group = 2131558686;
		public static final int menu_delete_albums = 2131558673;
		public static final int menu_delete_photos = 2131558703;
		public static final int menu_edit_album_metadata = 2131558656;
		public static final int menu_edit_image_metadata = 2131558705;
		public static final int menu_gallery_multi_action_group = 2131558671;
		/**
		 * menu_image_details (2131558663) and menu_trash_image_details (2131558721) are distinct
		 * ids; menu_trash_image_details, menu_trash_undelete and menu_trash_empty_trash run 721,
		 * 722, 723.
		 */
		public static final int menu_image_details = 2131558663;
		public static final int menu_image_multi_action_group = 2131558709;
		public static final int menu_image_normal_action_group = 2131558699;
		public static final int menu_image_sendback = 2131558662;
		public static final int menu_image_single_action_group = 2131558704;
		public static final int menu_image_star = 2131558661;
		public static final int menu_move_albums = 2131558672;
		public static final int menu_move_photos = 2131558702;
		public static final int menu_powershare_photos = 2131558711;
		public static final int menu_remove_favorite = 2131558660;
		public static final int menu_reset_albumcover = 2131558657;
		public static final int menu_rotate_photos = 2131558701;
		public static final int menu_save_photo = 2131558698;
		public static final int menu_search = 2131558678;
		public static final int menu_share_photos = 2131558700;
		public static final int menu_shuffle_album = 2131558697;
		/**
		 * menu_slideshow (2131558694) is separate from the slideshow group run:
		 * menu_slideshow_group is 715, followed by play 716, pause 717, stop 718, shuffle 719 and
		 * multiple 720.
		 */
		public static final int menu_slideshow = 2131558694;
		public static final int menu_slideshow_group = 2131558715;
		public static final int menu_slideshow_multiple = 2131558720;
		public static final int menu_slideshow_pause = 2131558717;
		public static final int menu_slideshow_play = 2131558716;
		public static final int menu_slideshow_shuffle = 2131558719;
		public static final int menu_slideshow_stop = 2131558718;
		public static final int menu_trash_empty_trash = 2131558723;
		public static final int menu_trash_image_details = 2131558721;
		public static final int menu_trash_undelete = 2131558722;
		public static final int message = 2131558520;
		public static final int metadata_edit_desc = 2131558531;
		public static final int metadata_edit_title = 2131558530;
		/**
		 * Strings.mf_add1 has the same name but holds 2131296411. With static on-demand imports of
		 * both Ids and Strings, a bare mf_add1 becomes ambiguous and fails to compile where it is
		 * used, so qualified names are needed for names shared across holders.
		 */
		public static final int mf_add1 = 2131558507;
		public static final int mf_add2 = 2131558508;
		public static final int mf_add3 = 2131558509;
		public static final int mf_add4 = 2131558510;
		public static final int mf_add_desc = 2131558506;
		public static final int mf_basic1 = 2131558490;
		public static final int mf_basic2 = 2131558491;
		public static final int mf_basic3 = 2131558492;
		public static final int mf_basic4 = 2131558493;
		public static final int mf_basic5 = 2131558494;
		public static final int mf_basic6 = 2131558495;
		public static final int mf_basic7 = 2131558496;
		public static final int mf_basic_desc = 2131558489;
		/**
		 * The mf_ view ids run from 2131558482 (mf_btn_layout) to 2131558510 (mf_add4). Each
		 * section's _desc field directly precedes its first numbered field: mf_basic_desc 489 then
		 * mf_basic1 490, mf_find_desc 497 then mf_find1 498, and mf_add_desc 506 then mf_add1 507.
		 */
		public static final int mf_body_layout = 2131558485;
		public static final int mf_btn_layout = 2131558482;
		public static final int mf_btn_ok = 2131558483;
		public static final int mf_btn_rate = 2131558484;
		public static final int mf_description1 = 2131558487;
		public static final int mf_description2 = 2131558488;
		public static final int mf_find1 = 2131558498;
		public static final int mf_find2 = 2131558499;
		public static final int mf_find3 = 2131558500;
		public static final int mf_find4 = 2131558501;
		public static final int mf_find5 = 2131558502;
		public static final int mf_find6 = 2131558503;
		public static final int mf_find7 = 2131558504;
		public static final int mf_find8 = 2131558505;
		public static final int mf_find_desc = 2131558497;
		public static final int mf_scrollview = 2131558486;
		/**
		 * The move panel ids are adjacent: existingAlbumGoButton 2131558515, move_edit_text 516
		 * and newAlbumGoButton 517.
		 */
		public static final int move_edit_text = 2131558516;
		public static final int negativeButton = 2131558523;
		public static final int negativeView = 2131558422;
		public static final int newAlbumGoButton = 2131558517;
		/**
		 * The option fields interleave rather than grouping by kind: option1GoButton 2131558524,
		 * option2divider 525, option2line 526, option2GoButton 527 and option3divider 528.
		 */
		public static final int option1GoButton = 2131558524;
		public static final int option2GoButton = 2131558527;
		public static final int option2divider = 2131558525;
		public static final int option2line = 2131558526;
		public static final int option3divider = 2131558528;
		public static final int overflowMenu = 2131558414;
		/**
		 * overlay is 2131558467 and its four parts follow in the order title 468, date 469, size
		 * 470, desc 471, not the alphabetical order they are written in.
		 */
		public static final int overlay = 2131558467;
		public static final int overlay_date = 2131558469;
		public static final int overlay_desc = 2131558471;
		public static final int overlay_size = 2131558470;
		public static final int overlay_title = 2131558468;
		public static final int page_bar = 2131558466;
		public static final int page_bar_stub = 2131558465;
		public static final int passwordGoButton = 2131558424;
		public static final int positiveButton = 2131558522;
		public static final int power_mode = 2131558713;
		/**
		 * Its value, 16842752, lies far below every other field in this holder and outside the
		 * 2131558400 to 2131558730 span the rest share, so range checks over the view ids will not
		 * cover it.
		 */
		public static final int progress_small = 16842752;
		public static final int qs_adv1 = 2131558638;
		/**
		 * Declared right after qs_adv1, yet it holds 2131558647, one above qs_adv9 (646): values
		 * count up by the number in the name, while the declaration sorts 10 before 2. The
		 * qs_basic, qs_browse and qs_org fields follow the same pattern.
		 */
		public static final int qs_adv10 = 2131558647;
		public static final int qs_adv2 = 2131558639;
		public static final int qs_adv3 = 2131558640;
		public static final int qs_adv4 = 2131558641;
		public static final int qs_adv5 = 2131558642;
		public static final int qs_adv6 = 2131558643;
		public static final int qs_adv7 = 2131558644;
		public static final int qs_adv8 = 2131558645;
		public static final int qs_adv9 = 2131558646;
		/**
		 * Each qs_ section's _desc field sits one below its first numbered field: qs_adv_desc
		 * 2131558637 and qs_adv1 638, qs_basic_desc 575 and 576, qs_browse_desc 613 and 614,
		 * qs_edit_desc 626 and 627, qs_org_desc 596 and 597, qs_ss_desc 591 and 592. qs_lock1
		 * (629) follows qs_edit2 (628) directly.
		 */
		public static final int qs_adv_desc = 2131558637;
		public static final int qs_basic1 = 2131558576;
		public static final int qs_basic10 = 2131558585;
		public static final int qs_basic11 = 2131558586;
		public static final int qs_basic12 = 2131558587;
		public static final int qs_basic13 = 2131558588;
		public static final int qs_basic14 = 2131558589;
		public static final int qs_basic15 = 2131558590;
		public static final int qs_basic2 = 2131558577;
		public static final int qs_basic3 = 2131558578;
		public static final int qs_basic4 = 2131558579;
		public static final int qs_basic5 = 2131558580;
		public static final int qs_basic6 = 2131558581;
		public static final int qs_basic7 = 2131558582;
		public static final int qs_basic8 = 2131558583;
		public static final int qs_basic9 = 2131558584;
		public static final int qs_basic_desc = 2131558575;
		public static final int qs_body_layout = 2131558572;
		public static final int qs_browse1 = 2131558614;
		public static final int qs_browse10 = 2131558623;
		public static final int qs_browse11 = 2131558624;
		public static final int qs_browse12 = 2131558625;
		public static final int qs_browse2 = 2131558615;
		public static final int qs_browse3 = 2131558616;
		public static final int qs_browse4 = 2131558617;
		public static final int qs_browse5 = 2131558618;
		public static final int qs_browse6 = 2131558619;
		public static final int qs_browse7 = 2131558620;
		public static final int qs_browse8 = 2131558621;
		public static final int qs_browse9 = 2131558622;
		public static final int qs_browse_desc = 2131558613;
		/**
		 * The qs_ button ids run qs_btn_layout 2131558567, qs_btn_ok 568, qs_btn_rate 569,
		 * qs_btn_accept 570 and qs_btn_decline 571.
		 */
		public static final int qs_btn_accept = 2131558570;
		public static final int qs_btn_decline = 2131558571;
		public static final int qs_btn_layout = 2131558567;
		public static final int qs_btn_ok = 2131558568;
		public static final int qs_btn_rate = 2131558569;
		public static final int qs_description = 2131558573;
		public static final int qs_edit1 = 2131558627;
		public static final int qs_edit2 = 2131558628;
		public static final int qs_edit_desc = 2131558626;
		/**
		 * qs_eula_accepted (2131558650) sits well away from qs_eula_instructions (2131558574),
		 * between support_email (649) and slideshow_delay_action_view (651).
		 */
		public static final int qs_eula_accepted = 2131558650;
		public static final int qs_eula_instructions = 2131558574;
		public static final int qs_lock1 = 2131558629;
		public static final int qs_lock2 = 2131558630;
		public static final int qs_lock3 = 2131558631;
		public static final int qs_lock4 = 2131558632;
		public static final int qs_lock5 = 2131558633;
		public static final int qs_lock6 = 2131558634;
		public static final int qs_lock7 = 2131558635;
		public static final int qs_lock8 = 2131558636;
		public static final int qs_org1 = 2131558597;
		public static final int qs_org10 = 2131558606;
		public static final int qs_org11 = 2131558607;
		public static final int qs_org12 = 2131558608;
		public static final int qs_org13 = 2131558609;
		public static final int qs_org14 = 2131558610;
		public static final int qs_org15 = 2131558611;
		public static final int qs_org16 = 2131558612;
		public static final int qs_org2 = 2131558598;
		public static final int qs_org3 = 2131558599;
		public static final int qs_org4 = 2131558600;
		public static final int qs_org5 = 2131558601;
		public static final int qs_org6 = 2131558602;
		public static final int qs_org7 = 2131558603;
		public static final int qs_org8 = 2131558604;
		public static final int qs_org9 = 2131558605;
		public static final int qs_org_desc = 2131558596;
		/**
		 * qs_scrollview (2131558542) is well below qs_body_layout (2131558572); linearLayout2
		 * (543) and the wn_ and welcome_ fields lie between them.
		 */
		public static final int qs_scrollview = 2131558542;
		public static final int qs_ss1 = 2131558592;
		public static final int qs_ss2 = 2131558593;
		public static final int qs_ss3 = 2131558594;
		public static final int qs_ss4 = 2131558595;
		public static final int qs_ss_desc = 2131558591;
		public static final int quickaction = 2131558560;
		public static final int quickstart = 2131558668;
		/**
		 * The quality radio ids climb from low to full: radio_quality_group 2131558536, radio_low
		 * 537, radio_medium 538, radio_high 539, radio_full 540, and checkbox_save follows at 541.
		 * Strings.share_panel_low to share_panel_full and share_panel_cb_save keep this order at
		 * 625 to 629.
		 */
		public static final int radio_full = 2131558540;
		public static final int radio_high = 2131558539;
		public static final int radio_low = 2131558537;
		public static final int radio_medium = 2131558538;
		public static final int radio_quality_group = 2131558536;
		/**
		 * refresh_gallery (2131558683) and refresh_thumbnails (2131558714) are not adjacent
		 * despite the shared prefix.
		 */
		public static final int refresh_gallery = 2131558683;
		public static final int refresh_thumbnails = 2131558714;
		public static final int root = 2131558556;
		public static final int save_button = 2131558532;
		public static final int scroll = 2131558559;
		public static final int selectAlbum = 2131558696;
		public static final int set_albumcover = 2131558708;
		public static final int set_wallpaper = 2131558707;
		public static final int setAsDefaultAlbums = 2131558655;
		public static final int settings = 2131558684;
		public static final int slideshow_delay_action_view = 2131558651;
		/**
		 * Declared 10, 2, 3, 30, 5, 60, 7 by text order, but valued by the number: ss_delay_2 is
		 * 2131558724, then 3, 5, 7, 10, 30 and 60 at 725 to 730. ss_delay_60 is the highest view
		 * id. Strings.menu_ss_2 to menu_ss_60 repeat this at 2131296478 to 484.
		 */
		public static final int ss_delay_10 = 2131558728;
		public static final int ss_delay_2 = 2131558724;
		public static final int ss_delay_3 = 2131558725;
		public static final int ss_delay_30 = 2131558729;
		public static final int ss_delay_5 = 2131558726;
		public static final int ss_delay_60 = 2131558730;
		public static final int ss_delay_7 = 2131558727;
		public static final int status = 2131558565;
		public static final int support_email = 2131558649;
		public static final int text = 2131558402;
		public static final int timestamp = 2131558566;
		public static final int title = 2131558421;
		public static final int titleBar = 2131558412;
		public static final int title_divider = 2131558415;
		public static final int unhideAlbum = 2131558659;
		/**
		 * unhideAllAlbumsTemp (2131558674) is one below unhideAllAlbums (675), and
		 * unlockAllAlbumsTemp follows at 676.
		 */
		public static final int unhideAllAlbums = 2131558675;
		public static final int unhideAllAlbumsTemp = 2131558674;
		public static final int unlockAllAlbumsTemp = 2131558676;
		public static final int unmark_gallery = 2131558670;
		public static final int unmark_thumbnail = 2131558710;
		/**
		 * Shares its name with Strings.welcome_1 (2131296973). welcome_1 to welcome_4 hold
		 * 2131558545 to 548, which places them between wn_desc (544) and wn_1 (549), so unlike the
		 * qs_ and mf_ sections the wn_ description is not adjacent to its first item.
		 */
		public static final int welcome_1 = 2131558545;
		public static final int welcome_2 = 2131558546;
		public static final int welcome_3 = 2131558547;
		public static final int welcome_4 = 2131558548;
		public static final int wn_1 = 2131558549;
		public static final int wn_2 = 2131558550;
		public static final int wn_3 = 2131558551;
		public static final int wn_4 = 2131558552;
		public static final int wn_5 = 2131558553;
		public static final int wn_6 = 2131558554;
		public static final int wn_7 = 2131558555;
		public static final int wn_desc = 2131558544;
	}
	
	/**
	 * Twenty-nine layout identifiers in name order, each one above the previous, from
	 * album_action_view (2130903040) to wallpaper_panel (2130903068). A field's offset from the
	 * first therefore equals its position minus one: main is twelfth and holds 2130903051.
	 */
	public static final class Layouts {
		public static final int album_action_view = 2130903040;
		public static final int cropimage = 2130903041;
		public static final int cropimage_buttons = 2130903042;
		public static final int directory_breadcrumb = 2130903043;
		public static final int directory_entry = 2130903044;
		public static final int directory_listing = 2130903045;
		/**
		 * fishbowlview (2130903046) and fishbowlview_main (2130903047) are separate layouts.
		 * Ids.fishBowl (2131558419) is a view id, not either of them.
		 */
		public static final int fishbowlview = 2130903046;
		public static final int fishbowlview_main = 2130903047;
		public static final int info_panel = 2130903048;
		public static final int locker_password_panel = 2130903049;
		public static final int locker_setup = 2130903050;
		public static final int main = 2130903051;
		public static final int media_finder_help = 2130903052;
		public static final int page_bar = 2130903053;
		public static final int photo_album_select_panel = 2130903054;
		public static final int photo_dialog = 2130903055;
		public static final int photo_hide_panel = 2130903056;
		public static final int photo_metadata_panel = 2130903057;
		public static final int photo_rotate_panel = 2130903058;
		public static final int photo_share_panel = 2130903059;
		public static final int photo_welcome_dialog = 2130903060;
		public static final int photo_whats_new_dialog = 2130903061;
		/**
		 * The quickaction layouts run 2130903062 to 065, with quickaction_header_med (063) below
		 * quickaction_header_small (064). The matching view ids in Ids are the other way round:
		 * header_small 2131558557 and header_medium 558.
		 */
		public static final int quickaction = 2130903062;
		public static final int quickaction_header_med = 2130903063;
		public static final int quickaction_header_small = 2130903064;
		public static final int quickaction_item = 2130903065;
		public static final int quickstart = 2130903066;
		public static final int slideshow_delay_action_view = 2130903067;
		public static final int wallpaper_panel = 2130903068;
	}
	
	/**
	 * Twelve menu identifiers in name order, each one above the last, from context_menu_album
	 * (2131492864) to ss_delay_submenu (2131492875). Because every field here is a constant
	 * expression with a distinct value, any of them can serve as a case label in one switch
	 * without a duplicate-label compile error.
	 */
	public static final class Menus {
		public static final int context_menu_album = 2131492864;
		public static final int context_menu_favorite = 2131492865;
		public static final int context_menu_image = 2131492866;
		public static final int context_menu_trash = 2131492867;
		public static final int crop_image_menu = 2131492868;
		public static final int gallery_album_submenu = 2131492869;
		public static final int gallery_menu = 2131492870;
		public static final int grid_album_submenu = 2131492871;
		public static final int grid_image_submenu = 2131492872;
		public static final int grid_menu = 2131492873;
		public static final int grid_trash_submenu = 2131492874;
		/**
		 * Highest menu value. The view ids it is named after (Ids.ss_delay_2 to Ids.ss_delay_60)
		 * and Ids.slideshow_delay_action_view (2131558651) are separate numbers, as is
		 * Layouts.slideshow_delay_action_view (2130903067).
		 */
		public static final int ss_delay_submenu = 2131492875;
	}
	
	/**
	 * Thirteen identifiers covering 2131099648 to 2131099660 exactly once. The eight pref_list_
	 * fields take the lower eight values (648 to 655) and the five pref_values_ fields the upper
	 * five (656 to 660), while the source interleaves them by name.
	 */
	public static final class Preferences {		
		/**
		 * Among the pref_list_ fields, page sort is one below album sort (2131099654, 655). The
		 * pref_values_ fields keep that order too, with page sort at 658 and album sort at 659.
		 */
		public static final int pref_list_album_sort = 2131099655;
		public static final int pref_list_page_sort = 2131099654;
		public static final int pref_list_stepping_battery = 2131099653;
		public static final int pref_list_stepping_high = 2131099649;
		public static final int pref_list_stepping_max = 2131099650;
		/**
		 * Lowest value in this holder. The stepping lists then climb medium 2131099648, high 649,
		 * max 650, share 651, startup 652 and battery 653.
		 */
		public static final int pref_list_stepping_medium = 2131099648;
		public static final int pref_list_stepping_share = 2131099651;
		public static final int pref_list_stepping_startup = 2131099652;
		public static final int pref_values_album_sort = 2131099659;
		public static final int pref_values_page_sort = 2131099658;
		public static final int pref_values_share_stepping = 2131099657;
		public static final int pref_values_startup = 2131099660;
		/**
		 * pref_values_stepping (2131099656) is the lowest of the pref_values_ fields, with
		 * pref_values_share_stepping one above it at 657.
		 */
		public static final int pref_values_stepping = 2131099656;
	}
	
	/**
	 * String identifiers, the second-largest holder, valued from 2131296256 (app_id) to 2131296976
	 * (welcome_4). Fields are written roughly by name, but values cluster by feature, so a prefix
	 * such as err_ or delete_ usually occupies a contiguous run. Many names also appear in Ids
	 * with different values.
	 */
	public static final class Strings {
		public static final int about = 2131296458;
		public static final int about_dialog_body = 2131296460;
		public static final int about_dialog_btn_ok = 2131296461;
		public static final int about_dialog_header = 2131296459;
		/**
		 * The add_dialog run follows the order title 2131296427, body 428, btn_ok 429, btn_no 430
		 * and internal_storage 431. The source lists body first, so value order must not be
		 * inferred from position.
		 */
		public static final int add_dialog_body = 2131296428;
		public static final int add_dialog_btn_no = 2131296430;
		public static final int add_dialog_btn_ok = 2131296429;
		public static final int add_dialog_internal_storage = 2131296431;
		public static final int add_dialog_title = 2131296427;
		/**
		 * The add_fav_ strings run header 2131296286, body 287, btn_ok 288, none 289, success 290,
		 * hidden 291, locked 292, trash 293; remove_fav_success follows at 294.
		 */
		public static final int add_fav_dialog_body = 2131296287;
		public static final int add_fav_dialog_btn_ok = 2131296288;
		public static final int add_fav_dialog_header = 2131296286;
		public static final int add_fav_dialog_none = 2131296289;
		public static final int add_fav_hidden = 2131296291;
		public static final int add_fav_locked = 2131296292;
		public static final int add_fav_success = 2131296290;
		public static final int add_fav_trash = 2131296293;
		public static final int album_loading = 2131296456;
		public static final int album_no_more = 2131296455;
		public static final int album_search_hint = 2131296457;
		public static final int album_shuffle_already_on = 2131296709;
		public static final int album_shuffle_info = 2131296451;
		public static final int album_shuffle_limit = 2131296708;
		public static final int app_finder_name = 2131296258;
		/**
		 * Lowest string value. app_name (2131296257), app_finder_name (258), app_locker_name (259)
		 * and market_id (260) follow it in that order.
		 */
		public static final int app_id = 2131296256;
		public static final int app_locker_name = 2131296259;
		public static final int app_name = 2131296257;
		/**
		 * The as_ strings fall into two runs: the panel texts at 2131296664 to 669 and the
		 * destination and status messages at 682 to 689, with move_proceed_albums (681) just
		 * before the second run.
		 */
		public static final int as_destination_read_only = 2131296682;
		public static final int as_folder_name_reserved = 2131296686;
		public static final int as_has_system_folder = 2131296687;
		public static final int as_invalid_destination = 2131296685;
		public static final int as_mode_canceled = 2131296689;
		public static final int as_no_destination = 2131296684;
		public static final int as_panel_btn_go = 2131296669;
		public static final int as_panel_option1 = 2131296666;
		public static final int as_panel_option2 = 2131296667;
		public static final int as_panel_pick_album = 2131296668;
		public static final int as_panel_title_move = 2131296664;
		public static final int as_panel_title_save = 2131296665;
		public static final int as_select_destination = 2131296683;
		public static final int as_to_all_photos = 2131296688;
		/**
		 * The five action button labels are adjacent and run hide 2131296560, share 561, move 562,
		 * rotate 563 and delete 564. btn_rate (446) and btn_close (447) belong to a different run.
		 */
		public static final int btn_close = 2131296447;
		public static final int btn_delete = 2131296564;
		public static final int btn_hide = 2131296560;
		public static final int btn_move = 2131296562;
		public static final int btn_rate = 2131296446;
		public static final int btn_rotate = 2131296563;
		public static final int btn_share = 2131296561;
		public static final int bucket_scroll_click_instructions = 2131296452;
		public static final int bucket_scroll_preview_instructions = 2131296453;
		public static final int button_camera = 2131296524;
		public static final int button_multiselect = 2131296525;
		public static final int button_search = 2131296523;
		/**
		 * The orientation variant, 2131296702, is one below the plain cancel_async_task (703).
		 */
		public static final int cancel_async_task = 2131296703;
		public static final int cancel_async_task_when_orientation_changes = 2131296702;
		public static final int clear_cache_done = 2131296592;
		public static final int clear_cache_error = 2131296591;
		public static final int clear_cache_progress_title = 2131296590;
		public static final int contactus = 2131296311;
		/**
		 * crop_save_text 2131296637, crop_toggle 638 and crop_discard_text 639 keep the save,
		 * toggle, discard order of the crop view ids in Ids. The out-of-memory and error strings
		 * follow at 645 to 647.
		 */
		public static final int crop_discard_text = 2131296639;
		public static final int crop_error = 2131296645;
		public static final int crop_lower_qual_oom_error = 2131296647;
		public static final int crop_max_color_oom_error = 2131296646;
		public static final int crop_save_text = 2131296637;
		public static final int crop_toggle = 2131296638;
		public static final int debug_dialog_btn_ok = 2131296496;
		public static final int debug_dialog_title = 2131296495;
		/**
		 * The delete_ strings form one run from 2131296569 (delete_progress_title) to 579
		 * (delete_error), in the order progress title, dialog title, dialog body, album dialog
		 * body, yes, no, completed, completed single, completed partial, none, error.
		 */
		public static final int delete_album_dialog_body = 2131296572;
		public static final int delete_completed = 2131296575;
		public static final int delete_completed_partial = 2131296577;
		public static final int delete_completed_single = 2131296576;
		public static final int delete_dialog_body = 2131296571;
		public static final int delete_dialog_btn_no = 2131296574;
		public static final int delete_dialog_btn_yes = 2131296573;
		public static final int delete_dialog_title = 2131296570;
		public static final int delete_error = 2131296579;
		public static final int delete_none = 2131296578;
		public static final int delete_progress_title = 2131296569;
		public static final int details_ok = 2131296641;
		/**
		 * Follows title_sSlideshowDelay (2131296845) and summary_sSlideshowDelay (846) directly,
		 * at 847.
		 */
		public static final int dialog_title_sSlideshowDelay = 2131296847;
		public static final int dir_empty = 2131296425;
		public static final int dir_header = 2131296423;
		public static final int dir_invalid = 2131296424;
		public static final int dir_null = 2131296426;
		/**
		 * Part of the sForceUseSD run from 2131296894 to 904: title, summary, disabled summary,
		 * the Dir title and disabled summary, then invalid_sForceUseSDDir (899), this field (900)
		 * and the four sForceUseSD_dialog_ strings.
		 */
		public static final int duplicate_sForceUseSDDir = 2131296900;
		/**
		 * The edit_ strings run progress_title 2131296610, none 611, completed 612,
		 * insufficent_space 613, storage_not_mounted 614, oom 615, video 616 and save_fishbowl_dir
		 * 617.
		 */
		public static final int edit_completed = 2131296612;
		public static final int edit_insufficent_space = 2131296613;
		public static final int edit_none = 2131296611;
		public static final int edit_oom = 2131296615;
		public static final int edit_progress_title = 2131296610;
		public static final int edit_save_fishbowl_dir = 2131296617;
		public static final int edit_storage_not_mounted = 2131296614;
		public static final int edit_video = 2131296616;
		/**
		 * The 34 err_ fields fill every value from 2131296716 (err_app_start) to 2131296749
		 * (err_license) exactly once. The declaration is alphabetical, so for example
		 * err_app_start_no_memory (717) is next to err_app_start in both orders, while err_license
		 * is last by value but sits mid-list by name.
		 */
		public static final int err_action_share = 2131296721;
		public static final int err_app_start = 2131296716;
		public static final int err_app_start_no_memory = 2131296717;
		public static final int err_camera_not_found = 2131296728;
		public static final int err_cannot_load_default_album = 2131296724;
		public static final int err_cannot_load_selected_album = 2131296723;
		public static final int err_edit_metadata = 2131296741;
		public static final int err_image_load = 2131296743;
		public static final int err_image_not_found = 2131296733;
		public static final int err_invalid_file_format = 2131296730;
		public static final int err_license = 2131296749;
		public static final int err_load_video = 2131296729;
		public static final int err_load_video_locker = 2131296748;
		public static final int err_no_rate_me_activity = 2131296744;
		public static final int err_option_menu_item = 2131296720;
		public static final int err_out_of_memory = 2131296722;
		public static final int err_regen_thumbnail = 2131296732;
		public static final int err_remove_favorite = 2131296735;
		public static final int err_reset_albumcover = 2131296740;
		public static final int err_return_picked = 2131296725;
		public static final int err_return_picked_locker = 2131296726;
		public static final int err_return_picked_video = 2131296727;
		public static final int err_save_metadata = 2131296742;
		public static final int err_set_albumcover = 2131296739;
		public static final int err_set_albumcover_from_options = 2131296738;
		public static final int err_set_default_album = 2131296731;
		public static final int err_set_favorite = 2131296734;
		public static final int err_set_wallpaper = 2131296736;
		public static final int err_set_wallpaper_from_options = 2131296737;
		public static final int err_slideshow_op = 2131296745;
		public static final int err_slideshow_shuffle = 2131296746;
		public static final int err_slideshow_stop = 2131296747;
		public static final int err_zero_photo_in_album = 2131296718;
		public static final int err_zero_photo_on_device = 2131296719;
		public static final int first_load_dialog_body = 2131296275;
		public static final int first_load_dialog_title = 2131296274;
		/**
		 * Each _limit string is one below its _already_on partner: fish_eye_mode 2131296704 and
		 * 705, image_32bit_color 706 and 707, album_shuffle 708 and 709.
		 */
		public static final int fish_eye_mode_already_on = 2131296705;
		public static final int fish_eye_mode_limit = 2131296704;
		/**
		 * The hide_ status strings run from hide_progress_title (2131296530) to hide_error (538).
		 * The hide_panel_ strings are a separate run at 670 to 674.
		 */
		public static final int hide_error = 2131296538;
		public static final int hide_has_system_album = 2131296532;
		public static final int hide_multiple_completed = 2131296537;
		public static final int hide_none = 2131296531;
		public static final int hide_panel_btn_go = 2131296673;
		public static final int hide_panel_cb_subfolder = 2131296674;
		public static final int hide_panel_option1 = 2131296671;
		public static final int hide_panel_option2 = 2131296672;
		public static final int hide_panel_title = 2131296670;
		public static final int hide_progress_title = 2131296530;
		public static final int hide_single_already_hidden = 2131296534;
		public static final int hide_single_already_locker = 2131296535;
		public static final int hide_single_already_trash = 2131296536;
		public static final int hide_single_done = 2131296533;
		public static final int image_32bit_color_already_on = 2131296707;
		public static final int image_32bit_color_limit = 2131296706;
		public static final int image_32bit_info = 2131296450;
		public static final int image_dialog_btn_ok = 2131296284;
		public static final int image_dialog_header = 2131296283;
		public static final int image_dialog_none = 2131296285;
		public static final int info_dialog_btn_ok = 2131296449;
		public static final int info_dialog_title = 2131296448;
		public static final int invalid_sForceUseSDDir = 2131296899;
		/**
		 * The locker_ status strings occupy 2131296768 (locker_invalid_pwd) to 790 (locker_none),
		 * and unlock_has_normalalbums (788) sits inside that run. The locker_setup_ and
		 * password-entry labels come just before it, from locker_setup_header (750) to
		 * locker_pwd_panel_btn_text (767).
		 */
		public static final int locker_btn_cancel = 2131296771;
		public static final int locker_btn_ok = 2131296770;
		public static final int locker_cannot_create_destination = 2131296782;
		public static final int locker_cannot_open = 2131296781;
		public static final int locker_completed = 2131296789;
		public static final int locker_exceeded_attempts = 2131296769;
		public static final int locker_has_lockedalbums = 2131296786;
		public static final int locker_has_system_folder = 2131296785;
		public static final int locker_has_system_lockedalbums = 2131296787;
		public static final int locker_invalid_pwd = 2131296768;
		public static final int locker_name = 2131296783;
		public static final int locker_new_pwd_confirm_text = 2131296764;
		public static final int locker_new_pwd_text = 2131296763;
		public static final int locker_none = 2131296790;
		/**
		 * The locker_panel_ strings (675 to 677) are separate from these setup texts, which start
		 * at locker_setup_header (2131296750) and this field (751).
		 */
		public static final int locker_panel_description = 2131296676;
		public static final int locker_panel_subfolder = 2131296677;
		public static final int locker_panel_title = 2131296675;
		public static final int locker_pay_version_only = 2131296772;
		public static final int locker_pwd_change_desc = 2131296761;
		public static final int locker_pwd_change_failed = 2131296775;
		public static final int locker_pwd_change_text = 2131296762;
		public static final int locker_pwd_panel_btn_text = 2131296767;
		public static final int locker_pwd_panel_text = 2131296766;
		public static final int locker_pwd_panel_title = 2131296765;
		public static final int locker_pwd_reset_failed = 2131296776;
		public static final int locker_reset_desc = 2131296759;
		public static final int locker_reset_question_text = 2131296760;
		public static final int locker_setup_desc = 2131296751;
		public static final int locker_setup_empty_field = 2131296780;
		public static final int locker_setup_failed = 2131296774;
		public static final int locker_setup_header = 2131296750;
		public static final int locker_setup_ok = 2131296773;
		public static final int locker_setup_pwd_confirm_text = 2131296753;
		public static final int locker_setup_pwd_incorrect = 2131296778;
		public static final int locker_setup_pwd_mismatch = 2131296779;
		public static final int locker_setup_pwd_text = 2131296752;
		public static final int locker_setup_recovery_confirm_text = 2131296758;
		public static final int locker_setup_recovery_desc = 2131296754;
		public static final int locker_setup_recovery_text = 2131296757;
		public static final int locker_setup_recovery_warning = 2131296756;
		public static final int locker_setup_recovery_warning_title = 2131296755;
		public static final int locker_setup_unknown_action = 2131296777;
		public static final int locker_unlock_name = 2131296784;
		public static final int low_storage_dialog_body = 2131296281;
		public static final int low_storage_dialog_btn_yes = 2131296282;
		public static final int low_storage_dialog_header = 2131296280;
		public static final int mark_image_error = 2131296568;
		public static final int market_id = 2131296260;
		public static final int media_mounted = 2131296714;
		public static final int media_unmounted = 2131296715;
		/**
		 * Many menu_ strings share a name with an Ids field but not a value: this one is
		 * 2131296490 while Ids.menu_32bit_color is 2131558682. Some pairs differ slightly in name
		 * too, such as menu_delete_photo here and Ids.menu_delete_photos.
		 */
		public static final int menu_32bit_color = 2131296490;
		public static final int menu_action_bar_title = 2131296494;
		public static final int menu_actions = 2131296467;
		public static final int menu_crop_photo = 2131296510;
		public static final int menu_debug = 2131296493;
		public static final int menu_delete_albums = 2131296464;
		public static final int menu_delete_photo = 2131296503;
		/**
		 * menu_dir_item1 to menu_dir_item4 hold 2131296415 to 418, and menu_ms_item1 to
		 * menu_ms_item4 continue at 419 to 422.
		 */
		public static final int menu_dir_item1 = 2131296415;
		public static final int menu_dir_item2 = 2131296416;
		public static final int menu_dir_item3 = 2131296417;
		public static final int menu_dir_item4 = 2131296418;
		public static final int menu_edit_album_metadata = 2131296519;
		public static final int menu_edit_image_metadata = 2131296511;
		public static final int menu_empty_trash = 2131296492;
		public static final int menu_exit = 2131296477;
		public static final int menu_hideAlbum = 2131296515;
		public static final int menu_image_details = 2131296509;
		public static final int menu_image_sendback = 2131296499;
		public static final int menu_image_star = 2131296498;
		public static final int menu_mark = 2131296465;
		public static final int menu_media_finder = 2131296488;
		public static final int menu_media_scanner = 2131296489;
		public static final int menu_move_albums = 2131296463;
		public static final int menu_move_photo = 2131296504;
		public static final int menu_ms_item1 = 2131296419;
		public static final int menu_ms_item2 = 2131296420;
		public static final int menu_ms_item3 = 2131296421;
		public static final int menu_ms_item4 = 2131296422;
		public static final int menu_photo = 2131296466;
		public static final int menu_power_mode = 2131296487;
		public static final int menu_powershare_photo = 2131296502;
		public static final int menu_quickstart = 2131296476;
		public static final int menu_refresh_gallery = 2131296462;
		public static final int menu_refresh_thumbnails = 2131296491;
		public static final int menu_remove_favorite = 2131296497;
		public static final int menu_reset_albumcover = 2131296520;
		public static final int menu_rotate_photo = 2131296505;
		public static final int menu_save_photo = 2131296500;
		public static final int menu_selectAlbum = 2131296513;
		public static final int menu_setAsDefaultAlbums = 2131296512;
		public static final int menu_set_albumcover = 2131296508;
		public static final int menu_set_wallpaper = 2131296507;
		public static final int menu_settings = 2131296475;
		public static final int menu_share_photo = 2131296501;
		public static final int menu_shuffle_album = 2131296514;
		public static final int menu_slideshow_delay = 2131296473;
		public static final int menu_slideshow_multiple = 2131296474;
		/**
		 * The slideshow strings run menu_slideshow_title 2131296468, pause 469, play 470, stop
		 * 471, shuffle 472, delay 473, multiple 474. The matching Ids fields put play before pause
		 * (716, 717).
		 */
		public static final int menu_slideshow_pause = 2131296469;
		public static final int menu_slideshow_play = 2131296470;
		public static final int menu_slideshow_shuffle = 2131296472;
		public static final int menu_slideshow_stop = 2131296471;
		public static final int menu_slideshow_title = 2131296468;
		/**
		 * Valued by the number in the name: menu_ss_2 is 2131296478 and menu_ss_10 is 482, with
		 * menu_ss_invalid (485) and menu_ss_change (486) right after menu_ss_60 (484).
		 */
		public static final int menu_ss_10 = 2131296482;
		public static final int menu_ss_2 = 2131296478;
		public static final int menu_ss_3 = 2131296479;
		public static final int menu_ss_30 = 2131296483;
		public static final int menu_ss_5 = 2131296480;
		public static final int menu_ss_60 = 2131296484;
		public static final int menu_ss_7 = 2131296481;
		public static final int menu_ss_change = 2131296486;
		public static final int menu_ss_invalid = 2131296485;
		public static final int menu_trash_undelete = 2131296521;
		public static final int menu_unhideAlbum = 2131296516;
		public static final int menu_unhideAllAlbums = 2131296518;
		public static final int menu_unhideAllAlbumsTemp = 2131296517;
		public static final int menu_unmark = 2131296506;
		/**
		 * The metadata panel strings run title 2131296696, field1 697, field2 698, btn_save 699,
		 * btn_cancel 700 and save_success 701.
		 */
		public static final int metadata_panel_btn_cancel = 2131296700;
		public static final int metadata_panel_btn_save = 2131296699;
		public static final int metadata_panel_field1 = 2131296697;
		public static final int metadata_panel_field2 = 2131296698;
		public static final int metadata_panel_save_success = 2131296701;
		public static final int metadata_panel_title = 2131296696;
		/**
		 * Shares its name with Ids.mf_add1 (2131558507). The Strings mf_ run goes description1 and
		 * 2 (388, 389), basic (390 to 397), three mf_icon_ strings (398 to 400), find (401 to 409)
		 * and add (410 to 414).
		 */
		public static final int mf_add1 = 2131296411;
		public static final int mf_add2 = 2131296412;
		public static final int mf_add3 = 2131296413;
		public static final int mf_add4 = 2131296414;
		public static final int mf_add_desc = 2131296410;
		public static final int mf_basic1 = 2131296391;
		public static final int mf_basic2 = 2131296392;
		public static final int mf_basic3 = 2131296393;
		public static final int mf_basic4 = 2131296394;
		public static final int mf_basic5 = 2131296395;
		public static final int mf_basic6 = 2131296396;
		public static final int mf_basic7 = 2131296397;
		public static final int mf_basic_desc = 2131296390;
		public static final int mf_description1 = 2131296388;
		public static final int mf_description2 = 2131296389;
		public static final int mf_find1 = 2131296402;
		public static final int mf_find2 = 2131296403;
		public static final int mf_find3 = 2131296404;
		public static final int mf_find4 = 2131296405;
		public static final int mf_find5 = 2131296406;
		public static final int mf_find6 = 2131296407;
		public static final int mf_find7 = 2131296408;
		public static final int mf_find8 = 2131296409;
		public static final int mf_find_desc = 2131296401;
		public static final int mf_icon_has_photos = 2131296399;
		public static final int mf_icon_hidden = 2131296400;
		public static final int mf_icon_permission = 2131296398;
		/**
		 * Unlike the dialog strings at 2131296654 to 663, the move result strings (completed 690
		 * to no_external 695) come after the as_ destination strings.
		 */
		public static final int move_completed = 2131296690;
		public static final int move_dest_read_only_error = 2131296694;
		public static final int move_dialog_body = 2131296656;
		public static final int move_dialog_btn_no = 2131296658;
		public static final int move_dialog_btn_yes = 2131296657;
		public static final int move_dialog_title = 2131296655;
		public static final int move_dup_dialog_body = 2131296660;
		public static final int move_dup_dialog_btn_no = 2131296662;
		public static final int move_dup_dialog_btn_yes = 2131296661;
		public static final int move_dup_dialog_title = 2131296659;
		public static final int move_dup_err = 2131296663;
		public static final int move_insufficent_space = 2131296692;
		public static final int move_invalid_source = 2131296693;
		public static final int move_no_external = 2131296695;
		public static final int move_none = 2131296691;
		public static final int move_proceed_albums = 2131296681;
		public static final int move_progress_title = 2131296654;
		public static final int multiface_crop_help = 2131296644;
		/**
		 * multiselect_on (2131296566) is one below multiselect_off (567) despite being declared
		 * second.
		 */
		public static final int multiselect_off = 2131296567;
		public static final int multiselect_on = 2131296566;
		public static final int no_marked_albums = 2131296559;
		public static final int no_marked_frames = 2131296565;
		public static final int no_photo_jump_to_default = 2131296711;
		public static final int nook_support_email = 2131296313;
		public static final int nosd_dialog_body = 2131296272;
		public static final int nosd_dialog_btn_ok = 2131296273;
		public static final int nosd_dialog_header = 2131296271;
		public static final int page_action_menu_instructions = 2131296454;
		public static final int powershare_dialog_body = 2131296604;
		public static final int powershare_dialog_btn_no = 2131296606;
		public static final int powershare_dialog_btn_yes = 2131296605;
		public static final int powershare_dialog_title = 2131296603;
		/**
		 * Directly precedes pref_key_settings_display (2131296792), which is followed by
		 * title_settings_display (793) and summary_settings_display (794).
		 */
		public static final int pref_category_general = 2131296791;
		/**
		 * The pref_key_s* and pref_key_category_* fields fill 2131296920 (pref_key_sImageNoFrames)
		 * to 969 (pref_key_category_album). The pref_key_settings_ fields instead sit among the
		 * title and summary strings, each next to its own title.
		 */
		public static final int pref_key_category_album = 2131296969;
		public static final int pref_key_category_image = 2131296968;
		public static final int pref_key_category_special = 2131296967;
		public static final int pref_key_sAddPassword = 2131296964;
		public static final int pref_key_sAlbumPreviewTriggerBySearchKey = 2131296948;
		public static final int pref_key_sAlbumPreviewTriggerBySwipe = 2131296947;
		public static final int pref_key_sAlbumRandomized = 2131296950;
		public static final int pref_key_sAlbumSortOrder = 2131296949;
		public static final int pref_key_sBatterySaver = 2131296955;
		public static final int pref_key_sClearCache = 2131296960;
		public static final int pref_key_sDefaultPhotoViewMode = 2131296958;
		public static final int pref_key_sEditImageQuality = 2131296953;
		public static final int pref_key_sFishEyeView = 2131296954;
		public static final int pref_key_sForceUseSD = 2131296961;
		public static final int pref_key_sForceUseSDDir = 2131296962;
		public static final int pref_key_sHideFishBowlPref = 2131296946;
		public static final int pref_key_sImage32bit = 2131296935;
		public static final int pref_key_sImageCenterOnGrid = 2131296934;
		public static final int pref_key_sImageDimBackground = 2131296926;
		public static final int pref_key_sImageDropShadow = 2131296928;
		public static final int pref_key_sImageFollowOrientationChange = 2131296924;
		public static final int pref_key_sImageLargeNumMax = 2131296923;
		public static final int pref_key_sImageNoFrames = 2131296920;
		public static final int pref_key_sImageNumMax = 2131296922;
		public static final int pref_key_sImageQualityMax = 2131296921;
		public static final int pref_key_sImageRotateMulti = 2131296932;
		public static final int pref_key_sImageRotateWithCorner = 2131296931;
		public static final int pref_key_sImageShowDataOverlay = 2131296929;
		public static final int pref_key_sImageTouchSensitivity = 2131296925;
		public static final int pref_key_sImageZoomButtonsOn = 2131296933;
		public static final int pref_key_sImageZoomWithEdge = 2131296930;
		public static final int pref_key_sInternalStorage = 2131296956;
		public static final int pref_key_sLicenseInfo = 2131296963;
		public static final int pref_key_sPageBackgroundColor = 2131296937;
		public static final int pref_key_sPageCacheMax = 2131296941;
		public static final int pref_key_sPageCameraButtonOn = 2131296944;
		public static final int pref_key_sPageDimAmount = 2131296927;
		public static final int pref_key_sPageEnableScrollX = 2131296945;
		public static final int pref_key_sPageFrameColor = 2131296938;
		public static final int pref_key_sPageInfoPanelOn = 2131296943;
		public static final int pref_key_sPageNumLargeImageLandscape = 2131296940;
		public static final int pref_key_sPageNumLargeImagePortrait = 2131296939;
		public static final int pref_key_sPageSortOrder = 2131296942;
		public static final int pref_key_sResetPassword = 2131296965;
		public static final int pref_key_sShareImageQuality = 2131296952;
		public static final int pref_key_sShowTrash = 2131296959;
		public static final int pref_key_sShowVideo = 2131296957;
		public static final int pref_key_sSlideshowDelay = 2131296966;
		public static final int pref_key_sViewBackgroundColor = 2131296936;
		public static final int pref_key_sWallpaperQuality = 2131296951;
		/**
		 * For adv, display, interaction, locker, slideshow and system, the settings key is one
		 * below its title and two below its summary; adv runs 2131296879, 880, 881. sSysInfo is
		 * the exception, with title_settings_sSysInfo at 915 and the key at 916.
		 */
		public static final int pref_key_settings_adv = 2131296879;
		public static final int pref_key_settings_display = 2131296792;
		public static final int pref_key_settings_interaction = 2131296848;
		public static final int pref_key_settings_locker = 2131296833;
		public static final int pref_key_settings_sSysInfo = 2131296916;
		public static final int pref_key_settings_slideshow = 2131296842;
		public static final int pref_key_settings_system = 2131296866;
		/**
		 * Strings qs_adv1 to qs_adv10 hold 2131296378 to 387 in numeric-suffix order, right after
		 * qs_adv_desc (377), and end just before mf_description1 (388).
		 */
		public static final int qs_adv1 = 2131296378;
		public static final int qs_adv10 = 2131296387;
		public static final int qs_adv2 = 2131296379;
		public static final int qs_adv3 = 2131296380;
		public static final int qs_adv4 = 2131296381;
		public static final int qs_adv5 = 2131296382;
		public static final int qs_adv6 = 2131296383;
		public static final int qs_adv7 = 2131296384;
		public static final int qs_adv8 = 2131296385;
		public static final int qs_adv9 = 2131296386;
		public static final int qs_adv_desc = 2131296377;
		/**
		 * As in Ids, each section's description directly precedes its first item: qs_basic_desc
		 * 2131296314 and qs_basic1 315, qs_ss_desc 330 and 331, qs_org_desc 335 and 336,
		 * qs_browse_desc 352 and 353, qs_edit_desc 365 and 366, qs_locker_desc 368 and qs_lock1
		 * 369, qs_adv_desc 377 and 378.
		 */
		public static final int qs_basic1 = 2131296315;
		public static final int qs_basic10 = 2131296324;
		public static final int qs_basic11 = 2131296325;
		public static final int qs_basic12 = 2131296326;
		public static final int qs_basic13 = 2131296327;
		public static final int qs_basic14 = 2131296328;
		public static final int qs_basic15 = 2131296329;
		public static final int qs_basic2 = 2131296316;
		public static final int qs_basic3 = 2131296317;
		public static final int qs_basic4 = 2131296318;
		public static final int qs_basic5 = 2131296319;
		public static final int qs_basic6 = 2131296320;
		public static final int qs_basic7 = 2131296321;
		public static final int qs_basic8 = 2131296322;
		public static final int qs_basic9 = 2131296323;
		public static final int qs_basic_desc = 2131296314;
		public static final int qs_browse1 = 2131296353;
		public static final int qs_browse10 = 2131296362;
		public static final int qs_browse11 = 2131296363;
		public static final int qs_browse12 = 2131296364;
		public static final int qs_browse2 = 2131296354;
		public static final int qs_browse3 = 2131296355;
		public static final int qs_browse4 = 2131296356;
		public static final int qs_browse5 = 2131296357;
		public static final int qs_browse6 = 2131296358;
		public static final int qs_browse7 = 2131296359;
		public static final int qs_browse8 = 2131296360;
		public static final int qs_browse9 = 2131296361;
		public static final int qs_browse_desc = 2131296352;
		/**
		 * The qs_btn_ strings run ok 2131296305, rate 306, eula 307, accept 308, qs 309 and
		 * decline 310, an order matching neither the source nor the Ids button ids.
		 */
		public static final int qs_btn_accept = 2131296308;
		public static final int qs_btn_decline = 2131296310;
		public static final int qs_btn_eula = 2131296307;
		public static final int qs_btn_ok = 2131296305;
		public static final int qs_btn_qs = 2131296309;
		public static final int qs_btn_rate = 2131296306;
		public static final int qs_description = 2131296302;
		public static final int qs_edit1 = 2131296366;
		public static final int qs_edit2 = 2131296367;
		public static final int qs_edit_desc = 2131296365;
		public static final int qs_eula_accepted = 2131296304;
		public static final int qs_eula_instructions = 2131296303;
		/**
		 * qs_header (2131296300) and qs_version_prefix (301) open the qs_ run. Neither has an Ids
		 * field of the same name.
		 */
		public static final int qs_header = 2131296300;
		public static final int qs_lock1 = 2131296369;
		public static final int qs_lock2 = 2131296370;
		public static final int qs_lock3 = 2131296371;
		public static final int qs_lock4 = 2131296372;
		public static final int qs_lock5 = 2131296373;
		public static final int qs_lock6 = 2131296374;
		public static final int qs_lock7 = 2131296375;
		public static final int qs_lock8 = 2131296376;
		public static final int qs_locker_desc = 2131296368;
		public static final int qs_org1 = 2131296336;
		public static final int qs_org10 = 2131296345;
		public static final int qs_org11 = 2131296346;
		public static final int qs_org12 = 2131296347;
		public static final int qs_org13 = 2131296348;
		public static final int qs_org14 = 2131296349;
		public static final int qs_org15 = 2131296350;
		public static final int qs_org16 = 2131296351;
		public static final int qs_org2 = 2131296337;
		public static final int qs_org3 = 2131296338;
		public static final int qs_org4 = 2131296339;
		public static final int qs_org5 = 2131296340;
		public static final int qs_org6 = 2131296341;
		public static final int qs_org7 = 2131296342;
		public static final int qs_org8 = 2131296343;
		public static final int qs_org9 = 2131296344;
		public static final int qs_org_desc = 2131296335;
		public static final int qs_ss1 = 2131296331;
		public static final int qs_ss2 = 2131296332;
		public static final int qs_ss3 = 2131296333;
		public static final int qs_ss4 = 2131296334;
		public static final int qs_ss_desc = 2131296330;
		public static final int qs_version_prefix = 2131296301;
		/**
		 * reclaim_mem_closing_image (2131296710) is followed by no_photo_jump_to_default (711),
		 * scanner_started (712), scanner_start_failed (713) and the media_mounted and
		 * media_unmounted pair (714, 715).
		 */
		public static final int reclaim_mem_closing_image = 2131296710;
		public static final int remove_fav_success = 2131296294;
		public static final int reset_albumcover_none_exists = 2131296609;
		public static final int reset_albumcover_succeed = 2131296608;
		/**
		 * rotate_panel_title is 2131296618 and rotate_panel_description 619, then the four angles
		 * climb by the number in the name, 0 at 620 through 270 at 623.
		 */
		public static final int rotate_panel_0 = 2131296620;
		public static final int rotate_panel_180 = 2131296622;
		public static final int rotate_panel_270 = 2131296623;
		public static final int rotate_panel_90 = 2131296621;
		public static final int rotate_panel_description = 2131296619;
		public static final int rotate_panel_title = 2131296618;
		public static final int runningFaceDetection = 2131296640;
		/**
		 * The dialog strings run btn_yes 2131296901, btn_no 902, title 903 and text 904, ending
		 * the sForceUseSD run.
		 */
		public static final int sForceUseSD_dialog_btn_no = 2131296902;
		public static final int sForceUseSD_dialog_btn_yes = 2131296901;
		public static final int sForceUseSD_dialog_text = 2131296904;
		public static final int sForceUseSD_dialog_title = 2131296903;
		public static final int save_cannot = 2131296649;
		public static final int save_error = 2131296650;
		public static final int save_insufficent_space = 2131296653;
		public static final int save_invalid_dest = 2131296651;
		public static final int save_ok = 2131296648;
		public static final int save_trash = 2131296652;
		public static final int savingImage = 2131296643;
		public static final int scan_album_error = 2131296679;
		public static final int scan_album_spinner = 2131296678;
		/**
		 * The scan_ strings fill 2131296432 to 441 in the order progress_start, progress_add,
		 * select_first, no_files, error, cancelled, completed, new_progress_start,
		 * new_progress_add, new_error. The scan_album_ and scan_has_invalid_album strings sit
		 * apart at 678 to 680.
		 */
		public static final int scan_cancelled = 2131296437;
		public static final int scan_completed = 2131296438;
		public static final int scan_error = 2131296436;
		public static final int scan_has_invalid_album = 2131296680;
		public static final int scan_new_error = 2131296441;
		public static final int scan_new_progress_add = 2131296440;
		public static final int scan_new_progress_start = 2131296439;
		public static final int scan_no_files = 2131296435;
		public static final int scan_progress_add = 2131296433;
		public static final int scan_progress_start = 2131296432;
		public static final int scan_select_first = 2131296434;
		public static final int scanner_start_failed = 2131296713;
		public static final int scanner_started = 2131296712;
		public static final int scanning_dialog_body = 2131296277;
		public static final int scanning_dialog_btn_no = 2131296279;
		public static final int scanning_dialog_btn_yes = 2131296278;
		public static final int scanning_dialog_header = 2131296276;
		/**
		 * The selected_image_ strings run closed 2131296526, next 527, previous 528 and no_more
		 * 529.
		 */
		public static final int selected_image_closed = 2131296526;
		public static final int selected_image_next = 2131296527;
		public static final int selected_image_no_more = 2131296529;
		public static final int selected_image_previous = 2131296528;
		/**
		 * set_albumcover_succeed (2131296607), reset_albumcover_succeed (608) and
		 * reset_albumcover_none_exists (609) are adjacent. set_default_album and its hidden and
		 * locked variants sit separately at 556 to 558.
		 */
		public static final int set_albumcover_succeed = 2131296607;
		public static final int set_default_album = 2131296556;
		public static final int set_hidden_default_album = 2131296557;
		public static final int set_locked_default_album = 2131296558;
		/**
		 * The share strings run subject_single 2131296593, subject 594, body 595, progress_title
		 * 596, then none and partial pairs for resize (597, 598), insufficient space (599, 600)
		 * and locker (601, 602); the powershare dialog follows at 603 to 606.
		 */
		public static final int share_email_body = 2131296595;
		public static final int share_email_subject = 2131296594;
		public static final int share_email_subject_single = 2131296593;
		public static final int share_insufficent_space_none = 2131296599;
		public static final int share_insufficent_space_partial = 2131296600;
		public static final int share_locker_none = 2131296601;
		public static final int share_locker_partial = 2131296602;
		public static final int share_panel_cb_save = 2131296629;
		public static final int share_panel_full = 2131296628;
		public static final int share_panel_high = 2131296627;
		public static final int share_panel_low = 2131296625;
		public static final int share_panel_medium = 2131296626;
		public static final int share_panel_title = 2131296624;
		public static final int share_progress_title = 2131296596;
		public static final int share_resize_none = 2131296597;
		public static final int share_resize_partial = 2131296598;
		public static final int slide_speed_text = 2131296299;
		public static final int slideshow_multi_dialog_body = 2131296296;
		public static final int slideshow_multi_dialog_btn_no = 2131296298;
		public static final int slideshow_multi_dialog_btn_yes = 2131296297;
		public static final int slideshow_multi_dialog_header = 2131296295;
		/**
		 * Where a title_ and summary_ field share a suffix, the summary is most often one above
		 * the title, for example title_sAddPassword 2131296837 and summary_sAddPassword 838, or
		 * title_sAlbumSortOrder 795 and summary_sAlbumSortOrder 796.
		 */
		public static final int summary_s32BitColor = 2131296883;
		public static final int summary_sAddPassword = 2131296838;
		public static final int summary_sAlbumPreviewTriggerBySearchKey = 2131296865;
		public static final int summary_sAlbumPreviewTriggerBySwipe = 2131296863;
		public static final int summary_sAlbumRandomized = 2131296885;
		public static final int summary_sAlbumSortOrder = 2131296796;
		public static final int summary_sBatterySaver = 2131296878;
		public static final int summary_sClearCache = 2131296906;
		public static final int summary_sDefaultPhotoViewMode = 2131296870;
		public static final int summary_sEditImageQuality = 2131296893;
		public static final int summary_sFishEyeView = 2131296908;
		public static final int summary_sForceUseSD = 2131296895;
		/**
		 * A _disabled summary sits directly after the plain one when both exist:
		 * summary_sForceUseSD 2131296895 then 896, summary_sImageFollowOrientationChange 807 then
		 * 808, summary_sImageRotateMulti 856 then 857, summary_sPageCameraButtonOn 802 then 803.
		 */
		public static final int summary_sForceUseSDDir_disabled = 2131296898;
		public static final int summary_sForceUseSD_disabled = 2131296896;
		public static final int summary_sHideFishBowlPref = 2131296832;
		public static final int summary_sImageCenterOnGrid = 2131296818;
		public static final int summary_sImageDimBackground = 2131296814;
		public static final int summary_sImageDropShadow = 2131296812;
		public static final int summary_sImageFollowOrientationChange = 2131296807;
		public static final int summary_sImageFollowOrientationChange_disabled = 2131296808;
		public static final int summary_sImageLargeNumMax = 2131296914;
		public static final int summary_sImageNoFrames = 2131296805;
		public static final int summary_sImageNumMax = 2131296912;
		public static final int summary_sImageQualityMax = 2131296887;
		public static final int summary_sImageRotateMulti = 2131296856;
		public static final int summary_sImageRotateMulti_disabled = 2131296857;
		public static final int summary_sImageRotateWithCorner = 2131296854;
		public static final int summary_sImageShowDataOverlay = 2131296810;
		public static final int summary_sImageTouchSensitivity = 2131296861;
		public static final int summary_sImageZoomButtonsOn = 2131296859;
		public static final int summary_sImageZoomWithEdge = 2131296852;
		public static final int summary_sInternalStorage = 2131296874;
		public static final int summary_sLicenseInfoNook = 2131296919;
		public static final int summary_sLicenseInfoPlay = 2131296918;
		public static final int summary_sPageBackgroundColor = 2131296824;
		public static final int summary_sPageCacheMax = 2131296910;
		public static final int summary_sPageCameraButtonOn = 2131296802;
		public static final int summary_sPageCameraButtonOn_disabled = 2131296803;
		public static final int summary_sPageDimAmount = 2131296816;
		public static final int summary_sPageEnableScrollX = 2131296820;
		public static final int summary_sPageFrameColor = 2131296826;
		public static final int summary_sPageInfoPanelOn = 2131296800;
		public static final int summary_sPageNumLargeImageLandscape = 2131296830;
		public static final int summary_sPageNumLargeImagePortrait = 2131296828;
		public static final int summary_sPageSortOrder = 2131296798;
		/**
		 * summary_sPassword_disabled (2131296841) follows summary_sResetPassword (840) and
		 * precedes pref_key_settings_slideshow (842).
		 */
		public static final int summary_sPassword_disabled = 2131296841;
		public static final int summary_sResetPassword = 2131296840;
		public static final int summary_sShareImageQuality = 2131296891;
		public static final int summary_sShowTrash = 2131296876;
		public static final int summary_sShowVideo = 2131296872;
		public static final int summary_sSlideshowDelay = 2131296846;
		public static final int summary_sViewBackgroundColor = 2131296822;
		public static final int summary_sWallpaperQuality = 2131296889;
		public static final int summary_settings_adv = 2131296881;
		public static final int summary_settings_display = 2131296794;
		public static final int summary_settings_interaction = 2131296850;
		public static final int summary_settings_locker = 2131296835;
		public static final int summary_settings_slideshow = 2131296844;
		public static final int summary_settings_system = 2131296868;
		public static final int support_email = 2131296312;
		/**
		 * title_s32BitColor (2131296882) and summary_s32BitColor (883) have a different suffix
		 * from pref_key_sImage32bit (935), so the key cannot be found from them by name alone.
		 */
		public static final int title_s32BitColor = 2131296882;
		public static final int title_sAddPassword = 2131296837;
		public static final int title_sAlbumPreviewTriggerBySearchKey = 2131296864;
		public static final int title_sAlbumPreviewTriggerBySwipe = 2131296862;
		public static final int title_sAlbumRandomized = 2131296884;
		public static final int title_sAlbumSortOrder = 2131296795;
		public static final int title_sBatterySaver = 2131296877;
		public static final int title_sClearCache = 2131296905;
		public static final int title_sDefaultPhotoViewMode = 2131296869;
		public static final int title_sEditImageQuality = 2131296892;
		public static final int title_sFishEyeView = 2131296907;
		public static final int title_sForceUseSD = 2131296894;
		public static final int title_sForceUseSDDir = 2131296897;
		public static final int title_sHideFishBowlPref = 2131296831;
		public static final int title_sImageCenterOnGrid = 2131296817;
		public static final int title_sImageDimBackground = 2131296813;
		public static final int title_sImageDropShadow = 2131296811;
		public static final int title_sImageFollowOrientationChange = 2131296806;
		public static final int title_sImageLargeNumMax = 2131296913;
		public static final int title_sImageNoFrames = 2131296804;
		public static final int title_sImageNumMax = 2131296911;
		public static final int title_sImageQualityMax = 2131296886;
		public static final int title_sImageRotateMulti = 2131296855;
		public static final int title_sImageRotateWithCorner = 2131296853;
		public static final int title_sImageShowDataOverlay = 2131296809;
		public static final int title_sImageTouchSensitivity = 2131296860;
		public static final int title_sImageZoomButtonsOn = 2131296858;
		public static final int title_sImageZoomWithEdge = 2131296851;
		public static final int title_sInternalStorage = 2131296873;
		/**
		 * Followed by two summary fields with different suffixes, at 2131296918 and 919, rather
		 * than by a single summary_sLicenseInfo.
		 */
		public static final int title_sLicenseInfo = 2131296917;
		/**
		 * Sits between summary_settings_locker (2131296835) and title_sAddPassword (837), at 836.
		 */
		public static final int title_sOpenLocker = 2131296836;
		public static final int title_sPageBackgroundColor = 2131296823;
		public static final int title_sPageCacheMax = 2131296909;
		public static final int title_sPageCameraButtonOn = 2131296801;
		public static final int title_sPageDimAmount = 2131296815;
		public static final int title_sPageEnableScrollX = 2131296819;
		public static final int title_sPageFrameColor = 2131296825;
		public static final int title_sPageInfoPanelOn = 2131296799;
		public static final int title_sPageNumLargeImageLandscape = 2131296829;
		public static final int title_sPageNumLargeImagePortrait = 2131296827;
		public static final int title_sPageSortOrder = 2131296797;
		public static final int title_sResetPassword = 2131296839;
		public static final int title_sShareImageQuality = 2131296890;
		public static final int title_sShowTrash = 2131296875;
		public static final int title_sShowVideo = 2131296871;
		public static final int title_sSlideshowDelay = 2131296845;
		public static final int title_sViewBackgroundColor = 2131296821;
		public static final int title_sWallpaperQuality = 2131296888;
		public static final int title_settings_adv = 2131296880;
		public static final int title_settings_display = 2131296793;
		public static final int title_settings_interaction = 2131296849;
		public static final int title_settings_locker = 2131296834;
		public static final int title_settings_sSysInfo = 2131296915;
		public static final int title_settings_slideshow = 2131296843;
		public static final int title_settings_system = 2131296867;
		/**
		 * The trash strings fill 2131296580 to 589: panel title, description, yes, no, panel
		 * error, trash_err, dir_err, is_empty, done and spinner. The clear_cache_ strings continue
		 * at 590 to 592, while trash_name stands apart at 522.
		 */
		public static final int trash_dir_err = 2131296586;
		public static final int trash_done = 2131296588;
		public static final int trash_err = 2131296585;
		public static final int trash_is_empty = 2131296587;
		public static final int trash_name = 2131296522;
		public static final int trash_panel_btn_no = 2131296583;
		public static final int trash_panel_btn_yes = 2131296582;
		public static final int trash_panel_description = 2131296581;
		public static final int trash_panel_err = 2131296584;
		public static final int trash_panel_title = 2131296580;
		public static final int trash_spinner = 2131296589;
		/**
		 * The unhide_ strings fill 2131296539 (unhide_progress_title) to 550 (unhide_all_done);
		 * unhide_all_temp_done (549) is one below unhide_all_done.
		 */
		public static final int unhide_all_album_error = 2131296547;
		public static final int unhide_all_already = 2131296548;
		public static final int unhide_all_done = 2131296550;
		public static final int unhide_all_temp_done = 2131296549;
		public static final int unhide_error = 2131296546;
		public static final int unhide_has_system_album = 2131296541;
		public static final int unhide_multiple_completed = 2131296545;
		public static final int unhide_none = 2131296540;
		public static final int unhide_progress_title = 2131296539;
		public static final int unhide_single_done = 2131296543;
		public static final int unhide_single_locker = 2131296544;
		public static final int unhide_single_not_hidden = 2131296542;
		/**
		 * The unlock_ dialog strings are valued title 2131296442, fisheye 443, i32bit 444 and
		 * album_shuffle 445. unlock_has_normalalbums is far off at 788 inside the locker_ run.
		 */
		public static final int unlock_album_shuffle_dialog_message = 2131296445;
		/**
		 * unlock_all_ mirrors unhide_all_: album_error 2131296551, already 552, temp_done 553,
		 * done 554, and unlock_no_external follows at 555.
		 */
		public static final int unlock_all_album_error = 2131296551;
		public static final int unlock_all_already = 2131296552;
		public static final int unlock_all_done = 2131296554;
		public static final int unlock_all_temp_done = 2131296553;
		public static final int unlock_dialog_title = 2131296442;
		public static final int unlock_fisheye_dialog_message = 2131296443;
		public static final int unlock_has_normalalbums = 2131296788;
		public static final int unlock_i32bit_dialog_message = 2131296444;
		public static final int unlock_no_external = 2131296555;
		/**
		 * wallpaper (2131296642) is separate from the wallpaper panel run: progress_title 630,
		 * panel_title 631, description 632, fill 633, center 634, fillHeight 635, info 636.
		 */
		public static final int wallpaper = 2131296642;
		public static final int wallpaper_panel_center = 2131296634;
		public static final int wallpaper_panel_description = 2131296632;
		public static final int wallpaper_panel_fill = 2131296633;
		public static final int wallpaper_panel_fillHeight = 2131296635;
		public static final int wallpaper_panel_info = 2131296636;
		public static final int wallpaper_panel_title = 2131296631;
		public static final int wallpaper_progress_title = 2131296630;
		/**
		 * welcome_1 to welcome_4 hold 2131296973 to 976; welcome_4 is the highest string value.
		 * The run starts at welcome_dialog_header (970), directly above pref_key_category_album
		 * (969).
		 */
		public static final int welcome_1 = 2131296973;
		public static final int welcome_2 = 2131296974;
		public static final int welcome_3 = 2131296975;
		public static final int welcome_4 = 2131296976;
		public static final int welcome_desc = 2131296972;
		public static final int welcome_dialog_btn_ok = 2131296971;
		public static final int welcome_dialog_header = 2131296970;
		/**
		 * whatsnew_dialog_title (2131296261) and btn_ok (262) come just after market_id (260), and
		 * wn_desc (263) precedes wn_1 to wn_7 (264 to 270).
		 */
		public static final int whatsnew_dialog_btn_ok = 2131296262;
		public static final int whatsnew_dialog_title = 2131296261;
		public static final int wn_1 = 2131296264;
		public static final int wn_2 = 2131296265;
		public static final int wn_3 = 2131296266;
		public static final int wn_4 = 2131296267;
		public static final int wn_5 = 2131296268;
		public static final int wn_6 = 2131296269;
		public static final int wn_7 = 2131296270;
		public static final int wn_desc = 2131296263;
	}
	
	/**
	 * Twenty-three style identifiers covering 2131427328 to 2131427350. The field named Animations
	 * shares its simple name with the nested holder ResourceIds.Animations. Inside this class, and
	 * in code that statically imports its members, the simple name Animations resolves to the int
	 * field, because Java prefers a variable over a type; reaching the holder there needs
	 * ResourceIds.Animations.
	 */
	public static final class Styles {
		/**
		 * Holds 2131427339, and the three Animations_ styles follow at 340 to 342. These are style
		 * ids and have nothing in common numerically with the grow_from_ fields of the Animations
		 * holder, such as grow_from_bottom at 2130968578.
		 */
		public static final int Animations = 2131427339;
		public static final int Animations_GrowFromBottom = 2131427340;
		public static final int Animations_GrowFromTop = 2131427341;
		public static final int Animations_GrowFromTopLeftToBottomRight = 2131427342;
		public static final int DirectoryEntryMetaText = 2131427338;
		public static final int DirectoryEntryText = 2131427337;
		public static final int MediaFinderHelpIcons = 2131427336;
		/**
		 * Highest style value. PhotoDialog (2131427349) is one below it, far from the other
		 * PhotoDialog styles at 329 to 332.
		 */
		public static final int PhotoActionBar = 2131427350;
		public static final int PhotoDialog = 2131427349;
		public static final int PhotoDialogButtonText = 2131427331;
		public static final int PhotoDialogOptionButton = 2131427332;
		/**
		 * PhotoDialogText_Title (2131427329) is one below PhotoDialogText (330), the reverse of
		 * their order in the source.
		 */
		public static final int PhotoDialogText = 2131427330;
		public static final int PhotoDialogText_Title = 2131427329;
		public static final int PhotoSeekBar = 2131427344;
		public static final int ProgressBar = 2131427343;
		public static final int QuickstartButtons = 2131427335;
		public static final int QuickstartText = 2131427334;
		public static final int QuickstartTitle = 2131427333;
		/**
		 * The four Theme_ fields with Background in their name are adjacent at 2131427345 to 348,
		 * while Theme_Translucent is separate at the bottom of the range.
		 */
		public static final int Theme_NoBackground = 2131427345;
		public static final int Theme_NormalBackground = 2131427346;
		public static final int Theme_NormalBackground_NoABOverlay = 2131427347;
		public static final int Theme_NormalBackground_NoActionBar = 2131427348;
		/**
		 * Lowest style value, 2131427328.
		 */
		public static final int Theme_Translucent = 2131427328;
	}
	
	/**
	 * Pairs one int array with four index fields that point into it. A lookup reads
	 * FishBowlView[index]: FishBowlView[FishBowlView_fish_width] is FishBowlView[2], which is
	 * 2130771970. The indexes must stay within 0 to 3, the array's length minus one, or the read
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final class Styleables {
		/**
		 * Unlike the scalar fields, this is not a compile-time constant: final fixes only the
		 * reference, so callers read the elements at run time instead of getting copies inlined by
		 * javac. Its four values, 2130771968 to 2130771971, lie below every drawable id.
		 */
		public static final int[] FishBowlView = { 2130771968, 2130771969, 2130771970, 2130771971 };
		/**
		 * Index 1 selects 2130771969. Each bowl pair puts width before height, and so does each
		 * fish pair.
		 */
		public static final int FishBowlView_bowl_height = 1;
		/**
		 * Index 0 selects the first element, 2130771968.
		 */
		public static final int FishBowlView_bowl_width = 0;
		/**
		 * Index 3, the last valid position, selects 2130771971.
		 */
		public static final int FishBowlView_fish_height = 3;
		/**
		 * Index 2 selects 2130771970.
		 */
		public static final int FishBowlView_fish_width = 2;
	}
	
	/**
	 * A single xml identifier. It is not part of the Preferences holder even though the names
	 * match.
	 */
	public static final class Xmls {
		/**
		 * Holds 2131034112, outside the Preferences holder's 2131099648 to 2131099660 range; the
		 * two refer to different kinds of entry and must not be swapped.
		 */
		public static final int preferences = 2131034112;
	}
}
