// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): one line of a
// slip for the reader's printer.
package com.landicorp.mpos.reader.model;

public abstract class MPosPrintLine {

	public enum AlignPosition {
		LEFT, CENTER, RIGHT
	}

	public enum Font {
		NORMAL
	}

	protected final AlignPosition align;
	protected final Font font;

	protected MPosPrintLine(AlignPosition align, Font font) {
		this.align = align;
		this.font = font;
	}

	/** The printed rows of this line on paper of the given width in half-width columns. */
	public abstract String[] render(int width);
}
