package tech.ellavan.rackterm;

/** Generated resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f120000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7f070094;
        public static int ic_stat_term = 0x7f07009e;
        public static int ic_keyboard = 0x7f070092;
        public static int ic_more = 0x7f070098;
        public static int ic_bolt = 0x7f070088;
        public static int ic_expand = 0x7f070091;
        public static int ic_add = 0x7f070086;
        public static int menu_key_bg = 0x7f0700b6;
        public static int live_pill = 0x7f0700a0;
    }

    public static final class color {
        private color() {}

        public static int bg = 0x7f050024;
        public static int surface = 0x7f050307;
        public static int surface2 = 0x7f050308;
        public static int line = 0x7f050067;
        public static int ink = 0x7f050065;
        public static int ink2 = 0x7f050066;
        public static int dim = 0x7f050059;
        public static int accent = 0x7f050019;
        public static int accentSoft = 0x7f05001b;
        public static int accentInk = 0x7f05001a;
        public static int warn = 0x7f050312;
        public static int ok = 0x7f0502f8;
        public static int termBg = 0x7f05030f;
        public static int iconBg = 0x7f050064;
    }

    public static final class style {
        private style() {}

        public static int Theme_RackTerm = 0x7f100274;
        public static int Theme_RackTerm_Screen = 0x7f100275;
    }

    public static final class id {
        private id() {}

        public static int root = 0x7f08015a;
        public static int liveBtn = 0x7f0800e0;
        public static int profileBtn = 0x7f08014e;
        public static int moreBtn = 0x7f080104;
        public static int tabStrip = 0x7f080196;
        public static int tabScroll = 0x7f080195;
        public static int addTab = 0x7f080044;
        public static int termHost = 0x7f0801a4;
        public static int views = 0x7f0801d2;
        public static int empty = 0x7f08009c;
        public static int emptyAdd = 0x7f08009d;
        public static int compose = 0x7f08006b;
        public static int keyBar = 0x7f0800d4;
        public static int kbKey = 0x7f0800d3;
        public static int menuKey = 0x7f0800fa;
        public static int keyRow = 0x7f0800d5;
        public static int composeText = 0x7f08006d;
        public static int composeSend = 0x7f08006c;
        public static int input = 0x7f0800cb;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }
}
