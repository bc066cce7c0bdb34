// Dialogue de confirmation à deux boutons
public class ConfirmDialog extends java.awt.Dialog {
    private java.awt.Button okButton, cancelButton;
    private String message, okLabel, cancelLabel;

    public ConfirmDialog(java.awt.Frame parent, String message, String cancelLabel, String okLabel) {
        // The dialog is modal, so show() at the end blocks the caller until a button disposes it.
        super(parent, true);
        java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setResizable(false);
        this.message = message;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;

        // Add the GUI elements
        String fontname = "Dialog";
        java.awt.Panel panel1 = new java.awt.Panel(new java.awt.FlowLayout());
        java.awt.Label messageLabel = new java.awt.Label(this.message, java.awt.Label.CENTER);
        messageLabel.setFont(new java.awt.Font(fontname, java.awt.Font.PLAIN, 12));
        panel1.add(messageLabel);
        java.awt.Panel panel2 = new java.awt.Panel(new java.awt.FlowLayout());
        // The buttons are created inline, cancel first, so cancel sits left of OK in the flow
        // layout.
        panel2.add(cancelButton = new java.awt.Button(this.cancelLabel));
        panel2.add(okButton = new java.awt.Button(this.okLabel));
        add(panel1, "North");
        add(panel2, "Center");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Cancel discards the pending change flag without exporting, then closes.
                CabriWeb.figureModified = false;
                ConfirmDialog.this.dispose();
            }
        });
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // OK runs the export first and closes only after exportAction() returns.
                CabriWeb.exportAction();
                ConfirmDialog.this.dispose();
            }
        });
        pack();
        java.awt.Dimension parentSize = parent.getSize();
        java.awt.Point position = parent.getLocationOnScreen();
        // Centres the dialog over the parent, but each min() keeps the right and bottom edges on
        // screen; the left and top can still fall below zero.
        setLocation(Math.min(position.x + (parentSize.width - getPreferredSize().width) / 2,
                             screen.width - getPreferredSize().width),
                    Math.min(position.y + (parentSize.height - getPreferredSize().height) / 2,
                             screen.height - getPreferredSize().height));
        // Shown last, after pack() and setLocation(), so the size used for centring is final.
        show();
    }
}
