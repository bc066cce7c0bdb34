import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hides and disposes the message dialog when its window is closed.
 */
final class MessageDialog2WindowListener extends WindowAdapter
	{
	private final MessageDialog2 dialog;

    public void windowClosing(WindowEvent event)
        {
        // This does the same as pressing OK.
        this.dialog.setVisible(false);
        this.dialog.dispose();
        }

    MessageDialog2WindowListener(MessageDialog2 dialog)
    	{
    	this.dialog= dialog;

    	}
	}
