/*
 * Shows a modal dialog with a message and a single button that closes it, placed over its parent
 * frame. A message with a newline is split at the first one: the first line, in the given colour,
 * goes in the top panel and the rest, in the default colour, goes below it. The constructor
 * builds, positions and shows the dialog itself, so a modal show holds the caller until the button
 * disposes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageDialog extends Dialog {
  private Button okButton;
  private String message;
  private String buttonLabel;

  public MessageDialog(Frame f, String message, String buttonLabel, Color c) {
    super(f, true);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setResizable(false);
    this.message = message;
    this.buttonLabel = buttonLabel;
    String family = "Dialog";
    Panel topPanel = new Panel(new FlowLayout());
    if (message.indexOf("\n") == -1) {
      // One line message
      Label a = new Label(message, Label.LEFT);
      a.setForeground(c);
      a.setFont(new Font(family, Font.PLAIN, 12));
      topPanel.add(a);
      topPanel.validate();
      add(topPanel, BorderLayout.NORTH);
    } else {
      // Multi line message
      Label b = new Label(message.substring(0, message.indexOf("\n")), Label.LEFT);
      b.setForeground(c);
      b.setFont(new Font(family, Font.PLAIN, 12));
      topPanel.add(b);
      topPanel.validate();
      add(topPanel, BorderLayout.NORTH);
      Panel centerPanel = new Panel(new FlowLayout());
      Label c2 = new Label(message.substring(message.indexOf("\n") + 1), Label.LEFT);
      c2.setFont(new Font(family, Font.PLAIN, 12));
      centerPanel.add(c2);
      add(centerPanel, BorderLayout.CENTER);
    }
    Panel bottomPanel = new Panel(new FlowLayout());
    bottomPanel.add(okButton = new Button(buttonLabel));
    add(bottomPanel, BorderLayout.SOUTH);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // pack runs before positioning so that getPreferredSize reflects the finished content.
    pack();
    Dimension d = f.getSize();
    // The parent frame must be showing on screen, because its screen location is read here.
    Point p = f.getLocationOnScreen();
    // The dialog is centred over the parent, then clamped so its right and bottom edges stay on
    // screen. For example, a parent at x 1700 and 400 wide, on a 1920-wide screen with a 300-wide
    // dialog, gives min(1750, 1620) = 1620.
    setLocation(Math.min(p.x + (d.width - getPreferredSize().width) / 2,
                         screenSize.width - getPreferredSize().width),
                Math.min(p.y + (d.height - getPreferredSize().height) / 2,
                         screenSize.height - getPreferredSize().height));
    show();
  }
}
