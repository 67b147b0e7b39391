package com.lanlero.campaign;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_launcher_monochrome = 2131034123;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131558400;
    }

    public static final class string {

        private string() {
        }

        public static int configured_api_url = 2131361800;
        public static int former_api_urls = 2131361801;
    }
}
