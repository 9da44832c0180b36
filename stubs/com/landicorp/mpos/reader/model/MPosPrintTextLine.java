// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): a line of text
// for the reader's printer; rows is the height of the line in printer rows (at least 1).
package com.landicorp.mpos.reader.model;

public class MPosPrintTextLine extends MPosPrintLine {

	private final byte rows;
	private final String text;

	public MPosPrintTextLine(AlignPosition align, Font font, byte rows, String text) {
		super(align, font);
		if (rows < 1 || text == null || align == null || font == null) {
			throw new IllegalArgumentException("bad print line");
		}
		this.rows = rows;
		this.text = text;
	}

	@Override
	public String[] render(int width) {
		// 全角字符占两列，超宽的文字折到下一行
		java.util.List<String> out = new java.util.ArrayList<String>();
		StringBuilder row = new StringBuilder();
		int used = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int w = c < 0x80 ? 1 : 2;
			if (used + w > width) {
				out.add(pad(row.toString(), used, width));
				row.setLength(0);
				used = 0;
			}
			row.append(c);
			used += w;
		}
		out.add(pad(row.toString(), used, width));
		for (int i = 1; i < rows; i++) {
			out.add("");
		}
		return out.toArray(new String[0]);
	}

	private String pad(String s, int used, int width) {
		int space = width - used;
		int left = align == AlignPosition.LEFT ? 0 : align == AlignPosition.RIGHT ? space : space / 2;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < left; i++) {
			sb.append(' ');
		}
		return sb.append(s).toString();
	}
}
