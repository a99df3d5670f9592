package com.prirorio.app;

/** Resource id constants. */
public final class R {
    private R(){}
    public static final class anim { public static int nx_dlg_in=2130771993; public static int nx_dlg_out=2130771994;
        public static int nx_enter=2130771995; public static int nx_enter_back=2130771996; public static int nx_exit=2130771997; public static int nx_exit_back=2130771998; private anim(){} }
    public static final class color { public static int ic_bg = 2131034163; private color(){} }
    public static final class drawable { public static int chat_default=2131165271, logo=2131165272, nx_dlg_bg=2131165285, widget_badge=2131165289, widget_bg=2131165290; private drawable(){} }
    public static final class id { public static int av=2131230782, badge=2131230783, count=2131230796, empty=2131230804, list=2131230823, name=2131230829, prev=2131230839, row=2131230845, tile=2131230891, title=2131230893; private id(){} }
    /** Layouts for the home-screen widgets. */
    public static final class layout { public static int widget_chats=2131427367, widget_item=2131427368, widget_tile=2131427369; private layout(){} }
    public static final class mipmap { public static int ic_launcher=2131492864, ic_launcher_foreground=2131492865, ic_launcher_round=2131492866; private mipmap(){} }
    public static final class string {
        public static int about_user=2131623963, accept=2131623964, add_link=2131623965, add_members=2131623966,
            add_text=2131623967, admin_badge=2131623968, advanced=2131623969, app_color=2131623971,
            app_name=2131623972, appearance=2131623974, arch_hide=2131623975, arch_pull_hint=2131623976,
            arch_show=2131623977, archive=2131623978, archived_chats=2131623979, archived_toast=2131623980,
            as_channel=2131623981, as_public=2131623982, auto_tor=2131623983, ban=2131623984,
            ban_confirm=2131623985, banned_list=2131623986, battery=2131623987, bio_hint=2131623988,
            bio_info=2131623989, bio_none=2131623990, call=2131623991, call_answer=2131623992,
            call_d_all=2131623993, call_d_contacts=2131623994, call_d_nobody=2131623995, call_decline=2131623996,
            call_hangup=2131623997, call_log=2131623998, call_title=2131623999, calling=2131624000,
            calls_allow=2131624001, calls_lan_only=2131624002, calls_off_hint=2131624003, cancel=2131624004,
            change_photo=2131624005, channel_name=2131624006, chats=2131624007, clear_data=2131624008,
            conn_note=2131624009, connected=2131624010, connection=2131624011, copy=2131624012,
            create=2131624013, crop=2131624014, crop_free=2131624015, custom_color=2131624016,
            decline=2131624017, delete=2131624019, delete_all=2131624020, delete_channel=2131624021,
            delete_group=2131624022, delete_me=2131624023, description=2131624024, dev_bad_file=2131624025,
            dev_explain=2131624026, dev_import=2131624027, dev_import_warn=2131624028, dev_move=2131624029,
            dev_pw=2131624030, dev_pw2=2131624031, dev_pw_info=2131624032, dev_pw_short=2131624033,
            dev_pw_wrong=2131624034, dev_saved=2131624035, dev_signout=2131624036, dev_signout_warn=2131624037,
            dev_this=2131624038, devices=2131624039, ds_done=2131624040, ds_end=2131624041,
            ds_end_all=2131624042, ds_end_all_d=2131624043, ds_end_all_q=2131624044, ds_end_one_q=2131624045,
            ds_killed_m=2131624046, ds_killed_t=2131624047, ds_later=2131624048, ds_limit=2131624049,
            ds_login=2131624050, ds_msg=2131624051, ds_new_logins=2131624052, ds_no=2131624053,
            ds_none=2131624054, ds_notif_t=2131624055, ds_ok=2131624056, ds_online=2131624057,
            ds_only_this=2131624058, ds_others=2131624059, ds_sessions=2131624060, ds_st_bad=2131624061,
            ds_st_ok=2131624062, ds_st_p=2131624063, ds_tap_hint=2131624064, ds_this_dev=2131624065,
            ds_title=2131624066, ds_wait=2131624067, edit=2131624068, edited=2131624069,
            emoji=2131624070, faq=2131624071, faq_a1=2131624072, faq_a2=2131624073,
            faq_a3=2131624074, faq_a4=2131624075, faq_a5=2131624076, faq_a6=2131624077,
            faq_a7=2131624078, faq_a8=2131624079, faq_q1=2131624080, faq_q2=2131624081,
            faq_q3=2131624082, faq_q4=2131624083, faq_q5=2131624084, faq_q6=2131624085,
            faq_q7=2131624086, faq_q8=2131624087, file=2131624088, find_by_id=2131624089,
            find_d_all=2131624090, find_d_contacts=2131624091, find_d_nobody=2131624092, find_hint=2131624093,
            find_none=2131624094, find_note=2131624095, find_short=2131624096, find_title=2131624097,
            font_size=2131624098, forward=2131624099, gallery=2131624100, group_limit=2131624101,
            group_name=2131624102, hangup=2131624103, help=2131624104, help_text=2131624105,
            incognito=2131624106, incoming=2131624107, incoming_video=2131624108, internet=2131624109,
            invite=2131624110, join=2131624111, join_sent=2131624112, keep_archived=2131624113,
            keep_archived_desc=2131624114, language=2131624115, leave=2131624116, lock_a0=2131624126,
            lock_a1=2131624127, lock_a2=2131624128, lock_a3=2131624129, lock_a4=2131624130,
            lock_auto=2131624131, lock_change=2131624132, lock_current=2131624133, lock_enter=2131624134,
            lock_erase=2131624135, lock_forgot=2131624136, lock_forgot_warn=2131624137, lock_mismatch=2131624138,
            lock_new=2131624139, lock_off_state=2131624140, lock_on=2131624141, lock_repeat=2131624142,
            lock_short=2131624143, lock_title=2131624144, lock_turn_off=2131624145, lock_wait=2131624146,
            lock_warn=2131624147, lock_wrong=2131624148, look_btn_bigger=2131624149, look_btn_color=2131624150,
            look_btn_size=2131624151, look_btn_smaller=2131624152, look_bubble_pad=2131624153, look_buttons=2131624154,
            look_c_bar=2131624155, look_c_bg=2131624156, look_c_card=2131624157, look_c_in=2131624158,
            look_c_out=2131624159, look_colors=2131624160, look_preview_in=2131624161, look_preview_out=2131624162,
            look_radius=2131624163, look_reset_all=2131624164, look_t_in=2131624165, look_t_out=2131624166,
            look_text_title=2131624167, look_wall_c1=2131624168, look_wall_c2=2131624169, look_wall_dim=2131624170,
            look_wall_title=2131624171, ls_at=2131624172, ls_date=2131624173, ls_desc=2131624174,
            ls_online=2131624175, ls_recent=2131624176, ls_title=2131624177, ls_yday=2131624178,
            m_all=2131624179, m_contacts=2131624180, m_nobody=2131624181, make_admin=2131624182,
            manage=2131624183, media_caption=2131624184, media_send=2131624185, members=2131624186,
            mesh=2131624187, mesh_desc=2131624188, mesh_off=2131624189, mesh_on=2131624190,
            mesh_partners=2131624191, message=2131624192, missed=2131624193, mute=2131624194,
            my_qr=2131624195, my_story=2131624196, name=2131624197, new_channel=2131624198,
            new_chat=2131624199, new_group=2131624200, no_answer=2131624201, no_results=2131624202,
            no_route=2131624203, notifications=2131624204, official_sub=2131624205, offline=2131624206,
            once_hint=2131624207, once_opened=2131624208, once_sent=2131624209, once_tap=2131624210,
            once_title=2131624211, owner_badge=2131624212, pair_bt=2131624213, peers=2131624214,
            pending=2131624215, photo=2131624216, photos_max=2131624217, pin=2131624218,
            privacy=2131624219, profile=2131624220, pub_hint=2131624221, public_search=2131624222,
            q_bad=2131624223, q_good=2131624224, q_ok=2131624225, reach_batt=2131624226,
            reach_fsi=2131624227, reach_later=2131624228, reach_msg=2131624229, reach_open=2131624230,
            reach_title=2131624231, react=2131624232, read_receipts=2131624233, rec_pause=2131624234,
            rec_resume=2131624235, recording=2131624236, remove_admin=2131624237, remove_member=2131624238,
            rename=2131624239, reply=2131624240, reset=2131624241, reset_link=2131624242,
            reset_link_info=2131624243, route=2131624244, safety_hint=2131624245, safety_title=2131624246,
            save_media=2131624247, saved=2131624248, scan=2131624249, search=2131624250,
            search_pub_hint=2131624252, searching=2131624253, send=2131624254, server=2131624255,
            server_hint=2131624256, server_multi=2131624257, settings=2131624258, share=2131624259,
            srv_import=2131624260, srv_import_warn=2131624261, srv_share=2131624262, story_delete=2131624264,
            story_fail=2131624265, story_hint=2131624266, story_photo=2131624267, story_post=2131624268,
            story_posted=2131624269, story_text=2131624270, story_view=2131624271, subscribers=2131624272,
            system=2131624273, t_off=2131624274, t_title=2131624275, text_color=2131624276,
            title_style=2131624277, too_big=2131624278, tor=2131624279, tor_down=2131624280,
            tor_ext_hint=2131624281, tor_fail=2131624282, tor_fallback=2131624283, tor_off=2131624284,
            tor_ok=2131624285, tor_wait=2131624286, ts_0=2131624287, ts_1=2131624288,
            ts_2=2131624289, ts_3=2131624290, ts_4=2131624291, ts_5=2131624292,
            ts_6=2131624293, ts_7=2131624294, u_d=2131624295, u_h=2131624296,
            u_m=2131624297, u_s=2131624298, unarchive=2131624299, unarchived_toast=2131624300,
            unban=2131624301, unmute=2131624302, unpin=2131624303, verify_limit=2131624304,
            verify_off=2131624305, verify_on=2131624306, vid_from=2131624307, vid_to=2131624308,
            video=2131624309, video_call=2131624310, video_calling=2131624311, views=2131624312,
            vis_private=2131624313, vis_private_info=2131624314, vis_public=2131624315, vis_public_info=2131624316,
            voice=2131624317, wallpaper=2131624318, widget_all_desc=2131624319, widget_all_name=2131624320,
            widget_latest_desc=2131624321, widget_latest_name=2131624322, widget_text=2131624323, world_calls=2131624324,
            world_calls_d=2131624325, world_relay=2131624326, world_servers=2131624327, write=2131624328,
            you=2131624329;
        private string(){} }
    public static final class style {
        /** Per-account accent themes. */
        public static int Acc0=2131689472,Acc1=2131689473,Acc2=2131689474,Acc3=2131689475,Acc4=2131689476,Acc5=2131689477,Acc6=2131689478,Acc7=2131689479;
        public static int AppTheme=2131689485, NxActAnim=2131689642, NxDialog=2131689643, NxDialogAnim=2131689644;
        private style(){} }
    /** res/xml resources (widget info, network security config). */
    public static final class xml {
        public static int chats_widget4_info=2131820544;
        public static int chats_widget_info=2131820545;
        public static int network_security_config=2131820546;
        private xml(){} }
}
