package com.lanlero.campaign.common;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_lanlero = 2131034120;

        private drawable() {
        }
    }
}
