// Canvas displaying a resource image scaled by an integer factor
public class ImageCanvas extends java.awt.Canvas {
    java.awt.Image image;
    private static java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
    private int scale;

    public ImageCanvas(String fileName, int scale) {
        // The MediaTracker waits for full decoding so that getWidth and getHeight return the real
        // size.
        java.awt.MediaTracker mediaTracker = new java.awt.MediaTracker(this);
        this.scale = scale;
        // A missing resource yields a null stream, whose read throws; the catch then leaves image
        // null.
        try (java.io.InputStream in = getClass().getResourceAsStream(fileName)) {
            java.io.BufferedInputStream buffer = new java.io.BufferedInputStream(in);
            byte[] chunk = new byte[10000];
            // The whole resource, however long, read 10000 bytes at a time
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int result; (result = buffer.read(chunk, 0, 10000)) != -1; )
                bytes.write(chunk, 0, result);
            this.image = toolkit.createImage(bytes.toByteArray());
            mediaTracker.addImage(this.image, 0);
            mediaTracker.waitForAll();
        } catch (Exception e) {
            if (image == null) System.out.println("Missing " + fileName + " file image... ");
        }
        // With no image or a load error, no size is set.
        if (image == null || mediaTracker.isErrorAny())
            return;
        // The size is the image size times scale: a 20×10 image at scale 2 gives 40×20.
        setSize(image.getWidth(null) * scale, image.getHeight(null) * scale);
    }

    /**
     * Paints directly without the default background clear.
     */
    public void update(java.awt.Graphics g) {
        paint(g);
    }

    public void paint(java.awt.Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, image.getWidth(null) * scale, image.getHeight(null) * scale, null);
    }
}
