/*
 * A plain style record holding a label, colour, line style and width; index defaults to -1.
 */
import java.awt.Color;

public class DrawStyle {
  int index = -1;
  String label;
  Color color;
  int lineStyle;
  int lineWidth;
}
