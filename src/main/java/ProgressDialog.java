/**
 * Shows a non-modal dialog holding a canvas of waitbar.gif, centred over the parent, then starts a
 * thread that paints moving diagonal stripes onto that canvas every 60 ms. animThread is the
 * shared stop signal: run() loops only while it equals the running thread, and stopAnimation() or
 * dispose() set it to null to end the loop. The image is loaded twice, into waitImage here and
 * again by ImageCanvas.
 */
public class ProgressDialog extends java.awt.Dialog implements Runnable {

    private int frame = 0;
    private java.awt.Graphics graphics;
    private java.awt.Panel panel;
    /**
     * Volatile so the animation thread sees the null written by stopAnimation().
     */
    private volatile Thread animThread = null;
    java.awt.Image waitImage;
    private static java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();

    public ProgressDialog(java.awt.Frame parent, String title) {
        super(parent, title, false);

        java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setResizable(false);
        setBackground(new java.awt.Color(240, 240, 240));
        try (java.io.InputStream in = getClass().getResourceAsStream("waitbar.gif")) {
            java.awt.MediaTracker mediaTracker = new java.awt.MediaTracker(this);
            java.io.BufferedInputStream buffer = new java.io.BufferedInputStream(in);
            byte[] chunk = new byte[10000];
            // The whole resource, however long, read 10000 bytes at a time
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int result; (result = buffer.read(chunk, 0, 10000)) != -1; )
                bytes.write(chunk, 0, result);
            // Kept only for the single draw in startAnimation().
            waitImage = toolkit.createImage(bytes.toByteArray());
            mediaTracker.addImage(waitImage, 0);
            mediaTracker.waitForAll();
        } catch (Exception e) {
            if (waitImage == null) System.out.println("Missing waitbar.gif file image... ");
        }
        panel = new java.awt.Panel(new java.awt.FlowLayout());
        ImageCanvas canvas = new ImageCanvas("waitbar.gif", 1);
        panel.add(canvas);
        add(panel, "Center");
        addWindowListener(new WindowCloser(this));
        pack();
        java.awt.Dimension parentSize = parent.getSize();
        java.awt.Point position = parent.getLocationOnScreen();
        setLocation(Math.min(position.x + (parentSize.width - getPreferredSize().width) / 2,
                             screen.width - getPreferredSize().width),
                    Math.min(position.y + (parentSize.height - getPreferredSize().height) / 2,
                             screen.height - getPreferredSize().height));
        show();
        // Taken after show(), so the canvas is displayed; run() skips drawing while this is null.
        graphics = canvas.getGraphics();
        startAnimation();
    }

    public void startAnimation() {
        // Starts at most one thread at a time; after a stop, a later call starts a new one.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
            if (waitImage != null)
                graphics.drawImage(waitImage, 0, 0, waitImage.getWidth(null), waitImage.getHeight(null), null);
        }
    }

    public void stopAnimation() {
        animThread = null;
    }

    public void dispose() {
        hide();
        stopAnimation();
        super.dispose();
    }

    /**
     * Draws one 8-pixel diagonal kept inside x 1 to 270 and y 1 to 9. Offsets −8 to 0 are clipped
     * at the left edge, for example −4 gives (1,5) to (5,1). Offsets 1 to 262 are drawn whole, 263
     * to 270 are clipped at x 270, and any other offset draws nothing.
     */
    private void drawStripe(java.awt.Graphics g, int offset) {
        if (offset > -9 && offset < 1) {
            g.drawLine(1, 9 + offset, 9 + offset, 1);
        } else if (offset > 0 && offset < 263) {
            g.drawLine(offset, 9, offset + 8, 1);
        } else if (offset > 262 && offset < 271) {
            g.drawLine(offset, 9, 270, offset - 262);
        }
    }

    public void run() {
        if (animThread == null)
            return;
        Thread animator = Thread.currentThread();
        java.awt.Color darkGray = new java.awt.Color(64, 64, 64);
        java.awt.Color lightBlue = new java.awt.Color(204, 204, 255);
        while (animThread == animator) {
            // Lowest priority so the animation yields to other work.
            animator.setPriority(Thread.MIN_PRIORITY);
            if (graphics != null) {
                for (int j = 0; j < 16; j++) {
                    graphics.setColor(darkGray);
                    // Sixteen dark and light stripe pairs, 18 pixels apart, with the light one 9
                    // pixels after the dark one.
                    drawStripe(graphics, frame - 17 + 18*j);
                    graphics.setColor(lightBlue);
                    drawStripe(graphics, frame - 8 + 18*j);
                }
            }
            // frame cycles 0 to 17, moving every stripe one pixel per step; the pattern repeats
            // after 18 steps.
            frame = (frame+1) % 18;
            try {
                Thread.sleep(60);
            } catch (InterruptedException ie) {
                // Do nothing
            }
        }
    }
}
