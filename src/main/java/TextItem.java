import java.awt.Font;
import java.awt.Graphics;

/**
 * A text of the figure, or the label of an element: drawn at (x + textX, y + textY), where
 * textX and textY start as the offsets and may be turned by the element that owns the label.
 */
class TextItem extends FigureElement {
	String text;
	double x, y;
	double textX, textY;
	double offsetX, offsetY;
	String fontName = "SansSerif";
	int fontSize = 12;
	int fontStyle = Font.PLAIN;

	TextItem(String text, double x, double y, double offsetX, double offsetY) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		textX = offsetX;
		textY = offsetY;
		kind = "text";
	}

	public void draw(Graphics g, boolean selfEditing) {
		g.setColor(color);
		g.setFont(new Font(fontName, fontStyle, fontSize));
		drawString(text, (int) Math.round(x + textX), (int) Math.round(y + textY), g);
	}

	public boolean isNear(int x0, int y0, double distance) {
		double left = x + textX;
		double bottom = y + textY;
		// Each character is taken as 0.6 of the font size wide, and the text as fontSize tall
		// above its baseline at bottom; the box grows by distance on all sides.
		return x0 >= left - distance && x0 <= left + text.length() * fontSize * 0.6 + distance
			&& y0 <= bottom + distance && y0 >= bottom - fontSize - distance;
	}

	public void moveTo(int x1, int y1, double x2, double y2) {
		// Only the anchor moves; textX and textY stay, so the text keeps its offset from it.
		x += x2 - x1;
		y += y2 - y1;
	}
}
