package com.auction.app;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class color {
        public static int dark_bg = 2130837508;
        public static int down_green = 2130837509;
        public static int up_red = 2130837512;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_notify = 2130968584;
        public static int icon_eastmoney = 2130968585;
        public static int icon_ths = 2130968586;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_debug = 2131230721;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_AuctionApp = 2131361800;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;
        private xml() {}
    }
}
