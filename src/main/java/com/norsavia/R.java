package com.norsavia;

public final class R {
	private R() {}
	public static final class array {
		private array() {}
		public static int com_google_android_gms_fonts_certs=0x7f010000;
		public static int com_google_android_gms_fonts_certs_dev=0x7f010001;
		public static int com_google_android_gms_fonts_certs_prod=0x7f010002;
	}
	public static final class drawable {
		private drawable() {}
		public static int ic_launcher_background=0x7f060009;
		public static int ic_launcher_foreground=0x7f06000a;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher=0x7f0a0000;
		public static int ic_launcher_foreground=0x7f0a0001;
		public static int ic_launcher_monochrome=0x7f0a0002;
		public static int ic_launcher_round=0x7f0a0003;
	}
	public static final class string {
		private string() {}
		public static int app_name=0x7f0b0003;
	}
	public static final class style {
		private style() {}
		public static int Theme_NorsaVia=0x7f0c0008;
	}
	public static final class xml {
		private xml() {}
		public static int file_paths=0x7f0e0000;
		public static int network_security_config=0x7f0e0001;
	}
}
