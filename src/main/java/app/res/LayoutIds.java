/*
 * Names int identifiers for layout entries as public static final fields that javac inlines into
 * their callers, so they can also serve as switch case labels. Values ascend in declaration order
 * from 2131361792 to 2131361841, a range that no value in DrawableIds or StringIds falls into.
 */
package app.res;

public final class LayoutIds {

    /**
     * Starts a run of 28 fields, ending at abc_tooltip with 2131361819, in which each value is one
     * above the previous one.
     */
    public static final int abc_action_bar_title_item = 2131361792;
    public static final int abc_action_bar_up_container = 2131361793;
    public static final int abc_action_menu_item_layout = 2131361794;
    public static final int abc_action_menu_layout = 2131361795;
    public static final int abc_action_mode_bar = 2131361796;
    public static final int abc_action_mode_close_item_material = 2131361797;
    public static final int abc_activity_chooser_view = 2131361798;
    public static final int abc_activity_chooser_view_list_item = 2131361799;
    public static final int abc_alert_dialog_button_bar_material = 2131361800;
    public static final int abc_alert_dialog_material = 2131361801;
    public static final int abc_alert_dialog_title_material = 2131361802;
    public static final int abc_cascading_menu_item_layout = 2131361803;
    public static final int abc_dialog_title_material = 2131361804;
    public static final int abc_expanded_menu_layout = 2131361805;
    public static final int abc_list_menu_item_checkbox = 2131361806;
    public static final int abc_list_menu_item_icon = 2131361807;
    public static final int abc_list_menu_item_layout = 2131361808;
    public static final int abc_list_menu_item_radio = 2131361809;
    public static final int abc_popup_menu_header_item_layout = 2131361810;
    public static final int abc_popup_menu_item_layout = 2131361811;
    public static final int abc_screen_content_include = 2131361812;
    public static final int abc_screen_simple = 2131361813;
    public static final int abc_screen_simple_overlay_action_mode = 2131361814;
    public static final int abc_screen_toolbar = 2131361815;
    public static final int abc_search_dropdown_item_icons_2line = 2131361816;
    public static final int abc_search_view = 2131361817;
    public static final int abc_select_dialog_material = 2131361818;
    public static final int abc_tooltip = 2131361819;
    /**
     * The value jumps by 11 from 2131361819, so the numbers 2131361820 to 2131361829 are assigned
     * to no field here.
     */
    public static final int custom_dialog = 2131361830;
    public static final int notification_action = 2131361831;
    public static final int notification_action_tombstone = 2131361832;
    /**
     * A single value is skipped here: 2131361833 sits between notification_action_tombstone and
     * this field and has no name in this class.
     */
    public static final int notification_template_custom_big = 2131361834;
    public static final int notification_template_icon_group = 2131361835;
    public static final int notification_template_part_chronometer = 2131361836;
    public static final int notification_template_part_time = 2131361837;
    public static final int select_dialog_item_material = 2131361838;
    public static final int select_dialog_multichoice_material = 2131361839;
    public static final int select_dialog_singlechoice_material = 2131361840;
    /**
     * Ends the consecutive run that started at 2131361834, and 2131361841 is the highest layout
     * identifier defined here.
     */
    public static final int support_simple_spinner_dropdown_item = 2131361841;
}
