package com.alipay.android.phone.scancode.export.fatbundle.api;

public final class R {
    private R() {}

    public static final class color {
        public static final int color_white = 2130968618;
        public static final int title_bar_black = 2130968692;
        private color() {}
    }
    public static final class dimen {
        public static final int bar_scan_ray_view_height = 2131034187;
        public static final int bar_scan_ray_view_width = 2131034188;
        private dimen() {}
    }
    public static final class drawable {
        public static final int scan_aimingbox_ld = 2131099893;
        public static final int scan_aimingbox_lu = 2131099894;
        public static final int scan_aimingbox_rd = 2131099895;
        public static final int scan_aimingbox_ru = 2131099896;
        public static final int scan_flashlight_effect = 2131099897;
        public static final int scan_flashlight_normal = 2131099898;
        public static final int scan_from_album_click = 2131099899;
        public static final int scan_from_album_normal = 2131099900;
        public static final int scan_from_album_selector = 2131099901;
        public static final int scan_ray = 2131099902;
        public static final int titlebar_back = 2131099920;
        public static final int torch_off = 2131099924;
        public static final int torch_on = 2131099925;
        private drawable() {}
    }
    public static final class id {
        public static final int back_press = 2131165263;
        public static final int ma_album = 2131165487;
        public static final int main_container = 2131165488;
        public static final int scale_finder_view = 2131165549;
        public static final int scan_frag_container = 2131165550;
        public static final int scan_ray_view = 2131165551;
        public static final int surfaceView = 2131165598;
        public static final int titleBar = 2131165634;
        public static final int title_text = 2131165637;
        public static final int top_view_container = 2131165640;
        public static final int torch_view = 2131165641;
        public static final int txt_qr_barcode_tip = 2131165661;
        private id() {}
    }
    public static final class layout {
        public static final int com_alipay_android_phone_scancode_export_activity_scan = 2131296286;
        public static final int fragment_base_scan = 2131296324;
        public static final int scan_title_bar = 2131296356;
        public static final int view_ma_tool_top = 2131296368;
        private layout() {}
    }
    public static final class raw {
        public static final int beep = 2131492864;
        private raw() {}
    }
    public static final class string {
        public static final int album = 2131558439;
        public static final int camera_no_permission = 2131558441;
        public static final int camera_open_error = 2131558442;
        public static final int close_page = 2131558443;
        public static final int close_torch = 2131558444;
        public static final int dummy_qr_barcode_tip = 2131558742;
        public static final int open_torch = 2131558767;
        public static final int read_sdcard_no_permission = 2131558768;
        private string() {}
    }
}
