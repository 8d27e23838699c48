package online.bririno.tajseed;

public final class R {
    private R() {}

    public static final class color {
        public static int on_surface = 0x7f0502ef;
        public static int on_surface_variant = 0x7f0502f0;
        public static int primary = 0x7f0502f1;
        public static int surface = 0x7f050300;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;

        private drawable() {}
    }

    public static final class id {
        public static int errorMessage = 0x7f08009c;
        public static int errorPanel = 0x7f08009d;
        public static int errorTitle = 0x7f08009e;
        public static int progressBar = 0x7f080142;
        public static int retryButton = 0x7f080149;
        public static int webView = 0x7f0801c5;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int error_message = 0x7f0e0031;
        public static int error_title = 0x7f0e0032;
        public static int external_link_message = 0x7f0e0034;
        public static int permission_camera_message = 0x7f0e00a3;
        public static int permission_camera_title = 0x7f0e00a4;
        public static int permission_denied = 0x7f0e00a5;
        public static int permission_microphone_message = 0x7f0e00a6;
        public static int permission_microphone_title = 0x7f0e00a7;
        public static int retry = 0x7f0e00a8;

        private string() {}
    }

    public static final class style {
        public static int Theme_Tajseed = 0x7f0f0274;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
