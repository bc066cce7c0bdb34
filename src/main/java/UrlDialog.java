/*
 * Non-modal yes/cancel dialog showing the given text one label per line, with button captions from
 * FigureCanvas.messages. Cancel and a successful yes both reset figureOwner's mode and toolHover
 * to 0 and dispose the dialog; yes first asks the applet context to display figureOwner.figureUrl.
 * Closing the window hides and disposes it without touching figureOwner.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**A dialog asking the user whether to open the figure URL. */
public class UrlDialog extends Dialog implements ActionListener
    {
    Button yesButton, cancelButton;

    FigureCanvas figureOwner;

    public UrlDialog(Frame parent,String text,int lines,FigureCanvas figureOwner)
        {
        super(parent,false);
        this.figureOwner= figureOwner;
        setBackground(new Color(204,204,255));
        // One grid row per text line plus one for the button panel.
        setLayout(new GridLayout(lines+1,0));
        setFont(new Font("SansSerif",Font.PLAIN,12));
        StringTokenizer stok= new StringTokenizer(text,"\n");
        while(stok.hasMoreTokens()) add(new Label(stok.nextToken()));
        Panel panel= new Panel();
        cancelButton= new Button(FigureCanvas.messages.getString("cancel"));
        cancelButton.addActionListener(this);
        panel.add(cancelButton);
        yesButton= new Button(FigureCanvas.messages.getString("yes"));
        yesButton.addActionListener(this);
        panel.add(yesButton);
        add(panel);
        addWindowListener(
                new WindowAdapter()
                    {
                    public void windowClosing(WindowEvent e)
                        {
                        setVisible(false);
                        UrlDialog.this.dispose();
                        }
                    }
                );
        }

    public void actionPerformed(ActionEvent e)
        {
        if(e.getSource()==cancelButton)
            {
            setVisible(false);
            this.figureOwner.mode= 0;
            this.figureOwner.toolHover=0;
            }
        else
            {
            // Any exception from showDocument is reported and the method returns before dispose,
            // so the dialog stays open and mode and toolHover keep their values.
            try{
                CabriWeb.appletContext.showDocument(this.figureOwner.figureUrl);
                this.figureOwner.mode= 0;
                this.figureOwner.toolHover=0;
                }
            catch(Exception mue)
                {
                System.err.println("Malformed figure URL: "+this.figureOwner.figureUrl);
                return;
                }
            }
        dispose();
        }
    }
