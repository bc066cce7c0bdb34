/*
 * Non-modal dialog that shows each line of text as its own label above an OK button; the caller
 * must show it, and OK or the close box hides and disposes it.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**A general message dialog box.*/
public class MessageDialog2 extends Dialog implements ActionListener
{

	Button okButton;

	public MessageDialog2(Frame parent,String text,int lines)
	{

		super(parent,false);
		setBackground(new Color(204,255,204));
		// lines+1 rows hold the text lines plus the button row; StringTokenizer skips empty lines,
		// so "a\n\nb" yields two labels.
		setLayout(new GridLayout(lines+1,0));
		setFont(new Font("SansSerif",Font.PLAIN,12));
		StringTokenizer stok= new StringTokenizer(text,"\n");
		while(stok.hasMoreTokens()) add(new Label(stok.nextToken()));
		Panel panel= new Panel();
		okButton= new Button("OK");
		okButton.addActionListener(this);
		panel.add(okButton);
		add(panel);
		addWindowListener(new MessageDialog2WindowListener(this));
	}

	public void actionPerformed(ActionEvent e)
	{
		// dispose runs for any action, but okButton is the only registered source.
		if(e.getSource()==okButton) setVisible(false);
		dispose();
	}

}
