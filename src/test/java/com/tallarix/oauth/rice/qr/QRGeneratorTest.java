/*
 * Checks QRGenerator by round-tripping: each image it makes is decoded with the ZXing QR reader
 * and must give back the original URI. The AWT overload's image is decoded directly. The images
 * from the two SWT overloads are first copied pixel by pixel into AWT images and are disposed
 * afterwards. A second test checks that null inputs give null instead of an image.
 */
package com.tallarix.oauth.rice.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class QRGeneratorTest {

    private static final String URI = "http://localhost:8180/realms/rice/device?user_code=ABCD-EFGH";

    static String decode(BufferedImage image) throws Exception {
        // HybridBinarizer turns each pixel's luminance into black or white before the reader looks
        // for a code. decode throws if it finds no QR code, which fails the test.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
        return new QRCodeReader().decode(bitmap).getText();
    }

    /**
     * Copies an SWT image's pixels into an AWT one, which the reader takes.
     */
    static BufferedImage toBufferedImage(Image image) {
        ImageData data = image.getImageData();
        BufferedImage copy = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                // getPixel gives a palette index or a direct pixel value, and PaletteData.getRGB
                // maps either one to an RGB. The RGB is then packed as 0xRRGGBB; for example, red
                // 255, green 0, blue 0 gives 0xFF0000.
                var rgb = data.palette.getRGB(data.getPixel(x, y));
                copy.setRGB(x, y, (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
            }
        }
        return copy;
    }

    @Test
    void imagesDecodeBackToTheirText() throws Exception {
        Display display = Display.getDefault();
        assertEquals(URI, decode(QRGenerator.getQRCodeImage(new URL(URI), 300, 300)));

        Image fromString = QRGenerator.getQRCodeImage(display, URI, 400, 400);
        Image fromURL = QRGenerator.getQRCodeImage(display, new URL(URI), 400, 400);
        try {
            assertEquals(URI, decode(toBufferedImage(fromString)));
            assertEquals(URI, decode(toBufferedImage(fromURL)));
        } finally {
            fromString.dispose();
            fromURL.dispose();
        }
    }

    @Test
    void nullInputGivesNoImage() {
        assertNull(QRGenerator.getQRCodeImage(null, 300, 300));
        assertNull(QRGenerator.getQRCodeImage(Display.getDefault(), (URL) null, 300, 300));
        assertNull(QRGenerator.getQRCodeImage(Display.getDefault(), (String) null, 300, 300));
    }
}
