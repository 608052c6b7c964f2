package com.belvibex.StringFighterAndroid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int norratia=0x7f020001;
        public static final int norratia_background_gradient=0x7f020002;
        public static final int norratia_facebook=0x7f020003;
        public static final int norratia_facebook_gray=0x7f020004;
        public static final int norratia_left_arrow=0x7f020005;
        public static final int norratia_mail=0x7f020006;
        public static final int norratia_mail_gray=0x7f020007;
        public static final int norratia_play_button=0x7f020008;
        public static final int norratia_player_fullscreen_icon=0x7f020009;
        public static final int norratia_player_next_icon=0x7f02000a;
        public static final int norratia_player_pause_icon=0x7f02000b;
        public static final int norratia_player_play_icon=0x7f02000c;
        public static final int norratia_player_prev_icon=0x7f02000d;
        public static final int norratia_player_replay_icon=0x7f02000e;
        public static final int norratia_player_unfullscreen_icon=0x7f02000f;
        public static final int norratia_retry=0x7f020010;
        public static final int norratia_right_arrow=0x7f020011;
        public static final int norratia_rounded_rect=0x7f020012;
        public static final int norratia_seekbar_background=0x7f020013;
        public static final int norratia_seekbar_buffer=0x7f020014;
        public static final int norratia_seekbar_progress=0x7f020015;
        public static final int norratia_seekbar_progress_style=0x7f020016;
        public static final int norratia_seekbar_thumb=0x7f020017;
        public static final int norratia_seekbar_thumb_style=0x7f020018;
        public static final int norratia_share=0x7f020019;
        public static final int norratia_share_button=0x7f02001a;
        public static final int norratia_share_gradient=0x7f02001b;
        public static final int norratia_title_gradient=0x7f02001c;
        public static final int norratia_twitter=0x7f02001d;
        public static final int norratia_twitter_gray=0x7f02001e;
        public static final int norratia_youtube=0x7f02001f;
        public static final int norratia_youtube_gray=0x7f020020;
    }
    public static final class id {
        public static final int control_bar=0x7f05001b;
        public static final int control_view=0x7f050017;
        public static final int description=0x7f050007;
        public static final int email=0x7f050010;
        public static final int email_image=0x7f050011;
        public static final int facebook=0x7f050009;
        public static final int facebook_image=0x7f05000a;
        public static final int filler=0x7f05001a;
        public static final int fullscreen=0x7f050022;
        public static final int intermediateView=0x7f050003;
        public static final int intermediateViewContainer=0x7f050002;
        public static final int mainlayout=0x7f050004;
        public static final int mediacontroller_progress=0x7f05001f;
        public static final int next=0x7f050021;
        public static final int pager=0x7f050000;
        public static final int pause=0x7f05001c;
        public static final int prev=0x7f05001d;
        public static final int progressBar=0x7f050014;
        public static final int progressText=0x7f050013;
        public static final int retry=0x7f050015;
        public static final int share=0x7f050012;
        public static final int tableRow1=0x7f050008;
        public static final int tableRow2=0x7f05000d;
        public static final int thumbnailButton=0x7f050005;
        public static final int time=0x7f050020;
        public static final int time_current=0x7f05001e;
        public static final int title_bar=0x7f050018;
        public static final int title_text=0x7f050019;
        public static final int twitter=0x7f05000e;
        public static final int twitter_image=0x7f05000f;
        public static final int videoProgressBar=0x7f050006;
        public static final int videoSurfaceContainer=0x7f050001;
        public static final int webView=0x7f050016;
        public static final int youtube=0x7f05000b;
        public static final int youtube_image=0x7f05000c;
    }
    public static final class layout {
        public static final int z_norratia_activity=0x7f030000;
        public static final int z_norratia_fragment_player=0x7f030001;
        public static final int z_norratia_fragment_share=0x7f030002;
        public static final int z_norratia_fragment_web=0x7f030003;
        public static final int z_norratia_media_controller=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040012;
        public static final int norratiaCannotLoad=0x7f04000f;
        public static final int norratiaEmail=0x7f040007;
        public static final int norratiaFacebook=0x7f040004;
        public static final int norratiaMediaDescription=0x7f04000b;
        public static final int norratiaNoCompleteVideoAvailable=0x7f040010;
        public static final int norratiaOk=0x7f040011;
        public static final int norratiaPoweredByNorratia=0x7f04000a;
        public static final int norratiaRetry=0x7f040009;
        public static final int norratiaShare=0x7f040000;
        public static final int norratiaShareReplay=0x7f040008;
        public static final int norratiaTwitter=0x7f040006;
        public static final int norratiaUploadFailed=0x7f04000d;
        public static final int norratiaUploadFinished=0x7f04000c;
        public static final int norratiaUploading=0x7f04000e;
        public static final int norratiaWatch=0x7f040001;
        public static final int norratiaWatchVideo=0x7f040002;
        public static final int norratiaWriteATitle=0x7f040003;
        public static final int norratiaYoutube=0x7f040005;
    }
}
