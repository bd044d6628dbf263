package org.lansavel.chatty;

public final class R {
    public static final class array {
        public static final int country_codes = 2131230728;
        public static final int country_names = 2131230727;
        public static final int region_code = 2131230723;
        public static final int region_code_complex = 2131230725;
        public static final int region_prefix = 2131230724;
        public static final int region_prefix_complex = 2131230726;
    }

    public static final class drawable {
        public static final int icon = 2130837631;
        public static final int avatar = 2130837508;
        public static final int emo_im_angel = 2130837561;
        public static final int emo_im_cool = 2130837562;
        public static final int emo_im_crying = 2130837563;
        public static final int emo_im_embarrassed = 2130837564;
        public static final int emo_im_foot_in_mouth = 2130837565;
        public static final int emo_im_happy = 2130837566;
        public static final int emo_im_kissing = 2130837567;
        public static final int emo_im_laughing = 2130837568;
        public static final int emo_im_lips_are_sealed = 2130837569;
        public static final int emo_im_money_mouth = 2130837570;
        public static final int emo_im_sad = 2130837571;
        public static final int emo_im_surprised = 2130837572;
        public static final int emo_im_tongue_sticking_out = 2130837573;
        public static final int emo_im_undecided = 2130837574;
        public static final int emo_im_winking = 2130837575;
        public static final int emo_im_wtf = 2130837576;
        public static final int emo_im_yelling = 2130837577;
        public static final int mypic = 2130837663;
        public static final int mypres = 2130837664;
        public static final int notification = 2130837670;
        public static final int presence_away = 2130837671;
        public static final int presence_chat = 2130837672;
        public static final int presence_dnd = 2130837673;
        public static final int presence_invisible = 2130837674;
        public static final int presence_offline = 2130837675;
        public static final int presence_online = 2130837676;
        public static final int presence_xa = 2130837677;
    }

    public static final class string {
        public static final int activation_account_category = 2131165256;
        public static final int activation_activity_title = 2131165251;
        public static final int activation_auto_login_item = 2131165258;
        public static final int activation_auto_login_summary = 2131165259;
        public static final int activation_background_online_item = 2131165260;
        public static final int activation_background_online_summary = 2131165261;
        public static final int activation_category = 2131165252;
        public static final int activation_general_category = 2131165257;
        public static final int activation_key_dialog_title = 2131165255;
        public static final int activation_key_item = 2131165253;
        public static final int activation_key_summary = 2131165254;
        public static final int add_friend_dialog_account_title = 2131165279;
        public static final int add_friend_dialog_bad_address = 2131165281;
        public static final int add_friend_dialog_service_title = 2131165280;
        public static final int add_friend_dialog_title = 2131165278;
        public static final int application_title = 2131165232;
        public static final int application_version = 2131165233;
        public static final int buddy_context_menu_accept_invitation = 2131165274;
        public static final int buddy_context_menu_chat = 2131165273;
        public static final int buddy_context_menu_reject_invitation = 2131165275;
        public static final int buddy_context_remove = 2131165276;
        public static final int buddy_context_remove_verification = 2131165277;
        public static final int chat_menu_clear_history = 2131165245;
        public static final int chat_menu_friends_list = 2131165246;
        public static final int chat_send_button = 2131165247;
        public static final int chat_title = 2131165244;
        public static final int contact_view_menu_my_presence = 2131165243;
        public static final int contacts_view_empty_message = 2131165239;
        public static final int contacts_view_menu_add_friend = 2131165242;
        public static final int contacts_view_menu_my_picture = 2131165240;
        public static final int contacts_view_menu_search = 2131165241;
        public static final int contacts_view_own_status_hint = 2131165238;
        public static final int emoticons = 2131165231;
        public static final int main_activity_menu_about = 2131165236;
        public static final int main_activity_menu_settings = 2131165237;
        public static final int main_activity_title = 2131165234;
        public static final int main_activity_title_with_jid = 2131165235;
        public static final int mobile_number_dialog_country_title = 2131165271;
        public static final int mobile_number_dialog_phone_title = 2131165272;
        public static final int mobile_number_dialog_title = 2131165270;
        public static final int my_picture_dialog_album = 2131165285;
        public static final int my_picture_dialog_camera = 2131165284;
        public static final int my_picture_dialog_none = 2131165283;
        public static final int my_picture_dialog_title = 2131165282;
        public static final int notification_pending_messages_multiple_users = 2131165250;
        public static final int notification_pending_messages_single_user = 2131165249;
        public static final int notification_pending_messages_title = 2131165248;
        public static final int search_hint = 2131165287;
        public static final int search_title = 2131165286;
        public static final int server_details_dialog_bad_host = 2131165269;
        public static final int server_details_dialog_host_title = 2131165267;
        public static final int server_details_dialog_port_title = 2131165268;
        public static final int server_details_dialog_title = 2131165266;
        public static final int user_details_dialog_bad_username = 2131165265;
        public static final int user_details_dialog_password_title = 2131165264;
        public static final int user_details_dialog_title = 2131165262;
        public static final int user_details_dialog_username_title = 2131165263;
    }

    public static final class xml {
        public static final int activation_preferences = 2131034113;
        public static final int searchable = 2131034115;
    }
}
