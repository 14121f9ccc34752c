package com.solvanex.quarorio;

public final class R {
	private R() {
	};

	public static final class color {
		private color() {
		};

		public static int bg = 2130771968;
		public static int go = 2130771969;
	}

	public static final class drawable {
		private drawable() {
		};

		public static int icon = 2130837504;
		public static int small = 2130837505;
	}

	public static final class style {
		private style() {
		};

		public static int App = 2130903040;
	}
}
