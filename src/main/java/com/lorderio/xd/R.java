package com.lorderio.xd;

public final class R {
    public static final class style {
        public static final int BaseUnityTheme=0x7f070000;
        /** Application theme.

         All theme customization for your application should be placed here.
         */
        public static final int UnityThemeSelector=0x7f070001;
        public static final int UnityThemeSelector_Translucent=0x7f070002;
        public static final int qk_game_style_loading=0x7f070003;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int exit_game_cancel=0x7f060002;
        public static final int exit_game_info=0x7f060003;
        public static final int exit_game_ok=0x7f060004;
    }
    public static final class menu {
        public static final int sb2=0x7f050000;
    }
    public static final class layout {
        public static final int activity_demo_main=0x7f040000;
        public static final int activity_first=0x7f040001;
        public static final int activity_sb2=0x7f040002;
        public static final int djsg_splash_ui=0x7f040003;
        public static final int qk_game_view_loading=0x7f040004;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f030000;
        public static final int action_settings=0x7f030001;
        public static final int djsg_splash_layout=0x7f030002;
        public static final int et=0x7f030003;
        public static final int firstactivity_btn=0x7f030004;
        public static final int logout=0x7f030005;
        public static final int qk_img_loading=0x7f030006;
        public static final int xiaofei=0x7f030007;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int djsg_barcolor=0x7f020001;
        public static final int game_splash_0=0x7f020002;
        public static final int game_splash_1=0x7f020003;
        public static final int game_splash_2=0x7f020004;
        public static final int qk_game_load01=0x7f020005;
        public static final int qk_game_load02=0x7f020006;
        public static final int qk_game_load03=0x7f020007;
        public static final int qk_game_load04=0x7f020008;
        public static final int qk_game_load05=0x7f020009;
        public static final int qk_game_load06=0x7f02000a;
        public static final int qk_game_load07=0x7f02000b;
        public static final int qk_game_load08=0x7f02000c;
        public static final int qk_game_loadbg=0x7f02000d;
        public static final int qk_game_loading=0x7f02000e;
        public static final int sanguo_splash=0x7f02000f;
        public static final int sdk_icon_0=0x7f020010;
        public static final int sdk_icon_1=0x7f020011;
        public static final int sdk_icon_2=0x7f020012;
        public static final int sdk_icon_3=0x7f020013;
        public static final int sdk_icon_bg=0x7f020014;
        public static final int x7_btn_bg=0x7f020015;
        public static final int x7_ic_launcher=0x7f020016;
    }
    /** Application color theme.

     This theme contains only color definitions for your application.
     */
    public static final class color {
        public static final int colorAccent=0x7f010000;
        public static final int colorPrimary=0x7f010001;
        public static final int colorPrimaryDark=0x7f010002;
    }
}
