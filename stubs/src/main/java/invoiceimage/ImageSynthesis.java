// Stand-in for the invoice image synthesis service: draws the invoice's fields on a plain PNG.
package invoiceimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ImageSynthesis {
    private ImageSynthesis() {
    }

    /** A white page with a frame and one "key: value" line per field of the invoice. */
    public static byte[] synthesize(Map<String, Object> invoice) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(800, 40 + 20 * invoice.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.drawRect(5, 5, image.getWidth() - 11, image.getHeight() - 11);
        int y = 30;
        for (Map.Entry<String, Object> field : invoice.entrySet()) {
            g.drawString(field.getKey() + ": " + field.getValue(), 20, y);
            y += 20;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
