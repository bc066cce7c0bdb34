/*
 * Builds and immediately shows a modeless, non-resizable dialog with a logo and red title on top,
 * three small right-aligned red text lines in the middle and an OK button at the bottom. Clicking
 * OK or closing the window disposes it. After layout, the constructor packs the dialog and centers
 * it over the parent frame, moving it back so it does not run past the right or bottom screen
 * edge.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AboutDialog extends Dialog {
	
	private Button okButton;
	
	private ImageCanvas logo = null;
	
	public AboutDialog(Frame parent) {
    // The empty title and false make the dialog modeless, so the parent frame stays usable while
    // it is open.
    super(parent, "", false);
    
    // The screen size is read only to clamp the final placement.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setResizable(false);

    setBackground(new Color(240,240,240));

    String fontname = "Dialog";
    
    Panel northPanel = new Panel(new FlowLayout());
    logo = new ImageCanvas("logo.gif", 1);
    northPanel.add(logo);
    
    Label title = new Label("CabriWeb", Label.CENTER);
    title.setFont(new Font(fontname, Font.PLAIN, 20));
    title.setForeground(Color.red);
    northPanel.add(title);
    
    Panel centerPanel = new Panel(new BorderLayout());
    Label l1 = new Label("contact@mail.example ", Label.RIGHT);
    l1.setFont(new Font(fontname, Font.PLAIN, 10));
    l1.setForeground(new Color(204,0,0));
    centerPanel.add(l1, BorderLayout.NORTH);
    Label l2 = new Label("http://www.geometry-site.example ", Label.RIGHT);
    l2.setFont(new Font(fontname, Font.PLAIN, 10));
    l2.setForeground(new Color(204,0,0));
    centerPanel.add(l2, BorderLayout.CENTER);
    Label l3 = new Label("version 1.1.0 - October 2004 ", Label.RIGHT);
    l3.setFont(new Font(fontname, Font.PLAIN, 10));
    l3.setForeground(new Color(204,0,0));
    centerPanel.add(l3, BorderLayout.SOUTH);
    
    Panel southPanel = new Panel(new FlowLayout());
    okButton = new Button("OK");
    southPanel.add(okButton);
    
    add(northPanel, BorderLayout.NORTH);
    add(centerPanel, BorderLayout.CENTER);
    add(southPanel, BorderLayout.SOUTH);

    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        dispose();
      }
    });


    // Packing must come before placement, because the clamp below uses the packed preferred size.
    pack();
    
    Dimension parentSize = parent.getSize();
    // The parent must already be showing on screen, since AWT throws
    // IllegalComponentStateException otherwise.
    Point parentLocation = parent.getLocationOnScreen();
    // With the parent at x 100 and width 800, a 300-wide dialog and a 1024-wide screen, x =
    // min(100 + 250, 724) = 350. With the parent at x 900, x = min(1150, 724) = 724. Only the
    // right and bottom edges are clamped.
    setLocation(Math.min(parentLocation.x + (parentSize.width - getPreferredSize().width) / 2,
                         screenSize.width - getPreferredSize().width),
                Math.min(parentLocation.y + (parentSize.height - getPreferredSize().height) / 2,
                         screenSize.height - getPreferredSize().height));
    // Showing from the constructor means that creating the dialog is enough to display it.
    show();
  }

}
