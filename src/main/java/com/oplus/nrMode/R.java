package com.oplus.nrMode;

public final class R {
    public static final class string {

        public static final int app_name = 0x7f010000;
        public static final int title_activity_main = 0x7f010001;
    }
}
