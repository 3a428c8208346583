package com.seldania.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class raw {
        public static int accelerometer=0x7f030000;
        public static int app=0x7f030001;
        public static int appwall_error_html=0x7f030002;
        public static int appwall_loading_html=0x7f030003;
        public static int banner_error_html=0x7f030004;
        public static int banner_loading_html=0x7f030005;
        public static int cookie=0x7f030006;
        public static int device=0x7f030007;
        public static int file=0x7f030008;
        public static int filetransfer=0x7f030009;
        public static int geolocation=0x7f03000a;
        public static int http=0x7f03000b;
        public static int network=0x7f03000c;
        public static int phonegap=0x7f03000d;
        public static int position=0x7f03000e;
    }
    public static final class string {
        public static int app_name=0x7f040000;
    }
    public static final class xml {
        public static int phonegap=0x7f020000;
        public static int plugins=0x7f020001;
    }
}
