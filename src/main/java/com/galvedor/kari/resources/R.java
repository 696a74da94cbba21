package com.galvedor.kari.resources;

public final class R {
    private R() {}

    public static final class integer {
        public static final int google_play_services_version=0x7f070001;

        private integer() {}
    }
}
