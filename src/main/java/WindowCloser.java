/*
 * Closing the window disposes the ProgressDialog, whose dispose() also stops its animation.
 */
import java.awt.event.WindowAdapter;

final class WindowCloser extends WindowAdapter {
    private final ProgressDialog dialog;

    public void windowClosing(java.awt.event.WindowEvent e) {
        dialog.dispose();
    }

    WindowCloser(ProgressDialog dialog) {
        this.dialog = dialog;
    }
}
