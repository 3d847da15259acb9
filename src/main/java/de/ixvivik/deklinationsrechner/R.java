package de.ixvivik.deklinationsrechner;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int launcher_bg = 0x7f020004;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher = 0x7f040007;
        public static int team_survival_symbol = 0x7f040016;
        public static int team_survival_logo = 0x7f040015;
        public static int app_symbol = 0x7f040000;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f090000;
    }
}
