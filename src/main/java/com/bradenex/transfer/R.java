package com.bradenex.transfer;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070057;
    }
}
