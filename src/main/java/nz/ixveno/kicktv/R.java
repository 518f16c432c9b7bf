package nz.ixveno.kicktv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int mark     = 0x7f040007;
        public static int tv_banner = 0x7f040061;
        public static int tv_icon   = 0x7f040062;
    }
    public static final class font {
        private font() {}
        public static int barlow_extra_bold = 0x7f050000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int Theme_KickTV = 0x7f0a000d;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0c0000;
    }
}
