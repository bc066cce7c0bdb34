/*
 * Builds and immediately shows a non-modal dialog with a header label, a list of applet names and
 * one closing button, placed over CabriWeb.instance. Picking a different list row stores its index
 * in selectedIndex and then calls owner.selectApplet with the dialog itself; the button and the
 * window's close box both dispose it.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**An applet choice dialog.*/
public class AppletChoiceDialog extends Dialog implements ItemListener
    {
    private Button button;

    /**Last chosen item index.*/
    int selectedIndex= 0;

    CabriWeb owner;

    public AppletChoiceDialog(CabriWeb owner, Frame parent,
    				String headerLabel,
                    String buttonLabel,
                    String []menuElems)
        {
        super(parent,"",false);
        Dimension screenSize=
			Toolkit.getDefaultToolkit().getScreenSize();
        this.owner= owner;
        String police= "Dialog";

        /*Compose dialog with three panels. */
        Panel pan1= new Panel(new FlowLayout());
        Label toplabel= new Label(headerLabel, Label.CENTER);
        toplabel.setFont(new Font(police,Font.PLAIN,12));
        toplabel.setForeground(Color.black);
        pan1.add(toplabel);

        Panel pan2= new Panel(new FlowLayout());
        List menu= new List();
        for(int i= 0; i<menuElems.length; i++)
        	{
        	// Empty names get a one-based placeholder, so an empty third entry is listed as applet
        	// 3.
        	if(!menuElems[i].equals("")) menu.add(menuElems[i]);
        	else menu.add("applet "+(new Integer(i+1)).toString());
        	}
        // Row 0 starts highlighted to match selectedIndex= 0, so choosing that row does not
        // trigger selectApplet.
        menu.select(0);
        pan2.add(menu,"South");

        Panel pan= new Panel(new FlowLayout());
        pan.add(button= new Button(buttonLabel));

        // Dialog uses BorderLayout by default, which these region names address.
        add(pan1,"North");
        add(pan2,"Center");
        add(pan,"South");

        button.addActionListener(
        	new ActionListener()
        		{
        		public void actionPerformed(ActionEvent e)
        			{dispose();}
        		}
        	);

        menu.addItemListener(this);
        addWindowListener(new AppletChoiceWindowListener(this));
        pack();
        Dimension size= CabriWeb.instance.getSize();
        Point location= CabriWeb.instance.getLocationOnScreen();
        // Centers the dialog over the main window, capped so its right and bottom edges stay on
        // the screen. Example: window at x=100 and 600 wide, dialog 200 wide, screen 1024 wide
        // gives min(100+200, 824)=300.
        setLocation(
            Math.min(
                location.x+
                        ((size.width-getPreferredSize().width)/2),
                screenSize.width-getPreferredSize().width),
            Math.min( location.y+
                        ((size.height-getPreferredSize().height)/2),
                screenSize.height-getPreferredSize().height) );

        show();
        toFront();
        }

    public void itemStateChanged(ItemEvent ie)
        {
        // For an AWT List the event item is the row index as an Integer.
        int newChoice= ((Integer)ie.getItem()).intValue();
        if(newChoice!=selectedIndex)
            {
            // selectedIndex is updated first so it already holds the new row when selectApplet
            // runs.
            this.selectedIndex= newChoice;
            this.owner.selectApplet(this);
            }
        }

    }
