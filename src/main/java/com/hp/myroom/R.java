package com.hp.myroom;

public final class R {
    public static final class array {
        /**  	The languages currently supported		 */
        public static final int languages=0x7f080000;
    }
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class dimen {
        /** Default screen margins, per the Android Design guidelines. */
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int answer=0x7f020000;
        public static final int arrow_cursor=0x7f020001;
        public static final int arrow_down=0x7f020002;
        public static final int arrow_empty=0x7f020003;
        public static final int arrow_right=0x7f020004;
        public static final int bg_blue=0x7f020005;
        public static final int bg_default=0x7f020006;
        public static final int bg_green=0x7f020007;
        public static final int bg_orange=0x7f020008;
        public static final int bg_plum=0x7f020009;
        public static final int bg_red=0x7f02000a;
        public static final int blackbg_round_corners=0x7f02000b;
        public static final int blue_gradient=0x7f02000c;
        public static final int blue_tab=0x7f02000d;
        public static final int border_local_user=0x7f02000e;
        public static final int border_remote_user=0x7f02000f;
        public static final int bubbleleft=0x7f020010;
        public static final int bubbleright=0x7f020011;
        public static final int chat_on=0x7f020012;
        public static final int checked_box=0x7f020013;
        public static final int close_btn=0x7f020014;
        public static final int color_cursor=0x7f020015;
        public static final int custom_btn_arsenic=0x7f020016;
        public static final int gradientbg=0x7f020017;
        public static final int handup_off=0x7f020018;
        public static final int handup_on=0x7f020019;
        public static final int hp=0x7f02001a;
        public static final int hp_white=0x7f02001b;
        public static final int ic_launcher=0x7f02001c;
        public static final int icon_bar=0x7f02001d;
        public static final int icon_camera=0x7f02001e;
        public static final int icon_camera_2=0x7f02001f;
        public static final int icon_chat=0x7f020020;
        public static final int icon_chat_2=0x7f020021;
        public static final int icon_content=0x7f020022;
        public static final int icon_content_2=0x7f020023;
        public static final int icon_people=0x7f020024;
        public static final int icon_people_2=0x7f020025;
        public static final int icon_qa=0x7f020026;
        public static final int icon_qa_2=0x7f020027;
        public static final int key=0x7f020028;
        public static final int mic=0x7f020029;
        public static final int micoff=0x7f02002a;
        public static final int micon=0x7f02002b;
        public static final int myroom256=0x7f02002c;
        public static final int myroom64=0x7f02002d;
        public static final int myroom_launcher=0x7f02002e;
        public static final int notes=0x7f02002f;
        public static final int people=0x7f020030;
        public static final int pv_gradient_bg=0x7f020031;
        public static final int pv_gradient_bg_hover=0x7f020032;
        public static final int pv_image_bg=0x7f020033;
        public static final int pv_list_bg=0x7f020034;
        public static final int pv_list_selector=0x7f020035;
        public static final int question=0x7f020036;
        public static final int question_group=0x7f020037;
        public static final int round_corners=0x7f020038;
        public static final int signin_background=0x7f020039;
        public static final int speakeroff=0x7f02003a;
        public static final int speakeron=0x7f02003b;
        public static final int switchcamera=0x7f02003c;
        public static final int thick_white_border=0x7f02003d;
        public static final int thin_white_border=0x7f02003e;
        public static final int unchecked_box=0x7f02003f;
        public static final int usergray=0x7f020040;
        public static final int video_on=0x7f020041;
        public static final int videooff=0x7f020042;
        public static final int viewborder=0x7f020043;
        public static final int white_checkbox=0x7f020044;
        public static final int whiteboard=0x7f020045;
        public static final int yellow_notepad=0x7f020046;
    }
    public static final class id {
        public static final int blink_key=0x7f0a0000;
        public static final int blink_key_on=0x7f0a0001;
        public static final int btnCamera=0x7f0a0028;
        public static final int btnEnterRoom=0x7f0a0013;
        public static final int btnNoticeClose=0x7f0a0023;
        public static final int btnOK=0x7f0a003b;
        public static final int btnSignedInKey=0x7f0a0018;
        public static final int btnSignin=0x7f0a000b;
        public static final int chat_msg=0x7f0a001e;
        public static final int chkRememberPass=0x7f0a000a;
        public static final int comment=0x7f0a001a;
        public static final int editEmail=0x7f0a0008;
        public static final int editKey=0x7f0a0010;
        public static final int editName=0x7f0a000f;
        public static final int editPassword=0x7f0a0009;
        public static final int editSignedInKey=0x7f0a0017;
        public static final int exp_list=0x7f0a0032;
        public static final int footer=0x7f0a001c;
        public static final int gvInVideo=0x7f0a0036;
        public static final int handUpBtn=0x7f0a004d;
        public static final int imgBtnMic=0x7f0a001d;
        public static final int imgHP=0x7f0a0003;
        public static final int imgNoVideo=0x7f0a0035;
        public static final int imgView=0x7f0a0027;
        public static final int iv_imgUser=0x7f0a0034;
        public static final int joinEventSection=0x7f0a000d;
        public static final int languages_spinner=0x7f0a0012;
        public static final int layoutCamera=0x7f0a0029;
        public static final int layoutLang=0x7f0a0011;
        public static final int list=0x7f0a001b;
        public static final int lvChatPC=0x7f0a0026;
        public static final int lvPeoplePC=0x7f0a0025;
        public static final int lvRoomList=0x7f0a0016;
        public static final int mainView=0x7f0a0006;
        public static final int menuAbout=0x7f0a0047;
        public static final int menuAudioBluetooth=0x7f0a0041;
        public static final int menuAudioDevice=0x7f0a003e;
        public static final int menuAudioEarphone=0x7f0a0040;
        public static final int menuAudioSpeaker=0x7f0a003f;
        public static final int menuCreateKey=0x7f0a0042;
        public static final int menuDocumentation=0x7f0a0046;
        public static final int menuExitRoom=0x7f0a0043;
        public static final int menuPrefs=0x7f0a0045;
        public static final int menuShutdown=0x7f0a0044;
        public static final int menuUploadLog=0x7f0a0048;
        public static final int meterView=0x7f0a0022;
        public static final int micBtn=0x7f0a0049;
        public static final int pvList=0x7f0a002c;
        public static final int pv_imgUser=0x7f0a002e;
        public static final int pv_txtUsername=0x7f0a002f;
        public static final int qmgrGroupImage=0x7f0a0031;
        public static final int question_msg=0x7f0a0033;
        public static final int rgServerIds=0x7f0a003a;
        public static final int rl_imgOwnerType=0x7f0a0038;
        public static final int rl_thumbnail=0x7f0a0037;
        public static final int rl_txtRoomName=0x7f0a0039;
        public static final int send_button=0x7f0a001f;
        public static final int signedInView=0x7f0a0015;
        public static final int speakerBtn=0x7f0a004a;
        public static final int surfaceView=0x7f0a002a;
        public static final int switchCameraBtn=0x7f0a004c;
        public static final int textView1=0x7f0a0030;
        public static final int textLogo=0x7f0a0007;
        public static final int thumbnail=0x7f0a002d;
        public static final int topSection=0x7f0a0002;
        public static final int tvAbout=0x7f0a0004;
        public static final int tvCreateAccount=0x7f0a000c;
        public static final int tvNotice=0x7f0a0024;
        public static final int tvPeopleChat=0x7f0a0020;
        public static final int txtJoinEvent=0x7f0a000e;
        public static final int txtParticipantView=0x7f0a0014;
        public static final int txtQuickKey=0x7f0a0021;
        public static final int videoBtn=0x7f0a004b;
        public static final int viewMesh=0x7f0a002b;
        public static final int vv_imgUser=0x7f0a003c;
        public static final int vv_txtUsername=0x7f0a003d;
        public static final int webEULA=0x7f0a0005;
        public static final int wrapper=0x7f0a0019;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int chat_item=0x7f030002;
        public static final int chat_layout=0x7f030003;
        public static final int chat_list_row=0x7f030004;
        public static final int create_key=0x7f030005;
        public static final int meter_icon=0x7f030006;
        public static final int notification=0x7f030007;
        public static final int people_chat_layout=0x7f030008;
        public static final int profile_pict_pref=0x7f030009;
        public static final int pv_layout=0x7f03000a;
        public static final int pv_list_row=0x7f03000b;
        public static final int qmgr_listrow_details=0x7f03000c;
        public static final int qmgr_listrow_group=0x7f03000d;
        public static final int question_layout=0x7f03000e;
        public static final int recv_video_item=0x7f03000f;
        public static final int recv_video_layout=0x7f030010;
        public static final int room_list_item=0x7f030011;
        public static final int serverselection=0x7f030012;
        public static final int vv_layout=0x7f030013;
        public static final int vv_list_row=0x7f030014;
    }
    public static final class menu {
        public static final int room=0x7f0b0000;
        public static final int toolbar=0x7f0b0001;
    }
    public static final class string {
        /** Exception Codes 

        		 */
        public static final int ERR_BAD_CLIENT_VERSION=0x7f070011;
        public static final int ERR_BLACKOUT_PERIOD=0x7f070013;
        public static final int ERR_BUDDY_EXISTS=0x7f070006;
        public static final int ERR_BUDDY_GROUP_ALREADY_EXISTS=0x7f070005;
        public static final int ERR_DEFAULT=0x7f070035;
        public static final int ERR_DUPLICATE_EMAIL_ACCT=0x7f070019;
        public static final int ERR_DUPLICATE_PENDING_EMAIL_ACCT=0x7f07001a;
        public static final int ERR_EMAIL_DOES_NOT_EXIST=0x7f070016;
        public static final int ERR_EMAIL_NOT_VERIFIED=0x7f070017;
        public static final int ERR_EMAIL_UNDELIVERABLE=0x7f070018;
        public static final int ERR_EVENT_CAP_NOT_ALLOWED=0x7f070032;
        public static final int ERR_EVENT_IN_PAST=0x7f07002f;
        public static final int ERR_EVENT_NOT_FOUND=0x7f07002e;
        public static final int ERR_EVENT_OVERLAPS=0x7f070031;
        public static final int ERR_EVENT_TOO_FUTURE=0x7f07002d;
        public static final int ERR_EVENT_TOO_LONG=0x7f07002c;
        public static final int ERR_GROUP_HAS_BUDDIES=0x7f070007;
        public static final int ERR_GROUP_INVALID=0x7f070003;
        public static final int ERR_GROUP_NAME_INVALID=0x7f070004;
        public static final int ERR_INVALID_BUDDY=0x7f070008;
        public static final int ERR_INVALID_PASSWORD_FMT=0x7f07001b;
        public static final int ERR_INVALID_REQUEST=0x7f07000f;
        public static final int ERR_INVALID_USER=0x7f07001c;
        public static final int ERR_KEY_EXPIRED=0x7f07002a;
        public static final int ERR_KEY_INVALID=0x7f07002b;
        public static final int ERR_KEY_NOT_YET_VALID=0x7f070029;
        public static final int ERR_MAX_ROOMS_ALLOWED=0x7f070034;
        public static final int ERR_MS_STILL_STARTING_UP=0x7f070010;
        public static final int ERR_NOT_AUTHENTICATED=0x7f070030;
        public static final int ERR_NO_PERMISSION=0x7f07000e;
        public static final int ERR_NO_ROOM_ACCESS=0x7f070033;
        public static final int ERR_NO_USER_PRIV=0x7f070015;
        public static final int ERR_NO_XPORTAL=0x7f070012;
        public static final int ERR_ROOM_AT_MAX_USERS=0x7f07001f;
        public static final int ERR_ROOM_BUSY_NO_DELETE=0x7f07001e;
        public static final int ERR_ROOM_NAME_EXISTS=0x7f07001d;
        public static final int ERR_ROOM_NOT_FOUND=0x7f070001;
        public static final int ERR_USER_LOCKED_OUT=0x7f070002;
        public static final int ERR_USER_MSG_INVALID=0x7f070009;
        public static final int ERR_USER_MSG_NOT_FOUND=0x7f07000a;
        public static final int ERR_USER_NOT_FOUND=0x7f070000;
        public static final int ERR_WRONG_PASSWORD=0x7f070014;
        public static final int ERR_XP_INVALID_PARM=0x7f07000d;
        public static final int ERR_XP_SYSTEM_ERR=0x7f07000c;
        public static final int MSERR_ALREADY_LOGGED_IN=0x7f070026;
        public static final int MSERR_AUTO_FAILED=0x7f070022;
        public static final int MSERR_BADGE_FAILED=0x7f070023;
        public static final int MSERR_BAD_RELOGON=0x7f070025;
        public static final int MSERR_BUDDY_ACCT_NOT_FOUND=0x7f070027;
        public static final int MSERR_CUSTLGNSVR_CONX=0x7f070021;
        public static final int MSERR_CUST_LOGON_SVR=0x7f070020;
        public static final int MSERR_DUP_BUDDY_ID=0x7f070028;
        public static final int MSERR_ITEM_NOT_FOUND=0x7f07000b;
        public static final int MSERR_NO_PRIV=0x7f070024;
        public static final int about=0x7f07004f;
        public static final int action_settings=0x7f070045;
        public static final int app_name=0x7f070036;
        public static final int audioBluetooth=0x7f07008f;
        public static final int audioEarphone=0x7f07008e;
        public static final int audioSpeaker=0x7f07008d;
        public static final int audioType=0x7f07008c;
        public static final int bg_blue=0x7f07006d;
        public static final int bg_default=0x7f07006c;
        public static final int bg_green=0x7f07006e;
        public static final int bg_orange=0x7f07006f;
        public static final int bg_plum=0x7f070070;
        public static final int bg_red=0x7f070071;
        public static final int cancel=0x7f070053;
        public static final int chat_hint=0x7f070073;
        public static final int content_desc=0x7f07004a;
        public static final int createAccount=0x7f070064;
        public static final int createKey=0x7f070059;
        public static final int defaultKeyboard=0x7f070079;
        public static final int defaultName=0x7f070077;
        public static final int devAvailableDisk=0x7f070085;
        public static final int devAvailableMem=0x7f070083;
        public static final int devCPU=0x7f07007d;
        public static final int devLogLocation=0x7f070081;
        public static final int devManufacturer=0x7f07007c;
        public static final int devModel=0x7f07007b;
        public static final int devOS=0x7f07007e;
        public static final int devScreen=0x7f07007f;
        public static final int devScreenDPI=0x7f070080;
        public static final int devTotalDisk=0x7f070084;
        public static final int devTotalMem=0x7f070082;
        public static final int documentation=0x7f070068;
        public static final int ejectedByAnotherUser=0x7f070060;
        public static final int ejectedByUser=0x7f07005f;
        public static final int email=0x7f070037;
        public static final int enterRoom=0x7f070041;
        public static final int exit_app=0x7f07004c;
        public static final int exit_room=0x7f07004b;
        public static final int exit_room_confirm=0x7f070054;
        public static final int hello_world=0x7f07004e;
        public static final int help=0x7f07008b;
        public static final int inviteMsg=0x7f07005e;
        public static final int invitedRoomMsg=0x7f070063;
        public static final int invitedRoomTitle=0x7f070062;
        public static final int joinEvent=0x7f070040;
        public static final int key=0x7f07003f;
        public static final int lang=0x7f070049;
        public static final int loggedElsewhere=0x7f070058;
        public static final int lostNetwork=0x7f070055;
        public static final int misc=0x7f070078;
        public static final int msgTitle=0x7f070057;
        public static final int name=0x7f07003b;
        public static final int no=0x7f070051;
        public static final int noNetwork=0x7f070056;
        public static final int noNetworkRetry=0x7f070089;
        public static final int numericDefault=0x7f07007a;
        public static final int ok=0x7f070052;
        public static final int outOfDate=0x7f070061;
        public static final int password=0x7f070038;
        public static final int prefs=0x7f07004d;
        public static final int profile=0x7f070069;
        public static final int question_hint=0x7f070074;
        public static final int quickKeyInviteSubject=0x7f07005d;
        public static final int reconnectTry=0x7f07008a;
        public static final int rememberPassword=0x7f070039;
        public static final int selectRoom=0x7f07003e;
        public static final int send=0x7f070072;
        public static final int sendEmail=0x7f07005a;
        public static final int sendEmail2=0x7f07005b;
        public static final int sendSMS=0x7f07005c;
        public static final int signin=0x7f07003a;
        public static final int specifyEmail=0x7f07003c;
        public static final int specifyKey=0x7f070043;
        public static final int specifyName=0x7f070042;
        public static final int specifyPassword=0x7f07003d;
        public static final int style=0x7f07006a;
        public static final int styleSummary=0x7f07006b;
        public static final int sysinfo=0x7f070075;
        public static final int title_activity_room=0x7f070044;
        public static final int title_section1=0x7f070046;
        public static final int title_section2=0x7f070047;
        public static final int title_section3=0x7f070048;
        public static final int uploadLog=0x7f070065;
        public static final int uploadLogSending=0x7f070066;
        public static final int uploadLogSuccess=0x7f070067;
        public static final int userIsTyping=0x7f070086;
        public static final int userRaisedHand=0x7f070087;
        public static final int username=0x7f070076;
        public static final int version=0x7f070088;
        public static final int yes=0x7f070050;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int ButtonBar=0x7f090003;
        public static final int ButtonBarButton=0x7f090005;
        public static final int FullscreenActionBarStyle=0x7f090006;
        public static final int btnStyleArsenic=0x7f090004;
        public static final int FullscreenTheme=0x7f090002;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme=new int[]{0x7f010000, 0x7f010001};
        /** <p>This symbol is the offset where the {@link com.hp.myroom.R.attr#buttonBarButtonStyle}
         attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
         */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
        /** <p>This symbol is the offset where the {@link com.hp.myroom.R.attr#buttonBarStyle}
         attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
         */
        public static final int ButtonBarContainerTheme_buttonBarStyle=0;
    }
    public static final class xml {
        public static final int roompreferences=0x7f040000;
    }
}
