import java.awt.Graphics;

/**
 * A number of the figure: an amount in a unit (cm, mm, m, km, their squares, deg, gr or none);
 * unitKind is "AngVal" for an angle. Shown as "label = amount unit" when it has a label.
 */
class ViewSettings extends FigureElement {
	double amount;
	String unit;
	String unitKind;

	ViewSettings(double amount, String unit, String unitKind) {
		this.amount = amount;
		this.unit = unit;
		this.unitKind = unitKind;
		movable = false;
	}

	public void draw(Graphics g, boolean selfEditing) {
		// Without a label nothing is drawn; the number takes the label's place, as in "label = 1.5
		// cm".
		if (label != null && valid) {
			g.setColor(color);
			drawString(label.text + " = " + amount + " " + unit, (int) Math.round(label.x + label.textX),
				(int) Math.round(label.y + label.textY), g);
		}
	}
}
