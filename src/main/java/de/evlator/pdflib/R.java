package de.evlator.pdflib;

public final class R {
	
	private R() {
		super();
	}

	public static final class string {
		public static final int app_name = 2131886114;

		private string() {
			super();
		}
	}
}
