package com.zalvoria.smsapp;

public final class R {
    private R() {}

    public static final class color {
        public static int page_bg           = 0x7f0502F6;
        public static int pb_surface         = 0x7f050302;
        public static int pb_bg              = 0x7f0502F7;
        public static int pb_border          = 0x7f0502F8;
        public static int pb_ink             = 0x7f0502FB;
        public static int pb_muted           = 0x7f0502FC;
        public static int pb_primary         = 0x7f0502FD;
        public static int pb_primary_dark    = 0x7f0502FE;
        public static int pb_primary_soft    = 0x7f0502FF;
        public static int pb_success         = 0x7f050300;
        public static int pb_success_soft    = 0x7f050301;
        public static int pb_danger          = 0x7f0502F9;
        public static int pb_danger_stroke   = 0x7f0502FA;
        public static int blue_700           = 0x7f050024;
        public static int blue_600           = 0x7f050023;
        public static int blue_400           = 0x7f050022;
        public static int slate_900          = 0x7f050313;
        public static int slate_500          = 0x7f050312;
        public static int green_600          = 0x7f050061;
        public static int red_600            = 0x7f05030B;
        public static int amber_600          = 0x7f05001B;
        public static int ic_launcher_background = 0x7f050065;
        public static int ic_bg               = 0x7f050064;

        private color() {}
    }

    public static final class style {
        public static int Theme_PayBridge      = 0x7f110274;
        public static int Widget_PB_Button     = 0x7f110466;
        public static int Widget_PB_Button_Outlined = 0x7f110467;

        private style() {}
    }

    public static final class drawable {
        public static int bg_card      = 0x7f070079;
        public static int bg_pill      = 0x7f07007B;
        public static int bg_tile      = 0x7f07007C;
        public static int bg_header    = 0x7f07007A;
        public static int ic_sms       = 0x7f0700AC;
        public static int ic_card      = 0x7f070093;
        public static int ic_sync      = 0x7f0700AF;
        public static int ic_smartphone = 0x7f0700AB;
        public static int ic_verified  = 0x7f0700B1;
        public static int ic_chevron_right = 0x7f070095;
        public static int ic_check_circle = 0x7f070094;
        public static int ic_delete    = 0x7f07009A;
        public static int ic_error     = 0x7f07009D;
        public static int ic_visibility = 0x7f0700B2;
        public static int ic_key       = 0x7f07009F;
        public static int ic_qr        = 0x7f0700A9;
        public static int ic_copy      = 0x7f070099;
        public static int ic_swap      = 0x7f0700AE;
        public static int ic_store     = 0x7f0700AD;
        public static int ic_arrow_back = 0x7f07008B;
        public static int ic_launcher_foreground = 0x7f0700A1;
        public static int ic_image     = 0x7f07009E;
        public static int ic_warning   = 0x7f0700B3;
        public static int ic_add       = 0x7f07008A;
        public static int ic_up        = 0x7f0700B0;
        public static int ic_down      = 0x7f07009B;
        public static int ic_close     = 0x7f070098;
        public static int ic_edit      = 0x7f07009C;
        public static int pb_logo      = 0x7f0700FD;

        private drawable() {}
    }

    public static final class id {
        public static int list         = 0x7f0800E0;
        public static int tvEmpty      = 0x7f0801C4;
        public static int tvError      = 0x7f0801C5;

        public static int imgLogo      = 0x7f0800CF;
        public static int etEmail      = 0x7f0800A4;
        public static int etKey        = 0x7f0800A5;
        public static int btnLogin     = 0x7f08005A;
        public static int tvTitle      = 0x7f0801CD;
        public static int tvSite       = 0x7f0801C9;
        public static int icSync       = 0x7f0800C8;
        public static int icBattery    = 0x7f0800C6;
        public static int icPerm       = 0x7f0800C7;
        public static int tvState      = 0x7f0801CA;
        public static int tvSub        = 0x7f0801CC;
        public static int tvLastSync   = 0x7f0801C6;
        public static int tvPending    = 0x7f0801C7;
        public static int btnSync      = 0x7f08005E;
        public static int tvBattery    = 0x7f0801C2;
        public static int btnBattery   = 0x7f080059;
        public static int tvPerm       = 0x7f0801C8;
        public static int btnPerm      = 0x7f08005C;
        public static int tvStatus     = 0x7f0801CB;
        public static int btnScan      = 0x7f08005D;
        public static int tvDevice     = 0x7f0801C3;
        public static int btnLogout    = 0x7f08005B;
        public static int body         = 0x7f080056;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0B001C;
        public static int activity_main  = 0x7f0B001D;
        public static int item_sms       = 0x7f0B0030;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001C;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher               = 0x7f0D0000;
        public static int ic_launcher_foreground    = 0x7f0D0001;
        public static int ic_launcher_round         = 0x7f0D0002;

        private mipmap() {}
    }
}
