package com.torbedor.dict;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int dialog_bg_rect_8rd = 1963065344;
	}

	public static final class id {
		public static final int scroll_view = 1963261953;
		public static final int tv_content = 1963261954;
		public static final int tv_title = 1963261952;
		public static final int web_view = 1963261955;
		public static final int tv_source = 1963261956;
		public static final int tv_copy = 1963261957;
		public static final int tv_search = 1963261958;
	}

	public static final class layout {
		public static final int dialog_word_search = 1963130880;
		public static final int layout_text_select_pop = 1963130881;
	}

	public static final class string {
		public static final int app_name = 1963196416;
	}
}
