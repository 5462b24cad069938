package com.belritec.os;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int TemaBelritec = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
    }

    public static final class color {
        private color() {}
        public static int noche = 0x7f020000;
    }
}
