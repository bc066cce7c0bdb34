import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes the applet choice dialog when its window is closed.
 */
final class AppletChoiceWindowListener extends WindowAdapter
	{
	private final AppletChoiceDialog dialog;

    public void windowClosing(WindowEvent event)
        {
        // Closing the window reports no choice to the owner.
        this.dialog.dispose();
        }

    AppletChoiceWindowListener(AppletChoiceDialog dialog)
    	{
    	this.dialog= dialog;

    	}
	}
